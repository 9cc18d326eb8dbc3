/*
 * Validates migration template records for the save, submit and unaudit operations, and adds an
 * error message to each failing record instead of throwing. Saving, and submitting from a form
 * rather than a list, first checks the data row range and the mapping entries. It then looks up
 * each item number within the template's organization and copies the found id and data type into
 * its entry. When every lookup succeeds, it rebuilds the preset rows (item type "0") at the front
 * of the entry list. Submitting from a list only checks that each stored item id still resolves,
 * and refusing unaudit depends on whether an import task references the template.
 */
package kd.swc.hsas.opplugin.validator.migrationtpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Entry item types "1" to "4" select salary, support, business and fetch items, each looked up in
 * its own entity. Type "0" marks preset rows, which the duplicate and lookup checks pass over.
 */
public class MigrationTemplateValidator extends SWCDataBaseValidator {

    /**
     * Matched against the whole matchcolumn value, so only letters A to Z in upper case pass;
     * lowercase letters, digits or spaces fail the check.
     */
    public static final String regex = "[A-Z]*";

    /**
     * Dispatches on the operation key. A submit whose isList variable is exactly "false" gets the
     * full save checks, while any other value, including an absent variable, takes the lighter
     * id-based check. Other operation keys add no errors.
     */
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if (SWCStringUtils.equals("save", operateKey)) {
            checkSaveAll();
        } else if (SWCStringUtils.equals("submit", operateKey)) {
            Map<String, String> variables = getOption().getVariables();
            String isList = variables.get("isList");
            if (StringUtils.equals(isList, Boolean.FALSE.toString())) {
                checkSaveAll();
            } else {
                checkSubmitAll();
            }
        } else if (SWCStringUtils.equals("unaudit", operateKey)) {
            checkUnAuidt();
        }
    }

    /**
     * Issues one query over all selected template ids against import tasks. Because referenced ids
     * are collected into a set, a template used by several tasks still gets a single error.
     */
    private void checkUnAuidt() {
        List<Long> idList = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObjectCollection importTasks = helper.queryOriginalCollection("migrationtpl.id",
                new QFilter[]{new QFilter("migrationtpl.id", "in", idList)});
        Set<Long> usedTemplateIdSet = new HashSet<>(idList.size());
        for (DynamicObject importTask : importTasks) {
            usedTemplateIdSet.add(importTask.getLong("migrationtpl.id"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (usedTemplateIdSet.contains(dataEntity.getDataEntity().getLong("id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("模板已被迁移任务引用，不允许反审核。\n",
                        "MigrationTemplateValidator_14", "swc-hsas-opplugin"));
            }
        }
    }

    /**
     * Gathers item ids from the entries of every selected template into four lists by item type.
     * Each item entity is then queried once for the whole batch, and each template is checked
     * against the merged result.
     */
    private void checkSubmitAll() {
        List<Long> sLItemIdList = new ArrayList(10);
        List<Long> sPItemIdList = new ArrayList(10);
        List<Long> bSItemIdList = new ArrayList(10);
        List<Long> fTItemIdList = new ArrayList(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
            for (DynamicObject entry : matchEntrys) {
                String itemType = entry.getString("itemtype");
                if (SWCStringUtils.equals(itemType, "1")) {
                    sLItemIdList.add(entry.getLong("itemid"));
                } else if (SWCStringUtils.equals(itemType, "2")) {
                    sPItemIdList.add(entry.getLong("itemid"));
                } else if (SWCStringUtils.equals(itemType, "3")) {
                    bSItemIdList.add(entry.getLong("itemid"));
                } else if (SWCStringUtils.equals(itemType, "4")) {
                    fTItemIdList.add(entry.getLong("itemid"));
                }
            }
        }
        // checkSubmit reads this merged map with keys of the form type-id, such as "2-305" for
        // support item 305.
        Map<String, Map<String, Object>> itemParamMapFromId = new HashMap(16);
        itemParamMapFromId.putAll(MigrationTemplateHelper.getItemParamMap(sLItemIdList, "1", "hsbs_salaryitem", null));
        itemParamMapFromId.putAll(MigrationTemplateHelper.getItemParamMap(sPItemIdList, "2", "hsbs_supportitem", null));
        itemParamMapFromId.putAll(MigrationTemplateHelper.getItemParamMap(bSItemIdList, "3", "hsbs_bizitem", null));
        itemParamMapFromId.putAll(MigrationTemplateHelper.getItemParamMap(fTItemIdList, "4", "hsbs_fetchitem", null));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkSubmit(dataEntity, itemParamMapFromId);
        }
    }

    /**
     * Reports each type 1 to 4 entry whose type-id key is absent from the batch map, naming the
     * row by its seq and the item by its number. Unlike the save path, it leaves the entry
     * unchanged.
     */
    private void checkSubmit(ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> itemParamMapFromId) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
        for (DynamicObject entry : matchEntrys) {
            String itemType = entry.getString("itemtype");
            Long itemId = entry.getLong("itemid");
            String itemNumber = entry.getString("itemnumber");

            if (SWCStringUtils.equals(itemType, "0")) {
                continue;
            }
            // Appending a char to a String adds the character itself, so itemType "3" and itemId
            // 42 give "3-42".
            String key = itemType + '-' + itemId;
            Map<String, Object> itemParam = itemParamMapFromId.get(key);
            if (itemParam == null) {
                String error = "";
                if (SWCStringUtils.equals(itemType, "1")) {
                    error = ResManager.loadKDString("分录第{0}行【薪酬项目】中该【{1}】无对应项目。\n",
                            "MigrationTemplateValidator_0", "swc-hsas-opplugin");
                } else if (SWCStringUtils.equals(itemType, "2")) {
                    error = ResManager.loadKDString("分录第{0}行【支持项目】中该【{1}】无对应项目。\n",
                            "MigrationTemplateValidator_1", "swc-hsas-opplugin");
                } else if (SWCStringUtils.equals(itemType, "3")) {
                    error = ResManager.loadKDString("分录第{0}行【业务项目】中该【{1}】无对应项目。\n",
                            "MigrationTemplateValidator_2", "swc-hsas-opplugin");
                } else if (SWCStringUtils.equals(itemType, "4")) {
                    error = ResManager.loadKDString("分录第{0}行【取数项目】中该【{1}】无对应项目。\n",
                            "MigrationTemplateValidator_3", "swc-hsas-opplugin");
                } else {
                    // Types other than "0" to "4" produce no error on this path.
                    continue;
                }
                error = MessageFormat.format(error, entry.getInt("seq"), itemNumber);
                addErrorMessage(dataEntity, error);
            }
        }
    }

    private void checkSaveAll() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        //获取当前所有模板的id
        List<Long> idList = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // 校验时数据是否存在，用于决定是填充预置项目还是更新预置项目
        Set<Long> existDataIdSet = getExistDataSet(idList);
        // Templates with no stored row count as new, so checkImportData adds preset rows without
        // first removing any.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkSave(dataEntity, existDataIdSet.contains(dataEntity.getDataEntity().getLong("id")));
        }
    }

    private void checkSave(ExtendedDataEntity dataEntity, boolean isExist) {
        DynamicObject data = dataEntity.getDataEntity();
        Integer startLine = data.getInt("startline");
        Integer endLine = data.getInt("endline");
        // The three range checks are exclusive, so at most one range error is added. The entry
        // checks below run whether or not the range passed.
        if (startLine <= 1 || endLine <= 1) {
            addErrorMessage(dataEntity, ResManager.loadKDString("数据起始行与数据结束行必须大于1。\n",
                    "MigrationTemplateValidator_4", "swc-hsas-opplugin"));
        } else if (startLine > endLine) {
            addErrorMessage(dataEntity, ResManager.loadKDString("数据结束行不能小于数据起始行。\n",
                    "MigrationTemplateValidator_5", "swc-hsas-opplugin"));
        } else if (endLine - startLine > 1000000) {
            addErrorMessage(dataEntity, ResManager.loadKDString("数据起始行与数据结束行不可相差超过100万。\n",
                    "MigrationTemplateValidator_6", "swc-hsas-opplugin"));
        }
        checkEntry(dataEntity, isExist);
    }

    /**
     * Checks that the column value is letters only and that no item number repeats within its item
     * type. The first occurrence of a number is kept and each later one is reported by its seq, so
     * the lists hold only distinct numbers for the later lookup.
     */
    private void checkEntry(ExtendedDataEntity dataEntity, boolean isExist) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");

        List<String> sLNumberList = new ArrayList<>(matchEntrys.size());
        List<String> sPNumberList = new ArrayList<>(matchEntrys.size());
        List<String> bSNumberList = new ArrayList<>(matchEntrys.size());
        List<String> fTNumberList = new ArrayList<>(matchEntrys.size());
        // Only a first-seen entry of type 1 to 4 sets this. A template whose entries are all
        // preset or unknown types fails with a request to add mappings.
        boolean hasUnPresetData = false;
        for (DynamicObject entry : matchEntrys) {
            String itemType = entry.getString("itemtype");
            String matchColumn = entry.getString("matchcolumn");
            String itemNumber = entry.getString("itemnumber");

            if (!checkMatchColumn(matchColumn)) {
                String errorMsg = ResManager.loadKDString("分录第{0}行对应列只能由大写字母组成。\n",
                        "MigrationTemplateValidator_7", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, entry.getInt("seq"));
                addErrorMessage(dataEntity, errorMsg);
            }

            String errorMsg;
            if (SWCStringUtils.equals(itemType, "1")) {
                // Each type keeps its own list, so the same number under two different types is
                // not a duplicate.
                if (!sLNumberList.contains(itemNumber)) {
                    sLNumberList.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行【薪酬项目】中该【{1}】重复引入。\n",
                        "MigrationTemplateValidator_9", "swc-hsas-opplugin");
            } else if (SWCStringUtils.equals(itemType, "2")) {
                if (!sPNumberList.contains(itemNumber)) {
                    sPNumberList.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行【支持项目】中该【{1}】重复引入。\n",
                        "MigrationTemplateValidator_10", "swc-hsas-opplugin");
            } else if (SWCStringUtils.equals(itemType, "3")) {
                if (!bSNumberList.contains(itemNumber)) {
                    bSNumberList.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行【业务项目】中该【{1}】重复引入。\n",
                        "MigrationTemplateValidator_11", "swc-hsas-opplugin");
            } else if (SWCStringUtils.equals(itemType, "4")) {
                if (!fTNumberList.contains(itemNumber)) {
                    fTNumberList.add(itemNumber);
                    hasUnPresetData = true;
                    continue;
                }
                errorMsg = ResManager.loadKDString("分录第{0}行【取数项目】中该【{1}】重复引入。\n",
                        "MigrationTemplateValidator_12", "swc-hsas-opplugin");
            } else {
                // Preset type "0" and unknown types are neither checked for duplicates nor counted
                // as mappings.
                continue;
            }
            errorMsg = MessageFormat.format(errorMsg, entry.getInt("seq"), itemNumber);
            addErrorMessage(dataEntity, errorMsg);
        }

        if (!hasUnPresetData) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请新增映射关系配置。\n",
                    "MigrationTemplateValidator_8", "swc-hsas-opplugin"));
        }

        // When the save variable is "true", lookups and entry changes are skipped, so only the
        // structural checks above apply.
        Map<String, String> variables = getOption().getVariables();
        String isSave = variables.get("save");
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            return;
        }
        checkImportData(dataEntity, sLNumberList, sPNumberList, bSNumberList, fTNumberList, isExist);
    }

    /**
     * Resolves each entry's item number and writes back the found id and data type. Salary,
     * support and business items are looked up within the template's organization, while fetch
     * items are looked up with no org. Only when every entry resolves does it remove the old
     * preset rows of an existing template and insert fresh ones.
     */
    private void checkImportData(ExtendedDataEntity dataEntity, List<String> sLNumberList, List<String> sPNumberList, List<String> bSNumberList, List<String> fTNumberList, boolean isExist) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
        Long orgId = data.getDynamicObject("org").getLong("id");
        boolean isArchivedData = data.getBoolean("isarchiveddata");

        Map<String, Map<String, Object>> sLItemParamMap = MigrationTemplateHelper.getItemParamMap("number", sLNumberList, "1", "hsbs_salaryitem", null, orgId);
        Map<String, Map<String, Object>> sPItemParamMap = MigrationTemplateHelper.getItemParamMap("number", sPNumberList, "2", "hsbs_supportitem", null, orgId);
        Map<String, Map<String, Object>> bSItemParamMap = MigrationTemplateHelper.getItemParamMap("number", bSNumberList, "3", "hsbs_bizitem", null, orgId);
        Map<String, Map<String, Object>> fTItemParamMap = MigrationTemplateHelper.getItemParamMap("number", fTNumberList, "4", "hsbs_fetchitem", null, null);

        boolean checkResult = true;
        // Used to build the datatype reference on each entry from the data type id the lookup
        // returned.
        SWCDataServiceHelper dataTypeHelper = new SWCDataServiceHelper("hsbs_datatype");
        for (DynamicObject entry : matchEntrys) {
            String itemType = entry.getString("itemtype");
            String itemNumber = entry.getString("itemnumber");

            Map<String, Map<String, Object>> itemParamMap;
            String error;
            if (SWCStringUtils.equals(itemType, "1")) {
                itemParamMap = sLItemParamMap;
                error = ResManager.loadKDString("分录第{0}行【薪酬项目】中该【{1}】无对应项目。\n",
                        "MigrationTemplateValidator_0", "swc-hsas-opplugin");
            } else if (SWCStringUtils.equals(itemType, "2")) {
                itemParamMap = sPItemParamMap;
                error = ResManager.loadKDString("分录第{0}行【支持项目】中该【{1}】无对应项目。\n",
                        "MigrationTemplateValidator_1", "swc-hsas-opplugin");
            } else if (SWCStringUtils.equals(itemType, "3")) {
                itemParamMap = bSItemParamMap;
                error = ResManager.loadKDString("分录第{0}行【业务项目】中该【{1}】无对应项目。\n",
                        "MigrationTemplateValidator_2", "swc-hsas-opplugin");
            } else if (SWCStringUtils.equals(itemType, "4")) {
                itemParamMap = fTItemParamMap;
                error = ResManager.loadKDString("分录第{0}行【取数项目】中该【{1}】无对应项目。\n",
                        "MigrationTemplateValidator_3", "swc-hsas-opplugin");
            } else {
                // Rows of type "0" or an unknown type are not looked up; they fail only when their
                // itemid is 0.
                if (entry.getLong("itemid") == 0) {
                    error = ResManager.loadKDString("分录第{0}行项目类别不存在。\n",
                            "MigrationTemplateValidator_13", "swc-hsas-opplugin");
                    error = MessageFormat.format(error, entry.getInt("seq"));
                    addErrorMessage(dataEntity, error);
                }
                continue;
            }
            // The row's seq and item number are filled in before the lookup, so the message is
            // ready when the number is missing.
            error = MessageFormat.format(error, entry.getInt("seq"), itemNumber);
            Map<String, Object> itemParam = itemParamMap.get(itemNumber);
            if (itemParam == null) {
                checkResult = false;
                error = MessageFormat.format(error, itemNumber);
                addErrorMessage(dataEntity, error);
                continue;
            }
            // Changes the entry being saved, so the stored row carries the id and data type
            // resolved from its number. This happens for each resolved entry even when a later
            // entry fails.
            entry.set("itemid", itemParam.get("id"));
            entry.set("datatype", dataTypeHelper.generateDynamicObject(itemParam.get("dataTypeId"), "id"));
            // For templates that are not archived, rows of type 1 to 4 move down by 9, so seq 1
            // becomes 10. Preset rows from createPresetEntry are numbered from 0, and type "0"
            // rows are not shifted because they left the loop earlier.
            if (!isArchivedData) {
                entry.set("seq", entry.getInt("seq") + 9);
            }
        }
        // A single unresolved number leaves the preset rows as they are.
        if (checkResult) {
            // Removing type "0" rows before adding new ones keeps an existing template from
            // holding two sets. Archived templates end up with none, since createPresetEntry adds
            // nothing for them.
            if (isExist) {
                clearPresetItem(matchEntrys);
            }
            createPresetEntry(matchEntrys, isArchivedData, data.getString("writetasktype"));
        }
    }

    /**
     * Uses the iterator's remove so that entries can be dropped while walking the collection,
     * which a for-each loop does not allow.
     */
    private void clearPresetItem(DynamicObjectCollection matchEntrys) {
        Iterator<DynamicObject> iterator = matchEntrys.iterator();
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            if (SWCStringUtils.equals("0", entry.getString("itemtype"))) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds one entry per preset item chosen by the write task type, taking the column, item id,
     * data type and comment from the enum. The comment is stored as a string in the current
     * locale.
     */
    private void createPresetEntry(DynamicObjectCollection matchEntrys, boolean isArchivedData, String writeTaskType) {
        if (!isArchivedData) {
            int index = 0;
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_migrationtpl");
            // New rows are created from the entry type's metadata, so they have the same
            // properties as the other rows.
            EntityType type = mainType.getAllEntities().get("hsas_migrationtplent");

            List<PresetItemEnum> presetItemEnumList = MigrationTemplateHelper.getPresetItemEnumList(writeTaskType);
            // A write task type with no presets adds no rows.
            if (CollectionUtils.isEmpty(presetItemEnumList)) {
                return;
            }
            for (PresetItemEnum presetItemEnum : presetItemEnumList) {
                DynamicObject newEntry = (DynamicObject) type.createInstance();
                newEntry.set("seq", index);
                newEntry.set("matchcolumn", presetItemEnum.getMatchColumn());
                newEntry.set("itemtype", "0");
                newEntry.set("itemid", presetItemEnum.getItemId());
                newEntry.set("datatype", presetItemEnum.getDataTypeId());
                newEntry.set("comment", presetItemEnum.getComment().getLocaleString());
                // Inserting at the running index puts the preset rows at the front in list order.
                // With three presets they take positions and seq 0, 1 and 2, ahead of the shifted
                // item rows.
                matchEntrys.add(index, newEntry);
                index++;
            }
        }
    }


    /**
     * 判断分录中对应列是否符合规范
     */
    private boolean checkMatchColumn(String matchColumn) {
        // matches() requires the whole value to fit the pattern, not just a prefix, and the
        // pattern is compiled again for each entry checked.
        return Pattern.compile(regex).matcher(matchColumn).matches();
    }

    /**
     * 查询当前模板在数据库中是否存在
     */
    private Set<Long> getExistDataSet(List<Long> idLst) {
        // Returns only the ids that have a stored row, so any listed id without one is treated as
        // new. An empty query result yields an empty set.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[]{new QFilter("id", "in",
                idLst)});

        if (CollectionUtils.isEmpty(datas)) {
            return new HashSet<>(0);
        } else {
            return datas.stream()
                    .map(data -> data.getLong("id"))
                    .collect(Collectors.toSet());
        }
    }
}
