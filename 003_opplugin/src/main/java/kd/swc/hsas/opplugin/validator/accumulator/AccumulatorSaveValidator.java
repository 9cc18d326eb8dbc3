/*
 * Rejects saving accumulators whose unique code "AC_" + number is already used in the batch or by
 * a stored accumulator, and checks that each member row picks a salary item or business item. The
 * first loop does the in-batch duplicate and member checks and builds a code-to-record map; a
 * single query then compares stored codes against that map.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 累加器保存校验器
 */
public class AccumulatorSaveValidator extends SWCDataBaseValidator {

    /**
     * The save writes the unique code "AC_" + number, by which formulas refer to the accumulator,
     * so that code may belong to no other accumulator, stored or in the same batch. Every member
     * row must name a salary item or a business item.
     */
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<String, ExtendedDataEntity> codeMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            // put returns the earlier record with the same code, so the second and later
            // duplicates are flagged; a blank number skips the code checks entirely.
            if (SWCStringUtils.isNotEmpty(number) && codeMap.put("AC_" + number, extendedDataEntity) != null) {
                addCodeMessage(extendedDataEntity, number);
            }
            // Runs for every record, whether or not its number is blank.
            checkMemberItem(extendedDataEntity, dataEntity.getDynamicObjectCollection("accmemberentry"));
        }
        // Without any code there is nothing to query.
        if (codeMap.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        DynamicObject[] stored = helper.queryOriginalArray("id,uniquecode",
                new QFilter[]{new QFilter("uniquecode", "in", new ArrayList<>(codeMap.keySet()))});
        for (DynamicObject storedAcc : stored) {
            // For a duplicated code the map holds the last record with that code, so only that
            // record is compared with stored rows.
            ExtendedDataEntity extendedDataEntity = codeMap.get(storedAcc.getString("uniquecode"));
            // Re-saving an accumulator finds its own stored row, which is no clash.
            if (extendedDataEntity != null && storedAcc.getLong("id") != extendedDataEntity.getDataEntity().getLong("id")) {
                addCodeMessage(extendedDataEntity, extendedDataEntity.getDataEntity().getString("number"));
            }
        }
    }

    private void addCodeMessage(ExtendedDataEntity extendedDataEntity, String number) {
        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                "编码“{0}”已被其他累加器使用，请修改编码。", "AccumulatorSaveValidator_0", "swc-hsas-opplugin",
                new Object[0]), number));
    }

    private void checkMemberItem(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection members) {
        // Collects every empty row so one message lists them all, rather than one message per row.
        List<Integer> emptyRows = new ArrayList<>(members.size());
        for (int i = 0; i < members.size(); i++) {
            DynamicObject member = members.get(i);
            if (member.getLong("salaryitem.id") == 0L && member.getLong("bizitem.id") == 0L) {
                // Row numbers are one-based for the user: the first row is reported as 1.
                emptyRows.add(i + 1);
            }
        }
        if (!emptyRows.isEmpty()) {
            // Rows are joined with "、", so empty rows two and five show as "2、5".
            this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                    "累加器成员第{0}行未选择薪酬项目或业务项目。", "AccumulatorSaveValidator_1", "swc-hsas-opplugin",
                    new Object[0]), StringUtils.join(emptyRows, "、")));
        }
    }
}
