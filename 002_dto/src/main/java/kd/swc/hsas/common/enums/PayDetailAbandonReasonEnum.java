/*
 * Maps pay detail abandon reasons to stored codes and localized descriptions.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发放明细的废弃原因。一个核算人员有多个原因时取编码最小的。
 */
public enum PayDetailAbandonReasonEnum {

    /**
     * Under the lowest-code rule, a person with both reason "1" and reason "4" gets
     * OFFER_END_UNAUDIT.
     */
    OFFER_END_UNAUDIT("1", "银行中止后反审核", "PayDetailAbandonReasonEnum_0"),
    ACCOUNT_MODIFY_UNAUDIT("2", "银行账号变更后反审核", "PayDetailAbandonReasonEnum_1"),
    UNAUDIT("3", "核算反审核", "PayDetailAbandonReasonEnum_2"),
    PAY_RELIEF_UNAUDIT("4", "停发", "PayDetailAbandonReasonEnum_3");

    private final String code;

    private final String desc;

    private final String resKey;

    PayDetailAbandonReasonEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * Localizes on every call through ResManager, keyed by resKey, with the Chinese text as
     * fallback.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "swc-hsas-common");
    }

    /**
     * 编码对应的原因；未知编码给空串。
     */
    public static String getDesc(String code) {
        // Scans the four constants. A null or unknown code returns the empty string, because
        // equals is called on the constant's code.
        for (PayDetailAbandonReasonEnum reason : values()) {
            if (reason.code.equals(code)) {
                return reason.getDesc();
            }
        }
        return "";
    }
}
