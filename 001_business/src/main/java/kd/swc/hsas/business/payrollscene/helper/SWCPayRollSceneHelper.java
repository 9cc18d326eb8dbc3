/*
 * Narrows the given ids of one entity to those that pass the audit-and-enable filter from
 * PayRollTaskHelper, using a single query.
 */
package kd.swc.hsas.business.payrollscene.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算场景帮助类
 */
public class SWCPayRollSceneHelper {

    private SWCPayRollSceneHelper() {
    }

    /**
     * 在给定的数据中查出已审核且已启用的
     *
     * @param entityName 实体
     * @param ids 数据id
     * @return 已审核且已启用的数据id；没有给定id时为空集合
     */
    public static Set<Long> queryAuditedAndEnableIds(String entityName, Collection<Long> ids) {
        Set<Long> idSet = new HashSet<>(16);
        // Null or empty input returns an empty mutable set without querying the store.
        if (ids == null || ids.isEmpty()) {
            return idSet;
        }
        QFilter filter = new QFilter("id", "in", ids);
        // The id condition is combined with the entity-specific filter. Ids that are not found, or
        // that fail the filter, are simply absent from the result.
        filter.and(PayRollTaskHelper.getAuditAndEnableFilter(entityName));
        DynamicObject[] dataArr = new SWCDataServiceHelper(entityName).query("id", new QFilter[] {filter});
        for (DynamicObject data : dataArr) {
            idSet.add(data.getLong("id"));
        }
        return idSet;
    }
}
