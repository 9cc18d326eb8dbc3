// Replacement of the shared payroll base library's data type enum.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据类型：公式中表达式值的类型，以及薪酬数据类型（hsbs_datatype）的 id 与名称。
 * 按编码、名称或 id 查找时给出值参与计算的类型：金额与整数都按数值计算，故查得 {@link #NUMBERIC}；
 * {@link #AMOUNT} 只用于它的 id 与名称。
 */
public enum DataTypeEnum {

    NUMBERIC("num", 1010L, "数值", "DataTypeEnum_0"),
    AMOUNT("amount", 1020L, "金额", "DataTypeEnum_1"),
    STRING("text", 1030L, "文本", "DataTypeEnum_2"),
    DATE("date", 1050L, "日期", "DataTypeEnum_3"),
    BOOLEAN("boolean", 0L, "布尔", "DataTypeEnum_4"),
    NULL("null", 0L, "空值", "DataTypeEnum_5");

    private final String code;

    private final long dbId;

    private final String name;

    private final String resKey;

    DataTypeEnum(String code, long dbId, String name, String resKey) {
        this.code = code;
        this.dbId = dbId;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * 薪酬数据类型的 id；布尔与空值没有，为 0。
     */
    public long getDbId() {
        return dbId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "swc-hsbp-common");
    }

    /**
     * 按编码（显示类型 num、amount、int、text、date 等）、常量名或名称（数值、金额、文本、日期…）查找，
     * 忽略大小写与两端空白；金额与整数给 {@link #NUMBERIC}，查不到给 null。
     */
    public static DataTypeEnum getDataType(String type) {
        if (type == null) {
            return null;
        }
        String value = type.trim();
        if ("int".equalsIgnoreCase(value)) {
            return NUMBERIC;
        }
        for (DataTypeEnum dataType : values()) {
            if (dataType.code.equalsIgnoreCase(value) || dataType.name().equalsIgnoreCase(value)
                || dataType.name.equals(value)) {
                return dataType == AMOUNT ? NUMBERIC : dataType;
            }
        }
        return null;
    }

    /**
     * 按薪酬数据类型的 id 查找；金额给 {@link #NUMBERIC}，查不到给 null。
     */
    public static DataTypeEnum getDataTypeById(long dbId) {
        if (dbId == AMOUNT.dbId) {
            return NUMBERIC;
        }
        for (DataTypeEnum dataType : values()) {
            if (dataType.dbId != 0L && dataType.dbId == dbId) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * 薪酬数据类型 id 的名称，如 1020 为 "金额"；查不到给空串。
     */
    public static String getNameByDbId(long dbId) {
        for (DataTypeEnum dataType : values()) {
            if (dataType.dbId != 0L && dataType.dbId == dbId) {
                return dataType.getName();
            }
        }
        return "";
    }
}
