/*
 * Builds the query behind the approve-bill template's salary-item choice: items with status C and
 * enable 1 that the organization may use under base-data permission, returned as a DataSet of id,
 * name and storage type ordered by number.
 */
package kd.swc.hsas.business.approve;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 审批单模板设置服务
 */
public class ApproveSettingService {

    private ApproveSettingService() {
    }

    /**
     * 组织可用的薪酬项目（已审核、可用），供审批单模板选择字段
     *
     * @param orgId 组织id
     * @return 薪酬项目：id、name、datatype.storagetype，按编码排序
     */
    public static DataSet getSalaryItem(Long orgId) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        return helper.queryDataSet("ApproveSettingService.getSalaryItem", "id,name,datatype.storagetype",
            new QFilter[] {filter}, "number asc");
    }
}
