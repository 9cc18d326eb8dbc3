/*
 * Validates non-recurring business data rows on save and submit, adding a fatal message to each
 * row that fails and running no further checks on that row after its first failure. validate
 * dispatches on the operation key to saveValidator, which collects every row's salary file id and
 * then picks one of three paths from the option variables: the import path in importValidator, a
 * salary-file-only check, or a list-operation path that also checks values and effective dates.
 * The import path loads salary files through a permission filter cached in GlobalParam, checks
 * that the item is non-recurring, parses the string value by data type and checks the payroll
 * organisation. Every path ends at checkSalaryFile, which relies on a map holding only salary
 * files whose status is "C".
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 非循环业务数据提交,保存校验
 *
 */
public class NonRecurBizDataValidator extends SWCDataBaseValidator {
    private static final Log log = LogFactory.getLog(NonRecurBizDataValidator.class);

    @Override
    public void validate() {
        // Start of the whole validation, so the last log line reports total time including the
        // dispatch.
        long currentTime = System.currentTimeMillis();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        log.info("NonRecurBizDataValidator batch size is:"+dataEntities.length);
        // Only "save" and "submit" run any checks; every other operation key falls to default and
        // only logs its timing.
        switch (operateKey) {
            case "save":
            case "submit": {
                long startTime = System.currentTimeMillis();
                this.saveValidator(dataEntities);
                log.info("NonRecurBizDataValidator saveValidator total use time:" + (System.currentTimeMillis() - startTime));
                break;
            }
            default:
                break;
        }
        log.info("NonRecurBizDataValidator total use time:" + (System.currentTimeMillis() - currentTime));
    }

    /**
     * 非循环业务数据保存校验
     *
     * @param dataEntities
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        String personName = null;
        String bizItemName = null;
        DynamicObject data = null;
        // A set, so rows sharing one salary file lead to a single id in the later queries; it is
        // sized to the row count as an upper bound.
        Set<Long> salaryFileIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            data = dataEntity.getDataEntity();
            salaryFileIdSet.add(data.getLong("salaryfile.id"));
        }

        Map<String, String> variables = this.getOption().getVariables();
        // When the option has no "isImport" variable, the import checks run and the method
        // returns, so the code below runs only when that variable is present.
        if (!variables.containsKey("isImport")){
            // 引入业务数据 权限单独校验
            importValidator(salaryFileIdSet);
            return;
        }
        // Only salary files with status "C" are loaded, so an id with another status or no record
        // at all is missing from salaryFileMap and checkSalaryFile rejects its row.
        QFilter filter = new QFilter("id", "in", salaryFileIdSet);
        filter.and("status", "=", "C");
        DynamicObjectCollection salaryFiles = getSalaryFileObj(new QFilter[]{filter});
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.size());
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
        }

        // Without "isListOp" only the salary file check runs; with it, each row goes through
        // value, effective date and then salary file checks, and a failure stops the later checks
        // for that row.
        if (!variables.containsKey("isListOp")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                data = dataEntity.getDataEntity();
                personName = data.getString("salaryfile.person.name");
                bizItemName = data.getString("bizitem.name");
                boolean success = checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap);
                if (!success) {
                    continue;
                }
            }
        } else {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                data = dataEntity.getDataEntity();
                personName = data.getString("salaryfile.person.name");
                bizItemName = data.getString("bizitem.name");
                boolean success = checkSavaValue(dataEntity, data, personName, bizItemName);
                if(!success){
                    continue;
                }
                success = checkEffectiveDate(dataEntity, personName, bizItemName);
                if (!success) {
                    continue;
                }

                success = checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap);
                if (!success) {
                    continue;
                }
            }
        }
    }

    /**
     * 保存校验薪资档案
     *
     * @param dataEntity
     * @param data
     * @param personName
     * @param bizItemName
     * @param salaryFileMap
     * @return
     */
    private boolean checkSalaryFile(ExtendedDataEntity dataEntity, DynamicObject data, String personName, String bizItemName, Map<Long, DynamicObject> salaryFileMap) {
        // The row's salary file id is looked up in a map that holds only the files loaded with
        // status "C", so absence here covers both a wrong status and an unknown id.
        long salaryFileId = data.getLong("salaryfile.id");
        DynamicObject salaryFileObj = salaryFileMap.get(salaryFileId);
        String errorMsg = "";
        if (SWCObjectUtils.isEmpty(salaryFileObj)) {
            errorMsg = ResManager.loadKDString("{0}的薪资档案需为已审核状态。", "RecurBizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
            // The resource text has one placeholder, filled with the person name, so bizItemName
            // is not used in this message.
            errorMsg = MessageFormat.format(errorMsg,personName);
            addMessage(dataEntity,errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验薪资档案算发薪管理组织
     * @param dataEntity
     * @param data
     * @param permOrgSet
     * @return
     */
    private boolean checkSalaryFileOrg(ExtendedDataEntity dataEntity, DynamicObject data, Set<Long> permOrgSet) {
        // The org id comes from the row's salary file; permOrgSet is built in importValidator and
        // this check runs only when the user lacks all-org permission. Example: permOrgSet {100,
        // 200} and org 300 fails, org 200 passes.
        Long orgId = data.getLong("salaryfile.org.id");
        String errorMsg = "";
        if (!permOrgSet.contains(orgId)) {
            errorMsg = ResManager.loadKDString("该薪资档案的算发薪管理组织不在用户权限下。", "NonRecurBizDataValidator_0", "swc-hsas-opplugin", new Object[0]);
            addMessage(dataEntity,errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 保存校验 值
     * @param dataEntity
     * @param data
     * @param personName
     * @param bizItemName
     * @return
     */
    private boolean checkSavaValue(ExtendedDataEntity dataEntity, DynamicObject data, String personName, String bizItemName){
        // The row must carry a business item, since its data type id is read straight from it.
        DynamicObject bizItem = data.getDynamicObject("bizitem");
        long dataTypeId = bizItem.getLong("datatype.id");
        // Data type ids other than the four handled below pass with no value check.
        if (dataTypeId == 1030L) {
            // 文本
            String value = data.getString("datavalue");
            if(!checkTextValue(dataEntity,value,personName,bizItem)){
                return false;
            }
        } else if (dataTypeId == 1010L) {
            // 数字
            BigDecimal value = data.getBigDecimal("decimalvalue");
            // In this save path a number value is checked only against the item's min/max range.
            if(!checkMaxValAndMinVal(dataEntity,personName,bizItem,bizItemName,value)){
                return false;
            }
        } else if (dataTypeId == 1050L) {
            // 日期
            Date value = data.getDate("datevalue");
            if(!checkDateValue(dataEntity,personName,data, bizItem,value)){
                return false;
            }

        } else if (dataTypeId == 1020L) {
            // 金额
            if(!checkCurrency(dataEntity,personName,data,bizItem,bizItemName)){
                return false;
            }
        }
        return true;
    }

    /**
     * 校验金额值的币别
     * @param dataEntity
     * @param personName
     * @param data
     * @param bizItem
     * @param bizItemName
     * @return
     */
    private boolean checkCurrency(ExtendedDataEntity dataEntity, String personName, DynamicObject data, DynamicObject bizItem, String bizItemName) {
        // An amount row must have a currency chosen before the allowed-currency list is consulted.
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        if (usedCurrency == null) {
            String errorMsg = ResManager.loadKDString("{0}的{1}数据类型为金额，必须填写币别.货币代码。", "BizDataValidator_13", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }

        boolean isMatch;
        // Each entry of the item's currency collection wraps the base data in "fbasedataid"; the
        // map is keyed by that inner currency id so the row's currency id can be looked up
        // directly.
        DynamicObjectCollection currencys = bizItem.getDynamicObjectCollection("currency");
        Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
        for (DynamicObject currency : currencys) {
            currencyMap.put(currency.getDynamicObject("fbasedataid").getLong("id"), currency);
        }
        // An item with no allowed currencies accepts any currency; only a non-empty list restricts
        // the choice.
        if (currencys.size() > 0) {
            isMatch = currencyMap.containsKey(usedCurrency.getLong("id"));
            if (!isMatch) {
                String errorMsg = ResManager.loadKDString("{0}的{1}币别必须根据业务项目中可输入币别进行选择。", "BizDataValidator_14", "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验金额精度
     * @param dataEntity
     * @param personName
     * @param data
     * @param value
     * @return
     */
    private boolean checkAmountAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject data, BigDecimal value) {
        // The row's currency is not null-checked here; checkImportValue calls checkCurrency first,
        // which returns false on a missing currency, so this line is reached only with one set.
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        int amtprecision =  usedCurrency.getInt("amtprecision");
        // BigDecimal scale counts trailing zeros: with amtprecision 2, "10.5" (scale 1) passes but
        // "10.500" (scale 3) fails.
        int scale = value.scale();
        if (scale> amtprecision) {
            String errorMsg = ResManager.loadKDString("{0}的值请在数据精度要求“{1}位小数”内。", "RecurBizDataValidator_2", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, amtprecision);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验数字型值最大值、最小值
     * @param dataEntity
     * @param personName
     * @param bizItem
     * @param bizItemName
     * @param value
     * @return
     */
    private boolean checkMaxValAndMinVal(ExtendedDataEntity dataEntity, String personName, DynamicObject bizItem, String bizItemName, BigDecimal value) {
        BigDecimal minValue = bizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
        Boolean isMinValNull = bizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItem.getBoolean("ismaxvalnull");
        boolean checkResult = false;
        String errorMsg = ResManager.loadKDString("{0}的{1}的值需在业务项目的最大最小值范围内。", "BizDataValidator_1", "swc-hsas-opplugin", new Object[0]);
        // Four cases from the two null flags: no bounds passes, only max, only min, or both; the
        // message text is switched to match the bound that was checked.
        if (isMinValNull && isMaxValNull){
            checkResult = true;
        }else if(isMinValNull){
            // maxValue.compareTo(value) >= 0 means value <= max, so the bound is inclusive.
            checkResult = maxValue.compareTo(value) >= 0;
            errorMsg = ResManager.loadKDString("{0}的{1}的值请小于等于业务项目的最大值。", "BizDataValidator_22", "swc-hsas-opplugin", new Object[0]);
        }else if(isMaxValNull){
            checkResult = minValue.compareTo(value) <= 0;
            errorMsg = ResManager.loadKDString("{0}的{1}的值请大于等于业务项目的最小值", "BizDataValidator_21", "swc-hsas-opplugin", new Object[0]);
        } else {
            // Both bounds are inclusive: with min 0 and max 100, a value of 100 passes and 100.01
            // fails.
            checkResult = (minValue.compareTo(value) <= 0) && (maxValue.compareTo(value) >= 0);
        }
        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验数字型值精度
     * @param dataEntity
     * @param personName
     * @param bizItem
     * @param bizItemName
     * @param value
     * @return
     */
    private boolean checkDecimalAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject bizItem, String bizItemName, BigDecimal value) {
        int scalelimit = bizItem.getInt("scalelimit");
        int scale = value.scale();
        // As with amounts, scale includes trailing zeros: scalelimit 2 rejects "3.140" (scale 3)
        // even though its numeric value fits.
        if (scale > scalelimit) {
            String errorMsg = ResManager.loadKDString("{0}的值请在数据精度要求“{1}位小数”内。", "RecurBizDataValidator_2", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, scalelimit);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验日期型值范围
     * @param dataEntity
     * @param personName
     * @param bizItem
     * @param value
     * @return
     */
    private boolean checkDateValue(ExtendedDataEntity dataEntity,String personName,DynamicObject data,  DynamicObject bizItem, Date value) {
        String bizItemName = bizItem.getString("name");
        Date earliestDate = bizItem.getDate("earliestdate");
        Date lastDate = bizItem.getDate("lastdate");
        boolean checkResult = false;
        String errorMsg = ResManager.loadKDString("{0}的{1}的值需在业务项目的日期范围内。", "BizDataValidator_18", "swc-hsas-opplugin", new Object[0]);
        // The same four-case shape as the number range check, using the item's earliest and last
        // dates; a null date means that side is open.
        if (earliestDate == null && lastDate == null) {
            checkResult = true;
        } else if (earliestDate == null) {
            checkResult = !lastDate.before(value);
            errorMsg = ResManager.loadKDString("{0}的{1}值不能晚于最晚日期。", "BizDataValidator_20", "swc-hsas-opplugin", new Object[0]);
        } else if (lastDate == null) {
            checkResult = !earliestDate.after(value);
            errorMsg = ResManager.loadKDString("{0}的{1}的值不能早于最早日期。", "BizDataValidator_19", "swc-hsas-opplugin", new Object[0]);
        } else {
            // Both ends are inclusive because before/after are strict: a value equal to lastDate
            // or earliestDate passes.
            checkResult = !lastDate.before(value) && !earliestDate.after(value);
        }
        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;

    }

    /**
     * 校验文本值长度
     * @param dataEntity
     * @param value
     * @param personName
     * @param bizItem
     * @return
     */
    private boolean checkTextValue(ExtendedDataEntity dataEntity, String value, String personName, DynamicObject bizItem) {
        int dataLength = bizItem.getInt("datalength");
        // String.length counts UTF-16 units: with datalength 5, "abcdef" (6) fails and "abcde"
        // passes.
        if (value.length() > dataLength) {
            String errorMsg = ResManager.loadKDString("{0}的{1}的值不可大于在业务项目的数据长度。", "BizDataValidator_0", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItem.getString("name"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 引入业务数据
     * @param salaryFileIdSet
     */
    private void importValidator(Set<Long> salaryFileIdSet) {
        // The permission filter list is cached in GlobalParam under "permissionFilterList"; an
        // empty cached list is treated like a missing one and queried again.
        List<QFilter> permissionFilterList = (List<QFilter>) GlobalParam.get("permissionFilterList");
        if (permissionFilterList == null || permissionFilterList.size() == 0) {
            log.info("importValidator start query permission");
            permissionFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X","hsas_salaryfile", "47150e89000000ac");
            GlobalParam.set("permissionFilterList", permissionFilterList);
        }
        List<QFilter> filterList = new ArrayList<>(10);
        // A null result means no data permission, so an always-false condition is added; no salary
        // file is returned and checkImportPermission rejects every row.
        if(permissionFilterList == null){
            // 无权限，权限表达式增加不成立条件
            filterList.add(new QFilter("1", "!=", 1));
        }else if(permissionFilterList.size() > 0){
            filterList.addAll(permissionFilterList);
        }
        // 权限+已审核
        filterList.add(new QFilter("id", "in", salaryFileIdSet).and("status", "=", "C"));
        // toArray with a sized array fills and returns that same array, giving the query one
        // filter per list entry.
        QFilter[] filters = new QFilter[filterList.size()];
        filters = filterList.toArray(filters);

        DynamicObjectCollection salaryFiles = getSalaryFileObj(filters);
        // Both the id set and the map are filled from the same query, so a row that passes
        // checkImportPermission will also pass the later checkSalaryFile.
        Set<Long> validSalaryFileIdSet = new HashSet<>(0);
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.size());
        if (!CollectionUtils.isEmpty(salaryFiles)) {
            salaryFiles.forEach(salaryFile -> {
                validSalaryFileIdSet.add(salaryFile.getLong("id"));
                salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
            });
        }

        // With all-org permission the set stays empty and the org check is skipped; otherwise a
        // null or empty org list also leaves it empty, and checkSalaryFileOrg then rejects every
        // row that reaches it.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29","/UHMBBGZQ65X", "hsas_nonrecurbizdata", "47150e89000000ac");
        Set<Long> permOrgSet = new HashSet<>(16);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgList = hasPermOrgResult.getHasPermOrgs();
            if (permOrgList != null && permOrgList.size() > 0) {
                permOrgSet = permOrgList.stream().collect(Collectors.toSet());
            }
        }

        // Rows are read again from the validator rather than passed in, since saveValidator handed
        // over only the id set.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String personName = null;
        String bizItemName = null;
        DynamicObject data = null;
        DynamicObject bizItem = null;
        // Per row the order is permission and status, non-recurring item, value, effective date,
        // salary file, then organisation; the first failure skips the rest so each row gets one
        // message.
        for (ExtendedDataEntity dataEntity :dataEntities) {
            data = dataEntity.getDataEntity();
            bizItem = data.getDynamicObject("bizitem");
            bizItemName = data.getString("bizitem.name");
            personName = data.getString("salaryfile.person.name");
            boolean success = checkImportPermission(dataEntity,  data, validSalaryFileIdSet);
            if(!success){
                continue;
            }
            success = checkBizItem(dataEntity, bizItem,personName, bizItemName);
            if (!success) {
                continue;
            }

            success = checkImportValue(dataEntity, bizItem,personName,  bizItemName);
            if (!success) {
                continue;
            }

            success = checkEffectiveDate(dataEntity, personName, bizItemName);
            if (!success) {
                continue;
            }

            success = checkSalaryFile(dataEntity,data,personName,bizItemName,salaryFileMap);
            if (!success) {
                continue;
            }

            if (!hasPermOrgResult.hasAllOrgPerm()) {
                success = checkSalaryFileOrg(dataEntity,data,permOrgSet);
                if (!success) {
                    continue;
                }
            }
        }

    }

    /**
     * 引入校验权限
     * @param dataEntity
     * @param data
     * @param validSalaryFileIdSet
     * @return
     */
    private boolean checkImportPermission(ExtendedDataEntity dataEntity, DynamicObject data, Set<Long> validSalaryFileIdSet) {
        // validSalaryFileIdSet holds only files that passed both the permission filter and the
        // status "C" condition, so one message covers either cause.
        long salaryFileId = data.getLong("salaryfile.id");
        if (!validSalaryFileIdSet.contains(salaryFileId)) {
            String errorMsg = ResManager.loadKDString("薪资档案不是“已审核”状态，或您没有权限，无法引入业务数据。", "BizDataValidator_34", "swc-hsas-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验业务项目是否为非循环
     * @param dataEntity
     * @param bizItem
     * @param personName
     * @param bizItemName
     * @return
     */
    private boolean checkBizItem(ExtendedDataEntity dataEntity, DynamicObject bizItem, String personName, String bizItemName) {
        // Only a cycle of exactly "0" counts as non-recurring; an empty cycle keeps isRecur true,
        // so both "1" and an empty cycle are rejected.
        String cycle = bizItem.getString("cycle");
        boolean isRecur = true;
        if (SWCStringUtils.isNotEmpty(cycle)) {
            isRecur = !cycle.equals("0");
        }
        if (isRecur) {
            String errorMsg = ResManager.loadKDString("{0}的{1}为循环业务数据请在循环业务数据列表中操作引入。", "BizDataValidator_31", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 引入校验值
     * @param dataEntity
     * @param bizItem
     * @param personName
     * @param bizItemName
     * @return
     */
    private boolean checkImportValue(ExtendedDataEntity dataEntity, DynamicObject bizItem,String personName,  String bizItemName) {
        // The import path reads the raw "datavalue" string for every data type and parses it
        // below; an empty string fails before any type check.
        DynamicObject data = dataEntity.getDataEntity();
        String strValue = data.getString("datavalue");
        if (SWCStringUtils.isEmpty(strValue)) {
            String errorMsg = ResManager.loadKDString("{0}的{1}的值不可为空。", "BizDataValidator_2", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        long dataTypeId = bizItem.getLong("datatype.id");
        if (dataTypeId == 1030L) {
            // 文本
            if (!checkTextValue(dataEntity,strValue,personName,bizItem)) {
                return false;
            }
        } else if (dataTypeId == 1010L || dataTypeId == 1020L) {
            // 数字、金额
            BigDecimal value = null;
            try {
                // Any parse failure is reported as an invalid value: "1,000" throws and fails,
                // while "1e3" parses as 1000 with scale -3.
                value = new BigDecimal(strValue);
            }catch(Exception e){
                String errorMsg = ResManager.loadKDString("{0}的{1}的值不合法。", "BizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(dataEntity,errorMsg, ErrorLevel.FatalError);
                return false;
            }
            // Amounts are checked for currency and then for the currency's precision, with no
            // min/max range; numbers get the range check and then the item's scale limit.
            if (dataTypeId == 1020L) {
                if(!checkCurrency(dataEntity, personName, data, bizItem, bizItemName)){
                    return false;
                }
                if(!checkAmountAccuracy(dataEntity, personName,data,value)){
                    return false;
                }
            }else{
                if(!checkMaxValAndMinVal(dataEntity,personName,bizItem,bizItemName,value)){
                    return false;
                }
                if(!checkDecimalAccuracy(dataEntity,personName,bizItem,bizItemName,value)){
                    return false;
                }
            }
        }else if (dataTypeId == 1050L){
            Date value = null;
            try{
                // A string that fails validDateEffecitive is rejected before parsing; a
                // ParseException from parseDate is caught below and gives the same message.
                if(!SWCDateTimeUtils.validDateEffecitive(strValue)){
                    String errorMsg = ResManager.loadKDString("{0}的{1}的值不合法。", "BizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                    addMessage(dataEntity,errorMsg, ErrorLevel.FatalError);
                    return false;
                }
                value = SWCDateTimeUtils.parseDate(strValue);
                // The parsed date is written back into "datavalue" as yyyy-MM-dd, so the stored
                // text takes that form whatever input format parseDate accepted.
                data.set("datavalue", SWCDateTimeUtils.format(value,"yyyy-MM-dd"));
            }catch(ParseException e){
                String errorMsg = ResManager.loadKDString("{0}的{1}的值不合法。", "BizDataValidator_01", "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(dataEntity,errorMsg, ErrorLevel.FatalError);
                return false;
            }
            // The range check uses the parsed Date, not the string just written back.
            if(!checkDateValue(dataEntity, personName, data, bizItem, value)){
                return false;
            }
        }
        return true;
    }

    /**
     * 校验业务数据生效日期
     * @param dataEntity
     * @param personName
     * @param bizItemName
     * @return
     */
    private boolean checkEffectiveDate(ExtendedDataEntity dataEntity, String personName, String bizItemName) {
        DynamicObject data = dataEntity.getDataEntity();
        // An empty end date means the row has no end and always passes; when an end is set, the
        // start date is compared to it.
        Date bsed = data.getDate("bsed");
        Date bsled = data.getDate("bsled");
        // Date.after is strict, so equal start and end dates pass; only a start later than the end
        // is rejected.
        if (bsled != null && bsed.after(bsled)) {
            String errorMsg = ResManager.loadKDString("{0}的{1}失效日期不可小于生效日期", "BizDataValidator_11", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 查询薪资档案数据
     * @param filters
     */
    private DynamicObjectCollection getSalaryFileObj(QFilter[] filters){
        // Every salary file lookup in this class goes through here against "hsas_salaryfile", with
        // the caller's filters deciding which rows return.
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Only these four fields are loaded, so the salary file maps built from the result carry
        // nothing else.
        return salaryFileHelper.queryOriginalCollection("id, firstbsed, payrollgroup, status", filters);
    }
}
