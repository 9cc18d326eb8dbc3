/*
 * Gives the business-data sync extension point a do-nothing default: the after-list callback
 * receives the event and returns without reading or changing it.
 */
package kd.swc.hsas.business.bizdata.service;

import kd.sdk.swc.hsas.business.extpoint.bizdata.IBizDataSynExtService;
import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;

public class BizDataSynExtService implements IBizDataSynExtService {

    /**
     * 默认实现，不做任何处理
     * @param afterBizDataListEvent
     */
    @Override
    public void afterBizDataList(AfterBizDataListEvent afterBizDataListEvent) {
    }
}
