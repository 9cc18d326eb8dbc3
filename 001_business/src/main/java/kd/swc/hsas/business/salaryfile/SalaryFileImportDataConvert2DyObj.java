/*
 * Turns imported salary-file rows, given as JSON, into dynamic objects in two passes and fills
 * their basedata fields. The first pass builds one object per row from every property of the main
 * entity type. Plain fields are converted directly, and each basedata value is recorded in a map
 * keyed by basedata entity and import property. The collected values are then queried in bulk into
 * a map from entity to property to value to matching records. The second pass looks each row's
 * basedata fields up in that map and sets the matched record, logging a row error for no match,
 * duplicates or unusable status. The passes must run in this order, because the second reads the
 * objects the first stored on each row under the entity name.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资档案导入、数据转换、填充到动态对象。 1:转换成动态对象 2:基础资料赋值
 */
public class SalaryFileImportDataConvert2DyObj {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileImportDataConvert2DyObj.class);
    /**
     * Parse format for DateProp fields; DateTimeProp fields use the next one.
     */
    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * Field keys with special handling in fillBasedataToEntity: salaryfile and employee skip the
     * status check, and perbankcard is matched by person.
     */
    private static final String SALARYFILE = "salaryfile";
    private static final String EMPLOYEE = "employee";
    private static final String PERBANKCARD = "perbankcard";

    // 带历史过滤的基础资料查询字段
    private static final String BASE_DATA_SELECT_PROPS = "id,name,number,status,enable";
    // 基础资料查询字段
    private static final String BASE_DATA_SELECT_MIN_PROPS = "id,name,number,status,enable";
    /**
     * Besides the status fields, it loads the ids of related fields, so a matched salary file
     * carries person.id for the bank-card match.
     */
    private static final String HSAS_SALARYFILE_BASE_DATA_SELECT_PROPS =
        "id,number,bsed,bsled,enable,status,org.id,adminorg.id,payrollgroup.id,person.id,empgroup.id,employee.id,payrollregion.id";
    /**
     * HR员工实体标识
     */
    private static final String KEY_HRPI_EMLPOYEE = "hrpi_employee";
    private static final String KEY_HRPI_PERSON = "hrpi_person";

    /**
     * 组装导入对象和基础资料
     * 
     * @param mainEntityType
     */
    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
        ImportLogger logger) {
        LOGGER.info("SalaryFileImportDataConvert2DyObj assembleImportData begin 1-1");
        // 转为动态对象 同时查询基础资料值
        Map<String, Map<String, List<String>>> baseDataValMap = new LinkedHashMap<>();
        // First pass over all rows. It builds each row's object and fills baseDataValMap as entity
        // id, then import property, then raw values; two rows with org numbers "A01" and "A02"
        // give {orgEntity: {number: [A01, A02]}}.
        for (ImportRowEntity rowInfo : rowInfos) {
            assemblyDynamicObject(mainEntityType, rowInfo, baseDataValMap, logger);
        }

        // 查询基础资料关联关系

        LOGGER.info("SalaryFileImportDataConvert2DyObj getBasedataRel begin 1-2");
        // Runs only after every row is assembled, so each entity/property pair is queried once for
        // the whole import instead of once per row.
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = getBasedataRel(baseDataValMap);

        // 赋值基础资料到动态对象
        LOGGER.info("SalaryFileImportDataConvert2DyObj fillBasedata2DynamicObject begin 1-3");
        // Second pass; it replaces the raw values set in the first pass with the queried records,
        // or clears them with a logged error.
        fillBasedata2DynamicObject(mainEntityType, rowInfos, logger, basedataValRels);
        LOGGER.info("SalaryFileImportDataConvert2DyObj fillBasedata2DynamicObject end 1-4");
    }

    /**
     * 赋值基础资料到动态对象
     * 
     * @param mainEntityType
     * @param rowInfos
     * @param logger
     * @param basedataValRels
     */
    private static void fillBasedata2DynamicObject(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
        ImportLogger logger, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfos) {
            int rowIndex = rowInfo.getRowIndex();
            JSONObject importJsonData = rowInfo.getData();
            // Reads the object that assemblyDynamicObject stored under the same entity name; a row
            // not assembled first has nothing to fill.
            DynamicObject entityDyObj = rowInfo.getEntityDyobj(entityId);
            prepareFillBasedata(importJsonData, entityDyObj, rowIndex, logger, basedataValRels);
            rowInfo.putEntityDyobj(entityId, entityDyObj);
        }
    }

    /**
     * Visits only the keys present in the row JSON and dispatches on the property type of the same
     * name. Single basedata, multi basedata and entry fields are handled; any other type is
     * ignored here.
     */
    private static void prepareFillBasedata(JSONObject entityJson, DynamicObject entityDyObj, int rowIndex,
        ImportLogger logger, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        DynamicObjectType dyObjType = entityDyObj.getDynamicObjectType();

        for (String fieldKey : entityJson.keySet()) {
            // A key that is not a property of the type yields no property, so none of the branches
            // below match and the key is skipped.
            DynamicProperty basedataDP = dyObjType.getProperty(fieldKey);
            if (basedataDP instanceof BasedataProp) {
                // Top-level fields pass no owning object and an entry offset of 0, so errors are
                // logged at the row's own index.
                fillBasedataToEntity(fieldKey, entityJson, null, entityDyObj, rowIndex, logger, basedataValRels,
                    (BasedataProp)basedataDP, 0);
            } else if (basedataDP instanceof MulBasedataProp) {
                fillMulBasedataToEntity(fieldKey, entityJson, entityDyObj, rowIndex, logger, basedataValRels,
                    (MulBasedataProp)basedataDP, 0);
            } else if (basedataDP instanceof EntryProp) {
                // An entry field holds a JSON array of entry rows. Its position i is passed as the
                // offset added to rowIndex in error logs: entry 2 of import row 10 is logged as
                // row 12.
                JSONArray entryJsonArr = entityJson.getJSONArray(fieldKey);
                // 根据实体关键字段查找分录行数据
                DynamicObjectCollection entryEntityColl = entityDyObj.getDynamicObjectCollection(fieldKey);
                int size = entryJsonArr.size();
                for (int i = 0; i < size; i++) {
                    JSONObject entryEntityJson = entryJsonArr.getJSONObject(i);
                    for (String entryFieldKey : entryEntityJson.keySet()) {
                        // Every key of each entry JSON row is tried. fillBasedataToEntryEntity
                        // ignores keys that are not single-basedata fields of the entry.
                        fillBasedataToEntryEntity(entryFieldKey, entityDyObj, entryEntityColl, entryEntityJson,
                            basedataValRels, rowIndex, logger, i);
                    }
                }
            }
        }
    }

    /**
     * 赋值基础资料给普通字段
     * 
     * @param fieldKey
     * @param entityJson
     * @param dynamicObj
     * @param entityDyObj
     * @param rowIndex
     * @param logger
     * @param basedataValRels
     * @param basedataDP
     * @param index
     */
    private static void fillBasedataToEntity(String fieldKey, JSONObject entityJson, DynamicObject dynamicObj,
        DynamicObject entityDyObj, int rowIndex, ImportLogger logger,
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, BasedataProp basedataDP,
        int index) {
        // No JSON object under the key means nothing to resolve, and the field keeps whatever the
        // first pass set.
        JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
        if (basedataJson == null) {
            return;
        }
        // The importprop value names the property the value was given under, such as number; the
        // value itself sits under that property's key.
        String importPropKey = basedataJson.getString("importprop");
        BasedataProp basedataProp = basedataDP;
        String basedataEntityId = basedataProp.getBaseEntityId();
        // The lookup runs entity, then import property, then value, mirroring the map built by
        // getBasedataRel.
        Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.get(basedataEntityId);
        if (null != importPropVals) {
            Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importPropKey);
            if (null != basedataValsMap) {
                List<DynamicObject> basedataDyobjs = basedataValsMap.get(basedataJson.get(importPropKey));
                // A bank card must resolve to exactly one record belonging to the salary file's
                // person.
                if (SalaryFileImportDataConvert2DyObj.PERBANKCARD.equals(fieldKey)) {
                    if (null == basedataDyobjs) {
                        String errorMsg =
                            ResManager.loadKDString("银行账号不存在，请先前往维护人员银行卡信息。",
                                "SalaryFileImportDataConvert2DyObj_7", "swc-hsas-business", new Object[0]);
                        SalaryFileImportDataOperate.log(rowIndex + index, errorMsg, logger);
                        // When no card matched the number at all, it returns after logging and
                        // leaves the field as is, unlike the zero-match case below, which also
                        // clears it.
                        return;
                    }
                    // dynamicObj is the owning main object, passed in for entry rows. Its
                    // salaryfile field supplies the person, through the person.id that the
                    // salary-file select list loads.
                    Long personId = dynamicObj.getLong("salaryfile.person.id");
                    List<DynamicObject> perBankCardList = basedataDyobjs.stream()
                        .filter(data -> personId.equals(data.getLong("person.id"))).collect(Collectors.toList());
                    int size = perBankCardList.size();
                    // 只有一条银行卡账号信息为正常数据
                    if (size == 1) {
                        entityDyObj.set(fieldKey, perBankCardList.get(0));
                        return;
                    }

                    // 没有对应人的银行卡账号信息
                    if (size == 0) {
                        String errorMsg =
                            ResManager.loadKDString("银行账号不存在，请先前往维护人员银行卡信息。",
                                "SalaryFileImportDataConvert2DyObj_7", "swc-hsas-business", new Object[0]);
                        SalaryFileImportDataOperate.log(rowIndex + index, errorMsg, logger);
                        entityDyObj.set(fieldKey, null);
                        return;
                    }

                    // 该银行卡对应多个人员信息
                    SalaryFileImportDataOperate.log(rowIndex + index,
                        getDuplicateDataErrorMsg(rowIndex + index, basedataDP, importPropKey, basedataDyobjs), logger);
                    entityDyObj.set(fieldKey, null);
                    return;

                }
                // Same decision for every other field: no match clears the field, more than one
                // match is reported as not unique, and exactly one match is checked for status.
                if (null == basedataDyobjs) {
                    // 基础资料不存在
                    SalaryFileImportDataOperate.log(rowIndex + index,
                        getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                    entityDyObj.set(fieldKey, null);

                } else if (basedataDyobjs.size() != 1) {
                    // 基础资料重复
                    SalaryFileImportDataOperate.log(rowIndex + index,
                        getDuplicateDataErrorMsg(rowIndex + index, basedataDP, importPropKey, basedataDyobjs), logger);
                    entityDyObj.set(fieldKey, null);
                } else {

                    DynamicObject basedata = basedataDyobjs.get(0);

                    // 薪资档案、员工不做基础资料状态/使用状态校验
                    if (SalaryFileImportDataConvert2DyObj.SALARYFILE.equals(fieldKey)
                        || SalaryFileImportDataConvert2DyObj.EMPLOYEE.equals(fieldKey)) {
                        entityDyObj.set(fieldKey, basedata);
                    } else if (!isUseStatusQualified(basedata)) {
                        // 基础资料状态/使用状态不合格
                        SalaryFileImportDataOperate.log(rowIndex + index,
                            getBasedataStatusUnqualifiedMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj,
                                fieldKey),
                            logger);
                    } else {
                        entityDyObj.set(fieldKey, basedata);
                    }
                }
            }
        } else {
            // The entity had no lookup map at all. This is an error only for a must-input field;
            // an optional field is left untouched.
            if (basedataProp.isMustInput()) {
                // 基础资料不存在
                SalaryFileImportDataOperate.log(rowIndex + index,
                    getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                entityDyObj.set(fieldKey, null);
            }
        }
    }

    /**
     * 赋值基础资料给多选基础资料字段
     * 
     * @param fieldKey
     * @param entityJson
     * @param entityDyObj
     * @param rowIndex
     * @param logger
     * @param basedataValRels
     * @param basedataDP
     * @param index
     */
    private static void fillMulBasedataToEntity(String fieldKey, JSONObject entityJson, DynamicObject entityDyObj,
        int rowIndex, ImportLogger logger,
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, MulBasedataProp basedataDP,
        int index) {
        JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
        if (basedataJson == null) {
            return;
        }
        String importPropKey = basedataJson.getString("importprop");
        MulBasedataProp basedataProp = basedataDP;
        String basedataEntityId = basedataProp.getBaseEntityId();
        Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.get(basedataEntityId);
        if (null != importPropVals) {
            Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importPropKey);
            if (null != basedataValsMap) {
                // The value is a comma-separated list such as "A,B". Each part is looked up
                // separately and the records of all parts are merged.
                String basedataVal = basedataJson.getString(importPropKey);
                List<String> list = Arrays.asList(basedataVal.split(","));
                DynamicObjectCollection basedataDyobjs = new DynamicObjectCollection();
                basedataValsMap.forEach((k, v) -> {
                    if (list.contains(k)) {
                        basedataDyobjs.addAll(v);
                    }
                });

                // The part count must equal the record count. For "A,B" where B has no record, 1
                // record against 2 parts logs a no-match error and clears the whole field.
                if (list.size() != basedataDyobjs.size()) {
                    // 基础资料不存在
                    SalaryFileImportDataOperate.log(rowIndex + index,
                        getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                    entityDyObj.set(fieldKey, null);
                } else {
                    // 基础资料状态/使用状态校验
                    boolean isMatch = basedataDyobjs.stream().anyMatch(basedata -> !isUseStatusQualified(basedata));
                    if (isMatch) {
                        // 基础资料状态/使用状态不合格
                        SalaryFileImportDataOperate.log(rowIndex + index,
                            getBasedataStatusUnqualifiedMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj,
                                fieldKey),
                            logger);
                        entityDyObj.set(fieldKey, null);
                    } else {
                        entityDyObj.set(fieldKey, basedataDyobjs);
                    }
                }
            }
        } else {
            if (basedataProp.isMustInput()) {
                // 基础资料不存在
                SalaryFileImportDataOperate.log(rowIndex + index,
                    getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                entityDyObj.set(fieldKey, null);
            }
        }
    }

    /**
     * 转换基础资料到分录动态对象
     * 
     * @param rowIndex
     */
    private static void fillBasedataToEntryEntity(String entryFieldKey, DynamicObject dynamicObj,
        DynamicObjectCollection entryEntityColl, JSONObject entryEntityJson,
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, int rowIndex, ImportLogger logger,
        int index) {
        // The entry rows were created in the first pass, so each basedata field still holds its
        // raw imported value. This finds the entry row whose field equals the JSON value.
        for (DynamicObject entryDyObj : entryEntityColl) {
            DynamicObjectType dyObjType = entryDyObj.getDynamicObjectType();
            DynamicProperty basedataDP = dyObjType.getProperty(entryFieldKey);
            // Entry keys that are not single-basedata fields of this row type are skipped; multi
            // basedata inside entries is not resolved here.
            if (!(basedataDP instanceof BasedataProp)) {
                continue;
            }
            JSONObject basedataJson = entryEntityJson.getJSONObject(entryFieldKey);
            String entryBasedataVal = entryDyObj.getString(entryFieldKey);
            if (basedataJson == null) {
                continue;
            }
            String importPropVal = basedataJson.getString("importprop");
            String basedataVal = basedataJson.getString(importPropVal);
            // The break stops at the first entry row holding that raw value, so only that row is
            // filled for this JSON entry.
            if (basedataVal.equals(entryBasedataVal)) {
                fillBasedataToEntity(entryFieldKey, entryEntityJson, dynamicObj, entryDyObj, rowIndex, logger,
                    basedataValRels, (BasedataProp)basedataDP, index);
                break;
            }

        }
    }

    /**
     * Builds one row's main object: a new instance filled from every property of the main type,
     * including defaults for properties with no imported value.
     */
    private static void assemblyDynamicObject(MainEntityType mainEntityType, ImportRowEntity rowInfo,
        Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
        DynamicObject dynamicObj = (DynamicObject)mainEntityType.createInstance();
        JSONObject importJsonData = rowInfo.getData();
        int rowIndex = rowInfo.getRowIndex();
        DataEntityPropertyCollection allProps = mainEntityType.getProperties();
        for (IDataEntityProperty dp : allProps) {
            fillVal2DynamicObj(importJsonData, rowIndex, dynamicObj, dp, baseDataValMap, logger);
        }
        // Each row gets its own generated long id from the ORM before its entries and basedata are
        // filled.
        Long pkId = ORM.create().genLongId(mainEntityType);
        dynamicObj.set("id", pkId);
        // Stored under the entity name, which is the key fillBasedata2DynamicObject reads back in
        // the second pass.
        rowInfo.putEntityDyobj(mainEntityType.getName(), dynamicObj);

    }

    /**
     * 查询显示用基础资料关联关系
     * 
     * @param baseDataValMap
     * @return
     */
    private static Map<String, Map<String, Map<String, List<DynamicObject>>>>
        getBasedataRel(Map<String, Map<String, List<String>>> baseDataValMap) {
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = new HashMap<>();
        // Entities in this list are queried with the current-history filter added. Other entities,
        // apart from hsas_salaryfile handled separately, get no history filter.
        List<String> entityFilterList = new ArrayList<>();
        entityFilterList.add("hsas_employee");
        entityFilterList.add(KEY_HRPI_EMLPOYEE);
        entityFilterList.add("hsas_personhr");
        entityFilterList.add(KEY_HRPI_PERSON);
        entityFilterList.add("hsas_itemgroup");
        entityFilterList.add("hsbs_paysubject");
        entityFilterList.add("hrpi_perbankcard");
        entityFilterList.add("hsas_salaryfile");
        for (Map.Entry<String, Map<String, List<String>>> basedataEntityMap : baseDataValMap.entrySet()) {
            String basedataEntityId = basedataEntityMap.getKey();
            Map<String, List<String>> importPropValMap = basedataEntityMap.getValue();
            if (null != importPropValMap) {

                for (Map.Entry<String, List<String>> importPropKeyMap : importPropValMap.entrySet()) {
                    String importPropKey = importPropKeyMap.getKey();
                    List<String> basedataValList = importPropKeyMap.getValue();
                    // One query per entity and import property; for example, an entity imported by
                    // both number and name is queried twice.
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(basedataEntityId);
                    // IN filter over every raw value collected for this property, repeats
                    // included, across all rows and entries.
                    QFilter qFilter = new QFilter(importPropKey, "in", basedataValList);
                    String selectProperties = "";
                    // The salary file gets the current-history filter and its wider select list,
                    // so related ids such as person.id come back with each record.
                    if ("hsas_salaryfile".equals(basedataEntityId)) {
                        BaseDataHisHelper.addHisCurrFilter(qFilter);
                        selectProperties = SalaryFileImportDataConvert2DyObj.HSAS_SALARYFILE_BASE_DATA_SELECT_PROPS;
                    } else if (entityFilterList.contains(basedataEntityId)) {
                        BaseDataHisHelper.addHisCurrFilter(qFilter);
                        selectProperties = SalaryFileImportDataConvert2DyObj.BASE_DATA_SELECT_PROPS;
                    } else {
                        selectProperties = SalaryFileImportDataConvert2DyObj.BASE_DATA_SELECT_MIN_PROPS;
                    }
                    // Pay methods also load paycategory, appended to whichever select list was
                    // chosen above.
                    if ("hsbs_paymethod".equals(basedataEntityId)) {
                        selectProperties += ",paycategory";
                    }
                    Map<String, List<DynamicObject>> basedataRelMap = new HashMap<>();
                    // 银行卡包含银行卡账号
                    if ("hrpi_perbankcard".equals(basedataEntityId)) {
                        // 银行卡号对应导入字段改为bankcardnum
                        importPropKey = "bankcardnum";
                        selectProperties += ",bankcardnum,person.id";
                        // Card numbers are deduplicated and queried one at a time. Each query
                        // combines a not-deleted, current-history filter with an equality on the
                        // number; the IN filter built above is not used on this path.
                        List<String> distinctValList =
                            basedataValList.stream().distinct().collect(Collectors.toList());
                        List<DynamicObject> bankCardDyList = new ArrayList<>(10);

                        QFilter filter = new QFilter("isdelete", "=", "0");
                        BaseDataHisHelper.addHisCurrFilter(filter);

                        for (String bankCardNum : distinctValList) {
                            QFilter bankCardNumFilter = new QFilter(importPropKey, "=", bankCardNum);
                            DynamicObject[] bankCardDyArray = serviceHelper.query(selectProperties,
                                new QFilter[] {filter, bankCardNumFilter});
                            // A null result for a number adds nothing, so that number later finds
                            // no record.
                            if (bankCardDyArray != null) {
                                bankCardDyList.addAll(Arrays.asList(bankCardDyArray));
                            }
                        }
                        for (DynamicObject dyObj : bankCardDyList) {
                            fillBaseDataRel(basedataRelMap, dyObj, importPropKey);
                        }
                    } else {
                        // Every other entity is fetched in one query, and the records are grouped
                        // by the value of the import property.
                        DynamicObject[] basedataDyObjs = serviceHelper.query(selectProperties, new QFilter[] {qFilter});
                        for (DynamicObject dyObj : basedataDyObjs) {
                            fillBaseDataRel(basedataRelMap, dyObj, importPropKey);
                        }
                    }

                    Map<String, Map<String, List<DynamicObject>>> importPropVals =
                        basedataValRels.computeIfAbsent(basedataEntityId, k -> new HashMap<>());
                    // Each import property of an entity keeps its own map, so an entity imported
                    // by both number and name keeps both.
                    importPropVals.put(importPropKey, basedataRelMap);
                }
            }
        }
        return basedataValRels;
    }

    /**
     * 填充基础资料关联
     * 
     * @param basedataRelMap
     * @param dyObj
     * @param importPropKey
     */
    private static void fillBaseDataRel(Map<String, List<DynamicObject>> basedataRelMap, DynamicObject dyObj,
        String importPropKey) {
        // Groups records by their value of the import property. Two records with number "A01" give
        // {"A01": [r1, r2]}, which the fill step reports as not unique.
        List<DynamicObject> exsitDyObjList = basedataRelMap.get(dyObj.getString(importPropKey));
        // 正常情况一个导入字段属性应该对应一条数据，如果出现多条，则需要判断。
        if (null == exsitDyObjList) {
            exsitDyObjList = new ArrayList<>();
            exsitDyObjList.add(dyObj);
        } else {
            exsitDyObjList.add(dyObj);
        }
        // Putting the list back is needed only when it was newly created; an existing list was
        // already changed in place.
        basedataRelMap.put(dyObj.getString(importPropKey), exsitDyObjList);
    }

    /**
     * 赋值属性到动态对象
     * 
     * @param importJsonData
     * @param rowIndex
     * @param dynamicObj
     * @param dp
     * @param baseDataValMap
     */
    private static void fillVal2DynamicObj(JSONObject importJsonData, int rowIndex, DynamicObject dynamicObj,
        IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
        String fieldKey = dp.getName();
        // getString returns the JSON text for nested values too, which is how an entry array
        // reaches fillEntryProp as a string.
        String fieldVal = importJsonData.getString(fieldKey);
        // 没有值时单独处理
        if (SWCStringUtils.isNotEmpty(fieldVal)) {
            if (dp instanceof LargeTextProp || dp instanceof VarcharProp || dp instanceof MuliLangTextProp
                || dp instanceof TextProp || dp instanceof ComboProp) {
                // A multilingual text field arrives as a JSON object of locale to text and is
                // turned into a LocaleString.
                if (dp instanceof MuliLangTextProp) {
                    Map<String, String> muliLangTextMap = JSONObject
                        .parseObject(importJsonData.getJSONObject(fieldKey).toJSONString(),
                            new TypeReference<Map<String, String>>() {});
                    dynamicObj.set(fieldKey, LocaleString.fromMap(muliLangTextMap));
                } else {
                    dynamicObj.set(fieldKey, fieldVal);
                }
            } else if (dp instanceof DecimalProp) {
                fillDecimalProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, dp);

            } else if (dp instanceof DateProp) {
                fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD, dp);
            } else if (dp instanceof DateTimeProp) {
                fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD_HH_MM_SS, dp);
            } else if (dp instanceof BooleanProp) {
                // Only a value equal to "true" gives TRUE; anything else, including "1", gives
                // FALSE.
                if (SWCStringUtils.equals(fieldVal, "true")) {
                    dynamicObj.set(fieldKey, Boolean.TRUE);
                } else {
                    dynamicObj.set(fieldKey, Boolean.FALSE);
                }
            } else if (dp instanceof BasedataProp) {
                // 单选基础资料，取对应基础资料字段、导入关键字、导入关键字值
                fillBasedataProp(fieldKey, importJsonData, dynamicObj, dp, baseDataValMap);
            }

            else if (dp instanceof MulBasedataProp) {
                fillMulBasedataProp(fieldKey, importJsonData, dynamicObj, dp, baseDataValMap);
            } else if (dp instanceof EntryProp) {
                // Entry rows are built by recursing into this method, so their basedata values go
                // into the same baseDataValMap as the main object's.
                fillEntryProp(fieldVal, rowIndex, dynamicObj, fieldKey, baseDataValMap, logger);

            } else if (dp instanceof LongProp) {
                // A non-numeric value is logged as a format error, like the decimal fields.
                try {
                    dynamicObj.set(fieldKey, Long.valueOf(fieldVal));
                } catch (NumberFormatException e) {
                    String msg = ResManager.loadKDString("数据格式错误：{0}", "SalaryFileImportDataConvert2DyObj_6",
                        "swc-hsas-business", new Object[0]);
                    SalaryFileImportDataOperate.log(rowIndex,
                        MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
                }
            }

        } else {

            // 创建日期、修改日期自动填充当前时间
            if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
                // Create and modify dates are set to the current time when the import leaves them
                // empty, and the user fields to the current user.
                dynamicObj.set(fieldKey, new Date());
            } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
                // 创建人、修改人填充当前用户
                dynamicObj.set(fieldKey, RequestContext.get().getUserId());
            } else if (dp instanceof FieldProp) {
                // An empty payrate is set to null instead of the field's default value.
                if ("payrate".equals(fieldKey)) {
                    // payrate默认赋值为空
                    dynamicObj.set(fieldKey, null);
                } else {
                    // 没有值时，使用该字段的默认值
                    dynamicObj.set(fieldKey, ((FieldProp)dp).getDefValue());
                }
            }
        }
    }

    /**
     * 填充基础资料值
     * 
     * @param fieldKey 字段标识
     * @param importJsonData 导入的json数据
     * @param dynamicObj 当前动态对象
     * @param dp 当前prop
     * @param baseDataValMap 基础资料键值对
     */
    private static void fillBasedataProp(String fieldKey, JSONObject importJsonData, DynamicObject dynamicObj,
        IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap) {
        // Expects a JSON object such as {"importprop":"number","number":"A01"}. That one records
        // "A01" under entity, then number, and sets "A01" on the field as a placeholder.
        JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
        String importProp = basedataJson.getString("importprop");
        String basedataVal = basedataJson.getString(importProp);

        // 每个entityId一个map<导入prop,导入值集合>
        String basedataEntityId = ((BasedataProp)dp).getBaseEntityId();
        Map<String, List<String>> importPropValMap =
            baseDataValMap.computeIfAbsent(basedataEntityId, k -> new HashMap<>());
        // Values are appended without deduplication, so the same number from many rows appears
        // many times in the query list.
        List<String> basedataValList = importPropValMap.computeIfAbsent(importProp, k -> new ArrayList<>());
        basedataValList.add(basedataVal);
        dynamicObj.set(fieldKey, basedataVal);
    }

    private static void fillMulBasedataProp(String fieldKey, JSONObject importJsonData, DynamicObject dynamicObj,
        IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap) {
        JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
        String importProp = basedataJson.getString("importprop");
        String basedataVal = basedataJson.getString(importProp);

        // 每个entityId一个map<导入prop,导入值集合>
        String basedataEntityId = ((MulBasedataProp)dp).getBaseEntityId();
        Map<String, List<String>> importPropValMap =
            baseDataValMap.computeIfAbsent(basedataEntityId, k -> new HashMap<>());
        List<String> basedataValList = importPropValMap.computeIfAbsent(importProp, k -> new ArrayList<>());
        // A value "A,B" adds both A and B to the query list and stores the split list on the field
        // until the second pass replaces it.
        List<String> list = Arrays.asList(basedataVal.split(","));
        basedataValList.addAll(list);
        dynamicObj.set(fieldKey, list);

    }

    /**
     * 填充分录
     * 
     * @param fieldVal 该字段的导入json值
     * @param rowIndex 行索引
     * @param dynamicObj 当前动态对象
     * @param fieldKey 字段标识
     * @param baseDataValMap 基础数据键值对
     * @param logger 日志
     */
    private static void fillEntryProp(String fieldVal, int rowIndex, DynamicObject dynamicObj, String fieldKey,
        Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
        // The entry value is the JSON array text taken from the row. Each element becomes one new
        // entry row appended to the object's entry collection.
        JSONArray entryJsonArr = JSONArray.parseArray(fieldVal);
        // 根据实体关键字段查找分录行数据
        DynamicObjectCollection entryEntityColl = dynamicObj.getDynamicObjectCollection(fieldKey);
        DynamicObjectType entryType = null;
        // 创建分录行
        DynamicObject entryDyObj = null;
        int size = entryJsonArr.size();
        for (int i = 0; i < size; i++) {
            JSONObject entryJson = entryJsonArr.getJSONObject(i);
            entryType = entryEntityColl.getDynamicObjectType();
            entryDyObj = new DynamicObject(entryType);

            for (IDataEntityProperty idp : entryType.getProperties()) {
                // The id property is not filled from the import, so entry ids never come from the
                // JSON.
                if ("id".equals(idp.getName())) {
                    continue;
                }
                fillVal2DynamicObj(entryJson, rowIndex, entryDyObj, idp, baseDataValMap, logger);
            }
            // seq is one-based in array order: the first JSON element gets seq 1.
            entryDyObj.set("seq", i + 1);
            entryEntityColl.add(entryDyObj);
        }
    }

    /**
     * 填充decimal属性
     * 
     * @param fieldKey 字段标识
     * @param fieldVal 字段的导入json值
     * @param dynamicObj 当前动态对象
     * @param rowIndex 行索引
     * @param logger 日志
     * @param idp 当前prop
     */
    private static void fillDecimalProp(String fieldKey, String fieldVal, DynamicObject dynamicObj, int rowIndex,
        ImportLogger logger, IDataEntityProperty idp) {
        try {
            // A value such as "12.5" is stored as a BigDecimal. An unparsable one logs a format
            // error for the row, leaves the field unset and lets the import continue.
            dynamicObj.set(fieldKey, new BigDecimal(fieldVal));
        } catch (NumberFormatException e) {
            String msg =
                ResManager.loadKDString("数据格式错误：{0}", "SalaryFileImportDataConvert2DyObj_6", "swc-hsas-business", new Object[0]);
            SalaryFileImportDataOperate.log(rowIndex, MessageFormat.format(msg, idp
                .getDisplayName().getLocaleValue()), logger);
        }
    }

    /**
     * 填充date属性
     * 
     * @param fieldKey 字段标识
     * @param fieldVal 字段的导入json值
     * @param dynamicObj 当前动态对象
     * @param rowIndex 行索引
     * @param logger 日志
     * @param fmt 日期格式
     * @param idp 当前prop
     */
    private static void fillDateProp(String fieldKey, String fieldVal, DynamicObject dynamicObj, int rowIndex,
        ImportLogger logger, String fmt, IDataEntityProperty idp) {
        try {
            // The value must match fmt. A parse failure logs a date error naming the field and
            // leaves it unset.
            dynamicObj.set(fieldKey, SWCDateTimeUtils.parseDate(fieldVal, fmt));
        } catch (ParseException e) {
            String msg =
                ResManager.loadKDString("日期转换错误：{0}", "SalaryFileImportDataConvert2DyObj_0", "swc-hsas-business", new Object[0]);
            SalaryFileImportDataOperate.log(rowIndex, MessageFormat.format(msg, idp
                .getDisplayName().getLocaleValue()), logger);
        }
    }

    /**
     * 基础资料({0})数据不存在或者不符合字段筛选条件：{1}"{2}"
     * 
     * @param rowIndex 行索引
     * @param dp 当前prop
     * @param importProp 导入prop
     * @param dyobj 当前动态对象
     * @param fieldId 字段id
     * @return 返回导入信息提示
     */
    private static String getBasedNoMatchMsg(int rowIndex, kd.bos.dataentity.metadata.dynamicobject.DynamicProperty dp,
        String importProp, DynamicObject dyobj, String fieldId) {
        // The quoted value is the field's current content, the raw value set in the first pass, so
        // the message shows what was imported.
        return MessageFormat.format(
            ResManager.loadKDString("基础资料({0})数据不存在或者不符合字段筛选条件：{1}\"{2}\"",
                "SalaryFileImportDataConvert2DyObj_1", "swc-hsas-business", new Object[0]),
            dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * 基础资料({0}对应{1}是:{2})数据状态≠已审核 或者 使用状态≠可用
     * 
     * @param rowIndex 行索引
     * @param dp 字段prop
     * @param importProp 导入prop
     * @param dyobj 当前动态对象
     * @param fieldId 字段id
     * @return 返回导入信息提示
     */
    public static String getBasedataStatusUnqualifiedMsg(int rowIndex,
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty dp, String importProp, DynamicObject dyobj,
        String fieldId) {
        // Builds the message for the status failure reported when isUseStatusQualified rejects a
        // record.
        return MessageFormat.format(
            ResManager.loadKDString("基础资料({0}对应{1}是:{2})数据状态≠已审核 或者 使用状态≠可用",
                "SalaryFileImportDataConvert2DyObj_2", "swc-hsas-business", new Object[0]),
            dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * {0}的值在系统中不唯一：{1}
     * 
     * @param rowIndex 行索引
     * @param dp prop
     * @param importProp 导入prop
     * @param basedataDyObjs 动态对象集合
     * @return 返回导入信息提示
     */
    public static String getDuplicateDataErrorMsg(int rowIndex,
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty dp, String importProp,
        List<DynamicObject> basedataDyObjs) {
        // Needs a non-empty list. The reported value is read from the first record's import
        // property, which all grouped records share.
        return MessageFormat.format(ResManager.loadKDString("{0}的值在系统中不唯一：{1}", "SalaryFileImportDataConvert2DyObj_3",
            "swc-hsas-business", new Object[0]), dp.getDisplayName(), basedataDyObjs.get(0).getString(importProp));
    }

    /**
     * 获取导入显示名称编码/名称
     * 
     * @param importProp
     * @return
     */
    public static String getImportPropDisName(String importProp) {
        // Only number and name have labels. Any other property, bankcardnum for example, leaves
        // that part of the message empty.
        if (SWCStringUtils.equals(importProp, "number")) {
            return ResManager.loadKDString("编码", "SalaryFileImportDataConvert2DyObj_4", "swc-hsas-business",
                new Object[0]);
        }
        if (SWCStringUtils.equals(importProp, "name")) {
            return ResManager.loadKDString("名称", "SalaryFileImportDataConvert2DyObj_5", "swc-hsas-business",
                new Object[0]);
        }
        return "";
    }

    /**
     * 导入数据属性符合要求判断
     * 
     * @param basedata
     * @return
     */
    public static boolean isUseStatusQualified(DynamicObject basedata) {
        // A record is usable only when status is "C" and enable is "1"; either one differing, for
        // example status "A", rejects it.
        boolean isQualified = true;

        // 数据状态不是已审核或者使用状态不是可用
        if (!SWCStringUtils.equals(basedata.getString("status"), "C")
            || !SWCStringUtils.equals(basedata.getString("enable"), "1")) {
            isQualified = false;
        }
        return isQualified;
    }

}
