/*
 * Serializable holder of counters and result lists for one batch update of pay settings. The
 * no-arg constructor leaves every counter and the status at 0, while the total constructor also
 * sets status 1. Setters replace values outright, so any accumulation across batches is done by
 * whoever calls them.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 发放设置批量更新的进度，按更新记录存放在应用缓存中：总数、完成数、成功数、失败数、状态
 * （1 进行中，2 完成），以及成功的发放设置和失败记录
 */
public class PaySettingUpdateProgressInfo implements Serializable {

    private static final long serialVersionUID = -2170395407233164541L;

    private int total;

    private int finish;

    private int success;

    private int fail;

    private int status;

    /**
     * Both lists start empty and non-null, so callers can append to them directly unless a setter
     * has replaced them.
     */
    private List<Long> successIdList = new ArrayList<>(10);

    private List<UpdateErrorResult> errorResultList = new ArrayList<>(10);

    public PaySettingUpdateProgressInfo() {
    }

    /**
     * @param total 待更新的人员薪资档案数
     */
    public PaySettingUpdateProgressInfo(int total) {
        this.total = total;
        // Only this constructor marks the run as in progress; the other counters stay 0.
        this.status = 1;
    }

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }

    public List<UpdateErrorResult> getErrorResultList() {
        return errorResultList;
    }

    public void setErrorResultList(List<UpdateErrorResult> errorResultList) {
        this.errorResultList = errorResultList;
    }
}
