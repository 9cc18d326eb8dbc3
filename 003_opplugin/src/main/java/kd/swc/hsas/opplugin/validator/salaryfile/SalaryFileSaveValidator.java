/*
 * Validates a batch of salary-file records before save, attaching an error to each offending row
 * instead of stopping at the first one. validate runs the checks in a fixed order: a code rule
 * exists when no number is given; the four-id key and the file number are unique within the batch
 * and against saved enabled files; the payroll group's country matches the payroll region; the
 * group's organization matches the entered organization; the calc style's country and usage
 * organizations fit the file; and the employee group has the required business type. Group ids
 * collected during the region check feed one SQL lookup of each group's organization, which the
 * organization check then uses. Country and organization mismatches on the payroll group are
 * raised as fatal errors, and the rest as ordinary errors.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 *描述：发薪档案保存数据校验器
 *
 */
public class SalaryFileSaveValidator extends SWCDataBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileSaveValidator.class);
    private static final String QUESTION_MARK = "?";
    private static final String FUSEORGID = "fuseorgid";
    private static final String FDATAID = "fdataid";
    public static final String EMPLOYEE_ID = "employee.id";
    public static final String EMPPOSINFO_ID = "empposinfo.id";
    public static final String PAYROLLGROUP_ID = "payrollgroup.id";
    public static final String ORG_ID = "org.id";
    public static final String PAYROLLREGION_ID = "payrollregion.id";
    /**
     * The %s is filled by getQuerySql with one placeholder per id. Each matching row pairs a calc
     * style id (fdataid) with one organization allowed to use it (fuseorgid).
     */
    private static String QUERY_SQL = "select t.fdataid,t.fuseorgid from t_hsas_salarycalcstyle_u t where t.fdataid in ( %s )";
    /**
     * Largest number of calc style ids bound into one query in getUseableSalaryCalsList.
     */
    private static final int QUERY_BATCH_COUNT = 100;

    @Override
    public void validate() {
        // The base validation runs first, and the early return below skips every check for an
        // empty batch. That return also keeps queryPayrollGroupUseOrgs from ever getting an empty
        // id list.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        //校验档案编码是否有可用的编码规则
        validateExistsCodeRule(dataEntities);

        //档案doc excel+数据库empid+exc_payrollgroupid + exc_orgid+exc_payrollrgionid唯一。
        validateExcelUniqueKey(dataEntities);

        //档案number excel+数据库 唯一性校验。
        validateExcelUniqueNumber(dataEntities);

        //检查excel数据是否满足：薪资核算组国家/地区 包含 excel发薪管理属地
        List<Long> payrollgroupIds = validatePayrollGroupWithinPayrollregion(dataEntities);

        //查询薪资核算组所属组织
        Map<Long, Long> payrollGroupUseOrgMap = this.queryPayrollGroupUseOrgs(payrollgroupIds);

        //检查excel数据是否满足：薪资核算组所属组织==excel算发薪组织
        validateOrgIsEqualPayrollGroupUseOrg(dataEntities, payrollGroupUseOrgMap);

        //校验计发薪方式与档案国家地区组织的数据范围
        validateSalaryCalStyle(dataEntities, payrollGroupUseOrgMap);

        //计价人员组对应的业务类型必须为算发薪管理
        validateEmpGroup(dataEntities);
    }

    /**
     * 验证所选计薪人员组的业务类型为算发薪管理
     *
     * @param dataEntities
     */
	private void validateEmpGroup(ExtendedDataEntity[] dataEntities) {
		// 所填写的“计薪人员组”的所属业务类型不是算发薪管理，请重新填写。
		String msgEmpG = ResManager.loadKDString("所填写的“计薪人员组”的所属业务类型不是算发薪管理，请重新填写。",
				"SalaryFileSaveServiceHelper_10",
				"swc-hsas-business", new Object[0]);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// Every row whose employee group business-field id differs from this fixed id gets the
			// error, with no check on whether the group is filled in.
			if (dataEntity.getDataEntity().getLong("empgroup.bussinessfield.id") != 107010L) {
				addErrorMessage(dataEntity, msgEmpG);
			}
		}
	}

    /**
     * 检查excel数据是否满足：薪资核算组国家、地区 包含excel的发薪管理属地
     *
     * @param dataEntities 数据实体
     */
    private List<Long> validatePayrollGroupWithinPayrollregion(ExtendedDataEntity[] dataEntities) {
        // Rows are grouped by employee id as they are scanned, but only the group id list and the
        // per-row check below affect the result.
        Map<Long, List<ExtendedDataEntity>> personAndDataEntityRel = new HashMap<>();
        List<Long> payrollgroupIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyobj = dataEntity.getDataEntity();
            putPersonDataEntityRel(personAndDataEntityRel, dyobj, dataEntity);
            // One id is added per row, duplicates included, so the SQL built from this list can
            // repeat a placeholder for the same group.
            payrollgroupIds.add(dyobj.getLong("payrollgroup.id"));
            this.validateIsPayrollGroupWithinPayrollregion(dataEntity, dyobj);
        }
        return payrollgroupIds;
    }

    private void validateExcelUniqueNumber(ExtendedDataEntity[] dataEntities) {

        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Blank numbers are also collected here, but the loop below skips them.
        Set<String> numbers = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getString("number")).collect(Collectors.toSet());
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        QFilter numberFilter = new QFilter("number", "in", numbers);
        // The history helper adds its current-version condition onto the enable filter, so only
        // current, enabled files that are not in status E are compared.
        BaseDataHisHelper.addHisCurrFilter(enableFilter);
        DynamicObject[] dbResult = salaryFileOrm.query("id,number,employee,payrollgroup,empposinfo,org,payrollregion", new QFilter[]{statusFilter, enableFilter, numberFilter});
        Map<String, DynamicObject> dbNumberMap;
        if (dbResult != null && dbResult.length >0) {

            // When several saved files share a number, the one read last is kept.
            dbNumberMap = Arrays.stream(dbResult).collect(Collectors.toMap(
                    item -> item.getString("number"),
                    Function.identity(),
                    (first, second) -> second));
        } else {
            dbNumberMap = new HashMap<>(16);
        }

        Set<String> existNumber = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String number = data.getString("number");
            if (SWCStringUtils.isEmpty(number)) {
                continue;
            }
            DynamicObject dbData = dbNumberMap.get(number);
            // A saved file with the same number counts as a conflict only when its employee,
            // group, organization and region key differs from this row's key. A matching key is
            // treated as the same file. If both keys are empty because some id is 0, they compare
            // equal and no error is raised.
            if (dbData != null && !SWCStringUtils.equals(getUniqKey(dbData), getUniqKey(data))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“档案编码” 值 “{0}” 已存在，请输入其他值。", "SalaryFileSaveValidator_11", "swc-hsas-opplugin", number));
            } else if (dbData == null) {
                if (!existNumber.add(number)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“档案编码” 值 “{0}” 已存在，请输入其他值。", "SalaryFileSaveValidator_11", "swc-hsas-opplugin", number));
                }
            }

        }
    }

    private void validateSalaryCalStyle(ExtendedDataEntity[] dataEntities, Map<Long, Long> payrollGroupUseOrgMap) {
        // Built once for the whole batch, so the per-row checks below run no further queries.
        Map<Long, Set<Long>> useableSalaryCalsList = this.getUseableSalaryCalsList(dataEntities);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateSalaryCountry(dataEntity, useableSalaryCalsList);
        }

    }


    private Map<Long, Set<Long>> getUseableSalaryCalsList(ExtendedDataEntity[] dataEntities) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        List<Long> tempIds = new ArrayList<>(10);
        // Reads each row's calc style id. The list is then de-duplicated so each style is queried
        // once.
        for (int i = 0; i < dataEntities.length; i++) {
            tempIds.add(dataEntities[i].getDataEntity().getLong("salarycalcstyle.id"));
        }
        List<Long> styleIds = tempIds.stream().distinct().collect(Collectors.toList());
        int j = 0;
        int size = styleIds.size();
        // A do-while runs at least one batch. The list is never empty here, because validate
        // returns early on an empty batch and each row adds one id.
        do {
            //按批查询，每批100
            int endIndex = j + QUERY_BATCH_COUNT;

            // The end index is clamped to the list size. Example: 250 ids give the ranges 0–100,
            // 100–200 and 200–250, and j then reaches 300 and ends the loop.
            List<Long> subList = styleIds.subList(j, endIndex > size ? size : endIndex);
            SWCDbUtil.query(DBRoute.of("swc"), getQuerySql(subList), getQueryParam(subList), new ResultSetHandler<Object>() {
                @Override
                public Object handle(ResultSet resultSet) throws SQLException {
                    while (resultSet.next()) {
                        long dataId = resultSet.getLong(FDATAID);
                        long orgId = resultSet.getLong(FUSEORGID);
                        // Every batch adds into the same result map, so a style keeps gathering
                        // usage organizations across rows and batches.
                        if (!result.containsKey(dataId)) {
                            result.put(dataId, new HashSet<Long>());
                        }
                        result.get(dataId).add(orgId);
                    }
                    return result;
                }
            });
            j = j + QUERY_BATCH_COUNT;
        } while (j < size);
        return result;
    }

    private void validateSalaryCountry(ExtendedDataEntity dataEntity, Map<Long, Set<Long>> useableSalaryCalsList) {
        DynamicObject salaryFileDyobj = dataEntity.getDataEntity();
        DynamicObject salaryStyle = salaryFileDyobj.getDynamicObject("salarycalcstyle");
        // The check passes when the row has no calc style. Otherwise getCondition applies the
        // country rule first, then the control strategy, then the usage-organization list.
        boolean condition = getCondition(salaryStyle, useableSalaryCalsList, salaryFileDyobj);
        if (!condition) {
            addErrorMessage(dataEntity, ResManager.loadKDString("算发薪方式的使用组织和国家/地区与档案不一致。", "SalaryFileSaveValidator_9", "swc-hsas-opplugin"));
        }

    }

    private boolean getCondition(DynamicObject salaryStyle, Map<Long, Set<Long>> useableSalaryCalsList, DynamicObject dynamicObject) {
        // A row without a calc style is not checked here.
        if (salaryStyle == null) {
            return true;
        }
        long payRollRegionId = dynamicObject.getLong(PAYROLLREGION_ID);
        long key = dynamicObject.getLong("salarycalcstyle.id");
        String countryType = salaryStyle.getString("countrytype");
        long countryId = salaryStyle.getLong("country.id");
        long orgId = dynamicObject.getLong(ORG_ID);
        Set<Long> useableSalarySet = useableSalaryCalsList.get(key);

        // With country type "0" the style is tied to one country, and the file's payroll region
        // must equal it. Example: style country 7 and region 8 fail whatever the control strategy
        // is.
        if (payRollRegionId != countryId && "0".equals(countryType)) {
            return false;
        }

        String controlStrategy = salaryStyle.getString("ctrlstrategy");
        // Control strategy "5" skips the usage-organization test, so the country rule above is the
        // only one that applies.
        if ("5".equals(controlStrategy)) {
            return true;
        }

        // A style missing from the query result has no set and fails. Otherwise the file's
        // organization must be one of the style's usage organizations.
        if (useableSalarySet != null && useableSalarySet.contains(orgId)) {
            return true;
        }

        return false;
    }

    private String getQuerySql(List<Long> subList) {
        // Produces one placeholder per id. Example: three ids give "?,?,?", which fills the IN
        // clause of QUERY_SQL.
        String conditionSql = subList.stream().map(item -> QUESTION_MARK).collect(Collectors.joining(","));
        return String.format(QUERY_SQL, conditionSql);
    }

    private Long[] getQueryParam(List<Long> subList) {
        // The ids are bound in list order to match the placeholders built by getQuerySql.
        return subList.toArray(new Long[0]);
    }

    private void validateExcelUniqueKey(ExtendedDataEntity[] dataEntities) {
        // id excel+数据库empid+exc_payrollgroupid + exc_orgid+exc_payrollrgionid唯一
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        // Finds which batch rows already exist as saved files. Only rows not found and with status
        // "A" are treated as new additions and checked for duplicates.
        Set<Long> fileIdSet = Arrays.asList(dataEntities).stream().map(data -> data.getDataEntity().getLong("id")).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", fileIdSet);
        DynamicObject[] fileArr = salaryFileOrm.query("id", new QFilter[]{idFilter});
        Set<Long> dbFileIdSet = Arrays.asList(fileArr).stream().map(data -> data.getLong("id")).collect(Collectors.toSet());

        List<Long> personIds = new ArrayList<>(dataEntities.length);
        List<Long> payRollGroupIds = new ArrayList<>(dataEntities.length);
        List<Long> orgIds = new ArrayList<>(dataEntities.length);
        List<Long> payRollRegionIds = new ArrayList<>(dataEntities.length);
        List<Long> salaryFileIds = new ArrayList<>(dataEntities.length);
        Set<String> excelKeys = new HashSet<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            personIds.add(dataEntity.getLong(EMPLOYEE_ID));
            payRollGroupIds.add(dataEntity.getLong(PAYROLLGROUP_ID));
            orgIds.add(dataEntity.getLong(ORG_ID));
            payRollRegionIds.add(dataEntity.getLong(PAYROLLREGION_ID));
            salaryFileIds.add(dataEntity.getLong("id"));

            String uniqKey = getUniqKey(dataEntity);

            // excel中的uniqKey
            if ("A".equals(dataEntity.getString("status")) && !dbFileIdSet.contains(dataEntity.getPkValue()) && SWCStringUtils.isNotEmpty(uniqKey) && !excelKeys.add(uniqKey)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。", "SalaryFileSaveValidator_10", "swc-hsas-opplugin"));
            }

        }

        // Each IN filter works on its own column, so saved files can match combinations of ids
        // that no single row has. The exact key lookup below keeps only true matches.
        QFilter personFilter = new QFilter(EMPLOYEE_ID, "in", personIds);
        QFilter payRollGroupFilter = new QFilter(PAYROLLGROUP_ID, "in", payRollGroupIds);
        QFilter orgFilter = new QFilter(ORG_ID, "in", orgIds);
        QFilter payRollRegionFilter = new QFilter(PAYROLLREGION_ID, "in", payRollRegionIds);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Leaves out the batch's own ids, so a row is never compared with its saved copy.
        QFilter salaryFilter = new QFilter("id", "not in", salaryFileIds);
        // The history helper attaches its current-version condition to the employee filter.
        BaseDataHisHelper.addHisCurrFilter(personFilter);
        DynamicObject[] queryResult = salaryFileOrm.query("id,employee,payrollgroup,empposinfo,org,payrollregion", new QFilter[]{personFilter, payRollGroupFilter, orgFilter, payRollRegionFilter, enableFilter, statusFilter, salaryFilter});
        if (queryResult == null || queryResult.length == 0) {
            return;
        }

        // 生效的uniqKey
        Map<String, DynamicObject> existKeys = new HashMap<>(queryResult.length);
        for (int i = 0; i < queryResult.length; i++) {
            DynamicObject dynamicObject = queryResult[i];
            String uniquekey = getUniqKey(dynamicObject);
            if (SWCStringUtils.isEmpty(uniquekey)) {
                continue;
            }
            // If two saved files share a key, the one read last is kept. Only the key's presence
            // matters for the check.
            existKeys.put(uniquekey, dynamicObject);
        }

        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String uniquekey = getUniqKey(dataEntity);
            if (SWCStringUtils.isEmpty(uniquekey)) {
                continue;
            }
            DynamicObject existFile = existKeys.get(uniquekey);
            // Only new status-"A" rows are flagged. Edits to files that already exist pass even
            // when another saved file has the same key.
            if (existFile != null && !dbFileIdSet.contains(dataEntity.getPkValue()) && "A".equals(dataEntity.getString("status"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。", "SalaryFileSaveValidator_10", "swc-hsas-opplugin"));
            }
        }

    }

    private String getUniqKey(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return "";
        }
        long employeeId = dynamicObject.getLong(EMPLOYEE_ID);
        long payRollGroupId = dynamicObject.getLong(PAYROLLGROUP_ID);
        long orgId = dynamicObject.getLong(ORG_ID);
        long payRollRegionId = dynamicObject.getLong(PAYROLLREGION_ID);
        // Any unset id gives an empty key, and callers skip empty keys, so incomplete rows are
        // never counted as duplicates.
        if (employeeId == 0 || payRollGroupId == 0 || orgId == 0 || payRollRegionId == 0) {
            return "";
        }
        // The four ids are joined with no separator. Example: employee 101, group 202,
        // organization 303 and region 404 give "101202303404".
        StringBuilder result = new StringBuilder().append(employeeId).append(payRollGroupId).append(orgId).append(payRollRegionId);
        return result.toString();
    }

    /**
     * 检查excel数据是否满足：薪资核算组所属组织==excel算发薪组织
     *
     * @param dataEntities          数据实体
     * @param payrollGroupUseOrgMap 薪资核算组和所属组织的关系
     */
    private void validateOrgIsEqualPayrollGroupUseOrg(ExtendedDataEntity[] dataEntities, Map<Long, Long> payrollGroupUseOrgMap) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyobj = dataEntity.getDataEntity();
            // The check is done row by row against the group-to-organization map built from one
            // query.
            this.validateOrgAndPayrollGroup(dataEntity, dyobj, payrollGroupUseOrgMap);
        }
    }

    /**
     * 查询薪资核算组所属组织
     *
     * @param payrollgroupIds 薪资核算组ids
     * @return Map<Long, Long>
     */
    private Map<Long, Long> queryPayrollGroupUseOrgs(List<Long> payrollgroupIds) {
        // Maps each payroll group id to the organization stored with it in the payroll group
        // table.
        Map<Long, Long> payrollGroupUseOrgMap = new HashMap<>(payrollgroupIds.size());
        StringBuilder sqlBuilder = new StringBuilder("SELECT ").append("FID, FORGID ").append("FROM T_HSAS_PAYROLLGRP ").append("WHERE FID IN (");
        int paramSize = payrollgroupIds.size();
        // Adds one placeholder per list entry, with commas only between them. Example: three ids
        // give "IN (?,?,?)".
        for (int i = 0; i < paramSize; i++) {
            if (i != paramSize - 1) {
                sqlBuilder.append('?').append(',');
            } else {
                sqlBuilder.append('?');
            }
        }
        sqlBuilder.append(')');
        Object[] paramArray = payrollgroupIds.toArray(new Object[0]);
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dateSet = SWCDbUtil.queryDataSet("queryPayrollGroupUseOrgs", SWCConstants.SWC_ROUETE, sqlBuilder.toString(), paramArray)) {
            while (dateSet.hasNext()) {
                Row row = dateSet.next();
                Long payrollGroupId = row.getLong("FID");
                // Groups missing from the table get no entry, so the organization check later
                // receives null for them.
                payrollGroupUseOrgMap.put(payrollGroupId, row.getLong("FORGID"));
            }
            return payrollGroupUseOrgMap;
        }
    }

    /**
     * 由于excel中可以录入多个人，所以用map，key为人员的ID,value为List<ExtendedDataEntity>
     *
     * @param personAndDataEntityRel 人员-excel实体关系Map
     * @param dyobj                  excel实体
     */
    private void putPersonDataEntityRel(Map<Long, List<ExtendedDataEntity>> personAndDataEntityRel, DynamicObject dyobj, ExtendedDataEntity dataEntity) {
        // The first row for an employee creates that employee's list, and later rows append to it
        // in batch order.
        List<ExtendedDataEntity> extendedDataEntities = personAndDataEntityRel.get(dyobj.getLong("employee.id"));
        if (null != extendedDataEntities) {
            extendedDataEntities.add(dataEntity);
        } else {
            extendedDataEntities = new ArrayList<>();
            extendedDataEntities.add(dataEntity);
            personAndDataEntityRel.put(dyobj.getLong("employee.id"), extendedDataEntities);
        }
    }

    /**
     * 薪资核算组所属组织==excel算发薪组织
     *
     * @param dataEntity
     * @param payrollGroupUseOrgMap 薪资核算组所属组织 map
     */
    private void validateOrgAndPayrollGroup(ExtendedDataEntity dataEntity, DynamicObject dyobj,
                                            Map<Long, Long> payrollGroupUseOrgMap) {
        DynamicObject orgDyObj = dyobj.getDynamicObject("org");
        DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");

        // A row missing its organization or payroll group is left to other checks.
        if (null == orgDyObj || null == payrollGroupDyobj) {
            return;
        }

        // Null when the group was not returned by queryPayrollGroupUseOrgs.
        Long payrollGroupUseOrgId = payrollGroupUseOrgMap.get(payrollGroupDyobj.getLong("id"));
        this.validateIsOrgEqualsPayrollGroup(dataEntity, orgDyObj, payrollGroupDyobj, payrollGroupUseOrgId);
    }

    /**
     * 薪资核算组所属组织==excel算发薪组织
     *
     * @param dataEntity              存放excel行数据
     * @param orgDyObj                excel算发薪组织
     * @param payrollGroupDyobj       excel薪资核算组
     * @param payrollGroupUseOrgId    薪资核算组所属组织
     */
    private void validateIsOrgEqualsPayrollGroup(ExtendedDataEntity dataEntity, DynamicObject orgDyObj,
                                                 DynamicObject payrollGroupDyobj, Long payrollGroupUseOrgId) {
        Long orgId = orgDyObj.getLong("id");
        // A null group organization never equals the row's organization, so it reaches the
        // mismatch branch.
        if (!orgId.equals(payrollGroupUseOrgId)) {

            // The group's organization name for the message comes from the cached organization
            // data, not from the row.
            Map<String, Object> bosOrgMap = getOrgProperty(payrollGroupUseOrgId, Collections.singletonList("name"));
            String errorMsg = ResManager.loadKDString("薪资核算组上的算发薪管理组织为{0}，与您录入的算发薪管理组织{1}不匹配。",
                    "SalaryFileSaveValidator_6", "swc-hsas-opplugin",
                    bosOrgMap.get("name"), orgDyObj.getString("name"));
            // A mismatch is raised as a fatal error, not as an ordinary row error.
            addFatalErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 查询组织的指定属性，结果中另含id
     *
     * @param orgId            组织id
     * @param propertyNameList 属性名称
     * @return 属性名-属性值
     */
    public static Map<String, Object> getOrgProperty(long orgId, List<String> propertyNameList) {
        // A zero id or an empty property list gives an empty map without any query.
        if (orgId == 0L || propertyNameList.isEmpty()) {
            return new HashMap<>(0);
        }
        StringBuilder selectProperties = new StringBuilder();
        boolean isFirstProperty = true;
        int proCount = propertyNameList.size();
        // 去掉空白和重复的属性名
        List<String> noRepeatList = new ArrayList<>(proCount);
        for (String propertyName : propertyNameList) {
            // Blank names and repeats are dropped, so each property is selected and returned once.
            // Example: ["name", " ", "name"] selects just "name".
            if (StringUtils.isBlank(propertyName) || noRepeatList.contains(propertyName)) {
                continue;
            }
            if (isFirstProperty) {
                isFirstProperty = false;
            } else {
                selectProperties.append(',');
            }
            noRepeatList.add(propertyName);
            selectProperties.append(propertyName);
        }
        // Reached only when every name given was blank.
        if (StringUtils.isBlank(selectProperties)) {
            return new HashMap<>(0);
        }
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter[] filters = {idFilter};
        // Loads from the cache on the id filter and selects only the listed properties. When no
        // organization is found, an empty map is returned, so callers read null for every
        // property.
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", selectProperties.toString(), filters);
        if (orgObj == null) {
            return new HashMap<>(0);
        }
        HashMap<String, Object> propertyMap = new HashMap<>(proCount + 1);
        // The id is always included with the requested properties, so the map holds one more entry
        // than the unique names.
        propertyMap.put("id", orgId);
        for (String propertyName : noRepeatList) {
            propertyMap.put(propertyName, orgObj.get(propertyName));
        }
        return propertyMap;
    }

    /**
     * 检查excel数据是否满足：薪资核算组国家/地区 包含 excel发薪管理属地
     *
     * @param dataEntity 数据实体
     * @param dyobj      dyobj
     */
    private void validateIsPayrollGroupWithinPayrollregion(ExtendedDataEntity dataEntity, DynamicObject dyobj) {
        DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");
        long payrollregionId = dyobj.getLong(PAYROLLREGION_ID);
        // Rows without a payroll group or with region id 0 are skipped.
        if (null == payrollGroupDyobj || payrollregionId == 0) {
            return;
        }
        long countryId = payrollGroupDyobj.getLong("country.id");
        // The group's country must equal the payroll region exactly. A mismatch is a fatal error
        // naming both places.
        if (countryId != payrollregionId) {
            String errorMsg = ResManager.loadKDString("薪资核算组上的国家/地区为{0}，与您录入的发薪管理属地{1}不匹配。",
                    "SalaryFileSaveValidator_7", "swc-hsas-opplugin",
                    payrollGroupDyobj.get("country.name"), dyobj.getString("payrollregion.name"));
            addFatalErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 验证是否有可用编码规则
     *
     * @param dataEntities
     */
    private void validateExistsCodeRule(ExtendedDataEntity[] dataEntities) {
        String errorMsg = ResManager.loadKDString("人员薪资档案无可用的编码规则，请检查“编码规则配置”。",
                "SalaryFileSaveValidator_12", "swc-hsas-opplugin");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // Only rows with no file number depend on a code rule to generate one. Rows that
            // already have a number skip the lookup.
            if (SWCStringUtils.isEmpty(dy.getString("number"))) {
                // The lookup is made with the row itself, so the rule found can depend on the
                // row's own field values.
                CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("hsas_salaryfile", dy, null);
                if (SWCObjectUtils.isEmpty(codeRuleInfo)) {
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
