// Replacement of the shared payroll base library's business data source enum.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务数据的数据来源（datasources）。
 */
public enum BizDataRecordDataSourceEnum {

    MANUAL("1", "手工录入", "BizDataRecordDataSourceEnum_0"),
    INTEGRATION("2", "系统集成", "BizDataRecordDataSourceEnum_1"),
    API("3", "外部系统推送", "BizDataRecordDataSourceEnum_2");

    private final String code;

    private final String desc;

    private final String resKey;

    BizDataRecordDataSourceEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    /**
     * 编码对应的名称；null 给空串，未知编码原样给回。
     */
    public static String getDesc(String code) {
        if (code == null) {
            return "";
        }
        for (BizDataRecordDataSourceEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.desc, value.resKey, "swc-hsbp-common");
            }
        }
        return code;
    }
}
