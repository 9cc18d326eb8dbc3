// Replacement of the shared payroll base library's report type helper.
package kd.swc.hsbp.business.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 报表类型配置，保存在实体 hsbp_rpttype（number 为报表表单标识，name 名称）。
 */
public class RptTypeHelper {

    private RptTypeHelper() {
    }

    /**
     * 报表表单的类型配置；没有配置时为 null。
     */
    public static RptTypeVo querytRptTypeVo(String formId) {
        DynamicObject type = new SWCDataServiceHelper("hsbp_rpttype").queryOriginalOne("id,number,name",
            new QFilter[] {new QFilter("number", "=", formId)});
        return type == null ? null : new RptTypeVo(type.getLong("id"), type.getString("number"),
            type.getString("name"));
    }
}
