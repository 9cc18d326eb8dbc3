// Replacement of the payroll SDK's event raised after attendance data became business data.
package kd.sdk.swc.hsas.common.events.attinteg;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 考勤集成生成业务数据事件。扩展读取考勤项目数据，可通过 setBizData 替换生成的业务数据。
 */
public class AfterCreateBizDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Long salaryFileId;

    private Long bizItemId;

    /** 考勤汇总项目数据 */
    private Map<String, Object> itemData;

    private DynamicObject periodTypeObj;

    private DynamicObject periodObj;

    /** 生成的业务数据 */
    private DynamicObject bizData;

    public AfterCreateBizDataEvent(Object source) {
        super(source);
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public void setItemData(Map<String, Object> itemData) {
        this.itemData = itemData;
    }

    public void setPeriodTypeObj(DynamicObject periodTypeObj) {
        this.periodTypeObj = periodTypeObj;
    }

    public void setPeriodObj(DynamicObject periodObj) {
        this.periodObj = periodObj;
    }

    public DynamicObject getBizData() {
        return bizData;
    }

    public void setBizData(DynamicObject bizData) {
        this.bizData = bizData;
    }
}
