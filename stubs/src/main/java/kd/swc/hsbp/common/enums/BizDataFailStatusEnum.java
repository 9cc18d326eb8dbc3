// Replacement of the shared payroll base library's business data failure code enum.
package kd.swc.hsbp.common.enums;

/**
 * 业务数据接入与考勤集成的失败原因码（errorcode / reason）；编码即常量名中的数字，如 FAILSTATUS_1005 为 "1005"。
 * 1xxx 为数据校验失败，2xxx 为保存失败，3xxx 为考勤集成失败。
 */
public enum BizDataFailStatusEnum {

    FAILSTATUS_1005("1005"),
    FAILSTATUS_1010("1010"),
    FAILSTATUS_1020("1020"),
    FAILSTATUS_1021("1021"),
    FAILSTATUS_1022("1022"),
    FAILSTATUS_1031("1031"),
    FAILSTATUS_1032("1032"),
    FAILSTATUS_1033("1033"),
    FAILSTATUS_1034("1034"),
    FAILSTATUS_1035("1035"),
    FAILSTATUS_1041("1041"),
    FAILSTATUS_1050("1050"),
    FAILSTATUS_1060("1060"),
    FAILSTATUS_1075("1075"),
    FAILSTATUS_1080("1080"),
    FAILSTATUS_1085("1085"),
    FAILSTATUS_1088("1088"),
    FAILSTATUS_1090("1090"),
    FAILSTATUS_1091("1091"),
    FAILSTATUS_1092("1092"),
    FAILSTATUS_1093("1093"),
    FAILSTATUS_1094("1094"),
    FAILSTATUS_1095("1095"),
    FAILSTATUS_1096("1096"),
    FAILSTATUS_1097("1097"),
    FAILSTATUS_1098("1098"),
    FAILSTATUS_1099("1099"),
    FAILSTATUS_1101("1101"),
    FAILSTATUS_1102("1102"),
    FAILSTATUS_2020("2020"),
    FAILSTATUS_3010("3010"),
    FAILSTATUS_3020("3020"),
    FAILSTATUS_3030("3030"),
    FAILSTATUS_3050("3050"),
    FAILSTATUS_3060("3060");

    private final String code;

    BizDataFailStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
