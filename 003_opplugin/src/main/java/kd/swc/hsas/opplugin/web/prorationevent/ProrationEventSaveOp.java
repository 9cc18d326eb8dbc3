/*
 * Save operation for proration events that loads the salary file, effective date, rule, change
 * reason, event type, salary item, reference status and event status fields. It adds
 * ProrationEventSaveValidators and overrides no transaction step.
 */
package kd.swc.hsas.opplugin.web.prorationevent;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.prorationevent.ProrationEventSaveValidators;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 调薪事件保存OP
 */
public class ProrationEventSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 人员档案
        args.getFieldKeys().add("salaryfile");
        // 生效日期
        args.getFieldKeys().add("prorationdate");
        // 调薪规则
        args.getFieldKeys().add("prorationgenrule");
        // 变动原因
        args.getFieldKeys().add("changereason");
        // 调薪事件类型
        args.getFieldKeys().add("prorationtype");
        // 薪酬项目
        args.getFieldKeys().add("salaryitem");
        // 引用状态
        args.getFieldKeys().add("referencestatus");
        // 事件状态
        args.getFieldKeys().add("eventstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // super.onAddValidators is not called, so only ProrationEventSaveValidators is added here.
        args.addValidator(new ProrationEventSaveValidators());
    }
}
