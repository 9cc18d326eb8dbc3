/*
 * Blocks deleting accumulators that are enabled or already have accumulation results. It first
 * collects the ids of every record in the batch and loads matching result rows with one query,
 * then checks each record against that set.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 累加器删除校验器
 */
public class AccumulatorDelValidator extends SWCDataBaseValidator {

    /**
     * An enabled accumulator (audit enables it) cannot be deleted, nor one that accumulation
     * results (hsas_accresult) already refer to.
     */
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Ids are gathered up front so one "in" query covers the whole batch instead of one query
        // per accumulator.
        Set<Long> accIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            accIds.add(extendedDataEntity.getDataEntity().getLong("id"));
        }
        SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_accresult");
        DynamicObject[] results = resultHelper.queryOriginalArray("acc.id",
                new QFilter[]{new QFilter("acc.id", "in", accIds)});
        // A set, because many result rows can point at the same accumulator.
        Set<Long> usedAccIds = new HashSet<>(results.length);
        for (DynamicObject result : results) {
            usedAccIds.add(result.getLong("acc.id"));
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            // Enabled is checked first and the result check is an else-if, so an enabled
            // accumulator gets only the "enabled" message even when results also exist.
            if ("1".equals(dataEntity.getString("enable"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "累加器{0}已启用，不能删除。", "AccumulatorDelValidator_0", "swc-hsas-opplugin", new Object[0]), number));
            } else if (usedAccIds.contains(dataEntity.getLong("id"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "累加器{0}已有累加结果，不能删除。", "AccumulatorDelValidator_1", "swc-hsas-opplugin", new Object[0]), number));
            }
        }
    }
}
