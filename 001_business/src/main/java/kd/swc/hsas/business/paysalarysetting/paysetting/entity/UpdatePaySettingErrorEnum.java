/*
 * Defines the reasons a pay setting update can fail, each with Chinese default text and a resource
 * key so the message can be shown in the user's language.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发放设置更新失败的原因
 */
public enum UpdatePaySettingErrorEnum {

    /** 人员薪资档案已废弃 */
    SALARY_FILE_ABANDON("人员薪资档案已废弃，不能更新发放设置。", "UpdatePaySettingErrorEnum_0"),

    /** 人员薪资档案已提交 */
    SALARY_FILE_SUBMIT("人员薪资档案已提交，不能更新发放设置。", "UpdatePaySettingErrorEnum_1"),

    /** 没有适用的发放账户配置 */
    NO_PAY_RULE("没有适用于人员薪资档案的算发薪管理组织和发薪管理属地的发放账户配置。", "UpdatePaySettingErrorEnum_2"),

    /** 没有符合规则的银行卡 */
    NO_BANK_CARD("人员没有符合发放账户配置的银行卡。", "UpdatePaySettingErrorEnum_3"),

    /** 符合规则的银行卡不唯一 */
    MULTI_BANK_CARD("人员有多张符合发放账户配置的银行卡，请手工选择。", "UpdatePaySettingErrorEnum_4"),

    /** 更新异常 */
    ERROR_ENUM("更新发放设置时发生异常，请稍后重试。", "UpdatePaySettingErrorEnum_5");

    private final String desc;

    private final String resKey;

    UpdatePaySettingErrorEnum(String desc, String resKey) {
        this.desc = desc;
        this.resKey = resKey;
    }

    /**
     * Looks up the localized text for resKey in the swc-hsas-business resource project, with desc
     * as the default text, so every call reflects the current language rather than the text stored
     * at construction.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "swc-hsas-business");
    }
}
