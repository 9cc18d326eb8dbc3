/*
 * Validates pay node records on save. A record must either have bizallcfg set or contain at least
 * one entry row; otherwise it gets a fatal error. For records that pass, the bizitem ids of the
 * entry rows are searched in other hsas_paynode records, excluding the record itself by primary
 * key. Each conflicting record adds one line to a single error message, which names the template
 * and the referencing record.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PayNodeSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // The helper is created once and reused for the conflict query of every record in the
        // batch.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynode");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            if (!dataEntity.getBoolean("bizallcfg") && (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0)) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("请添加业务数据模板",
                        "PayNodeSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
            } else {
                // The bizitem ids of all entry rows are collected so that one query per record
                // finds every other pay node that uses any of them.
                List<Long> bizItemIds = new ArrayList<>(dynamicObjectCollection.size());
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    long bizItemId = dynamicObject.getLong("bizitem.id");
                    bizItemIds.add(bizItemId);
                }
                QFilter qFilter = new QFilter("entryentity.bizitem", "in", bizItemIds);
                // Excluding the record's own id stops a saved record from conflicting with its own
                // entries when it is edited.
                QFilter idQFilter = new QFilter("id", "!=", dataEntity.getPkValue());
                DynamicObject[] dynamicObjects = helper.queryOriginalArray("name,entryentity.bizitem.name", new QFilter[]{qFilter, idQFilter});
                if (dynamicObjects.length > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        // A newline is added only before the second and later lines, so the
                        // message has no leading blank line.
                        if (SWCStringUtils.isNotEmpty(stringBuilder.toString())) {
                            stringBuilder.append('\n');
                        }
                        stringBuilder.append(MessageFormat.format(ResManager.loadKDString("业务数据模板：{0}已被时间窗口约束设置：{1}引用。",
                                "PayNodeSaveValidator_0", "swc-hsas-opplugin", new Object[0]),
                                dynamicObject.getString("entryentity.bizitem.name"), dynamicObject.getString("name")));
                    }
                    // All conflicts for one record are reported together as one error rather than
                    // one error each.
                    this.addErrorMessage(extendedDataEntity, stringBuilder.toString());
                }
            }
        }
    }
}
