// Replacement of the HR base library's history-model operation types.
package kd.hr.hbp.common.constants.newhismodel;

/**
 * 历史模型操作类型
 */
public enum EnumHisOperateType {

    /** 无时间轴的保存版本 */
    NO_TIME_SAVE_VERSION("no_time_save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
