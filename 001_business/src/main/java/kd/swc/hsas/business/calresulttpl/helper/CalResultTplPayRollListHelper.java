/*
 * Builds two ordered maps from payroll-list column keys to header labels. The first holds four
 * identity columns. The second holds a longer set of optional person, organization, employment and
 * calculation-record columns. Each label comes from ResManager.loadKDString using a resource key
 * in the swc-hsas-business project, with the Chinese text as the default. Because the maps are
 * LinkedHashMaps, a caller that iterates them sees columns in the order they were put. Both
 * methods build a new map on each call and share no state.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class CalResultTplPayRollListHelper {

    /**
     * Returns the four columns every payroll list starts with: row sequence, salary file number,
     * person name and person number. A fresh mutable map is created per call, so a caller can add
     * to or remove from it without affecting later calls.
     */
    public Map<String, String> getPayRollFixColumnMap() {
        LinkedHashMap<String, String> columnMap = new LinkedHashMap<>();
        // Resource keys _0 to _3 belong to this method and the other method continues from _4 up
        // to _29. Each label therefore has its own key, and a new column needs a key not yet used
        // in either method.
        columnMap.put("rowseq", ResManager.loadKDString("序号", "CalResultTplPayRollListHelper_0", "swc-hsas-business", new Object[0]));
        columnMap.put("salaryfileNum", ResManager.loadKDString("档案编号", "CalResultTplPayRollListHelper_1", "swc-hsas-business", new Object[0]));
        columnMap.put("personName", ResManager.loadKDString("姓名", "CalResultTplPayRollListHelper_2", "swc-hsas-business", new Object[0]));
        columnMap.put("personNum", ResManager.loadKDString("人员编号", "CalResultTplPayRollListHelper_3", "swc-hsas-business", new Object[0]));
        return columnMap;
    }

    /**
     * Returns the remaining columns in display order: identity document, payroll organization and
     * region, attached organization, company, department, position and job, employment relation
     * type and status, and entry, regularization and quit dates.
     */
    public Map<String, String> getPayRollUnFixColumnMap() {
        LinkedHashMap<String, String> columnMap = new LinkedHashMap<>();
        columnMap.put("idType", ResManager.loadKDString("证件类型", "CalResultTplPayRollListHelper_4", "swc-hsas-business", new Object[0]));
        columnMap.put("idNo", ResManager.loadKDString("证件号码", "CalResultTplPayRollListHelper_5", "swc-hsas-business", new Object[0]));
        columnMap.put("org", ResManager.loadKDString("算发薪管理组织", "CalResultTplPayRollListHelper_6", "swc-hsas-business", new Object[0]));
        columnMap.put("payrollregion", ResManager.loadKDString("发薪管理属地", "CalResultTplPayRollListHelper_7", "swc-hsas-business", new Object[0]));
        columnMap.put("depcytype", ResManager.loadKDString("属地员工类别", "CalResultTplPayRollListHelper_8", "swc-hsas-business", new Object[0]));
        columnMap.put("adminorg", ResManager.loadKDString("挂靠行政组织", "CalResultTplPayRollListHelper_9", "swc-hsas-business", new Object[0]));
        columnMap.put("company", ResManager.loadKDString("公司", "CalResultTplPayRollListHelper_10", "swc-hsas-business", new Object[0]));
        columnMap.put("department", ResManager.loadKDString("部门", "CalResultTplPayRollListHelper_11", "swc-hsas-business", new Object[0]));
        columnMap.put("position", ResManager.loadKDString("岗位", "CalResultTplPayRollListHelper_12", "swc-hsas-business", new Object[0]));
        columnMap.put("job", ResManager.loadKDString("职位", "CalResultTplPayRollListHelper_13", "swc-hsas-business", new Object[0]));
        columnMap.put("laborreltype", ResManager.loadKDString("用工关系类型", "CalResultTplPayRollListHelper_14", "swc-hsas-business", new Object[0]));
        columnMap.put("laborrelstatus", ResManager.loadKDString("用工关系状态", "CalResultTplPayRollListHelper_15", "swc-hsas-business", new Object[0]));
        columnMap.put("entrydate", ResManager.loadKDString("入职日期", "CalResultTplPayRollListHelper_16", "swc-hsas-business", new Object[0]));
        columnMap.put("regulardate", ResManager.loadKDString("转正日期", "CalResultTplPayRollListHelper_17", "swc-hsas-business", new Object[0]));
        columnMap.put("actualquitdate", ResManager.loadKDString("离职/退休日期", "CalResultTplPayRollListHelper_18", "swc-hsas-business", new Object[0]));

        // From here on the columns describe the calculation record rather than the person: period,
        // payment and exchange-rate dates, the four status fields, the belonging start and end
        // dates, currency and remark. They go into the same map after the person columns, so they
        // always follow them when iterated.
        columnMap.put("calperiod", ResManager.loadKDString("期间", "CalResultTplPayRollListHelper_19", "swc-hsas-business", new Object[0]));
        columnMap.put("paydate", ResManager.loadKDString("支付日期", "CalResultTplPayRollListHelper_20", "swc-hsas-business", new Object[0]));
        columnMap.put("exratedate", ResManager.loadKDString("汇率日期", "CalResultTplPayRollListHelper_21", "swc-hsas-business", new Object[0]));
        columnMap.put("calstate", ResManager.loadKDString("核算状态", "CalResultTplPayRollListHelper_22", "swc-hsas-business", new Object[0]));
        columnMap.put("paystate", ResManager.loadKDString("发放状态", "CalResultTplPayRollListHelper_23", "swc-hsas-business", new Object[0]));
        columnMap.put("allotstatus", ResManager.loadKDString("分摊状态", "CalResultTplPayRollListHelper_24", "swc-hsas-business", new Object[0]));
        columnMap.put("salarystatus", ResManager.loadKDString("工资条状态", "CalResultTplPayRollListHelper_25", "swc-hsas-business", new Object[0]));
        columnMap.put("belongstartdate", ResManager.loadKDString("起始日期", "CalResultTplPayRollListHelper_26", "swc-hsas-business", new Object[0]));
        columnMap.put("belongenddate", ResManager.loadKDString("截止日期", "CalResultTplPayRollListHelper_27", "swc-hsas-business", new Object[0]));
        columnMap.put("calcurrency", ResManager.loadKDString("核算币别", "CalResultTplPayRollListHelper_28", "swc-hsas-business", new Object[0]));
        columnMap.put("description", ResManager.loadKDString("备注", "CalResultTplPayRollListHelper_29", "swc-hsas-business", new Object[0]));

        return columnMap;
    }
}
