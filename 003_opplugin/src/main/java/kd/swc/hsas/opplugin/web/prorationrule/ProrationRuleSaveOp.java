/*
 * Save operation for proration rules by change reason. Before the transaction it queries stored
 * rules whose id equals any incoming record's id or boid. It copies the stored areatype, country
 * and number back onto the matching incoming record, so a save keeps those values. The boid match
 * is tried first, so a copy saved under a new id takes its values from the row its boid points to.
 */
package kd.swc.hsas.opplugin.web.prorationrule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.prorationrule.ProrationRuleSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 按变动原因调薪规则保存OP
 */
public class ProrationRuleSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("numerator");
        fieldKeys.add("denominator");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProrationRuleSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationrule");
        // Sets are sized to the record count; duplicate ids or boids collapse into one filter
        // value.
        Set<Long> idSet = new HashSet<>(datas.length);
        Set<Long> boIdSet = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            idSet.add(data.getLong("id"));
            boIdSet.add(data.getLong("boid"));
        }
        QFilter filter = new QFilter("id", "in", idSet);
        // Ids and boids go into one OR filter, so a single query finds rows matched by boid and
        // rows matched by id.
        filter.or(new QFilter("id", "in", boIdSet));
        DynamicObject[] existDatas = helper.query("id,boid,areatype,country,number", new QFilter[] {filter});
        // With no stored match, no incoming record is changed.
        if (existDatas == null || existDatas.length <= 0) {
            return;
        }
        // Stored rows are keyed by their own id, which is what both the boid and the id lookups
        // below search for.
        Map<Long, DynamicObject> existMap = Arrays.stream(existDatas)
            .collect(Collectors.toMap(existData -> existData.getLong("id"), existData -> existData));
        //将复制修改后保存的数据的主地域，国家等值赋值成更新前的值，避免被修改
        for (DynamicObject data : datas) {
            // Example: a record with id 20 and boid 10 takes its values from stored row 10 if it
            // exists, otherwise from stored row 20. With neither, it keeps its own values.
            DynamicObject existData = existMap.get(data.getLong("boid"));
            if (existData == null) {
                existData = existMap.get(data.getLong("id"));
            }
            if (existData != null) {
                data.set("areatype", existData.get("areatype"));
                data.set("country", existData.get("country"));
                data.set("number", existData.get("number"));
            }
        }
    }
}
