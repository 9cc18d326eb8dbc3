// Replacement of the shared payroll base library's tax calculation service helper.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个税计算服务是否启用。个税计算云服务在外部服务器上，这里不重建它：哪些国家/地区启用了该服务
 * 只来自设置（系统属性）swc.taxcal.countries（国家/地区 id，逗号分隔，或 "all"）；未设置时都未启用。
 */
public class TaxCalServiceHelper {

    private TaxCalServiceHelper() {
    }

    public static Boolean getTaxCalEnableStatusByCountryId(long countryId) {
        String setting = System.getProperty("swc.taxcal.countries", "").trim();
        if ("all".equalsIgnoreCase(setting)) {
            return countryId != 0L;
        }
        for (String id : setting.split(",")) {
            if (id.trim().equals(String.valueOf(countryId))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 核算任务是否做个税计算：任务的计算规则版本开启了个税计算（calrulev.opentaxcal），且任务所在国家/
     * 地区（country）启用了个税计算服务。
     */
    public static boolean getTaxCalEnableStatusByTask(DynamicObject calTask) {
        return calTask != null && calTask.getBoolean("calrulev.opentaxcal")
            && getTaxCalEnableStatusByCountryId(calTask.getLong("country.id"));
    }

    public static Boolean getTaxCalEnableStatusByTaskId(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne(
            "country.id,calrulev.opentaxcal", calTaskId);
        return getTaxCalEnableStatusByTask(task);
    }
}
