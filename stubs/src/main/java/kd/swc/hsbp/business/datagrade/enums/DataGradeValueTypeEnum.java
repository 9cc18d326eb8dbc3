// Replacement of the shared payroll base library's data grade value type enum.
package kd.swc.hsbp.business.datagrade.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据分级结果值的类型，编码为数据类型（hsbs_datatype）的编号。
 */
public enum DataGradeValueTypeEnum {

    DECIMAL("1010", "数值", "DataGradeValueTypeEnum_0"),
    AMOUNT("1020", "金额", "DataGradeValueTypeEnum_1"),
    TEXT("1030", "文本", "DataGradeValueTypeEnum_2"),
    DATE("1050", "日期", "DataGradeValueTypeEnum_3");

    private final String code;

    private final String desc;

    private final String resKey;

    DataGradeValueTypeEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "swc-hsbp-business");
    }
}
