/*
 * Holds the outcome of updating one batch of salary files. The caller sets the three counters
 * directly. Successful pay setting IDs and failure records are appended as each file is processed.
 * The counters are never derived from the ID set or the error list, so the caller must keep them
 * consistent.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 一批人员薪资档案更新发放设置的结果：完成数、成功数、失败数、成功的发放设置和失败记录
 */
public class UpdatePaySettingResult {

    private int finishNum;

    private int successNum;

    private int failNum;

    // 成功的发放设置ID，按加入顺序去重
    private final Set<Long> successIds = new LinkedHashSet<>(16);

    private List<UpdateErrorResult> errorList = new ArrayList<>(10);

    /**
     * 新的空结果，每批各用一个
     */
    public static UpdatePaySettingResult getInstance() {
        return new UpdatePaySettingResult();
    }

    public int getFinishNum() {
        return finishNum;
    }

    public void setFinishNum(int finishNum) {
        this.finishNum = finishNum;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    /**
     * 记下成功的发放设置；还没有主键（0）的新对象不记
     */
    public void addSuccessId(Long id) {
        // A null ID or an ID of 0 (an object not yet saved) is ignored, and the LinkedHashSet
        // drops repeats. Adding 5, 0, 5 and 7 therefore yields [5, 7].
        if (id != null && id != 0L) {
            successIds.add(id);
        }
    }

    public void addSuccessIds(Collection<Long> ids) {
        for (Long id : ids) {
            addSuccessId(id);
        }
    }

    public List<Long> getSuccessIdList() {
        // Returns a new list in insertion order, so changing it does not touch the stored IDs.
        return new ArrayList<>(successIds);
    }

    public List<UpdateErrorResult> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<UpdateErrorResult> errorList) {
        // A null argument is replaced with an empty list, so getErrorList never returns null.
        this.errorList = errorList == null ? new ArrayList<>(0) : errorList;
    }
}
