/*
 * Service reply whose code, result and message are final and set once by the constructor.
 */
package kd.swc.hsas.common.dto;

/**
 * 服务调用的答复：状态码（"200" 成功，"500" 失败）、结果与出错信息。
 *
 * @param <T> 结果的类型
 */
public class ResponseDTO<T> {

    private static final String SUCCESS_CODE = "200";

    private final String code;

    private final T result;

    private final String message;

    public ResponseDTO(String code, T result, String message) {
        this.code = code;
        this.result = result;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public T getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Putting the constant on the left makes a null code return false instead of throwing; any
     * code other than "200" counts as failure.
     */
    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }
}
