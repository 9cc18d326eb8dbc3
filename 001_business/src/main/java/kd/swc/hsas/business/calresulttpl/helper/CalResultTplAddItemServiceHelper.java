/*
 * Finds the result templates a payroll group may use, with one filtered query against
 * hsas_calresulttpl.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算结果模板服务
 */
public class CalResultTplAddItemServiceHelper {

    /**
     * 查询薪资核算组可用的核算结果模板：适用该核算组、今天已生效、已提交且已启用
     *
     * @param payRollGroupId 薪资核算组id
     * @return 模板（id, number, name, isdefault），按编码排序
     */
    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        // Matches the group against the multi-select payrollgroups field, so a template assigned
        // to several groups is found for each of them.
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        // The effective date must be on or before the current date as returned by
        // getDateWithoutMinTs, so templates that start later are left out.
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        // Only four fields are read, and the original collection is returned sorted by number in
        // ascending order.
        return helper.queryOriginalCollection("id,number,name,isdefault", new QFilter[] {filter}, "number asc");
    }
}
