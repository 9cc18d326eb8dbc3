package kd.swc.hsas.opplugin.validator.accresult;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 累算值明细保存校验器
 */
public class AccResultSaveValidator extends SWCDataBaseValidator {

    /** 货币型数据类型，精度取自币别 */
    private static final long MONEY_DATA_TYPE_ID = 1020L;

    /** 累加器的累计维度：按薪资档案累计 */
    private static final String DIMENSION_SALARY_FILE = "2";

    /**
     * Checks what the save relies on: an accumulator and an employee (the person index is taken
     * from the employee), the salary file when the accumulator counts per salary file, a currency
     * when the accumulator is monetary (the value is rounded to the currency precision), and a
     * start date not after the end date. Each record gets every message that applies.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // An unfilled reference reads as id 0.
            if (dataEntity.getLong("acc.id") == 0L) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写累加器。",
                        "AccResultSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
                // The dimension and data type checks below read through the accumulator, so a
                // record without one gets only this message.
                continue;
            }
            if (dataEntity.getLong("employee.id") == 0L) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写计薪人员。",
                        "AccResultSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
            }
            // The import template marks the salary file as required when the accumulator counts
            // per salary file.
            if (DIMENSION_SALARY_FILE.equals(dataEntity.getString("acc.dimension"))
                    && dataEntity.getLong("salaryfile.id") == 0L) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("累加器按薪资档案累计，请填写薪资档案。",
                        "AccResultSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
            }
            // Long comparison against the monetary data type id; other data types need no
            // currency.
            if (MONEY_DATA_TYPE_ID == dataEntity.getLong("acc.datatype.id") && dataEntity.getLong("currency.id") == 0L) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("货币型累加器的累加值请填写币别。",
                        "AccResultSaveValidator_3", "swc-hsas-opplugin", new Object[0]));
            }
            Date startDate = dataEntity.getDate("startdate");
            Date endDate = dataEntity.getDate("enddate");
            // An open start or end, or equal dates, passes; only a start strictly after the end is
            // refused.
            if (startDate != null && endDate != null && startDate.after(endDate)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("累算开始日期不能晚于累算结束日期。",
                        "AccResultSaveValidator_4", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
