/*
 * Groups the calculation-task rows shown on one progress page with the trace id, start time and
 * the page that launched the calculation. Every field is a plain bean property without a default,
 * so calProcessVOs stays null until set, and the getter hands out the stored list itself.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 核算进度页的参数，以 JSON 传给页面：各核算任务、开始时间、跟踪号与发起页面。
 */
public class CalPayRollTaskProcessVO implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** 跟踪号 */
    private String traceId;

    /** 发起核算的页面 */
    private String rootPageId;

    /** 开始时间 */
    private Date startTime;

    /** 各核算任务 */
    private List<CalProcessVO> calProcessVOs;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public List<CalProcessVO> getCalProcessVOs() {
        return calProcessVOs;
    }

    public void setCalProcessVOs(List<CalProcessVO> calProcessVOs) {
        this.calProcessVOs = calProcessVOs;
    }
}
