/*
 * Validates recurring business data rows tied to a salary file on save, submit and audit, and
 * attaches a fatal message to each row that breaks a rule. The save and audit paths first collect
 * the salary file and business item IDs of all rows. They then fetch the existing recurring data
 * once, as a Table keyed by salary file and item, and run per-row checks; where several checks
 * apply, a row stops at its first failed one. The save path forks on the isImport option variable.
 * One branch runs the import chain: permission-filtered salary files, item cycle, raw text value,
 * extended properties and org permission. The other branch runs the typed-value chain. Both share
 * the date-order check, the audited salary file check and the overlap check against existing data.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 循环业务数据保存校验器
 *
 */
public class RecurBizDataValidator extends SWCDataBaseValidator {

    /**
     * The operate key picks the rule set. Save and submit share the full checks, audit only
     * rechecks overlap with existing data, and any other key adds no message.
     */
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            case "save":
            case "submit":
                this.saveValidator(dataEntities);
                break;
            case "audit":
                this.auditValidator(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 校验：影响失效日期的字段必须支持自动处理
     *
     * @param dataEntities 表单数据集合
     */
    private void auditValidator(ExtendedDataEntity[] dataEntities) {
        // The sets are sized by row count, and repeated IDs collapse, so the helper receives each
        // salary file and item only once.
        Set<Long> salaryFileIds = new HashSet<>(dataEntities.length);
        Set<Long> bizItemIds = new HashSet<>(dataEntities.length);
        BizDataHelper helper = new BizDataHelper();
        // Every ID is gathered first so the existing recurring data can be fetched in one call
        // instead of once per row.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long salaryFileId = data.getLong("salaryfile.id");
            Long bizItemId = data.getLong("bizitem.id");
            salaryFileIds.add(salaryFileId);
            bizItemIds.add(bizItemId);
        }
        // Rows of the Table are salary file IDs and columns are item IDs; each cell holds the
        // existing records for that pair, which checkUpdateBsled reads per row.
        Table<Long, Long, List<DynamicObject>> recurBizData = helper.getRecurBizData(salaryFileIds, bizItemIds);
        // On audit only the overlap rule runs; checkUpdateBsled adds its own message, so nothing
        // else here depends on its result.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (!this.checkUpdateBsled(dataEntity, data, recurBizData)) {
                continue;
            }
        }
    }

    /**
     * 保存校验
     *
     * @param dataEntities 表单数据集合
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        // As in the audit path, IDs from all rows are batched so existing data is loaded once.
        Set<Long> salaryFileIdSet = new HashSet<>(dataEntities.length);
        Set<Long> bizItemIdSet = new HashSet<>(dataEntities.length);
        BizDataHelper helper = new BizDataHelper();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            salaryFileIdSet.add(data.getLong("salaryfile.id"));
            Long bizItemId = data.getLong("bizitem.id");
            bizItemIdSet.add(bizItemId);
        }
        // 重组数据,key:薪资档案id + 业务项目id,value:对应的业务数据
        Table<Long, Long, List<DynamicObject>> recurBizData = helper.getRecurBizData(salaryFileIdSet, bizItemIdSet);
        // isImport and checkProp are only tested for presence; their values are never read.
        Map<String, String> variables = this.getOption().getVariables();
        // 是否是导入
        if (!variables.containsKey("isImport")) {
            // When isImport is absent, the import chain runs for every row and the method returns,
            // so none of the checks below run in that case.
            this.importValidator(salaryFileIdSet, recurBizData);
            return;
        }
        // Only salary files in this batch with status C are loaded; checkSalaryFile later rejects
        // any row whose file is missing from the map built from this result.
        QFilter filter = new QFilter("id", "in", salaryFileIdSet);
        filter.and("status", "=", "C");
        // 获取salaryFileObj
        DynamicObjectCollection salaryFiles = this.getSalaryFileObj(new QFilter[]{filter});

        // The map is keyed by salary file ID so each row's lookup in checkSalaryFile is a single
        // get.
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.size());
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
        }
        // A row stops at the first check that returns false, so later checks never see a row
        // already rejected; only checkPropSavaValue may add several messages before it fails.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Person and item names are read only to fill message placeholders.
            String personName = data.getString("salaryfile.person.name");
            String bizItemName = data.getString("bizitem.name");
            // 公共校验
            if (!this.checkSavaValue(dataEntity, data, personName, bizItemName)) {
                continue;
            }
            // 扩展参数校验
            if  (variables.containsKey("checkProp") && !this.checkPropSavaValue(dataEntity, data)) {
                continue;
            }
            // 生失效日期校验
            if (!this.checkEffectiveDate(dataEntity, personName, bizItemName)) {
                continue;
            }
            // 校验是否为可用状态的薪资档案
            if (!this.checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap)) {
                continue;
            }
            // 校验重叠情况是否支持自动处理
            if (!this.checkUpdateBsled(dataEntity, data, recurBizData)) {
                continue;
            }
        }
    }


    /**
     * 校验是否为可用状态的薪资档案
     *
     * @param dataEntity  数据包
     * @param data        数据
     * @param personName  人员姓名
     * @param bizItemName 业务项目名称
     * @param salaryFileMap 已审核的薪资档案
     * @return
     */
    private boolean checkSalaryFile(ExtendedDataEntity dataEntity,
                                    DynamicObject data,
                                    String personName, String bizItemName, Map<Long, DynamicObject> salaryFileMap) {

        // salaryFileMap holds only files the query returned, so a missing entry means the file was
        // outside the loaded set. In the save path that means not audited; in the import path it
        // can also mean outside the data permission filters.
        long salaryFileId = data.getLong("salaryfile.id");
        DynamicObject salaryFileObj = salaryFileMap.get(salaryFileId);
        String errorMsg = "";
        if (SWCObjectUtils.isEmpty(salaryFileObj)) {
            errorMsg = ResManager.loadKDString("{0}的薪资档案需为已审核状态。",
                    "RecurBizDataValidator_01", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }

        return true;
    }

    /**
     * 校验：影响失效日期的字段必须支持自动处理
     *
     * @param dataEntity       数据包
     * @param data             数据
     * @param recurBizData     key:档案id + 业务项目id；value：已有的业务数据
     */
    private boolean checkUpdateBsled(ExtendedDataEntity dataEntity, DynamicObject data, Table<Long, Long, List<DynamicObject>> recurBizData) {

        // identifynumber is handed to the helper together with the new row's dates; how it is used
        // there is decided by BizDataHelper.
        String identifyNumber = data.getString("identifynumber");
        // 薪资档案ID
        Long salaryFileId = data.getLong("salaryfile.id");
        // 业务项目ID
        Long bizItemId = data.getLong("bizitem.id");
        // 当前行的生效日期和失效日期
        Date newBsled = data.getDate("bsled");
        Date newBsed = data.getDate("bsed");
        // Table.get returns null when no existing records exist for this file and item pair; that
        // case and an empty list both pass without further checks.
        List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
        String errorMsg = null;
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            BizDataHelper bizDataHelper = new BizDataHelper();
            // The helper decides which existing records overlap in a way that cannot be handled
            // automatically and returns their identify numbers. The rule lives there; the message
            // text only describes it.
            List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(newBsed, newBsled, dynamicObjects, identifyNumber);
            if (errorIdentifyNumList.size() > 0) {
                errorMsg = ResManager.loadKDString("当前循环项业务数据生失效日期与该档案已有数据{0}重叠且不支持自动处理（仅支持新增业务数据生效日期＞最新数据生效日期，且失效日期≥最新数据的失效日期的数据）。",
                        "RecurBizDataValidator_01", "swc-hsas-opplugin");
                // List.toString puts the numbers in brackets, e.g. two conflicting records A001
                // and A002 appear as "[A001, A002]" in the message.
                errorMsg = MessageFormat.format(errorMsg, errorIdentifyNumList.toString());
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }

        return true;
    }

    /**
     * 导入校验薪资档案的算发薪管理组织
     *
     * @param dataEntity     数据包
     * @param data           数据
     * @param permOrgSet     有权限的组织
     * @return
     */
    private boolean checkSalaryFileOrg(ExtendedDataEntity dataEntity, DynamicObject data, Set<Long> permOrgSet) {
        // Called only when the user lacks all-org permission. The org comes from the salary file's
        // own org reference, and an empty permOrgSet rejects every row.
        Long orgId = data.getLong("salaryfile.org.id");
        String errorMsg = "";
        if (!permOrgSet.contains(orgId)) {
            errorMsg = ResManager.loadKDString("该薪资档案的算发薪管理组织不在用户权限下。",
                    "RecurBizDataValidator_0", "swc-hsas-opplugin");
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 保存校验
     *
     * @param dataEntity
     * @param data
     * @param personName
     * @param bizItemName
     * @return
     */
    private boolean checkSavaValue(ExtendedDataEntity dataEntity, DynamicObject data,
                                   String personName, String bizItemName) {
        // The item's data type decides which value field is checked: text from datavalue, numeric
        // from decimalvalue, date from datevalue. Amount data only checks the currency here, and
        // any other type ID passes unchecked.
        DynamicObject bizItem = data.getDynamicObject("bizitem");
        long dataTypeId = bizItem.getLong("datatype.id");
        // 文本
        if (dataTypeId == 1030) {
            String value = data.getString("datavalue");
            if (!this.checkTextValue(dataEntity, value, personName, bizItem)) {
                return false;
            }
        }
        // 数值
        else if (dataTypeId == 1010) {
            BigDecimal value = data.getBigDecimal("decimalvalue");
            if (!this.checkMaxValAndMinVal(dataEntity, personName, data, bizItem, bizItemName, value)) {
                return false;
            }
        }
        // 日期
        else if (dataTypeId == 1050) {
            Date value = data.getDate("datevalue");
            if (!this.checkDateValue(dataEntity, personName, data, bizItem, value)) {
                return false;
            }
        }
        // 金额
        else if (dataTypeId == 1020) {
            // Amount precision is not checked on this path; the import chain checks it in
            // checkImportValue.
            if (!this.checkCurrency(dataEntity, personName, data, bizItem, bizItemName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 引入校验扩展属性
     *
     * @param dataEntity dataEntity
     * @param data       data
     * @return boolean
     */
    private boolean checkImprotPropValue(ExtendedDataEntity dataEntity, DynamicObject data) {
        // This is the import variant for extended properties. Rows with no property entries pass.
        // Otherwise each entry must have a non-blank value and a property linked to the item, and
        // its value must match the property's type. Messages for all entries are collected before
        // returning.
        DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
        if (entryColl == null || entryColl.size() == 0) {
            return true;
        }
        // Holds the property IDs linked to the business item; an entry whose property is not in it
        // fails the linkage check below.
        Set<Long> bizItemPropSet = new HashSet<>(16);
        DynamicObject bizItemObj = data.getDynamicObject("bizitem");
        DynamicObjectCollection bizItemEntryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
        if (bizItemEntryColl != null && bizItemEntryColl.size() > 0) {
            for (DynamicObject bizItemEntryObj : bizItemEntryColl) {
                Long bizItemPropId = bizItemEntryObj.getLong("bizitemprop.id");
                bizItemPropSet.add(bizItemPropId);
            }
        }
        // checkStatus records failures while the loop goes on, so every bad entry is reported
        // instead of only the first.
        boolean checkStatus = true;
        for (DynamicObject entryObj : entryColl) {
            String propDataValue = entryObj.getString("propdatavalue");
            // 不能为空
            if (SWCStringUtils.isEmpty(propDataValue) || SWCStringUtils.isEmpty(propDataValue.trim())) {
                String errorMsg = ResManager.loadKDString("请填写完整业务项目属性及属性值。",
                        "RecurBizDataValidator_8", "swc-hsas-opplugin");
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                checkStatus = false;
                continue;
            }
            propDataValue = propDataValue.trim();
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                String errorMsg = ResManager.loadKDString("请填写完整业务项目属性及属性值。",
                        "RecurBizDataValidator_8", "swc-hsas-opplugin");
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                checkStatus = false;
                continue;
            }
            // The entry's property ID is compared with the item's own property list built above;
            // an unlinked property fails even when its value would be valid.
            Long bizItemProp = bizItemPropObj.getLong("id");
            // 校验业务项目属性是否在业务项目关联的业务项目属性中
            if (!bizItemPropSet.contains(bizItemProp)) {
                String errorMsg = ResManager.loadKDString("项目扩展属性未关联当前项目。",
                        "RecurBizDataValidator_9", "swc-hsas-opplugin");
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                checkStatus = false;
                continue;
            }
            // The property's type decides the value check; types other than text, numeric or date
            // get no value check beyond linkage.
            long dataTypeId = bizItemPropObj.getLong("datatype.id");
            // 文本
            if (dataTypeId == 1030) {
                if (!this.checkPropTextValue(dataEntity, propDataValue, bizItemPropObj)) {
                    checkStatus = false;
                }
            }
            // 数值
            else if (dataTypeId == 1010) {
                // new BigDecimal throws NumberFormatException for text such as "12a". The broad
                // catch also covers failures inside checkPropMaxValAndMinVal, such as
                // Integer.parseInt on scalelimit, and reports them all as a numeric format error.
                try {
                    BigDecimal propDataValueDecimal = new BigDecimal(propDataValue);
                    if (!this.checkPropMaxValAndMinVal(dataEntity, bizItemPropObj, propDataValueDecimal, propDataValue)) {
                        checkStatus = false;
                    }
                } catch (Exception e) {
                    checkStatus = false;
                    String errorMsg = ResManager.loadKDString("属性值格式不符合项目属性格式“数值”格式要求。",
                            "RecurBizDataValidator_10", "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg,bizItemPropObj.getString("name"));
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            }
            // 日期
            else if (dataTypeId == 1050) {
                try {
                    // 全局控制，格式控制为yyyy-MM-dd
                    boolean isMatch = SWCDateTimeUtils.validDateEffecitive(propDataValue);
                    if (!isMatch) {
                        checkStatus = false;
                        String errorMsg = ResManager.loadKDString("属性值格式不符合项目属性格式“日期”格式要求（示例：2022-12-31）。",
                                "RecurBizDataValidator_11", "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg,bizItemPropObj.getString("name"));
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        continue;
                    }
                    // A ParseException from this parse is caught below and reported with the same
                    // message as a failed format test.
                    Date propDateVal = SWCDateTimeUtils.parseDate(propDataValue, "yyyy-MM-dd");
                    if (!this.checkPropDateValue(dataEntity, bizItemPropObj, propDateVal)) {
                        checkStatus = false;
                    }
                } catch (ParseException e) {
                    checkStatus = false;
                    String errorMsg = ResManager.loadKDString("属性值格式不符合项目属性格式“日期”格式要求（示例：2022-12-31）。",
                            "RecurBizDataValidator_11", "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            }
        }
        // This second pass checks for duplicates. Entries without a property (null or 0 ID) are
        // left out of the set, so the set size equals the entry count only when every entry has a
        // distinct property. Example: properties 5, 5, 7 give a set of two against three entries,
        // and the row fails. Property 5 plus an entry without a property also gives one against
        // two and fails with the same message.
        Set<Long> cacheRecurBizItemPropIdSet = new HashSet<>(16);
        for (DynamicObject entryObj : entryColl) {
            Long bizItemProp = entryObj.getLong("bizitemprop.id");
            if (bizItemProp == null || bizItemProp == 0) {
                continue;
            }
            // 校验业务数据中业务项目属性不能重复
            cacheRecurBizItemPropIdSet.add(bizItemProp);
        }
        // When no entry has a property, the set is empty and this check is skipped; those entries
        // were already reported in the first pass. The false returned here overrides a checkStatus
        // that is still true.
        if (cacheRecurBizItemPropIdSet.size() > 0) {
            if (cacheRecurBizItemPropIdSet.size() != entryColl.size()) {
                String errorMsg = ResManager.loadKDString("业务项目属性重复。",
                        "RecurBizDataValidator_12", "swc-hsas-opplugin");
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return checkStatus;
    }

    /**
     * 保存校验扩展属性
     *
     * @param dataEntity
     * @param data
     * @return
     */
    private boolean checkPropSavaValue(ExtendedDataEntity dataEntity, DynamicObject data) {
        // This is the save variant for extended properties. Unlike the import variant, it has no
        // linkage or duplicate check, and every entry is checked with all failures reported.
        DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
        if (entryColl == null || entryColl.size() == 0) {
            return true;
        }
        boolean checkStatus = true;
        for (DynamicObject entryObj : entryColl) {
            String propDataValue = entryObj.getString("propdatavalue");
            // 为空则跳过
            if (SWCStringUtils.isEmpty(propDataValue) || SWCStringUtils.isEmpty(propDataValue.trim())) {
                continue;
            }
            propDataValue = propDataValue.trim();
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            // The type dispatch matches the import variant, but every numeric or date failure uses
            // a single value-type message that names the property.
            long dataTypeId = bizItemPropObj.getLong("datatype.id");
            // 文本
            if (dataTypeId == 1030) {
                if (!this.checkPropTextValue(dataEntity, propDataValue, bizItemPropObj)) {
                    checkStatus = false;
                }
            }
            // 数值
            else if (dataTypeId == 1010) {
                try {
                    BigDecimal propDataValueDecimal = new BigDecimal(propDataValue);
                    if (!this.checkPropMaxValAndMinVal(dataEntity, bizItemPropObj, propDataValueDecimal, propDataValue)) {
                        checkStatus = false;
                    }
                } catch (Exception e) {
                    checkStatus = false;
                    String errorMsg = ResManager.loadKDString("业务项目属性“{0}”值类型错误。",
                            "RecurBizDataValidator_3", "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            }
            // 日期
            else if (dataTypeId == 1050) {
                try {
                    // 全局控制，格式控制为yyyy-MM-dd
                    boolean isMatch = SWCDateTimeUtils.validDateEffecitive(propDataValue);
                    if (!isMatch) {
                        checkStatus = false;
                        String errorMsg = ResManager.loadKDString("业务项目属性“{0}”值类型错误。",
                                "RecurBizDataValidator_3", "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        continue;
                    }
                    // The parse uses yyyy-MM-dd explicitly, and a ParseException is reported with
                    // the same message as a failed format test.
                    Date propDateVal = SWCDateTimeUtils.parseDate(propDataValue, "yyyy-MM-dd");
                    if (!this.checkPropDateValue(dataEntity, bizItemPropObj, propDateVal)) {
                        checkStatus = false;
                    }
                } catch (ParseException e) {
                    checkStatus = false;
                    String errorMsg = ResManager.loadKDString("业务项目属性“{0}”值类型错误。",
                            "RecurBizDataValidator_3", "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            }
        }
        return checkStatus;
    }

    /**
     * 保存校验金额
     *
     * @param dataEntity
     * @param personName
     * @param data
     * @param bizItem
     * @param bizItemName
     * @return
     */
    private boolean checkCurrency(ExtendedDataEntity dataEntity, String personName, DynamicObject data, DynamicObject bizItem, String bizItemName) {
        // Currency is mandatory for amount data, and a missing currency fails before the item's
        // allowed list is consulted.
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        if (usedCurrency == null) {
            String errorMsg = ResManager.loadKDString("{0}的{1}数据类型为金额，必须填写币别。",
                    "BizDataValidator_13", "BizItemValidator_2");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        // The allowed currencies are a multi-value collection on the business item; each entry's
        // fbasedataid reference carries the currency ID used as the map key.
        DynamicObjectCollection currencys = bizItem.getDynamicObjectCollection("currency");
        Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
        for (DynamicObject currency : currencys) {
            currencyMap.put(currency.getDynamicObject("fbasedataid").getLong("id"), currency);
        }
        // An item with no allowed currencies accepts any currency. Otherwise the chosen currency
        // ID must be one of the keys: with allowed IDs {1, 7}, a chosen 3 fails.
        if (currencys.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrency.getLong("id"));
            if (!isMatch) {
                String errorMsg = ResManager.loadKDString("{0}的{1}币别必须根据业务项目中可输入币别进行选择。",
                        "BizDataValidator_14", "BizItemValidator_2");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

    /**
     * 保存校验扩展属性数值最大最小值
     *
     * @param dataEntity
     * @param bizItemProp
     * @param value
     * @param propDataValue
     * @return
     */
    private boolean checkPropMaxValAndMinVal(ExtendedDataEntity dataEntity, DynamicObject bizItemProp,
                                             BigDecimal value, String propDataValue) {
        // The format check works on the original text split at the dot. The part before the dot
        // may have at most 13 characters, a leading minus included, and the part after it at most
        // scalelimit characters. Example with scalelimit "2": "12345.678" splits into "12345" and
        // "678", and three fraction digits exceed two, so it fails.
        String scaleLimit = bizItemProp.getString("scalelimit");
        String[] dataArray = propDataValue.split("\\.");
        String errorMsg = ResManager.loadKDString("业务项目属性“{0}”的值格式不正确，整数部分不能大于13位，小数部分不能大于{1}位。",
                "RecurBizDataValidator_5", "swc-hsas-opplugin");
        errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), scaleLimit);
        // Text with two or more dots would skip both branches, but new BigDecimal in the caller
        // already rejects such text before this method runs.
        if (dataArray.length == 1) {
            if (dataArray[0].length() > 13) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (dataArray.length == 2) {
            if (dataArray[0].length() > 13 || dataArray[1].length() > Integer.parseInt(scaleLimit)) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        // The isminvalnull and ismaxvalnull flags, not null tests on the values, decide which
        // bounds apply, and both bounds are inclusive.
        BigDecimal minValue = bizItemProp.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItemProp.getBigDecimal("maxvalue");
        boolean isMinValNull = bizItemProp.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItemProp.getBoolean("ismaxvalnull");
        errorMsg = ResManager.loadKDString("业务项目属性“{0}”的值需在业务项目属性的最大最小值范围内：{1}~{2}。",
                "RecurBizDataValidator_4", "swc-hsas-opplugin");
        boolean checkResult;
        if (isMinValNull && !isMaxValNull) {
            // 只有最大值，需要录入值小于等于最大值
            checkResult = maxValue.compareTo(value) >= 0;
            if (!checkResult) {
                // A space char fills the missing bound in the message, so a maximum of 100 shows
                // as " ~100".
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), ' ', maxValue);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (isMaxValNull && !isMinValNull) {
            // 只有最小值，需要输入值大于等于最小值
            checkResult = minValue.compareTo(value) <= 0;
            if (!checkResult) {
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), minValue, ' ');
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (!isMinValNull && !isMaxValNull) {
            // 两边都有
            checkResult = minValue.compareTo(value) <= 0
                    && maxValue.compareTo(value) >= 0;
            if (!checkResult) {
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), minValue, maxValue);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        // Reached when both flags are set, which means no limits, or when the value lies within
        // the configured bounds.
        return true;
    }

    /**
     * 保存校验数值最大值最小值
     *
     * @param dataEntity
     * @param personName
     * @param data
     * @param bizItem
     * @param bizItemName
     * @param value
     * @return
     */
    private boolean checkMaxValAndMinVal(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
                                         DynamicObject bizItem, String bizItemName, BigDecimal value) {
        // When value is null or is the BigDecimal.ZERO instance itself, the number is taken from
        // the datavalue text instead; text that does not parse fails with the invalid-value
        // message.
        if (value == null || value == BigDecimal.ZERO) {
            String dataStr = data.getString("datavalue");
            try {
                value = new BigDecimal(dataStr);
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("{0}的{1}的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        BigDecimal minValue = bizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
        // Both flags set means no limit; only the min flag means only the max applies; only the
        // max flag means only the min applies; neither means both apply. Each bound is inclusive:
        // with min 0 and max 100, a value of 150 fails with the generic range message.
        Boolean isMinValNull = bizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItem.getBoolean("ismaxvalnull");
        boolean checkResult;
        String errorMsg = ResManager.loadKDString("{0}的{1}的值需在业务项目的最大最小值范围内。",
                "BizDataValidator_1", "swc-hsas-opplugin");
        if (isMinValNull && isMaxValNull) {
            checkResult = true;
        } else if (isMinValNull) {
            // 只有最大值
            checkResult = maxValue.compareTo(value) >= 0;
            // The message is swapped to name the violated side; the generic range message stays
            // only when both bounds apply.
            errorMsg = ResManager.loadKDString("{0}的{1}的值请小于等于业务项目的最大值。",
                    "BizDataValidator_22", "swc-hsas-opplugin");
        } else if (isMaxValNull) {
            // 只有最小值
            checkResult = minValue.compareTo(value) <= 0;
            errorMsg = ResManager.loadKDString("{0}的{1}的值请大于等于业务项目的最小值",
                    "BizDataValidator_21", "swc-hsas-opplugin");
        } else {
            checkResult = minValue.compareTo(value) <= 0
                    && maxValue.compareTo(value) >= 0;
        }
        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验日期最晚和最早日期
     *
     * @param dataEntity
     * @param personName
     * @param data
     * @param bizItem
     * @param value
     * @return
     */
    private boolean checkDateValue(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
                                   DynamicObject bizItem, Date value) {
        String bizItemName = bizItem.getString("name");
        // As with numbers, a null date falls back to parsing the datavalue text, and any exception
        // there fails with the invalid-value message.
        if (value == null) {
            String dataStr = data.getString("datavalue");
            try {
                value = SWCDateTimeUtils.parseDate(dataStr);
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("{0}的{1}的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        Date earliestDate = bizItem.getDate("earliestdate");
        Date lastDate = bizItem.getDate("lastdate");
        boolean checkResult = false;
        String errorMsg = ResManager.loadKDString("{0}的{1}的值需在业务项目的日期范围内。",
                "BizDataValidator_18", "swc-hsas-opplugin");
        // A null earliest or last date on the item means no bound on that side. Bounds are
        // inclusive because the tests use !before and !after, so a value equal to lastdate passes.
        if (earliestDate == null && lastDate == null) {
            checkResult = true;
        } else if (earliestDate == null) {
            // 没有最早值
            checkResult = !lastDate.before(value);
            errorMsg = ResManager.loadKDString("{0}的{1}值不能晚于最晚日期。",
                    "BizDataValidator_20", "swc-hsas-opplugin");
        } else if (lastDate == null) {
            checkResult = !earliestDate.after(value);
            errorMsg = ResManager.loadKDString("{0}的{1}的值不能早于最早日期。",
                    "BizDataValidator_19", "swc-hsas-opplugin");
        } else {
            checkResult = !lastDate.before(value)
                    && !earliestDate.after(value);
        }
        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验日期属性最晚和最早日期
     *
     * @param dataEntity
     * @param bizItemProp
     * @param value
     * @return
     */
    private boolean checkPropDateValue(ExtendedDataEntity dataEntity, DynamicObject bizItemProp,
                                       Date value) {
        Date earliestDate = bizItemProp.getDate("earliestdate");
        Date lastDate = bizItemProp.getDate("lastdate");
        // The bound logic matches checkDateValue, but the message is built together with the
        // result and shows the bounds as yyyy-MM-dd, with a space for the missing side. Example:
        // with a range of 2023-01-01 to 2023-12-31, a value of 2024-01-05 fails because lastDate
        // is before it.
        boolean checkResult = false;
        String errorMsg = ResManager.loadKDString("业务项目属性“{0}”的值需在业务项目属性的日期范围内：{1}~{2}。",
                "RecurBizDataValidator_6", "swc-hsas-opplugin");
        if (earliestDate == null && lastDate != null) {
            // 没有最早值
            checkResult = !lastDate.before(value);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), ' ',
                    SWCDateTimeUtils.format(lastDate, "yyyy-MM-dd"));
        } else if (lastDate == null && earliestDate != null) {
            checkResult = !earliestDate.after(value);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"),
                    SWCDateTimeUtils.format(earliestDate, "yyyy-MM-dd"), ' ');
        } else if (lastDate != null && earliestDate != null) {
            checkResult = !lastDate.before(value)
                    && !earliestDate.after(value);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"),
                    SWCDateTimeUtils.format(earliestDate, "yyyy-MM-dd"),
                    SWCDateTimeUtils.format(lastDate, "yyyy-MM-dd"));
        } else {
            checkResult = true;
        }
        if (!checkResult) {
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验录入属性文本类型的最大长度
     *
     * @param dataEntity
     * @param value
     * @param personName
     * @param bizItem
     * @return
     */
    private boolean checkTextValue(ExtendedDataEntity dataEntity, String value, String personName, DynamicObject bizItem) {
        // The value's character count is compared with the item's datalength: with datalength 10,
        // an 11-character value fails and a 10-character one passes.
        int dataLength = bizItem.getInt("datalength");
        if (value.length() > dataLength) {
            String errorMsg = ResManager.loadKDString("{0}的{1}的值不可大于在业务项目的数据长度。",
                    "BizDataValidator_0", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItem.getString("name"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验扩展属性录入属性文本类型的最大长度
     *
     * @param dataEntity
     * @param value
     * @param bizItemProp
     * @return
     */
    private boolean checkPropTextValue(ExtendedDataEntity dataEntity, String value, DynamicObject bizItemProp) {
        // The same length rule applies to extended properties, but the message shows the
        // configured length instead of the person and item.
        int dataLength = bizItemProp.getInt("datalength");
        if (value.length() > dataLength) {
            String errorMsg = ResManager.loadKDString("字段长度不能超过文本长度设置：{0}。",
                    "RecurBizDataValidator_7", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, dataLength);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 导入校验
     *
     * @param salaryFileIdSet 薪资档案Id
     * @param recurBizData    key:档案id + 循环项；value：同个循环项的档案数据
     */
    private void importValidator(Set<Long> salaryFileIdSet, Table<Long, Long, List<DynamicObject>> recurBizData) {
        // 薪资档案数据权限过滤条件
        @SuppressWarnings(value = {"unchecked"} )
        List<QFilter> permissionFilterList = (List<QFilter>) GlobalParam.get("permissionFilterList");
        // Permission filters are cached in GlobalParam under "permissionFilterList". The
        // permission service is asked only when no non-empty list is cached there, and a fetched
        // list is stored back for later calls.
        if (permissionFilterList == null || permissionFilterList.size() == 0) {
            permissionFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                    "hsas_salaryfile", "47150e89000000ac");
            GlobalParam.set("permissionFilterList", permissionFilterList);
        }
        List<QFilter> filterList = new ArrayList<>(10);
        // A null result from the service adds the always-false filter "1 != 1", so the query
        // returns no files and every row fails checkImportPermission. An empty list adds no
        // permission restriction at all.
        if (permissionFilterList == null) {
            filterList.add(new QFilter("1", "!=", 1));
        } else if (permissionFilterList.size() > 0) {
            filterList.addAll(permissionFilterList);
        }
        // 必须为已审核状态
        filterList.add(new QFilter("id", "in", salaryFileIdSet).and("status", "=", "C"));
        QFilter[] filters = new QFilter[filterList.size()];
        filters = filterList.toArray(filters);
        // 获取salaryFileObj
        DynamicObjectCollection salaryFiles = this.getSalaryFileObj(filters);
        // 权限内的薪资档案ID
        Set<Long> validSalaryFileIdSet = new HashSet<>(0);
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.size());
        if (!CollectionUtils.isEmpty(salaryFiles)) {
            salaryFiles.forEach(salaryFile -> {
                validSalaryFileIdSet.add(salaryFile.getLong("id"));
                salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
            });
        }
        // 有权限的组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_recurbizdata", "47150e89000000ac");
        // permOrgSet stays empty when the user has all-org permission, and the org check is then
        // skipped per row. Without all-org permission and with no listed orgs it is also empty, so
        // every row fails that check.
        Set<Long> permOrgSet = new HashSet<>(16);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgList = hasPermOrgResult.getHasPermOrgs();
            if (permOrgList != null && permOrgList.size() > 0) {
                permOrgSet = permOrgList.stream().collect(Collectors.toSet());
            }
        }
        // This loop iterates the validator's own dataEntities field. Permission and item-cycle
        // checks come before value parsing, so later checks only see rows with an allowed salary
        // file and a recurring item.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            String bizItemName = data.getString("bizitem.name");
            String personName = data.getString("salaryfile.person.name");
            // 校验薪资档案状态及权限
            if (!this.checkImportPermission(dataEntity, data, validSalaryFileIdSet)) {
                continue;
            }
            // 引入业务项目校验
            if (!this.checkBizItem(dataEntity, bizItem, personName, bizItemName)) {
                continue;
            }
            // 引入内容校验
            if (!this.checkImportValue(dataEntity, bizItem, personName, bizItemName)) {
                continue;
            }
            // 引入校验扩展属性
            if (!this.checkImprotPropValue(dataEntity, data)) {
                continue;
            }
            // 生失效日期校验
            if (!this.checkEffectiveDate(dataEntity, personName, bizItemName)) {
                continue;
            }
            // 校验是否为可用状态的薪资档案
            if (!this.checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap)) {
                continue;
            }
            // 校验重叠情况是否支持自动处理
            if (!this.checkUpdateBsled(dataEntity, data, recurBizData)) {
                continue;
            }
            // The org check runs last and only for users without all-org permission. The loop body
            // ends either way, so only the message it may add matters.
            if (hasPermOrgResult.hasAllOrgPerm()) {
                continue;
            }
            if (checkSalaryFileOrg(dataEntity, data, permOrgSet)) {
                continue;
            }
        }
    }

    private DynamicObjectCollection getSalaryFileObj(QFilter[] filters) {
        // Loads only the id, firstbsed, payrollgroup and status fields of hsas_salaryfile rows
        // that match every given filter.
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        return salaryFileHelper.queryOriginalCollection("id, firstbsed, payrollgroup, status", filters);
    }

    /**
     * 导入校验薪资档案是否为已审核状态且在权限内
     *
     * @param dataEntity         数据包
     * @param data               数据
     * @param validSalaryFileIdSet 薪资档案
     * @return
     */
    private boolean checkImportPermission(ExtendedDataEntity dataEntity, DynamicObject data,
                                          Set<Long> validSalaryFileIdSet) {
        // validSalaryFileIdSet already combines audit status with data permission, so one message
        // covers both causes.
        long salaryFileId = data.getLong("salaryfile.id");
        if (!validSalaryFileIdSet.contains(salaryFileId)) {
            String errorMsg = ResManager.loadKDString("薪资档案不是“已审核”状态，或您没有权限，无法引入业务数据。",
                    "BizDataValidator_34", "swc-hsas-opplugin");
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 导入校验业务项目
     *
     * @param dataEntity  数据包
     * @param bizItem     业务项目
     * @param personName  人员名称
     * @param bizItemName 业务项目名称
     * @return
     */
    private boolean checkBizItem(ExtendedDataEntity dataEntity, DynamicObject bizItem,
                                 String personName, String bizItemName) {
        // An empty cycle counts as recurring. Only the value "0" marks a non-recurring item, whose
        // data must be imported through the non-recurring list instead.
        String cycle = bizItem.getString("cycle");
        boolean isRecur = true;
        if (SWCStringUtils.isNotEmpty(cycle)) {
            isRecur = !"0".equals(cycle);
        }
        if (!isRecur) {
            String errorMsg = ResManager.loadKDString("{0}的{1}为非循环业务数据请在非循环业务数据列表中操作引入。",
                    "BizDataValidator_30", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 导入内容校验
     *
     * @param dataEntity
     * @param bizItem
     * @param personName
     * @param bizItemName
     * @return
     */
    private boolean checkImportValue(ExtendedDataEntity dataEntity, DynamicObject bizItem,
                                     String personName, String bizItemName) {
        // Import rows carry the raw text in datavalue, which must be non-empty and is then checked
        // against the item's data type. Types other than text, numeric, amount or date pass after
        // this emptiness check.
        DynamicObject data = dataEntity.getDataEntity();
        // 不能为空
        String strValue = data.getString("datavalue");
        if (SWCStringUtils.isEmpty(strValue)) {
            String errorMsg = ResManager.loadKDString("{0}的{1}的值不可为空。",
                    "BizDataValidator_2", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        long dataTypeId = bizItem.getLong("datatype.id");
        // 文本
        if (dataTypeId == 1030) {
            if (!this.checkTextValue(dataEntity, strValue, personName, bizItem)) {
                return false;
            }
        }
        // 数值和金额
        else if (dataTypeId == 1010 || dataTypeId == 1020) {
            // Numeric and amount data share one parse, so unparsable text gets the same
            // invalid-value message for both.
            BigDecimal value = null;
            try {
                value = new BigDecimal(strValue);
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("{0}的{1}的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
            // 金额校验币别及精度
            if (dataTypeId == 1020) {
                // Currency is checked before precision because checkAmountAccuracy reads the
                // currency's amtprecision directly and relies on checkCurrency having rejected a
                // missing currency.
                if (!this.checkCurrency(dataEntity, personName, data, bizItem, bizItemName)) {
                    return false;
                }
                if (!this.checkAmountAccuracy(dataEntity, personName, data, value)) {
                    return false;
                }
            }
            // 数值最大值最小值
            else {
                // Range is checked before scale, so a value that is both out of range and too
                // precise gets only the range message.
                if (!this.checkMaxValAndMinVal(dataEntity, personName, data, bizItem, bizItemName, value)) {
                    return false;
                }
                if (!this.checkDecimalAccuracy(dataEntity, personName, bizItem, bizItemName, value)) {
                    return false;
                }
            }
        }
        // 日期
        else if (dataTypeId == 1050) {
            Date value = null;
            try {
                // The format test runs first so malformed date text fails with a clear message.
                // The parsed date is then written back into datavalue as yyyy-MM-dd, so the row
                // keeps the normalized form even if the range check below fails.
                if (!SWCDateTimeUtils.validDateEffecitive(strValue)) {
                    String errorMsg = ResManager.loadKDString("{0}的{1}的值不合法。",
                            "BizDataValidator_01", "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    return false;
                }
                value = SWCDateTimeUtils.parseDate(strValue);
                data.set("datavalue", SWCDateTimeUtils.format(value, "yyyy-MM-dd"));
            } catch (ParseException e) {
                String errorMsg = ResManager.loadKDString("{0}的{1}的值不合法。",
                        "BizDataValidator_01", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
            if (!this.checkDateValue(dataEntity, personName, data, bizItem, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验数值精度
     *
     * @param dataEntity
     * @param personName
     * @param bizItem
     * @param bizItemName
     * @param value
     * @return
     */
    private boolean checkDecimalAccuracy(ExtendedDataEntity dataEntity, String personName,
                                         DynamicObject bizItem, String bizItemName, BigDecimal value) {
        // BigDecimal.scale counts the digits after the point as written, trailing zeros included.
        // With scalelimit 2, "3.14" passes while "3.140" and "3.141" (scale 3) both fail.
        int scalelimit = bizItem.getInt("scalelimit");
        int scale = value.scale();
        if (scale > scalelimit) {
            String errorMsg = ResManager.loadKDString("{0}的值请在数据精度要求“{1}位小数”内。",
                    "RecurBizDataValidator_2", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, scalelimit);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验金额精度
     *
     * @param dataEntity
     * @param personName
     * @param data
     * @param value
     * @return
     */
    private boolean checkAmountAccuracy(ExtendedDataEntity dataEntity, String personName,
                                        DynamicObject data, BigDecimal value) {
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        // The limit comes from the chosen currency's amtprecision: with amtprecision 2, "10.005"
        // (scale 3) fails and "10.05" passes.
        int amtprecision = usedCurrency.getInt("amtprecision");
        int scale = value.scale();
        if (scale > amtprecision) {
            String errorMsg = ResManager.loadKDString("{0}的值请在数据精度要求“{1}位小数”内。",
                    "RecurBizDataValidator_2", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, amtprecision);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验生效日期和失效日期
     *
     * @param dataEntity
     * @param personName
     * @param bizItemName
     * @return
     */
    private boolean checkEffectiveDate(ExtendedDataEntity dataEntity, String personName, String bizItemName) {
        DynamicObject data = dataEntity.getDataEntity();
        // An empty expiry date means open-ended and passes. Otherwise the effective date must not
        // be after it, so a row whose bsed and bsled fall on the same day passes.
        Date bsed = data.getDate("bsed");
        Date bsled = data.getDate("bsled");
        if (bsled != null && bsed.after(bsled)) {
            String errorMsg = ResManager.loadKDString("{0}的{1}失效日期不可小于生效日期",
                    "BizDataValidator_11", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }
}
