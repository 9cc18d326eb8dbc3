package kd.swc.hsas.opplugin.validator.payschedule;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 发薪计划保存校验器
 */
public class PayScheduleSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        checkSchedules(this.getDataEntities());
    }

    /**
     * Checks every record; the custom save overrides this to check only the first record.
     */
    protected void checkSchedules(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            checkSchedule(extendedDataEntity);
        }
    }

    /**
     * The start date may not be after the end date, and the payroll scene must be one of the
     * scenes of the chosen payroll group version (the same scenes the scene picker offers). A
     * version that is not found leaves the scene unchecked, as it leaves the picker unfiltered.
     */
    protected void checkSchedule(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String name = dataEntity.getString("name");
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        // A missing date skips the order check, and equal dates pass because only a start after
        // the end is refused.
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                    "发薪计划{0}：开始日期不能晚于结束日期。", "PayScheduleSaveValidator_0", "swc-hsas-opplugin", new Object[0]),
                    name));
        }
        long payrollGrpvId = dataEntity.getLong("payrollgrpv.id");
        long payrollSceneId = dataEntity.getLong("payrollscene.id");
        // Without both a group version and a scene there is nothing to match, so the scene check
        // is skipped.
        if (payrollGrpvId == 0L || payrollSceneId == 0L) {
            return;
        }
        SWCDataServiceHelper grpvHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject payrollGrpV = grpvHelper.queryOne("payrollsceneentry,payrollscene.id",
                new QFilter[]{new QFilter("id", "=", payrollGrpvId)});
        if (payrollGrpV == null) {
            return;
        }
        for (DynamicObject entry : payrollGrpV.getDynamicObjectCollection("payrollsceneentry")) {
            if (entry.getLong("payrollscene.id") == payrollSceneId) {
                // A match ends the check with no message.
                return;
            }
        }
        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                "发薪计划{0}：算薪场景不属于所选的薪资核算组。", "PayScheduleSaveValidator_1", "swc-hsas-opplugin", new Object[0]),
                name));
    }
}
