/*
 * Prepares accumulators for saving by attaching AccumulatorSaveValidator and deriving each
 * record's uniquecode from its number. In beginOperationTransaction it hands the names of already
 * persisted accumulators to FormulaHelper. FormulaHelper works out which names changed and, if any
 * did, updates the matching calculation element names under the "AC" prefix.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorSaveValidator;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class AccumulatorSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("uniquecode");
        fieldKeys.add("accmemberentry");
        fieldKeys.add("accmemberentry.bizitem");
        fieldKeys.add("accmemberentry.salaryitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AccumulatorSaveValidator());
    }

    /**
     * 唯一编码规则：编码前加AC_
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the "save" key rewrites uniquecode. For example, number "ACC001" yields
        // "AC_ACC001", so changing the number also changes the code on the next save.
        String opKey = e.getOperationKey();
        if (SWCStringUtils.equals(opKey, "save")) {
            DynamicObject[] dyObjs = e.getDataEntities();
            for (DynamicObject dynamicObject : dyObjs) {
                String number = dynamicObject.getString("number");
                dynamicObject.set("uniquecode", "AC_" + number);
            }
        }
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // Records with id 0 are new and are left out. Collectors.toMap throws on a duplicate id or
        // a null name.
        Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0)
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
        Map<String, String> uniqueCodeRelMap = new HashMap<String, String>(16);
        // uniqueCodeRelMap starts empty and is handed to getChangeMap together with the id-to-name
        // map. The same map is then passed into updateCalElementName.
        Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "AC", uniqueCodeRelMap);
        if (!changeMap.isEmpty()) {
            FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "AC");
        }
    }
}
