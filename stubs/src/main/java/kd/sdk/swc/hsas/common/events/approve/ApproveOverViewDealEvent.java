// Replacement of the payroll SDK's approval-overview event.
package kd.sdk.swc.hsas.common.events.approve;

import java.util.List;
import java.util.Map;

/**
 * 审批单概览处理事件：扩展根据类型、核算人员和概览配置计算显示值，写入 value。
 */
public class ApproveOverViewDealEvent {

    /** 场景类型，如 preview */
    private String type;

    /** 核算人员ID */
    private List<Long> calPersonIds;

    /** 概览显示值 */
    private String value;

    /** 概览配置行 */
    private Map<String, Object> overViewEntry;

    public ApproveOverViewDealEvent(String type, List<Long> calPersonIds, String value,
            Map<String, Object> overViewEntry) {
        this.type = type;
        this.calPersonIds = calPersonIds;
        this.value = value;
        this.overViewEntry = overViewEntry;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
