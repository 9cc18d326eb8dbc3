/*
 * Reads the non-recurring business data rows that belong to a set of business data records through
 * the hsas_nonrecurbizdata entity.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据记录（横表）列表帮助类
 */
public class BizDataRecordListHelper {

    /**
     * 查询业务数据记录下的非经常性业务数据：所属记录、业务项目（含编号）与数据值
     *
     * @param bizDataRecordIds 业务数据记录id
     * @return 非经常性业务数据；没有记录id时为空数组
     */
    public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIds) {
        // Returning early on empty input means a query with an empty IN list is never built.
        if (bizDataRecordIds == null || bizDataRecordIds.isEmpty()) {
            return new DynamicObject[0];
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIds);
        // Only the four listed properties are loaded; the item number comes in the same query as
        // the item.
        return helper.query("bizdatarecord,bizitem,bizitem.number,datavalue", new QFilter[] {filter});
    }
}
