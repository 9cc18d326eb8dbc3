/*
 * Re-enables a record's linked schedule after an audit, once the record has been through the audit
 * transaction. A schedule is only re-enabled when the record is audited and enabled and its
 * schedule row still exists.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskNewTplOpValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class CalTaskNewTemplateAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are added so that the validator and the after-transaction step find them
        // loaded on each data entity; the schedule id is what enableSchedule reads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("schedule");
        fieldKeys.add("payrollgrp");
        fieldKeys.add("number");
        fieldKeys.add("nameprefix");
        fieldKeys.add("namebody");
        fieldKeys.add("namesuffix");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base class's validators are kept, and the template validator is added after them.
        super.onAddValidators(e);
        e.addValidator(new CalTaskNewTplOpValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Each entity is handled on its own, so one record without a schedule does not stop the
        // others from being enabled.
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            enableSchedule(dataEntity);
        }
    }

    private void enableSchedule(DynamicObject dataEntity) {
        String scheduleId = dataEntity.getString("schedule");
        // An empty schedule id means no schedule was ever linked, so there is nothing to enable.
        if (!SWCStringUtils.isEmpty(scheduleId)) {
            // The helper is bound to sch_schedule and is used here only to check that the
            // referenced row still exists.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
            // 已审核且已启用时，使调度处在启用状态
            if ("C".equals(dataEntity.getString("status")) && helper.isExists(scheduleId)
                && "1".equals(dataEntity.getString("enable"))) {
                // All three conditions must hold. For example, status "C" with enable "0" leaves
                // the schedule untouched, and so does a schedule id whose row has been removed.
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.enableSchedule(scheduleId);
            }
        }
    }
}
