// Replacement of the HR base library's history-model response.
package kd.hr.hbp.business.domain.model.newhismodel;

/**
 * 历史模型操作结果：成功时带数据，失败时带错误信息。
 *
 * @param <T> 数据类型
 */
public class HisResponse<T> {

    private final boolean success;

    private final String errorMessage;

    private final T data;

    private HisResponse(boolean success, String errorMessage, T data) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public static <T> HisResponse<T> success(T data) {
        return new HisResponse<>(true, null, data);
    }

    public static <T> HisResponse<T> error(String errorMessage) {
        return new HisResponse<>(false, errorMessage, null);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 错误信息，成功时为 null
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
