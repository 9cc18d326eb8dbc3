/*
 * Reads and writes data for the payout account configuration and pay setting forms. It queries
 * person, employment, salary file, payroll group and calculation rule entities through
 * SWCDataServiceHelper. It turns form entry rows into PaySalaryDTO or PaySettingDTO lists, and
 * writes PaySalaryDTO lists back into entries through TableValueSetter. Default (op-prefixed) and
 * special rule rows both pass through getBaseDataId, getBaseDataMark and getBaseDataName, so each
 * base-data field yields an id, a mark and a display name. The setters built by createTableSetter
 * and createSaveTableSetter must list fields in the same order as the row arrays filled in
 * setSpecialRuleDataToPage and setSpecialRuleDataToSubEntry. All members are static.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PayRuleDetailDTO;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 工资发放设置
 *
 */
public class PaySalarySettingHelper {

    private static final String UNLIMITED = "0";

    /** 全部 */
    private static final String ALL = "0";

    /** 其他 */
    private static final String OTHER = "2";

    /** 基础数据后缀数据 */
    private static final String BASE_DATA = "data";
    /**
     * Property path into the "entryentity" rows, used by getSalaryItemName to read the chosen
     * salary item base data.
     */
    private static final String KEY_SALARYITEM = "entryentity.salaryitem";
    /**
     * Property path to the row's salary item mark, used as the fallback display when no salary
     * item base data is set.
     */
    private static final String KEY_SALARYITEMMark = "entryentity.salaryitemmark";

    /** logger */
    public static final Log logger = LogFactory.getLog(PaySalarySettingHelper.class);

    /**
     * @param personId 人员id
     * @return 始终返回 null
     */
    public static DynamicObject[] queryBankCardAllInfoById(Long personId) {

        return null;
    }

    /**
     * 批量启用/禁用发放账户配置
     * 
     * @param boIdList
     *            配置id
     * @param disabled
     *            启用/禁用
     */
    public static void disableOrEnableBo(List<Long> boIdList, boolean disabled) {
        // All ids go to the history-model engine in one call, against the versioned entity
        // "hsas_payaccountcfg". The same flag applies to every id in the list.
        IHisModelController hisModelController = new HisModelController();
        // 封装参数
        HisEnableParamBo hisEnableParamBo = new HisEnableParamBo();
        // HisBaseBo names the entity and the ids; it is wrapped in HisEnableParamBo together with
        // the disabled flag before the controller is called.
        HisBaseBo hisBaseBo = new HisBaseBo();
        // 实体编码
        hisBaseBo.setEntityNumber("hsas_payaccountcfg");
        // 单据idList
        hisBaseBo.setBoIdList(boIdList);
        hisEnableParamBo.setHisBaseBo(hisBaseBo);
        // 启用/禁用
        hisEnableParamBo.setDisabled(disabled);
        // 启用/禁用调用引擎
        hisModelController.disableOrEnableBo(hisEnableParamBo);
    }

    /**
     * @param personId 人员id
     * @return 根据人员id获取银行卡信息
     */
    public static List<DynamicObject> queryBankCardAllInfoByPersonId(Long personId) {
        // Reads personal bank card rows for one person, returning only the id, person, account
        // relation, card purpose and source version fields.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_perbankcard");
        String selectProperties = "id,person.id,accountrelation.id,cardpurpose,sourcevid";
        QFilter filter = new QFilter("person.id", "=", personId);
        // Rows flagged as deleted are excluded before the history filter is added.
        filter.and("isdelete", "=", Boolean.FALSE);
        // 人员是有版本的，要加上这个过滤条件
        BaseDataHisHelper.addHisCurrFilter(filter);
        QFilter[] filters = {filter};
        // Arrays.asList gives a fixed-size list backed by the query array, so callers can replace
        // elements but cannot add or remove them.
        return Arrays.asList(helper.query(selectProperties, filters));
    }

    /**
     * @param personId
     * @param salaryFile
     * @return 人员范围信息
     */
    public static PersonRangeDTO getPersonFileInfo(Long personId, DynamicObject salaryFile) {
        // Three single-row queries, one per employment entity, are each restricted to the person
        // and to the current history version. Their results feed setPersonRangeInfo, which accepts
        // null for any of them.
        SWCDataServiceHelper empentrelHelper = new SWCDataServiceHelper("hsas_empentrel");
        QFilter filter = new QFilter("person.id", "=", personId);
        BaseDataHisHelper.addHisCurrFilter(filter);
        // hsas_empentrel
        DynamicObject empentrelObject = empentrelHelper.queryOne("enterprise,laborreltype,laborrelstatus,person.id",
                new QFilter[] {filter});
        // A new filter is built here instead of reusing the previous one, so each entity gets only
        // its own person and history conditions.
        SWCDataServiceHelper empposorgrelHelper = new SWCDataServiceHelper("hsas_empposorgrelhr");
        filter = new QFilter("person.id", "=", personId);
        BaseDataHisHelper.addHisCurrFilter(filter);
        // hsas_empposorgrelhr
        DynamicObject empposorgrelObject =
            empposorgrelHelper.queryOne("adminorg,company,position.name,job,person.id,adminorg.name", new QFilter[] {filter});
        // Only gender and nationality are selected from this entity; setPersonRangeInfo reads
        // nationality.name from it.
        SWCDataServiceHelper pernontspropHelper = new SWCDataServiceHelper("hsas_pernontsprop");
        filter = new QFilter("person.id", "=", personId);
        BaseDataHisHelper.addHisCurrFilter(filter);
        // hsas_pernontsprop
        DynamicObject pernontspropObject = pernontspropHelper.queryOne("gender,nationality,person.id", new QFilter[] {filter});
        // The salary file passed in by the caller supplies the payroll group, org and law entity
        // names; the three queried rows supply the rest.
        return setPersonRangeInfo(salaryFile, empentrelObject, empposorgrelObject, pernontspropObject);
    }

    /**
     * For each "entryentity" row whose salaryitemmark is "1" but whose salary item id is 0, the
     * display field salaryitemshow is filled from the page cache value stored under
     * "salaryitemmark". Rows with any other mark, or with a salary item set, are left as they are.
     */
    public static void rebuildData(IFormView view) {
        DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryentities.size(); index++) {
            DynamicObject dynamicObject = entryentities.get(index);
            String salaryItemMark = dynamicObject.getString("salaryitemmark");
            Long salaryitemId = dynamicObject.getLong("salaryitem.id");
            // Both conditions must hold: a row marked "1" that already has a salary item, e.g. id
            // 1001, keeps its own display value.
            if ("1".equals(salaryItemMark) && salaryitemId == 0) {
                dynamicObject.set("salaryitemshow", view.getPageCache().get("salaryitemmark"));
            }
        }
        // The entry is refreshed once, after all rows are changed, so the client sees every row
        // update together.
        view.updateView("entryentity");
    }

    /**
     * 人员范围信息组装
     * 
     * @param salaryFile 薪资档案
     * @param empentrelObject 任职信息-工作关系信息
     * @param empposorgrelObject 任职信息-任职信息
     * @param pernontspropObject 任职信息-基本信息
     * @return 人员范围信息
     */
    public static PersonRangeDTO setPersonRangeInfo(DynamicObject salaryFile, DynamicObject empentrelObject, DynamicObject empposorgrelObject,
        DynamicObject pernontspropObject) {
        // Every value is read through Optional.ofNullable, so a null source object yields null
        // names instead of an exception. Payroll group, depcytype, adminorg and empgroup names
        // come from the salary file.
        String payrollgroupName =
            Optional.ofNullable(salaryFile).map(s -> s.getString("payrollgroup.name")).orElse(null);
        String depcyTypeName = Optional.ofNullable(salaryFile).map(s -> s.getString("depcytype.name"))
            .orElse(null);
        String adminorgName = Optional.ofNullable(salaryFile).map(s -> s.getString("adminorg.name"))
            .orElse(null);
        String empgroupName = Optional.ofNullable(salaryFile).map(s -> s.getString("empgroup.name"))
            .orElse(null);
        // Company, department, position and job names come from the position/org relation row;
        // department uses that row's adminorg.name, while adminorgName above comes from the salary
        // file.
        String companyName = Optional.ofNullable(empposorgrelObject).map(e -> e.getString("company.name"))
            .orElse(null);
        String departmentName = Optional.ofNullable(empposorgrelObject)
            .map(e -> e.getString("adminorg.name")).orElse(null);
        String positionName = Optional.ofNullable(empposorgrelObject)
            .map(e -> e.getString("position.name")).orElse(null);
        String jobName = Optional.ofNullable(empposorgrelObject).map(e -> e.getString("job.name"))
            .orElse(null);
        // Enterprise, labor relation type and labor relation status names come from the employment
        // relation row.
        String enterpriseName = Optional.ofNullable(empentrelObject)
            .map(e -> e.getString("enterprise.name")).orElse(null);
        String laborrelTypeName = Optional.ofNullable(empentrelObject)
            .map(e -> e.getString("laborreltype.name")).orElse(null);
        String laborrelStatusName = Optional.ofNullable(empentrelObject)
            .map(e -> e.getString("laborrelstatus.name")).orElse(null);
        // Nationality is the only value taken from the personal property row.
        String nationalityName = Optional.ofNullable(pernontspropObject)
            .map(p -> p.getString("nationality.name")).orElse(null);
        // 当前薪资档案所属法人
        String lawentityName = Optional.ofNullable(salaryFile)
            .map(s -> s.getString("laborrelrecord.lawentity.name")).orElse(null);
        // The builder collects all fourteen names; any of them may be null when its source row was
        // absent.
        return new PersonRangeDTO.Builder().setDepartmentName(departmentName).setNationalityName(nationalityName)
            .setPositionName(positionName).setCompanyName(companyName).setAdminorgName(adminorgName).setEnterpriseName(enterpriseName)
            .setLaborrelTypeName(laborrelTypeName).setLaborrelStatusName(laborrelStatusName).setJobName(jobName)
            .setPayrollgroupName(payrollgroupName).setPayrollgroupName(payrollgroupName).setDepcyTypeName(depcyTypeName)
            .setEmpgroupName(empgroupName)
            .setLawentityName(lawentityName).build();
    }

    /**
     * @param salaryItemMark
     * @return 根据 salaryItemMark 找到薪资项目显示名称
     */
    public static String getSalaryItem(String salaryItemMark) {
        // Maps the mark "0" to the localized text for "all" and "2" to the localized text for
        // "other". Any other value, including null or "1", is returned unchanged; for example, "1"
        // returns "1".
        if (ALL.equals(salaryItemMark)) {
            salaryItemMark = ResManager.loadKDString("全部", "PaySalarySettingHelper_5", "swc-hsas-business", new Object[0]);
        } else if (OTHER.equals(salaryItemMark)) {
            salaryItemMark = ResManager.loadKDString("其他", "PaySalarySettingHelper_6", "swc-hsas-business", new Object[0]);
        }
        return salaryItemMark;
    }

    /**
     * @param collection
     * @param ruleContent
     * @return 从页面获取特殊规则值的数据
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataFormPage(DynamicObjectCollection collection, String ruleContent) {
        // Wraps the default rule entry rows, read through their op-prefixed fields, into a config
        // DTO together with a PayRuleDetailDTO built from FALSE and the given rule content.
        PaySalAccountConfigDTO configDto = new PaySalAccountConfigDTO();
        List<PaySalaryDTO> list = createDefaultRuleData(collection);
        configDto.setPaySalaryDTOArrayList(list);
        PayRuleDetailDTO ruleDetailDTO = new PayRuleDetailDTO(Boolean.FALSE, ruleContent);
        configDto.setPayRuleDetailDTO(ruleDetailDTO);
        return configDto;
    }

    /**
     * @param collection
     * @return 根据默认规则分录行数据创建的列表
     */
    public static List<PaySalaryDTO> createDefaultRuleData(DynamicObjectCollection collection) {
        // Builds one PaySalaryDTO per default rule row. For each base-data field it derives an id,
        // a mark and a display name. Example: if opsalaryitemdata is null and opsalaryitem holds a
        // value contained in NOTTARGET, the id is 0 and both mark and name equal that value. If
        // opsalaryitemdata is set with id 1001, the mark becomes "1" and the name is
        // opsalaryitemdata.name.
        List<PaySalaryDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            Long salaryItemId = PaySalarySettingHelper.getBaseDataId(subData, "opsalaryitemdata");
            String salaryItem =
                PaySalarySettingHelper.getBaseDataMark(subData.getString("opsalaryitem"), salaryItemId);
            // A mark found in NOTTARGET doubles as the display name; otherwise the name comes from
            // the base data, which is null when no base data is set.
            String salaryItemName = PaySalaryAccountConstants.NOTTARGET.contains(salaryItem) ? salaryItem
                : PaySalarySettingHelper.getBaseDataName(subData, "opsalaryitemdata");
            Long payCurrencyId = PaySalarySettingHelper.getBaseDataId(subData, "oppaycurrencydata");
            String payCurrency =
                PaySalarySettingHelper.getBaseDataMark(subData.getString("oppaycurrency"), payCurrencyId);
            String payCurrencyName = PaySalaryAccountConstants.NOTTARGET.contains(payCurrency) ? payCurrency
                : PaySalarySettingHelper.getBaseDataName(subData, "oppaycurrencydata");
            // Payment way, scale, amount, subject and type are copied as stored, with no mark
            // derivation.
            String paymentWay = subData.getString("oppaymentway");
            BigDecimal payRate = subData.getBigDecimal("oppayscale");
            BigDecimal payAmount = subData.getBigDecimal("oppayamount");
            Long paySubjectId = subData.getLong("oppaysubject.id");
            Long payType = subData.getLong("oppaytype.id");
            // The pay category is read through the pay type reference and set on the DTO
            // separately, after construction.
            Long payCategoryId = subData.getLong("oppaytype.paycategory.id");
            Long bankPurposeId = PaySalarySettingHelper.getBaseDataId(subData, "opbankpurposedata");
            String bankPurpose =
                PaySalarySettingHelper.getBaseDataMark(subData.getString("opbankpurpose"), bankPurposeId);
            String bankPurposeName = PaySalaryAccountConstants.NOTTARGET.contains(bankPurpose) ? bankPurpose
                : PaySalarySettingHelper.getBaseDataName(subData, "opbankpurposedata");
            Long payrollacRelationId = PaySalarySettingHelper.getBaseDataId(subData, "oppayrollacrelationdata");
            String payrollacRelation = PaySalarySettingHelper
                .getBaseDataMark(subData.getString("oppayrollacrelation"), payrollacRelationId);
            String payrollacRelationName =
                PaySalaryAccountConstants.NOTTARGET.contains(payrollacRelation) ? payrollacRelation : PaySalarySettingHelper
                    .getBaseDataName(subData, "oppayrollacrelationdata");
            // The constructor takes marks and ids in pairs per field; the display names are not
            // constructor arguments and are set afterward.
            PaySalaryDTO paySalary = new PaySalaryDTO(salaryItem, salaryItemId, payCurrency, payCurrencyId, paymentWay, payRate, payAmount,
                paySubjectId, payType, bankPurpose, bankPurposeId, payrollacRelation, payrollacRelationId);
            paySalary.setPayCategoryId(payCategoryId);
            paySalary.setSalaryName(salaryItemName);
            paySalary.setPayCurrencyName(payCurrencyName);
            paySalary.setBankPurposeName(bankPurposeName);
            paySalary.setPayrollacRelationName(payrollacRelationName);
            list.add(paySalary);
        }
        return list;
    }

    /**
     * @param collection
     * @param ruleContent
     * @return 将主子表规则数据存到缓存对象里
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataToCache(DynamicObjectCollection collection, String ruleContent) {
        // Same result shape as getSpecialRuleDataFormPage, but the rows are read with the
        // unprefixed field names used by the special and sub entries.
        List<PaySalaryDTO> list = createSpecialRuleData(collection);
        PaySalAccountConfigDTO configDto = new PaySalAccountConfigDTO();
        configDto.setPaySalaryDTOArrayList(list);
        PayRuleDetailDTO ruleDetailDTO = new PayRuleDetailDTO(Boolean.FALSE, ruleContent);
        configDto.setPayRuleDetailDTO(ruleDetailDTO);
        return configDto;
    }

    /**
     * @param collection
     * @return 其他页面加载时，获取本身规则设置的特殊规则值，列表
     */
    public static List<PaySalaryDTO> createSpecialRuleData(DynamicObjectCollection collection) {
        // Mirrors createDefaultRuleData field for field, using unprefixed keys such as
        // "salaryitemdata" instead of "opsalaryitemdata". A field added to one method needs the
        // same change in the other.
        List<PaySalaryDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            Long salaryItemId = PaySalarySettingHelper.getBaseDataId(subData, "salaryitemdata");
            String salaryItem = PaySalarySettingHelper.getBaseDataMark(subData.getString("salaryitem"), salaryItemId);
            String salaryItemName = PaySalaryAccountConstants.NOTTARGET.contains(salaryItem) ? salaryItem
                : PaySalarySettingHelper.getBaseDataName(subData, "salaryitemdata");
            Long payCurrencyId = PaySalarySettingHelper.getBaseDataId(subData, "paycurrencydata");
            String payCurrency = PaySalarySettingHelper.getBaseDataMark(subData.getString("paycurrency"), payCurrencyId);
            String payCurrencyName = PaySalaryAccountConstants.NOTTARGET.contains(payCurrency) ? payCurrency
                : PaySalarySettingHelper.getBaseDataName(subData, "paycurrencydata");
            String paymentWay = subData.getString("paymentway");
            BigDecimal payScale = subData.getBigDecimal("payscale");
            BigDecimal payAmount = subData.getBigDecimal("payamount");
            Long paySubjectId = subData.getLong("paysubject.id");
            Long payType = subData.getLong("paytype.id");
            Long payCategoryId = subData.getLong("paytype.paycategory.id");
            Long bankPurposeId = PaySalarySettingHelper.getBaseDataId(subData, "bankpurposedata");
            String bankPurpose =
                PaySalarySettingHelper.getBaseDataMark(subData.getString("bankpurpose"), bankPurposeId);
            String bankPurposeName = PaySalaryAccountConstants.NOTTARGET.contains(bankPurpose) ? bankPurpose
                : PaySalarySettingHelper.getBaseDataName(subData, "bankpurposedata");
            Long payrollacRelationId = PaySalarySettingHelper.getBaseDataId(subData, "payrollacrelationdata");
            String payrollacRelation =
                PaySalarySettingHelper.getBaseDataMark(subData.getString("payrollacrelation"), payrollacRelationId);
            String payrollacRelationName =
                PaySalaryAccountConstants.NOTTARGET.contains(payrollacRelation) ? payrollacRelation : PaySalarySettingHelper
                    .getBaseDataName(subData, "payrollacrelationdata");
            PaySalaryDTO paySalary = new PaySalaryDTO(salaryItem, salaryItemId, payCurrency, payCurrencyId, paymentWay, payScale, payAmount,
                paySubjectId, payType, bankPurpose, bankPurposeId, payrollacRelation, payrollacRelationId);
            paySalary.setPayCategoryId(payCategoryId);
            paySalary.setSalaryName(salaryItemName);
            paySalary.setPayCurrencyName(payCurrencyName);
            paySalary.setBankPurposeName(bankPurposeName);
            paySalary.setPayrollacRelationName(payrollacRelationName);
            list.add(paySalary);
        }
        return list;
    }

    /**
     * 将缓存对象里的默认数据显示到分录里
     *
     * @param dto
     * @param view
     */
    public static void setSpecialRuleDataToPage(PaySalAccountConfigDTO dto, IFormView view) {
        // Writes the DTO list into "opentryentity" as new rows. Each row carries display name,
        // mark and id for every base-data field.
        TableValueSetter setter = new TableValueSetter();
        // createTableSetter defines 17 columns, and the Object array built below must list its 17
        // values in exactly that order.
        setter = PaySalarySettingHelper.createTableSetter(setter);
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        List<PaySalaryDTO> paySalaryDTOList = dto.getPaySalaryDTOArrayList();
        // The rows are created between beginInit and endInit, and the entry is refreshed only
        // afterward with updateView.
        model.beginInit();
        for (PaySalaryDTO paySalaryDTO : paySalaryDTOList) {
            // Column order here is name, mark, id for salary item and currency; then way, scale,
            // amount, subject, type; then name, mark, id for bank purpose and payroll account
            // relation.
            setter.addRow(new Object[] {paySalaryDTO.getSalaryName(), paySalaryDTO.getSalaryItem(), paySalaryDTO.getSalaryItemId(),
                paySalaryDTO.getPayCurrencyName(), paySalaryDTO.getPayCurrency(), paySalaryDTO.getPayCurrencyId(),
                paySalaryDTO.getPaymentWay(), paySalaryDTO.getPayScale(), paySalaryDTO.getPayAmount(), paySalaryDTO.getPaySubjectId(),
                paySalaryDTO.getPayType(), paySalaryDTO.getBankPurposeName(), paySalaryDTO.getBankPurpose(), paySalaryDTO.getBankPurposeId(),
                paySalaryDTO.getPayrollacRelationName(), paySalaryDTO.getPayrollacRelation(), paySalaryDTO.getPayrollacRelationId()});
        }
        // Unlike setSpecialRuleDataToSubEntry, this method does not delete existing opentryentity
        // rows first, so the new rows are added to whatever the entry already holds.
        model.batchCreateNewEntryRow("opentryentity", setter);
        model.endInit();
        view.updateView("opentryentity");
    }

    /**
     * 将缓存对象数据设置到子分录上
     *
     * @param seq
     * @param dto
     * @param view
     */
    public static void setSpecialRuleDataToSubEntry(int seq, PaySalAccountConfigDTO dto, IFormView view) {
        // Replaces the sub entry rows under row seq of "specialentryentity" with the DTO list. It
        // uses the 13-column save setter, which has no display-name columns.
        TableValueSetter setter = new TableValueSetter();
        setter = PaySalarySettingHelper.createSaveTableSetter(setter);
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        List<PaySalaryDTO> paySalaryDTOList = dto.getPaySalaryDTOArrayList();
        // 取当前表格分录行信息
        IEntryOperate entryOperate = model;
        // The parent row must be made current before the delete and the batch create, because the
        // sub entry operations act on the children of the current "specialentryentity" row.
        entryOperate.setEntryCurrentRowIndex("specialentryentity", seq);
        // Clearing the existing children first means the DTO list replaces the sub entry contents
        // instead of being added to them.
        entryOperate.deleteEntryData("subentryentity");
        model.beginInit();
        for (PaySalaryDTO paySalaryDTO : paySalaryDTOList) {
            // The 13 values follow createSaveTableSetter's order: a mark and id pair for each
            // base-data field, with the plain fields between them.
            setter.addRow(new Object[] {paySalaryDTO.getSalaryItem(), paySalaryDTO.getSalaryItemId(), paySalaryDTO.getPayCurrency(),
                paySalaryDTO.getPayCurrencyId(), paySalaryDTO.getPaymentWay(), paySalaryDTO.getPayScale(), paySalaryDTO.getPayAmount(),
                paySalaryDTO.getPaySubjectId(), paySalaryDTO.getPayType(), paySalaryDTO.getBankPurpose(), paySalaryDTO.getBankPurposeId(),
                paySalaryDTO.getPayrollacRelation(), paySalaryDTO.getPayrollacRelationId()});
        }
        // The rows are inserted under the parent row chosen by setEntryCurrentRowIndex above.
        model.batchCreateNewEntryRow("subentryentity", setter);
        model.endInit();
        view.updateView("subentryentity");
    }

    /**
     * 查询具有审核状态和启用状态的发放账户配置
     *
     * @param useOrgID
     *            使用组织
     * @param countryId
     *            适用地区
     * @return DynamicObject
     */
    public static DynamicObject getAuditAndEnableData(Long useOrgID, Long countryId) {
        // Returns one payout account configuration that is audited, enabled, visible to the use
        // org, for the given region, and in its current history version.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        // 单据状态 C审核
        QFilter statusFilter = new QFilter("status", "=", "C");
        // 启用状态 1启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 使用组织
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", useOrgID);
        // 适用地区
        QFilter countryFilter = new QFilter("country.id", "=", countryId);
        // The org restriction is added only when BaseDataServiceHelper returns a filter. It is
        // chained onto countryFilter, so the filter array below still has four elements.
        if (orgFilter != null) {
            countryFilter.and(orgFilter);
        }
        // 只查生效状态的
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        // 添加查询字段
        String selectFields =
            "id,sourcevid,name,useorg,country,opsalaryitem,opsalaryitemdata,oppaymentway,oppaytype,oppayscale,oppayamount,oppaycurrency,oppaycurrencydata,oppaysubject,opentryentity.opbankpurpose,opbankpurposedata,oppayrollacrelation,oppayrollacrelationdata,rulecontent,salaryitem,salaryitemdata,paycurrency,paycurrencydata,paymentway,payscale,payamount,paysubject,paytype,bankpurpose,bankpurposedata,payrollacrelation,payrollacrelationdata";
        // The selected fields cover both the op-prefixed default rule fields and the unprefixed
        // special rule fields that createDefaultRuleData and createSpecialRuleData read.
        return serviceHelper.queryOne(selectFields, new QFilter[] {statusFilter, enableFilter, countryFilter, hisCurrFilter});
    }

    /**
     * 查询薪资档案所属工资福利组对应的计算币别
     *
     * @param payRollGroupId
     *            工资福利组Id
     * @return 计算币别
     */
    public static DynamicObject getSalaryFileCalCurrency(Long payRollGroupId) {

        // Looks up the payroll group by id, limited to its current version, and returns its
        // currency reference with id, name and amount precision loaded.
        SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        // 只取当前版本
        QFilter payRollGroupFilter = new QFilter("id", "=", payRollGroupId);
        payRollGroupFilter.and("iscurrentversion", "=", "1");
        return payRollGroupHelper.queryOne("currency.id,currency.name,currency.amtprecision", new QFilter[] {payRollGroupFilter})
            .getDynamicObject("currency");
    }

    /**
     * @return DynamicObject 根据薪资档案id查询薪资档案部分信息
     */
    public static DynamicObject querySalaryFileInfoById(long salaryFileId) {
        // Loads a single salary file by id with the org, region, number, person, adminorg, payroll
        // group, depcytype and empgroup names, and law entity name fields.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter = new QFilter("id", "=", salaryFileId);
        return serviceHelper.queryOne(
            "org,payrollregion,number,person,adminorg,depcytype.name,empgroup.name,payrollgroup,laborrelrecord.lawentity.name",
            new QFilter[] {qFilter});
    }

    /**
     * 根据传参动态查询发放账户配置
     *
     * @param qFilters
     *            查询条件
     * @return DynamicObject
     */
    public static DynamicObject getAuditAndEnableData(QFilter[] qFilters) {
        // This overload adds no status, enable or history condition of its own. Callers decide the
        // conditions through qFilters, and only id, name, useorg and country are selected.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        return serviceHelper.queryOne("id,name,useorg,country", qFilters);
    }

    /**
     * 获得账套分录行的薪资项目显示字段接口。
     *
     * @param row
     *            行数据
     * @return 薪资项目
     */
    public static String getSalaryItemName(DynamicObject row) {
        // 取薪资项目和薪资项目标记
        row.getDynamicObject(KEY_SALARYITEM);
        // When the row has no salary item base data, the mark is turned into display text by
        // getSalaryItem ("0" gives the all text, "2" the other text); otherwise the salary item's
        // name is shown.
        String salaryItemMark = row.getString(KEY_SALARYITEMMark);
        String salaryItemShow =
            row.getDynamicObject(KEY_SALARYITEM) == null ? getSalaryItem(salaryItemMark) : row.getDynamicObject(KEY_SALARYITEM).getString("name");
        return salaryItemShow;
    }

    /**
     * @param view
     * @return filterGridap
     */
    public static String getFilterGridap(IFormView view) {
        // Serializes the condition of the "filtergridap" filter grid to JSON. It returns an empty
        // string when the grid has no filter rows, or when getFilterRow returns null.
        FilterGrid filterGrid = (FilterGrid)view.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> relFilters = condition.getFilterRow();
        String data = "";
        if (relFilters != null && relFilters.size() > 0) {
            data = SerializationUtils.toJsonString(condition);
        }
        return data;
    }

    /**
     * @param collection
     * @return 转为列表-实体类
     */
    public static List<PaySettingDTO> createPaySettingData(DynamicObjectCollection collection) {
        // Copies pay setting entry rows into PaySettingDTOs as stored: the mark and the shown name
        // are read directly, not derived through getBaseDataMark.
        List<PaySettingDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            Long salaryItemId = subData.getLong("salaryitem.id");
            String salaryItem = subData.getString("salaryitemmark");
            String salaryItemName = subData.getString("salaryitemshow");
            Long payCurrencyId = subData.getLong("currency.id");
            String paymentWay = subData.getString("paymentway");
            // The entry field "payrate" feeds the DTO's payScale argument.
            BigDecimal payScale = subData.getBigDecimal("payrate");
            BigDecimal payAmount = subData.getBigDecimal("payamount");
            Long paySubjectId = subData.getLong("paysubject.id");
            Long payType = subData.getLong("paytype.id");
            Long perBankCardId = subData.getLong("perbankcard.id");
            PaySettingDTO paySetting = new PaySettingDTO(salaryItem, salaryItemId, salaryItemName, payCurrencyId, paymentWay, payScale,
                payAmount, paySubjectId, payType, perBankCardId);
            list.add(paySetting);
        }
        return list;
    }

    /**
     * 其他页面加载时，获取当前界面特殊规则值表格钩子字段
     *
     * @param setter
     * @return setter
     */
    public static TableValueSetter createTableSetter(TableValueSetter setter) {
        // 创建表格钩子字段
        setter.addField("opsalaryitemshow", new Object[0]);
        // The addField calls, starting with opsalaryitemshow above, fix the column positions.
        // setSpecialRuleDataToPage relies on this exact order of 17 fields.
        setter.addField("opsalaryitem", new Object[0]);
        setter.addField("opsalaryitemdata", new Object[0]);
        setter.addField("oppaycurrencyshow", new Object[0]);
        setter.addField("oppaycurrency", new Object[0]);
        setter.addField("oppaycurrencydata", new Object[0]);
        setter.addField("oppaymentway", new Object[0]);
        setter.addField("oppayscale", new Object[0]);
        setter.addField("oppayamount", new Object[0]);
        setter.addField("oppaysubject", new Object[0]);
        setter.addField("oppaytype", new Object[0]);
        setter.addField("opbankpurposeshow", new Object[0]);
        setter.addField("opbankpurpose", new Object[0]);
        setter.addField("opbankpurposedata", new Object[0]);
        setter.addField("oppayrollacrelationshow", new Object[0]);
        setter.addField("oppayrollacrelation", new Object[0]);
        setter.addField("oppayrollacrelationdata", new Object[0]);
        return setter;
    }

    /**
     * 其他页面加载时，获取当前界面子表格钩子字段
     *
     * @param setter
     * @return setter
     */
    public static TableValueSetter createSaveTableSetter(TableValueSetter setter) {
        // These 13 fields, in this order, must match the row arrays built in
        // setSpecialRuleDataToSubEntry.
        setter.addField("salaryitem", new Object[0]);
        setter.addField("salaryitemdata", new Object[0]);
        setter.addField("paycurrency", new Object[0]);
        setter.addField("paycurrencydata", new Object[0]);
        setter.addField("paymentway", new Object[0]);
        setter.addField("payscale", new Object[0]);
        setter.addField("payamount", new Object[0]);
        setter.addField("paysubject", new Object[0]);
        setter.addField("paytype", new Object[0]);
        setter.addField("bankpurpose", new Object[0]);
        setter.addField("bankpurposedata", new Object[0]);
        setter.addField("payrollacrelation", new Object[0]);
        setter.addField("payrollacrelationdata", new Object[0]);
        return setter;
    }

    /**
     * 获取要删除的行索引
     *
     * @param deleteNum
     * @return 行索引 0..deleteNum-1
     */
    public static int[] getDeleteRowIndexes(int deleteNum) {
        // Returns the first deleteNum row indexes, e.g. 3 gives [0, 1, 2] and 0 gives an empty
        // array. A negative count throws NegativeArraySizeException when the array is created.
        int[] deleteIndexes = new int[deleteNum];
        for (int i = 0; i < deleteNum; i++) {
            deleteIndexes[i] = i;
        }
        return deleteIndexes;
    }

    /**
     * 若基础数据是null，则id赋值为0；若不是则返回基础数据id
     *
     * @param paySalary
     * @param key
     * @return 基础数据id
     */
    public static Long getBaseDataId(DynamicObject paySalary, String key) {
        // The reference itself is checked before ".id" is read, so an unset base-data field gives
        // 0L. getBaseDataMark treats 0 as "no base data".
        Long baseDataId = 0L;
        if (paySalary.get(key) != null) {
            baseDataId = paySalary.getLong(key + ".id");
        }
        return baseDataId;
    }

    /**
     * 若有基础数据则标记为1；若枚举为全部/其他而且基础数据为空则标记为其本身
     *
     * @param mark
     * @param baseDataId
     * @return 标记
     */
    private static String getBaseDataMark(String mark, Long baseDataId) {
        // The mark is kept only when it is in NOTTARGET and no base data id is set; every other
        // case returns "1". Example: a NOTTARGET mark with id 0 returns the mark, while the same
        // mark with id 1001 returns "1".
        if (PaySalaryAccountConstants.NOTTARGET.contains(mark) && 0 == baseDataId.longValue()) {
            return mark;
        }
        return "1";
    }

    /**
     * @param paySalary
     * @param key
     * @return 获取基础数据的名称
     */
    public static String getBaseDataName(DynamicObject paySalary, String key) {
        // Returns null for an unset base-data field, and the referenced name otherwise.
        String baseDataName = null;
        if (paySalary.get(key) != null) {
            baseDataName = paySalary.getString(key + ".name");
        }
        return baseDataName;
    }

    /**
     * @param appCache 缓存
     * @param recordId 缓存键用的id
     * @param result 结果
     */
    public static synchronized void updatePaySettingProgressInfo(ISWCAppCache appCache, String recordId, UpdatePaySettingResult result) {
        // The progress object and the background task id are cached under two keys built from the
        // same recordId. Static synchronized serializes these read-modify-write updates within one
        // JVM.
        String format = String.format("paySettingUpdateProgress_%s", recordId);
        PaySettingUpdateProgressInfo progressInfo = appCache.get(format, PaySettingUpdateProgressInfo.class);
        // With no progress entry cached for this record, nothing is updated and no progress
        // feedback is sent.
        if (progressInfo == null) {
            return;
        }
        // The batch's finish, success and fail counts are added to the running totals.
        int finishCount = progressInfo.getFinish();
        int fail = progressInfo.getFail();
        int success = progressInfo.getSuccess();
        int successSize = result.getSuccessNum();
        int finishNum = result.getFinishNum();
        int failNum = result.getFailNum();
        progressInfo.setFinish(finishCount + finishNum);
        progressInfo.setSuccess(success + successSize);
        progressInfo.setFail(fail + failNum);
        // 设置成功名单和错误名单
        List<Long> successIdList = progressInfo.getSuccessIdList();
        List<UpdateErrorResult> errorResultList = progressInfo.getErrorResultList();
        // Empty or missing lists are replaced with new ArrayLists before the batch's success ids
        // and errors are appended.
        successIdList = SWCListUtils.isEmpty(successIdList) ? new ArrayList<>() : successIdList;
        errorResultList = SWCListUtils.isEmpty(errorResultList) ? new ArrayList<>() : errorResultList;
        successIdList.addAll(result.getSuccessIdList());
        errorResultList.addAll(result.getErrorList());
        progressInfo.setSuccessIdList(successIdList);
        progressInfo.setErrorResultList(errorResultList);
        logger.info("ErrorResultListSize：{}", errorResultList.size());
        logger.info("SuccessIdListSize：{}", successIdList.size());
        // Status becomes 2 once the finish count reaches the total, and stays 1 while work
        // remains.
        int status = progressInfo.getTotal() == progressInfo.getFinish() ? 2 : 1;
        progressInfo.setStatus(status);
        // The updated object is written back under the same key so later batches read the
        // accumulated totals.
        appCache.put(format, progressInfo);
        String floatingTaskId =
            appCache.get(String.format("paySettingUpdateJob_%s", recordId), String.class);
        // Percent uses integer division, e.g. success 3, fail 1 and total 8 give (4 * 100) / 8 =
        // 50.
        HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId,
            (progressInfo.getSuccess() + progressInfo.getFail()) * 100 / progressInfo.getTotal(), "", null);

    }

    /**
     * @param payRollGroupIdList 工资福利组Id
     * @return 工资福利组id-薪酬项目Id
     */
    public static Map<Long, Set<Long>> getPayRollGroupAndItemMap(Set<Long> payRollGroupIdList) {
        // 所有计算规则Id
        Set<Long> calRuleIdSet = new HashSet<>(16);
        // 工资福利组id-计算规则id
        Map<Long, Set<Long>> payRollGroupAndCalRuleMap = getCalRuleByGroup(payRollGroupIdList, calRuleIdSet);
        // 工资福利组id-薪酬项目Id 在calRuleAndSalaryItemMap上归纳 最后得到payRollGroupAndSalaryItemMap
        return getSalaryItemIdByCalRule(payRollGroupAndCalRuleMap, calRuleIdSet);
    }

    /**
     * @param payRollGroupIdList
     *            工资福利组
     * @param calRuleAllIdSet
     *            计算规则总Id
     * @return 工资福利组id-计算规则Id
     */
    private static Map<Long, Set<Long>> getCalRuleByGroup(Set<Long> payRollGroupIdList, Set<Long> calRuleAllIdSet) {
        // Maps each payroll group to the calc rule ids of its scene entries. As a side effect, it
        // adds every such id to calRuleAllIdSet, which getSalaryItemIdByCalRule later uses for its
        // query.
        Map<Long, Set<Long>> payRollGroupAndCalRuleMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(payRollGroupIdList)) {
            return payRollGroupAndCalRuleMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idQFilter = new QFilter("id", "in", payRollGroupIdList);
        DynamicObject[] payRollSceneDyArray =
            helper.query("id,payrollsceneentry,payrollsceneentry.payrollscene", new QFilter[] {idQFilter});
        // No matching groups gives an empty map, and calRuleAllIdSet is left unchanged.
        if (payRollSceneDyArray.length == 0) {
            return payRollGroupAndCalRuleMap;
        }
        for (DynamicObject dy : payRollSceneDyArray) {
            Set<Long> calRuleIdSet = new HashSet<>(16);
            long payRollGroupId = dy.getLong("id");
            DynamicObjectCollection payRollSceneEntry = dy.getDynamicObjectCollection("payrollsceneentry");
            for (DynamicObject entry : payRollSceneEntry) {
                // The value read is the scene's calrule id, despite the local name.
                long payRollSceneId = entry.getLong("payrollscene.calrule.id");
                calRuleIdSet.add(payRollSceneId);
                // 所有计算规则集合
                calRuleAllIdSet.add(payRollSceneId);
            }
            // A group with no scene entries is still put into the map, with an empty set.
            payRollGroupAndCalRuleMap.put(payRollGroupId, calRuleIdSet);
        }
        return payRollGroupAndCalRuleMap;
    }

    /**
     * @param payRollGroupAndCalRuleMap
     * @param calRuleAllIdSet
     *            计算规则总Id
     * @return 工资福利组id-薪酬项目Id
     */
    public static Map<Long, Set<Long>> getSalaryItemIdByCalRule(Map<Long, Set<Long>> payRollGroupAndCalRuleMap, Set<Long> calRuleAllIdSet) {
        // For each group, combines the payout salary items of all its calc rules. Example: group G
        // has rules {R1, R2}, R1 pays {S1, S2} and R2 pays {S2, S3}, so G maps to {S1, S2, S3}.
        Map<Long, Set<Long>> payRollGroupAndSalaryItemMap = new HashMap<>(16);
        // An empty group map returns an empty result without querying the calc rules.
        if (CollectionUtils.isEmpty(payRollGroupAndCalRuleMap)) {
            return payRollGroupAndSalaryItemMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // The calc rules are matched by boid, so every row sharing a boid is returned and keyed
        // under that boid.
        QFilter idQFilter = new QFilter("boid", "in", calRuleAllIdSet);
        DynamicObject[] calRuleDyArray =
            helper.query("id,boid,calruleitementry,calruleitementry.salaryitem,calruleitementry.ispayoutitem", new QFilter[] {idQFilter});
        Map<Long, Set<Long>> calRuleAndSalaryItemMap = new HashMap<>(calRuleDyArray.length);
        for (DynamicObject calRule : calRuleDyArray) {
            // 获取calRule的id
            Long calRuleId = calRule.getLong("boid");
            // getOrDefault merges the item sets of several rows with the same boid instead of
            // letting a later row overwrite an earlier one.
            Set<Long> salaryIdSet = calRuleAndSalaryItemMap.getOrDefault(calRuleId, new HashSet<>(16));
            DynamicObjectCollection calRuleEntryColl = calRule.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject calRuleEntryDy : calRuleEntryColl) {
                String isPayOutItem = calRuleEntryDy.getString("ispayoutitem");
                // Only entry rows whose ispayoutitem is "1" contribute salary item ids.
                if (SWCStringUtils.equals(isPayOutItem, "1")) {
                    long salaryId = calRuleEntryDy.getLong("salaryitem.id");
                    salaryIdSet.add(salaryId);
                }
            }
            calRuleAndSalaryItemMap.put(calRuleId, salaryIdSet);
        }
        // Each (group, rule) pair adds that rule's items to the group's set. A group whose rule
        // set is empty never enters the inner loop, so it is absent from the result.
        payRollGroupAndCalRuleMap.forEach((groupId, ruleIdSet) -> ruleIdSet.forEach(ruleId -> {
            Set<Long> salaryIdGroupSet = payRollGroupAndSalaryItemMap.getOrDefault(groupId, new HashSet<>(16));
            // 场景未配置计算规则或规则未查到时没有对应薪酬项目
            Set<Long> ruleSalaryIdSet = calRuleAndSalaryItemMap.get(ruleId);
            if (ruleSalaryIdSet != null) {
                salaryIdGroupSet.addAll(ruleSalaryIdSet);
            }
            // The put runs even when the rule was not found, so a group with rules always appears,
            // possibly with an empty set.
            payRollGroupAndSalaryItemMap.put(groupId, salaryIdGroupSet);
        }));
        return payRollGroupAndSalaryItemMap;
    }

}
