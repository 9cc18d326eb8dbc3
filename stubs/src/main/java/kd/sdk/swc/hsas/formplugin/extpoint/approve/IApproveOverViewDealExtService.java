// Replacement of the payroll SDK's approval-overview extension point.
package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.ApproveOverViewDealEvent;

/**
 * 审批单概览显示值扩展点。
 */
public interface IApproveOverViewDealExtService {

    /**
     * 计算概览的显示值，结果写入事件的 value
     *
     * @param approveOverViewDealEvent 概览处理事件
     */
    void dealOverViewValue(ApproveOverViewDealEvent approveOverViewDealEvent);
}
