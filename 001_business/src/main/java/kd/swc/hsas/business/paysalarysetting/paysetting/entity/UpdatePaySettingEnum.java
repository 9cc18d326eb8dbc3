package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

/**
 * 发放设置的更新方式
 */
public enum UpdatePaySettingEnum {

    /** 按发放账户配置重建发放设置的全部分录 */
    UPDATE_COVER,

    /** 保留发放设置的分录，只重新匹配各分录的银行卡 */
    UPDATE_ONLY_BANK
}
