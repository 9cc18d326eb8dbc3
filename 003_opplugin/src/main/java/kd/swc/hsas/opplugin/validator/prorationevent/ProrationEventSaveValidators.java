/*
 * Validates proration events before they are saved. Each entity is first checked for missing
 * required fields, then for a proration date earlier than its salary file's earliest effective
 * date, then for edits to a stored record that is protected or that change its salary file. Stored
 * records are loaded once into a map by id, which every per-entity check shares. Entities passing
 * all three checks are collected, and unless the "save" option is "true" they also go through the
 * import checks. Those checks cover salary-file permission, the generation rule's usage org and
 * country, the matching change-reason entry, and duplicates inside the batch or among stored
 * active events; passing entities then receive their proration type and items from the rule entry.
 */
package kd.swc.hsas.opplugin.validator.prorationevent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.business.prorationevent.ProrationEventUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 分段事件保存校验器
 */
public class ProrationEventSaveValidators extends SWCDataBaseValidator {

    private static Log logger = LogFactory.getLog(ProrationEventSaveValidators.class);

    @Override
    public void validate() {
        // Runs the base validator's checks before the proration-specific ones below.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        Map<Long, DynamicObject> dbExistDataMap;
        // Import checks run by default; only a "save" variable equal to "true" turns them off, so
        // a missing or different value still runs them.
        boolean isImport = true;
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            isImport = false;
        }
        // One bulk query before the loop serves every entity; new entities simply find no stored
        // row.
        dbExistDataMap = getDbExistDataMap(dataEntities);
        List<ExtendedDataEntity> dataList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // checkIsEmpty has already added the error when it returns true, and skipping here
            // keeps later checks from reading zero ids or a null date.
            if (checkIsEmpty(dataEntity, dataEntity.getDataEntity())) {
                continue;
            }
            // The checks short-circuit, so the modify check runs only after the date check passes,
            // and only entities passing both reach the import checks.
            boolean checkResult = checkProrationDate(dataEntity);
            if (checkResult) {
                checkResult = checkIsCanModify(dbExistDataMap, dataEntity);
                if (checkResult) {
                    dataList.add(dataEntity);
                }
            }
        }
        if (isImport) {
            checkImportData(dataList);
        }
    }

    /**
     * Finds stored events with eventstatus "1" whose file, rule and reason each fall in the given
     * sets and whose date equals any given date. Each field is matched against its own set, so
     * results can combine values no single batch entity has; the caller keeps only exact matches
     * by comparing getMapKey keys.
     */
    private Map<String, DynamicObject> getRepeatDataMap(Set<Long> genRuleIdSet, Set<Long> fileIdSet,
            Set<Long> reasonIdSet, Set<Date> prorationDateSet, Set<Long> idSet) {
        QFilter filter = new QFilter("salaryfile.id", "in", fileIdSet);
        filter.and("prorationgenrule.id", "in", genRuleIdSet);
        filter.and("changereason.id", "in", reasonIdSet);
        // Excluding the batch's own ids keeps an entity that is being re-saved from counting as a
        // duplicate of its own stored row.
        filter.and("id", "not in", idSet);
        filter.and("eventstatus", "=", "1");
        // Builds an OR chain over the dates, e.g. dates {D1, D2} become prorationdate = D1 or
        // prorationdate = D2. The set is never empty here because callers pass only entities whose
        // date passed the required check.
        QFilter dateFilter = null;
        for (Date temp : prorationDateSet) {
            if (dateFilter == null) {
                dateFilter = new QFilter("prorationdate", "=", temp);
            } else {
                dateFilter.or("prorationdate", "=", temp);
            }
        }
        filter.and(dateFilter);
        return ProrationEventUtils.getProrationEventMap(filter);
    }

    /**
     * Returns file id to org id for the files in fileIdSet that the current user may access: they
     * must satisfy the data rule, if any, and, unless the user has all-org permission, belong to a
     * permitted org. checkImportData treats any file missing from this map as outside the user's
     * permission.
     */
    private Map<Long, Long> getHasPermsFileData(Set<Long> fileIdSet) {
        logger.info("getHasPermsFileData start");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", "in", fileIdSet);
        logger.info("getDataRuleForBdProp start");
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_prorationevent",
            "salaryfile");
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        logger.info("getDataRuleForBdProp end");
        logger.info("getPermOrgs start");
        HasPermOrgResult hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                "hsas_prorationevent", "47150e89000000ac");
        logger.info("getPermOrgs end");

        // A null result or all-org permission adds no org restriction.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }

        DynamicObjectCollection result = helper.queryOriginalCollection("id,org.id", new QFilter[]{filter});
        logger.info("getHasPermsFileData end");

        // The org ids kept as values later choose which generation rules are usable.
        return result.stream().collect(
            Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("org.id")));
    }

    /**
     * Runs the import checks on entities that already passed the basic checks, querying in bulk
     * and then checking each entity in turn.
     */
    private void checkImportData(List<ExtendedDataEntity> dataEntities) {
        logger.info("checkImportData start");
        // An empty list returns before any query is built from empty id sets.
        if (dataEntities.size() == 0) {
            return;
        }
        // Groups entities by the key from ProrationEventUtils.getMapKey, so the loop below can
        // count copies of the same key within the batch.
        Map<String, List<ExtendedDataEntity>> dataEntityMap = new HashMap<>(dataEntities.size());
        Set<Long> genRuleIdSet = new HashSet<>(dataEntities.size());
        Set<Long> fileIdSet = new HashSet<>(dataEntities.size());
        Set<Long> reasonIdSet = new HashSet<>(dataEntities.size());
        Set<Date> prorationDateSet = new HashSet<>(dataEntities.size());
        Set<Long> idSet = new HashSet<>(dataEntities.size());
        List<ExtendedDataEntity> tempList = null;
        String mapKey = null;
        for (ExtendedDataEntity entity : dataEntities) {
            genRuleIdSet.add(entity.getDataEntity().getLong("prorationgenrule.id"));
            fileIdSet.add(entity.getDataEntity().getLong("salaryfile.id"));
            reasonIdSet.add(entity.getDataEntity().getLong("changereason.id"));
            prorationDateSet.add(entity.getDataEntity().getDate("prorationdate"));
            idSet.add(entity.getDataEntity().getLong("id"));
            mapKey = ProrationEventUtils.getMapKey(entity.getDataEntity());
            tempList = dataEntityMap.get(mapKey);
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                dataEntityMap.put(mapKey, tempList);
            }
            tempList.add(entity);
        }
        Map<Long, Long> hasPermsFileMap = getHasPermsFileData(fileIdSet);
        Map<String, DynamicObject> eventMap = new HashMap<>(16);
        Map<Long, Map<Long, DynamicObject>> genRuleEntryMap = new HashMap<>(dataEntities.size());
        Map<Long, DynamicObject> genRuleMap = new HashMap<>(16);
        // With no permitted file both queries are skipped, leaving eventMap and genRuleMap empty;
        // every entity then fails the permission check first anyway.
        if (hasPermsFileMap.size() > 0) {
            logger.info("getRepeatDataMap start");
            eventMap = getRepeatDataMap(genRuleIdSet, hasPermsFileMap.keySet(), reasonIdSet, prorationDateSet, idSet);
            logger.info("getRepeatDataMap end");
            // Also fills genRuleEntryMap as a side effect, keyed by rule id and then by
            // change-reason id.
            genRuleMap = getProrationGenRuleData(genRuleIdSet, genRuleEntryMap, hasPermsFileMap);
            logger.info("getProrationGenRuleData end");
        }
        Map<Long, DynamicObject> tempEntryMap = null;
        DynamicObject prorationEvent = null;
        DynamicObject genRuleObj = null;
        DynamicObject entryObj = null;
        // Checks run in a fixed order, and the first failure adds an error and moves on, so each
        // entity gets at most one import error.
        for (ExtendedDataEntity entity : dataEntities) {
            prorationEvent = entity.getDataEntity();
            if (!hasPermsFileMap.containsKey(prorationEvent.getLong("salaryfile.id"))) {
                String errorMsg = ResManager.loadKDString("薪资档案不在用户权限内，请检查权限后再引入数据。", "ProrationEventValidators_9",
                    "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, errorMsg);
                continue;
            }
            genRuleObj = genRuleMap.get(prorationEvent.getLong("prorationgenrule.id"));
            // genRuleMap holds only rules that pass the base-data filter for the permitted files'
            // orgs, so a rule that is absent is reported as an org mismatch.
            if (genRuleObj == null) {
                String errorMsg =
                    ResManager.loadKDString("薪资档案的算发薪管理组织与分段事件生成规则的使用组织不一致，请重新检查后再引入数据。",
                        "ProrationEventValidators_2", "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, errorMsg);
                continue;
            }
            // The rule's country must equal the id of the salary file's payroll region.
            if (genRuleObj.getLong("country.id") != prorationEvent
                .getLong("salaryfile.payrollregion.id")) {
                String errorMsg =
                    ResManager.loadKDString("薪资档案的发薪管理属地与分段事件生成规则的国家/地区不一致，请重新检查后再引入数据。",
                        "ProrationEventValidators_1", "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, errorMsg);
                continue;
            }
            tempEntryMap = genRuleEntryMap.get(prorationEvent.getLong("prorationgenrule.id"));
            // The rule must have an entry for this change reason, looked up by change-reason id.
            entryObj = tempEntryMap.get(prorationEvent.getLong("changereason.id"));
            if (entryObj == null) {
                String errorMsg = ResManager.loadKDString("变动原因与分段事件生成规则内规则设置的数据不匹配，请重新检查后再引入数据。",
                    "ProrationEventValidators_3", "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, errorMsg);
                continue;
            }
            tempList = dataEntityMap.get(ProrationEventUtils.getMapKey(prorationEvent));
            // A group of more than one means the key repeats in the batch, and every copy is
            // rejected with the count; e.g. three rows sharing a key each get the message with 3.
            if (tempList != null && tempList.size() > 1) {
                String errorMsg =
                    ResManager.loadKDString("当前薪资档案、分段日期、分段事件生成规则和变动原因在文件中存在{0}条数据重复，"
                        + "请重新检查后再引入数据。", "ProrationEventValidators_14", "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, MessageFormat.format(errorMsg, tempList.size()));
                continue;
            }
            // A stored active event with the exact same key rejects the entity.
            if (eventMap.containsKey(ProrationEventUtils.getMapKey(prorationEvent))) {
                String errorMsg =
                    ResManager.loadKDString("已存在相同档案、相同分段日期、相同变动原因和相同分段类型的数据，请重新检查后再引入数据。",
                        "ProrationEventValidators_5", "swc-hsas-opplugin", new Object[0]);
                addErrorMessage(entity, errorMsg);
                continue;
            }
            // Passing entities are changed in place, so the saved record carries the proration
            // type and items of the matching rule entry.
            prorationEvent.set("prorationtype", entryObj.getString("prorationtype"));
            ProrationEventUtils.setMulBaseDataFieldValue(
                entryObj.getDynamicObjectCollection("prorationitem"), prorationEvent);
        }
        logger.info("checkImportData end");
    }

    /**
     * Checks the required fields in a fixed order and reports only the first one missing, where a
     * zero id means the reference is unset. Returns true once an error has been added.
     */
    private boolean checkIsEmpty(ExtendedDataEntity entity, DynamicObject prorationEvent) {
        if (prorationEvent.getLong("salaryfile.id") == 0) {
            String errorMsg = ResManager.loadKDString("薪资档案必填，请重新检查后再引入数据。", "ProrationEventValidators_11",
                "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
            return true;
        }
        if (prorationEvent.getLong("prorationgenrule.id") == 0) {
            String errorMsg = ResManager.loadKDString("分段事件生成规则必填，请重新检查后再引入数据。", "ProrationEventValidators_12",
                "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
            return true;
        }

        if (prorationEvent.getLong("changereason.id") == 0) {
            String errorMsg = ResManager.loadKDString("变动原因必填，请重新检查后再引入数据。", "ProrationEventValidators_13",
                "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
            return true;
        }

        if (prorationEvent.getDate("prorationdate") == null) {
            String errorMsg = ResManager.loadKDString("分段日期必填，请重新检查后再引入数据。", "ProrationEventValidators_10",
                "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
            return true;
        }
        return false;
    }

    /**
     * An entity with no stored row is new and passes. For a stored one the checks use the stored
     * values: eventstatus, source and referencestatus equal to "2" each reject with their own
     * message, and so does a salary file that differs from the stored one.
     */
    private boolean checkIsCanModify(Map<Long, DynamicObject> dbExistDataMap, ExtendedDataEntity entity) {
        DynamicObject prorationEvent = entity.getDataEntity();
        DynamicObject dbExistObj = dbExistDataMap.get(prorationEvent.getLong("id"));
        if (dbExistObj == null) {
            return true;
        }
        if ("2".equals(dbExistObj.getString("eventstatus"))) {
            String errorMsg =
                ResManager.loadKDString("已废弃的数据不允许修改。", "ProrationEventValidators_6", "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
            return false;
        }
        if ("2".equals(dbExistObj.getString("source"))) {
            String errorMsg =
                ResManager.loadKDString("自动创建的数据不允许修改。", "ProrationEventValidators_7", "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
            return false;
        }
        if ("2".equals(dbExistObj.getString("referencestatus"))) {
            String errorMsg =
                ResManager.loadKDString("已引用的数据不允许修改。", "ProrationEventValidators_8", "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
            return false;
        }
        if (prorationEvent.getLong("salaryfile.id") != dbExistObj
            .getLong("salaryfile.id")) {
            String errorMsg =
                ResManager.loadKDString("薪资档案不允许修改。", "ProrationEventValidators_15", "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(entity, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 获取数据库中已存在的分段事件
     */
    private Map<Long, DynamicObject> getDbExistDataMap(ExtendedDataEntity[] dataEntities) {
        // Collects every entity's id, new ones included, and loads only the fields the modify
        // check reads.
        logger.info("getDbExistDataMap start");
        Set<Long> idSet = Arrays.asList(dataEntities).stream()
            .map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toSet());
        String fields = "id,source,eventstatus,referencestatus,salaryfile.id";
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection data = ProrationEventUtils.getProrationEventData(filter, fields);
        logger.info("getDbExistDataMap end");
        // Maps each stored row by its id for lookup in checkIsCanModify.
        return data.stream()
            .collect(Collectors.toMap(obj -> (obj.getLong("id")), obj -> obj));
    }

    /**
     * 获取生成规则的数据
     */
    private Map<Long, DynamicObject> getProrationGenRuleData(Set<Long> genRuleIdSet,
        Map<Long, Map<Long, DynamicObject>> genRuleEntryMap, Map<Long, Long> hasPermsFileMap) {
        logger.info("getProrationGenRuleData begin");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationgenrule");
        String fields = "id,country,useorg,entryentity,changereason,prorationtype,prorationitem";
        QFilter filter = new QFilter("id", "in", genRuleIdSet);
        // Org ids of all permitted files in the batch; the base-data filter below limits rules to
        // those these orgs may use.
        List<Long> orgIdList = hasPermsFileMap.values().stream().collect(Collectors.toList());
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        QFilter qFilter = baseDataService.getBaseDataFilter("hsas_prorationgenrule", orgIdList, true);
        filter.and(qFilter);
        DynamicObject[] result = helper.query(fields, new QFilter[] {filter});
        Map<Long, DynamicObject> genRuleMap = new HashMap<>(result.length);
        Map<Long, DynamicObject> tempMap = null;
        DynamicObjectCollection entryList = null;
        for (DynamicObject genRule : result) {
            genRuleMap.put(genRule.getLong("id"), genRule);
            entryList = genRule.getDynamicObjectCollection("entryentity");
            // A rule with no entry collection gets no entry map in genRuleEntryMap.
            if (entryList != null) {
                tempMap = new HashMap<>(entryList.size());
                genRuleEntryMap.put(genRule.getLong("id"), tempMap);
                for (DynamicObject entry : entryList) {
                    // Entries are keyed by change-reason id; if two entries share a reason, the
                    // later one replaces the earlier.
                    tempMap.put(entry.getLong("changereason.id"), entry);
                }
            }
        }
        logger.info("getProrationGenRuleData end");
        return genRuleMap;
    }

    /**
     * Adds a fatal error, naming the employee's show name, when the proration date falls before
     * the salary file's earliest effective date. If either date is null the check passes.
     */
    private boolean checkProrationDate(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        Date firstBsed = data.getDate("salaryfile.firstbsed");
        Date prorationDate = data.getDate("prorationdate");
        if (firstBsed != null && prorationDate != null) {
            if (SWCDateTimeUtils.dayBefore(prorationDate, firstBsed)) {
                String errorMsg = ResManager.loadKDString("%s的分段日期不能早于薪资档案的最早生效日期。",
                    "ProrationEventValidators_0", "swc-hsas-opplugin", new Object[0]);
                addFatalErrorMessage(dataEntity,
                    String.format(errorMsg, data.getString("salaryfile.employee.showname")));
                return false;
            }
        }
        return true;
    }

}
