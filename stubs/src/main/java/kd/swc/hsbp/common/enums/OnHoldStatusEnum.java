// Replacement of the shared payroll base library's on-hold status enum.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 停缓发状态。编码为整数且有大小：不大于 {@link #STATUS_RELEASE} 的（暂存、解薪）还可修改，更大的已生效或已结束；
 * 未停缓发（空值读作 0）低于 {@link #STATUS_ONHOLD}。
 */
public enum OnHoldStatusEnum {

    STATUS_SAVE(0, "暂存", "OnHoldStatusEnum_0"),
    STATUS_RELEASE(1, "解薪", "OnHoldStatusEnum_1"),
    STATUS_ONHOLD(2, "缓发", "OnHoldStatusEnum_2"),
    STATUS_STOPPAY(3, "停发", "OnHoldStatusEnum_3"),
    STATUS_TOPAY(4, "待解薪", "OnHoldStatusEnum_4"),
    ABANDON(5, "废弃", "OnHoldStatusEnum_5");

    private final int code;

    private final String desc;

    private final String resKey;

    OnHoldStatusEnum(int code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public int getCode() {
        return code;
    }

    /**
     * 编码对应的名称；没有对应的编码时为空串。
     */
    public static String getDesc(int code) {
        for (OnHoldStatusEnum value : values()) {
            if (value.code == code) {
                return ResManager.loadKDString(value.desc, value.resKey, "swc-hsbp-common");
            }
        }
        return "";
    }
}
