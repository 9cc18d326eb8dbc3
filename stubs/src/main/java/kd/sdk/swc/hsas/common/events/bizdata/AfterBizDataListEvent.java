// Replacement of the payroll SDK's event raised after business data lists are built.
package kd.sdk.swc.hsas.common.events.bizdata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据列表组装完成事件：携带待保存的业务数据或业务数据过程记录，扩展可替换。
 */
public class AfterBizDataListEvent {

    /** 待保存的业务数据 */
    private List<DynamicObject> bizDataList;

    /** 待保存的业务数据过程记录 */
    private List<DynamicObject> bizDataRecordList;

    public AfterBizDataListEvent(List<DynamicObject> bizDataList, List<DynamicObject> bizDataRecordList) {
        this.bizDataList = bizDataList;
        this.bizDataRecordList = bizDataRecordList;
    }

    public List<DynamicObject> getBizDataList() {
        return bizDataList;
    }

    public List<DynamicObject> getBizDataRecordList() {
        return bizDataRecordList;
    }
}
