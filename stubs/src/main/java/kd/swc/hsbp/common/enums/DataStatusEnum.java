// Replacement of the shared payroll base library's history data status enum.
package kd.swc.hsbp.common.enums;

/**
 * 历史版本的数据状态（datastatus）中的无效状态；有效状态见 SWCHisBaseConstants.getValidStatus()。
 */
public enum DataStatusEnum {

    /** 已删除 */
    DELETE("-2");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
