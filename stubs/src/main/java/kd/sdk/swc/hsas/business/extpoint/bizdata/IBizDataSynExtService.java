// Replacement of the payroll SDK's business-data synchronisation extension point.
package kd.sdk.swc.hsas.business.extpoint.bizdata;

import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;

/**
 * 业务数据同步扩展点：业务数据组装完成、保存之前调用。
 */
public interface IBizDataSynExtService {

    /**
     * 业务数据列表组装完成后调用，扩展可修改或替换事件中的列表
     *
     * @param afterBizDataListEvent 业务数据列表事件
     */
    void afterBizDataList(AfterBizDataListEvent afterBizDataListEvent);
}
