/*
 * Delete plugin for pay schedules: it adds startdate and enddate to the loaded fields, so they are
 * available to PayScheduleDelValidator, which is registered after the base class's validators.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleDelValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 发薪计划删除Op
 */
public class PayScheduleDeleteOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("startdate");
        fieldKeyList.add("enddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleDelValidator());
    }
}
