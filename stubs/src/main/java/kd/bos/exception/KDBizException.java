// Stand-in for the host platform's business exception.
package kd.bos.exception;

/**
 * 业务异常：提示给用户的业务错误。
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
