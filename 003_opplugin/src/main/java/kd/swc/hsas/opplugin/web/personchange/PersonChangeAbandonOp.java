/*
 * Abandon operation for person change records. At the end of the transaction it asks
 * PersonChangeServiceHelper to abandon the linked proration events and sets every record's status
 * to "0". It writes back the message for each record whose result code is not 200 and updates
 * hsas_personchange. Results are matched to records by their "personChange" value against each
 * record's id.
 */
package kd.swc.hsas.opplugin.web.personchange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.business.personchange.PersonChangeServiceHelper;
import kd.swc.hsas.opplugin.validator.personchange.PersonChangeAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 人员异动记录废弃事务操作
 */
public class PersonChangeAbandonOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //根据操作字段属性返回实体上下文(DynamicObjectContext)
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("status");
        fieldKeys.add("errormsg");
        fieldKeys.add("salaryfile");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new PersonChangeAbandonValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 废弃关联的调薪事件，失败记录的错误信息写回单据
        List<Map<String, Object>> result = PersonChangeServiceHelper.abandonProrationEvent(Arrays.asList(dataEntities));
        // Only results with a code other than 200 are kept, keyed by "personChange" with "message"
        // as text. For example, {personChange: 1001, code: 500, message: "x"} puts 1001 → "x" into
        // the map.
        Map<Long, String> failMap = result.stream().filter(item -> 200 != (Integer) item.get("code"))
            .collect(Collectors.toMap(item -> (Long) item.get("personChange"), item -> String.valueOf(item.get("message"))));
        for (DynamicObject data : dataEntities) {
            // Status "0" is set on every record, including those whose event abandonment failed;
            // only errormsg tells them apart.
            data.set("status", "0");
            String errorMsg = failMap.get(data.getLong("id"));
            // Records without a failure entry keep whatever errormsg they already had, since the
            // field is only written when a message exists.
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                data.set("errormsg", errorMsg);
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        helper.update(dataEntities);
    }
}
