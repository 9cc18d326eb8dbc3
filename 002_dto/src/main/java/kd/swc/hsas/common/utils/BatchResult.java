/*
 * Gathers the outcome of one batch operation: an overall flag fixed at construction, a status and
 * message set fluently afterwards, and parallel success and failure lists. The constructor sorts
 * every given item into one list by the flag, and callers may add further items with
 * addSuccessItem or addFailItem afterwards.
 */
package kd.swc.hsas.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.common.enums.ResultStatusEnum;

/**
 * 一批数据的处理结果：整批是否成功、状态码与信息，以及逐条的成功与失败。整批失败时各条都在失败结果中。
 *
 * @param <T> 数据的类型
 */
public class BatchResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    /**
     * Starts at the success code even when success is false, so a failed batch reports the success
     * status unless ofStatus is called.
     */
    private Integer status = ResultStatusEnum.SUCCESS.getCode();

    private String message;

    private final List<T> successResult = new ArrayList<>(16);

    private final List<T> failResult = new ArrayList<>(16);

    /** 失败的原因，与失败结果一一对应 */
    private final List<String> failMessages = new ArrayList<>(16);

    /**
     * 整批成功时 items 为已成功的各条，失败时为全部各条（都算失败，没有各自的原因）。
     */
    public BatchResult(boolean success, List<T> items) {
        this.success = success;
        for (T item : items) {
            if (success) {
                addSuccessItem(item);
            } else {
                // A null reason is still added so failMessages stays index-aligned with
                // failResult.
                addFailItem(item, null);
            }
        }
    }

    public void addSuccessItem(T item) {
        successResult.add(item);
    }

    /**
     * Adds to both lists together; failMessages.get(i) is the reason for failResult.get(i).
     */
    public void addFailItem(T item, String failMessage) {
        failResult.add(item);
        failMessages.add(failMessage);
    }

    /**
     * Returns this so that status and message can be chained onto the constructor.
     */
    public BatchResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public BatchResult<T> ofStatus(Integer status) {
        this.status = status;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the live list, so changes by the caller show in this result.
     */
    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<T> getFailResult() {
        return failResult;
    }

    public List<String> getFailMessages() {
        return failMessages;
    }
}
