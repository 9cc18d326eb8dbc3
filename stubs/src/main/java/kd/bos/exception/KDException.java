// Stand-in for the host platform's base exception.
package kd.bos.exception;

import java.text.MessageFormat;

/**
 * 平台异常：消息取自错误码，给了参数时按 {0}、{1}… 填入。
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        return MessageFormat.format(msg, args);
    }
}
