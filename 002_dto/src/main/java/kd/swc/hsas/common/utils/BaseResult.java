/*
 * Wraps a success flag with a status, a message and data, and renders them as a map for service
 * replies. The flag is fixed at construction and chooses the default status; ofStatus can then
 * override the status for chaining. The isEqualSuccess and isContinue checks read only that
 * status, together with the flag.
 */
package kd.swc.hsas.common.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.swc.hsas.common.enums.ResultStatusEnum;

/**
 * 一次处理的结果：是否成功、状态码、信息与数据。成功的状态码默认为 200，失败的为 500；对方服务答复的状态码
 * 可经 {@link #ofStatus(Integer)} 带上。
 *
 * @param <T> 数据的类型
 */
public class BaseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    private Integer status;

    private String message;

    private T data;

    public BaseResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
        // Example: success(x) yields status 200 and fail("m") yields 500; calling ofStatus(304) on
        // either afterwards changes only the status.
        this.status = success ? ResultStatusEnum.SUCCESS.getCode() : ResultStatusEnum.ERROR.getCode();
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, data, null);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, null, message);
    }

    /**
     * 服务答复用的 Map：success、status、message、data。
     */
    public static Map<String, Object> packageResult(boolean success, Integer status, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("success", success);
        result.put("status", status);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    /**
     * 同 {@link #packageResult}；ignoreNull 为 true 时不放值为 null 的键。
     */
    public Map<String, Object> toMap(boolean ignoreNull) {
        Map<String, Object> result = packageResult(success, status, message, data);
        if (ignoreNull) {
            // Removing through the values view deletes whole entries, so toMap(true) on fail("m")
            // keeps only success, status and message.
            result.values().removeIf(value -> value == null);
        }
        return result;
    }

    public BaseResult<T> ofStatus(Integer status) {
        this.status = status;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 对方已有相同的数据、不必再保存时（状态码 {@link ResultStatusEnum#EQUAL_SUCCESS}），也按成功处理。
     */
    public boolean isEqualSuccess() {
        // Checks only the status, so a result built as failed but given status 304 still reports
        // true, while a null status reports false.
        return status != null && status == ResultStatusEnum.EQUAL_SUCCESS.getCode();
    }

    /**
     * 失败在服务一方（状态码 {@link ResultStatusEnum#ERROR}），不在数据本身，稍后可以再推送。
     */
    public boolean isContinue() {
        // A null status gives false, and a failed result moved to 304 by ofStatus does not count
        // here.
        return !success && status != null && status == ResultStatusEnum.ERROR.getCode();
    }

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
