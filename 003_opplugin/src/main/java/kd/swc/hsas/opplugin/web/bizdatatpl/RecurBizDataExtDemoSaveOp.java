/*
 * Fills sample extended-property entries on recurring business data during save. The bizitem ids
 * of the batch are gathered, and BizItemServiceHelper.getBizItemPropInfo is asked once for their
 * property definitions. Records whose bizitem has no properties are left as they are. For the
 * rest, doExtFunc replaces the recurbizpropentry rows with one row per property, holding a fixed
 * example value chosen by the property's data type, and writes a readable summary of those values
 * into propval. Only the save operation key triggers this; submit and other keys pass through
 * untouched.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sdk.swc.hsbs.business.mservice.helper.BizItemServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class RecurBizDataExtDemoSaveOp extends SWCDataBaseOp {

    /**
     * Loads the property definition fields and propdatavalue of the recurbizpropentry rows, so the
     * entries can be read and replaced during the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.datatype");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.datalength");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.scalelimit");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.isminvalnull");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.minvalue");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.ismaxvalnull");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.maxvalue");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.earliestdate");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.lastdate");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.name");
        e.getFieldKeys().add("recurbizpropentry.propdatavalue");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "save":
                // 保存前，填充扩展属性示例数据
                doExtFunc(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * The id list repeats an id when several records share a bizitem, and the lookup result is
     * keyed by bizitem id. If the helper returns null or an empty map, the whole batch is left
     * unchanged.
     */
    private void doExtFunc(DynamicObject[] dataEntities) {
        List<Long> bizItemIdList = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItemObj = data.getDynamicObject("bizitem");
            bizItemIdList.add(bizItemObj.getLong("id"));
        }
        Map<Long, List<Map<String, Object>>> bizItemPropMap = BizItemServiceHelper.getBizItemPropInfo(bizItemIdList);
        if (bizItemPropMap == null || bizItemPropMap.size() == 0) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItemObj = data.getDynamicObject("bizitem");
            Long bizItemId = bizItemObj.getLong("id");
            List<Map<String, Object>> bizItemPropList = bizItemPropMap.get(bizItemId);
            if (bizItemPropList == null || bizItemPropList.size() == 0) {
                continue;
            }
            // Starts from an empty collection for recurbizpropentry, so rows already on the record
            // are replaced rather than merged.
            DynamicObjectCollection propValEntry = helper.generateEmptyEntryCollection(data, "recurbizpropentry");
            StringBuilder propSb = new StringBuilder();
            int size = bizItemPropList.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> propInfoMap = bizItemPropList.get(i);
                DynamicObject propValObj = new DynamicObject(propValEntry.getDynamicObjectType());
                Long bizItemPropId = (Long) propInfoMap.get("bizItemPropId");
                String propDataType = (String) propInfoMap.get("dataType");
                // A property whose dataType is not text, decimal or date still gets a row, but
                // with no bizitemprop and an empty value. In the summary it appears as its name
                // with nothing after the colon.
                String propVal = "";
                if (SWCStringUtils.equals(propDataType, "text")) {
                    propValObj.set("bizitemprop", bizItemPropId);
                    propVal = "text test";
                    propValObj.set("propdatavalue", propVal);
                } else if (SWCStringUtils.equals(propDataType, "decimal")) {
                    propValObj.set("bizitemprop", bizItemPropId);
                    propVal = "1.01";
                    propValObj.set("propdatavalue", propVal);
                } else if (SWCStringUtils.equals(propDataType, "date")) {
                    propValObj.set("bizitemprop", bizItemPropId);
                    propVal = "2023-05-31";
                    propValObj.set("propdatavalue", propVal);
                }
                propValEntry.add(propValObj);
                // Builds the summary with full-width separators and no trailing one. Example: a
                // text property A followed by a decimal property B gives "A：text test；B：1.01".
                propSb.append(propInfoMap.get("bizItemPropName")).append('：').append(propVal);
                if (i != size - 1) {
                    propSb.append('；');
                }
            }

            // Every property added a row above, so this holds whenever the bizitem had properties;
            // the entries and propval are then written together.
            if (propValEntry.size() > 0) {
                data.set("recurbizpropentry", propValEntry);
                data.set("propval", propSb.toString());
            }
        }
    }

}
