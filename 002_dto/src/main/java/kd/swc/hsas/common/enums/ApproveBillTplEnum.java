/*
 * Maps template report types to stored codes and localized names.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交付确认单模板引用的报表类型（hsas_approvebilltpl 方案分录的 referreport）。
 */
public enum ApproveBillTplEnum {

    /** 薪资明细表，引用报表方案 */
    SALARY_DETAIL_REPORT("1", "薪资明细表", "ApproveBillTplEnum_0"),
    /** 薪资汇总表，引用报表方案 */
    SALARY_SUMMARY_REPORT("2", "薪资汇总表", "ApproveBillTplEnum_1"),
    /** 发放明细，引用发放明细的字段 */
    PAY_DETAIL("3", "发放明细", "ApproveBillTplEnum_2");

    private final String code;

    private final String desc;

    private final String resKey;

    ApproveBillTplEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 编码对应的报表类型名称；未知编码给空串。
     */
    public static String getDesc(String code) {
        // Scans the three constants linearly. The name is loaded through ResManager.loadKDString
        // with the Chinese text as default and resKey as key, so each call localizes anew.
        for (ApproveBillTplEnum tpl : values()) {
            // Calling equals on the constant's code makes a null argument fall through to the
            // empty string instead of throwing.
            if (tpl.code.equals(code)) {
                return ResManager.loadKDString(tpl.desc, tpl.resKey, "swc-hsas-common");
            }
        }
        return "";
    }
}
