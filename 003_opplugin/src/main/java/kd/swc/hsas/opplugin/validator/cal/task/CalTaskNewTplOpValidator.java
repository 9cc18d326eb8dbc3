package kd.swc.hsas.opplugin.validator.cal.task;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 核算任务模板（新）保存、审核、启用校验器
 */
public class CalTaskNewTplOpValidator extends SWCDataBaseValidator {

    /**
     * The tasks a template creates are named from its name prefix, body and suffix, so at least
     * one of them must be set. A payroll group and payroll scene may be served by only one audited
     * and enabled template: another template (not a version of this one) holding the same pair
     * refuses the record.
     */
    @Override
    public void validate() {
        // Each record gets at most one message: missing name parts ends its check, and only the
        // first conflicting template is named.
        super.validate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.getEntityKey());
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            if (SWCStringUtils.isEmpty(dataEntity.getString("nameprefix")) && SWCStringUtils.isEmpty(dataEntity.getString("namebody"))
                    && SWCStringUtils.isEmpty(dataEntity.getString("namesuffix"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "编码为{0}的核算任务模板：请设置核算任务名称的前缀、主体或后缀。", "CalTaskNewTplOpValidator_0",
                        "swc-hsas-opplugin", new Object[0]), number));
                // Without any name part the pair check is skipped, so that record gets only this
                // message.
                continue;
            }
            long payrollGrpId = dataEntity.getLong("payrollgrp.id");
            long payrollSceneId = dataEntity.getLong("payrollscene.id");
            // A template without both a payroll group and a scene holds no pair, so it cannot
            // conflict.
            if (payrollGrpId == 0L || payrollSceneId == 0L) {
                continue;
            }
            QFilter filter = new QFilter("payrollgrp.id", "=", payrollGrpId);
            filter.and(new QFilter("payrollscene.id", "=", payrollSceneId));
            // Only audited (C) and enabled ("1") templates hold a pair; drafts and disabled
            // templates never conflict.
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            // The record itself must not count as its own conflict.
            filter.and(new QFilter("id", "!=", dataEntity.getLong("id")));
            DynamicObject other = null;
            long boid = dataEntity.getLong("boid");
            // The loop stops at the first candidate that is not a version of this template, and
            // only that candidate's number goes into the message.
            for (DynamicObject candidate : helper.queryOriginalArray("id,number,boid", new QFilter[]{filter})) {
                // Versions of one template share its boid, and the template itself is its own
                // boid; those are no other template.
                if (boid == 0L || candidate.getLong("boid") != boid && candidate.getLong("id") != boid) {
                    other = candidate;
                    break;
                }
            }
            if (other != null) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "编码为{0}的核算任务模板：该薪资核算组和算薪场景已有启用的核算任务模板{1}。", "CalTaskNewTplOpValidator_1",
                        "swc-hsas-opplugin", new Object[0]), number, other.getString("number")));
            }
        }
    }
}
