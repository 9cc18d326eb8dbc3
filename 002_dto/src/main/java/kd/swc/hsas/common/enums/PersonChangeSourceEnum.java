/*
 * Gives each change-record source a string code from one to three; there is no reverse lookup
 * here.
 */
package kd.swc.hsas.common.enums;

/**
 * 人员变动记录的来源。
 */
public enum PersonChangeSourceEnum {

    /** 手工（薪资档案） */
    MANUAL("1"),
    /** 业务数据 */
    BIZDATA("2"),
    /** 协作（外部系统推送） */
    COLLA("3");

    private final String code;

    PersonChangeSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
