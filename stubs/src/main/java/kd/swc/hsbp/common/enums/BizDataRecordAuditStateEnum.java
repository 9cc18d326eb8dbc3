// Replacement of the shared payroll base library's business data audit state enum.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务数据的审核状态（auditstatus）。
 */
public enum BizDataRecordAuditStateEnum {

    SAVE("A", "暂存", "BizDataRecordAuditStateEnum_0"),
    SUBMIT("B", "已提交", "BizDataRecordAuditStateEnum_1"),
    AUDIT("C", "已审核", "BizDataRecordAuditStateEnum_2"),
    ABANDON("F", "已废弃", "BizDataRecordAuditStateEnum_3"),
    REJECT("R", "已驳回", "BizDataRecordAuditStateEnum_4");

    private final String code;

    private final String desc;

    private final String resKey;

    BizDataRecordAuditStateEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 编码对应的名称；null 给空串，未知编码原样给回。
     */
    public static String getDesc(String code) {
        if (code == null) {
            return "";
        }
        for (BizDataRecordAuditStateEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.desc, value.resKey, "swc-hsbp-common");
            }
        }
        return code;
    }
}
