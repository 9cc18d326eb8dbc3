/*
 * Holds five integer counters for the progress of a bank offer export. They are independent
 * fields, so nothing keeps finish equal to success plus fail, or remain equal to total minus
 * finish; callers must set them together.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 报盘引出的进度，放在应用缓存中：总数、已处理、成功、失败与剩余的条数。
 */
public class BankOfferProgressInfo implements Serializable {

    /**
     * Fixed serial version, so cached instances written before compatible changes, such as added
     * fields, can still be read back.
     */
    private static final long serialVersionUID = 1L;

    /** 总条数 */
    private int total;

    /** 已处理 */
    private int finish;

    /** 成功 */
    private int success;

    /** 失败 */
    private int fail;

    /** 剩余 */
    private int remain;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }
}
