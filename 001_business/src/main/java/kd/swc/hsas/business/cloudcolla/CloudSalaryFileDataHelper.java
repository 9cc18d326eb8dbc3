/*
 * Validates, fills in and persists payroll salary files (hsas_salaryfile) and their
 * employee/work-role relation records (hsas_empposorgrel) for collaboration requests, with one
 * shared instance obtained through getInstance. getDatabaseDatas indexes the existing current
 * files under "employee#position" and "employee#payrollGroup" keys. getDatabaseSalaryFile,
 * validate and validateAndSetPayrollGroup check an incoming file against that index, and
 * setCommonValue, setPropertyValue and copyData fill its fields from pre-loaded current-version
 * data. insertSalaryData then drives new files through save, submit and audit,
 * confirmChangeSalaryData runs saveafteraudit, and the relation methods add work-role entries or
 * rewrite their pay dates. The class holds no mutable state; failing operations append their
 * messages to the caller's errorLog list before throwing.
 */
package kd.swc.hsas.business.cloudcolla;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 云组织团队保存算发薪人员薪资档案辅助类
 *
 */
public class CloudSalaryFileDataHelper {
    /**
     * Written to only at info level, just before a failed platform operation is turned into an
     * exception.
     */
    private static Log LOGGER = LogFactory.getLog(CloudSalaryFileDataHelper.class);
    /**
     * Projection for the two lookups in getDatabaseDatas. It must contain every id read when
     * building the index keys, and number, which validateAndSetPayrollGroup puts into its error
     * message.
     */
    private static final String SALARY_FILE_PROPERTY = "id,number,boid,employee,empposinfo,payrollgroup,payrollgroup.org,sourcevid";
    /**
     * Property paths read from query results in getDatabaseDatas and validateAndSetPayrollGroup;
     * they must match the paths in SALARY_FILE_PROPERTY.
     */
    public static final String EMPLOYEE_ID = "employee.id";
    public static final String EMPPOSINFO_ID = "empposinfo.id";
    public static final String PAYROLLGROUP_ID = "payrollgroup.id";
    public static final String ADMINORG_ID = "adminorg.id";
    public static final String SALARY_CAL_STYLE = "salarycalstyle";
    public static final String PAY_ROLL_GROUP = "payrollgroup";

    /**
     * 校验薪资档案所属组织是否与当前用户管理员组织一致
     *
     * @param orgId 组织ID
     * @return true：是；false：否
     */
    public boolean validateOrgId(DynamicObject salaryFile, Long orgId) {
        if (salaryFile == null || orgId == null) {
            return false;
        }
        // A zero org id (no payroll group org on the file) is treated as a mismatch. So an orgId
        // of 0 never matches either, because the method returns before the comparison.
        long existOrgId = salaryFile.getLong("payrollgroup.org.id");
        if (existOrgId == 0) {
            return false;
        }
        return orgId.equals(existOrgId);
    }

    /**
     * 人员任职经历是否存在于算发薪关联组织团队信息中
     *
     * @param salaryFileId 薪资档案ID
     * @param depEmpId     任职经历ID
     */
    public DynamicObject isDepEmpExistInSalaryFile(long salaryFileId, long depEmpId) {
        // Zero is treated as "no id", so no query is issued and null is returned.
        if (salaryFileId == 0 || depEmpId == 0) {
            return null;
        }
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        QFilter salaryFileQFilter = new QFilter("salaryfile.id", "=", salaryFileId);
        QFilter depEmpQFilter = new QFilter("workrole.id", "=", depEmpId);
        // The filter is applied on the relation record. The entries are then checked again below,
        // and the whole relation record is returned, not the matching entry.
        DynamicObject dynamicObject = empPosOrgRelOrm.queryOne("id,boid,workrole,paystartdate,payenddate",
                new QFilter[]{salaryFileQFilter.and(depEmpQFilter)});
        if (dynamicObject == null) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return null;
        }
        // The first entry whose work role equals depEmpId makes the header record the result. If
        // the record has entries but none match, the result is null.
        for (DynamicObject entry : dynamicObjectCollection) {
            long workRoleId = entry.getLong("workrole.id");
            if (workRoleId == depEmpId) {
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * 获取规则引擎数据是否包含主记录
     *
     * @param ruleEngineData 规则引擎结果数据
     * @return true：是；false：否
     */
    public Boolean getRuleEngineIsMainWorkRole(Map<String, Object> ruleEngineData) {
        // Only the exact string "false" gives FALSE. A missing key (null), any other text, or a
        // Boolean.FALSE object all compare unequal to the string, so they yield TRUE.
        return !"false".equals(ruleEngineData.get("hsas_salaryfile_ismainrole"));
    }

    /**
     * 静态内部类 初始化单例
     */
    private static class Load {
        /**
         * Holder idiom: the JVM creates INSTANCE on the first getInstance call, once, when Load is
         * initialised.
         */
        private static final CloudSalaryFileDataHelper INSTANCE = new CloudSalaryFileDataHelper();
    }

    /**
     * 获取实例化对象
     *
     * @return CloudSalaryFileDataHelper
     */
    public static final CloudSalaryFileDataHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 私有化构造函数
     */
    private CloudSalaryFileDataHelper() {
    }


    /**
     * 修改算发薪工作关系信息的算薪开始日期,结束日期
     *
     * @param updatePayStartDateList 薪资档案列表
     */
    public void updatePayDateSalaryData(List<CollaSalaryFileDataEntity> updatePayStartDateList, List<String> errorLog) {
        // Any exception from the update, including the KDException carrying the joined errorLog,
        // is rethrown as a KDBizException whose localized text embeds the original message.
        // errorLog has already been filled at that point.
        try {
            // 修改关联组织团队信息的算薪开始日期、结束日期
            updateEmpPosOrgRelPayDate(updatePayStartDateList, errorLog);
        } catch (Exception ex) {
            throw new KDBizException(
                    ResManager.loadKDString("\u4fee\u6539\u5173\u8054\u7ec4\u7ec7\u56e2\u961f\u4fe1\u606f\u201c\u7b97\u85aa\u5f00\u59cb\u65e5\u671f\u201d\u548c\u201c\u7b97\u85aa\u7ed3\u675f\u65e5\u671f\u201d\u5931\u8d25: {0}", "CloudSalaryFileDataHelper_0",
                            "swc-hsas-business", ex.getMessage()));
        }
    }

    /**
     * 修改算发薪工作关系信息
     *
     * @param updateDateList 薪资档案列表
     */
    private void updateEmpPosOrgRelPayDate(List<CollaSalaryFileDataEntity> updateDateList, List<String> errorLog) {
        if (CollectionUtils.isEmpty(updateDateList)) {
            return;
        }

        // The set collects salary file boids for the relation query. The map keys each requested
        // date pair by "boid#depEmpId".
        Set<Long> salaryFileBoIds = new HashSet<>(updateDateList.size());
        Map<String, Map<String, Date>> depEmpDateValues = new HashMap<>(updateDateList.size());
        for (CollaSalaryFileDataEntity collaSalaryFileDataEntity : updateDateList) {
            DynamicObject existSalaryFile = collaSalaryFileDataEntity.getExistSalaryFile();
            if (existSalaryFile == null) {
                continue;
            }
            long boId = existSalaryFile.getLong("boid");
            Long depEmpId = collaSalaryFileDataEntity.getDepEmpId();
            // Inputs without an existing file, with a zero boid, or with a null or zero work-role
            // id are skipped, so they never change any relation.
            if (boId == 0 || depEmpId == null || depEmpId == 0) {
                continue;
            }
            salaryFileBoIds.add(boId);
            Map<String, Date> tempMap = new HashMap<>(2);
            tempMap.put("payStartDate", collaSalaryFileDataEntity.getPayStartDate());
            tempMap.put("payEndDate", collaSalaryFileDataEntity.getPayEndDate());
            // Example: boid 1001 and depEmpId 55 give the key "1001#55". A later input with the
            // same pair replaces the earlier dates.
            depEmpDateValues.put(appendKeys(boId, depEmpId), tempMap);
        }
        // 查询算发薪人员任职经历信息
        DynamicObject[] queryDataList = SalaryFileEmpPosOrgRelHelper.getEmpPosOrgRelByEmployeeId(salaryFileBoIds);
        if (queryDataList == null || queryDataList.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : queryDataList) {
            // 薪资档案boId
            long salaryFileBoId = dynamicObject.getLong("salaryfile.id");
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // 关联组织团队-明细
            for (DynamicObject entry : entryEntity) {
                // 任职经历
                long workRoleId = entry.getLong("workrole.id");
                String key = appendKeys(salaryFileBoId, workRoleId);
                // Entries whose "salaryFileBoId#workRoleId" key was not requested keep their
                // stored dates.
                Map<String, Date> dateMap = depEmpDateValues.get(key);
                if (CollectionUtils.isEmpty(dateMap)) {
                    continue;
                }
                Date payStartDate = dateMap.get("payStartDate");
                // A null date in the request leaves the stored value unchanged. This lets an input
                // update only the start date or only the end date.
                if (payStartDate != null) {
                    entry.set("paystartdate", payStartDate);
                }
                Date payEndDate = dateMap.get("payEndDate");
                if (payEndDate != null) {
                    entry.set("payenddate", payEndDate);
                }
            }
        }

        // 保存算发薪人员任职经历信息
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        // The relations run through the "save" operation first; they are written directly only
        // after it succeeded, so a failure of the operation leaves the stored dates as they were.
        OperationResult saveOpResult = invokeOperation(Arrays.asList(queryDataList), "save");
        // On failure the result message and every error/validation info are appended to errorLog.
        // All lines are then thrown as one KDException, which updatePayDateSalaryData wraps again.
        if (!saveOpResult.isSuccess()) {
            // 错误提示
            String message = saveOpResult.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                errorLog.add(message);
            }

            List<IOperateInfo> allErrorOrValidateInfo = saveOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            LOGGER.info("[colla]: local Invoke updateEmpPosOrgRelPayDate save Operation error. msg = {}", errorLog);
            throw new KDException(
                    new ErrorCode("CloudCollaSalaryFileDataAssemblePlugin_updateEmpPosOrgRelPayDate_save",
                            errorLog.stream().collect(Collectors.joining(System.lineSeparator()))));
        }
        // Writes the same in-memory records whose entry dates were changed above.
        empPosOrgRelOrm.save(queryDataList);
    }

    /**
     * 添加算发薪关联组织团队信息
     *
     * @param addOrgTeamList 薪资档案列表
     */
    public void addOrgTeamSalaryData(List<CollaSalaryFileDataEntity> addOrgTeamList, List<String> errorLog) {
        if (CollectionUtils.isEmpty(addOrgTeamList)) {
            return;
        }
        try {
            // One request map per input, each carrying a single work role for the existing salary
            // file.
            List<Map<String, Object>> datas = new ArrayList<>(10);
            for (CollaSalaryFileDataEntity entity : addOrgTeamList) {
                DynamicObject depemp = entity.getDepEmp();
                DynamicObject salaryFile = entity.getSalaryFile();
                DynamicObject existSalaryFile = entity.getExistSalaryFile();
                // The new file's effective date (bsed) becomes the relation's pay start date. Null
                // entity parts here raise an exception that the catch below rewraps.
                Date bsed = salaryFile.getDate("bsed");
                Map<String, Object> data = new HashMap<>(1);
                List<Map<String, Object>> workRoles = new ArrayList<>(1);
                Map<String, Object> workRole = new HashMap<>(4);
                workRole.put("workRole", depemp);
                workRole.put("workRoleId", depemp.getLong("id"));
                // "0" registers the added work role as non-main.
                workRole.put("isMainWorkRole", "0");
                workRole.put("payStartDate", bsed);
                // The end date is left open by using the helper's maximum date.
                workRole.put("payEndDate", SalaryFileEmpPosOrgRelHelper.getMaxDate());
                workRoles.add(workRole);
                // The relation is linked through the existing file's boid, not its version id.
                data.put("salaryFileId", existSalaryFile.getLong("boid"));
                data.put("workRoles", workRoles);
                datas.add(data);
            }
            // All inputs are saved in a single call. A null result is treated as success.
            OperationResult tempOpResult = SalaryFileEmpPosOrgRelHelper.saveEmpPosOrgRel(datas);
            if (tempOpResult != null && !tempOpResult.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = tempOpResult.getAllErrorOrValidateInfo();
                // When no per-row infos exist, the overall message is used; otherwise every info
                // message is joined with line separators.
                if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                    throw new KDBizException(tempOpResult.getMessage());
                }
                throw new KDBizException(allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage)
                        .collect(Collectors.joining(System.lineSeparator())));
            }
        } catch (Exception ex) {
            // Every failure, including the KDBizException just thrown, is rewrapped once with the
            // localized prefix and the original message as {0}.
            throw new KDBizException(
                    ResManager.loadKDString("\u6dfb\u52a0\u5173\u8054\u7ec4\u7ec7\u56e2\u961f\u4fe1\u606f\u5931\u8d25: {0}", "CloudSalaryFileDataHelper_2",
                            "swc-hsas-business", ex.getMessage()));
        }
    }

    /**
     * 根据任务经历ID 、生效日期获取薪资档案
     *
     * @param depEmpId
     * @param effectTime
     * @return
     */
    public DynamicObject getSalaryFileByDepEmpAndDate(Long depEmpId, Date effectTime) {
        // Not restricting to audited means statuses A, B and C all match.
        return getSalaryFileByDepEmpAndDate(depEmpId, effectTime, false);
    }


    /**
     * 根据任务经历ID 、生效日期获取薪资档案
     *
     * @param depEmpId   任务经历ID
     * @param effectTime 生效日期
     * @param isAudited  是否只需要已审核的
     * @return
     */
    public DynamicObject getSalaryFileByDepEmpAndDate(Long depEmpId, Date effectTime, boolean isAudited) {
        // A single parameter map is sent, so only the first result entry is relevant. Its
        // "matchSalaryFileVers" list supplies the first matching version.
        List<Map<String, Object>> result = getSalaryFile(depEmpId, effectTime, isAudited);
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        List<DynamicObject> resultList = (List<DynamicObject>) result.get(0).get("matchSalaryFileVers");

        if (CollectionUtils.isEmpty(resultList)) {
            return null;
        }
        return resultList.get(0);
    }

    /**
     * 根据任务经历id获取薪资档案
     *
     * @param depEmpId  任务经历ID
     * @param isAudited 是否需要已审核的数据
     * @return List<DynamicObject>
     */
    public List<DynamicObject> getSalaryFileByDepEmp(Long depEmpId, boolean isAudited) {
        // A null end date is passed, so the match is not bounded by an effective date. All matched
        // versions of the first result are returned, or an empty list.
        List<Map<String, Object>> result = getSalaryFile(depEmpId, null, isAudited);
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }
        List<DynamicObject> resultList = (List<DynamicObject>) result.get(0).get("matchSalaryFileVers");

        if (CollectionUtils.isEmpty(resultList)) {
            return Collections.emptyList();
        }
        return resultList;
    }

    /**
     * 获取t_hsas_salaryfile
     *
     * @param depEmpId
     * @param effectTime
     * @param isAudited
     * @return
     */
    private List<Map<String, Object>> getSalaryFile(Long depEmpId, Date effectTime, boolean isAudited) {
        // The parameter map has the shape that SalaryFileServiceHelper.matchSalaryFile consumes:
        // the work role, an optional end date, and the allowed status codes.
        Map<String, Object> params = new HashMap<>(16);
        params.put("depEmpId", depEmpId);
        params.put("endDate", effectTime);
        // Audited-only matching uses {"C"}; otherwise {"A","B","C"} is used, the same codes the
        // unaudited lookup treats as not yet audited, plus "C".
        params.put("status", isAudited ? Collections.singletonList("C") :
                Arrays.asList("A", "B", "C"));
        SalaryFileServiceHelper helper = new SalaryFileServiceHelper();
        return helper.matchSalaryFile(Collections.singletonList(params));
    }

    /**
     * 薪资档案薪资核算组是否与规则引擎一致
     *
     * @param salaryFile
     * @param ruleEnginePayRollGroupId
     * @return
     */
    public boolean isPayRollGroupEqual(DynamicObject salaryFile, Long ruleEnginePayRollGroupId) {
        // A null or zero rule-engine group and a null file both give false, so a file without a
        // payroll group (id 0) never counts as equal.
        if (ruleEnginePayRollGroupId == null || salaryFile == null || ruleEnginePayRollGroupId == 0) {
            return false;
        }
        long payRollGrpId = salaryFile.getLong("payrollgroup.id");
        return ruleEnginePayRollGroupId.equals(payRollGrpId);
    }


    /**
     * 复制薪资档案基础数据属性值到待更新数据上
     *
     * @param newSalaryFile
     * @param querySalaryFile
     */
    public DynamicObject copyData(DynamicObject newSalaryFile, DynamicObject querySalaryFile) {
        // Identity fields (id, boid, sourcevid, number, name) come from the queried file. The
        // queried file itself is also linked through "salaryfile". The same newSalaryFile instance
        // is returned after being modified in place.
        newSalaryFile.set("id", querySalaryFile.getLong("id"));
        // 累传boid
        newSalaryFile.set("boid", querySalaryFile.get("boid"));
        // 累传sourcevid
        newSalaryFile.set("sourcevid", querySalaryFile.get("sourcevid"));
        // 累传编号
        newSalaryFile.set("number", querySalaryFile.getString("number"));
        // 累传名称
        newSalaryFile.set("name", querySalaryFile.getString("name"));
        // 累传salaryfile
        newSalaryFile.set("salaryfile", querySalaryFile);
        // 重新设置iscurrentversion=true
        newSalaryFile.set("iscurrentversion", "1");
        // The creator is always the current request user, whatever the queried file had.
        RequestContext requestContext = RequestContext.get();
        long userId = requestContext.getCurrUserId();
        newSalaryFile.set("creator",userId);
        // 重新设置状态=已审核
        newSalaryFile.set("status", "C");
        return newSalaryFile;
    }

    /**
     * 判断任职是否是主任职
     *
     * @param existSalaryFile
     * @param depEmpId        任职经历ID
     * @return true：是；false：否
     */
    public boolean isMainWorkRole(DynamicObject existSalaryFile, Long depEmpId) {
        // A non-null existingSalaryFile is required, since its id is read without a check.
        if (depEmpId == null) {
            return false;
        }
        // This uses the file's id; isPayStartDateBeforeRuleEngineBsed filters relations by boid
        // instead.
        long salaryFileId = existSalaryFile.getLong("id");
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        // 算发薪人员任职经历信息的人员ID = 薪资档案ID
        QFilter salaryFileQFilter = new QFilter("salaryfile.id", "=", salaryFileId);
        QFilter workRoleQFilter = new QFilter("workrole.id", "=", depEmpId);
        // 查询算发薪人员任职经历信息
        DynamicObject query = empPosOrgRelOrm.queryOne("id,number,workrole,ismainworkrole",
                new QFilter[]{salaryFileQFilter, workRoleQFilter});
        // With no relation record, or one without entries, the answer falls back to whether the
        // work role sits on the salary file record itself.
        if (query == null) {
            return isDepEmpInMainSalaryFile(salaryFileId, depEmpId);
        }
        DynamicObjectCollection entryEntity = query.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return isDepEmpInMainSalaryFile(salaryFileId, depEmpId);
        }
        for (DynamicObject dynamicObject : entryEntity) {
            long workRoleId = dynamicObject.getLong("workrole.id");
            // The Long equals a boxed long here, so the values compare correctly. The first
            // matching entry decides by its "ismainworkrole" flag being "1".
            if (depEmpId.equals(workRoleId)) {
                // 任职经历ismainworkrole是否为主任职
                return "1".equals(dynamicObject.getString("ismainworkrole"));
            }
        }
        // A relation that exists but has no entry for this work role gives false, without the
        // fallback.
        return false;
    }

    /**
     * 判断任职经历是否在薪资档案主记录中存在
     *
     * @param salaryFileId 薪资档案ID
     * @param depEmpId     任职经历ID
     * @return
     */
    private boolean isDepEmpInMainSalaryFile(Long salaryFileId, Long depEmpId) {
        // The lookup succeeds only if the salary file row with this id has depemp equal to the
        // work role and a data status in the valid set.
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileQFilter = new QFilter("id", "=", salaryFileId);
        QFilter workRoleQFilter = new QFilter("depemp.id", "=", depEmpId);
        QFilter dataStatusQFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        return salaryFileOrm.isExists(new QFilter[]{salaryFileQFilter, workRoleQFilter, dataStatusQFilter});
    }

    /**
     * 判断任职经历的算薪开始日期是否早于主任职变更时间
     *
     * @param existSalaryFile
     * @param depEmpId        任职经历ID
     * @return true：是；false：否
     */
    public boolean isPayStartDateBeforeRuleEngineBsed(DynamicObject existSalaryFile, Long depEmpId, Date ruleEngineBsed) {
        // Any null argument gives false, as does a missing relation, empty entries, or no matching
        // entry.
        if (depEmpId == null || existSalaryFile == null || ruleEngineBsed == null) {
            return false;
        }
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        // 算发薪人员任职经历信息的人员ID = 薪资档案ID
        QFilter salaryFileQFilter = new QFilter("salaryfile.id", "=", existSalaryFile.getLong("boid"));
        QFilter workRoleQFilter = new QFilter("workrole.id", "=", depEmpId);
        // 查询算发薪人员任职经历信息
        DynamicObject query = empPosOrgRelOrm.queryOne("id,number,workrole,ismainworkrole,paystartdate",
                new QFilter[]{salaryFileQFilter, workRoleQFilter});
        if (query == null) {
            return false;
        }
        DynamicObjectCollection entryEntity = query.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            long workRoleId = dynamicObject.getLong("workrole.id");
            if (!depEmpId.equals(workRoleId)) {
                continue;
            }
            // 当前任职经历算薪开始日期
            Date payStartDate = dynamicObject.getDate("paystartdate");
            // The comparison is strict: a pay start one day before ruleEngineBsed gives true, and
            // the same instant gives false. The first matching entry decides, and a null
            // paystartdate on it is not guarded.
            return payStartDate.before(ruleEngineBsed);
        }
        return false;
    }


    /**
     * 通过groupId,employeeId获取薪资档案
     *
     * @param ruleEnginePayRollGroupId
     * @param employeeId
     * @return DynamicObject
     */
    public DynamicObject getSalaryFileByPayRollGroupAndEmployee(Long ruleEnginePayRollGroupId, Long employeeId) {
        if (ruleEnginePayRollGroupId == null || employeeId == null) {
            return null;
        }
        // The match requires enabled, audited ("C"), current-version, valid-data-status records
        // for the given payroll group and employee. queryOne yields a single record, or null when
        // none matches.
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        // 查询条件：启用状态为“启用”
        QFilter enableQFilter = new QFilter("enable", "=", "1");

        // 查询条件：薪资档案状态为“已审核”
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        QFilter dataStatusQFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        // 查询条件：薪资算发组
        QFilter payRollGroupQFilter = new QFilter("payrollgroup.id", "=", ruleEnginePayRollGroupId);
        // 查询条件：薪资员工
        QFilter employeeQFilter = new QFilter("employee.id", "=", employeeId);
        // 查询薪资档案
        return salaryFileOrm.queryOne(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"),
                new QFilter[]{enableQFilter, versionQFilter, payRollGroupQFilter, employeeQFilter, dataStatusQFilter, statusQFilter});
    }

    /**
     * 通过groupId,employeeId获取未审核的薪资档案
     *
     * @param ruleEnginePayRollGroupId
     * @param employeeId
     * @return
     */
    public DynamicObject getUnAuditSalaryFileByPayRollGroupAndEmployee(Long ruleEnginePayRollGroupId, Long employeeId) {
        if (ruleEnginePayRollGroupId == null || employeeId == null) {
            return null;
        }
        // This differs from the audited lookup in two ways: status must be "A" or "B", and there
        // is no data-status filter.
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        // 查询条件：启用状态为“启用”
        QFilter enableQFilter = new QFilter("enable", "=", "1");

        // 查询条件：薪资档案状态为“未审核”
        QFilter statusQFilter = new QFilter("status", "in", Arrays.asList("A", "B"));
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        // 查询条件：薪资算发组
        QFilter payRollGroupQFilter = new QFilter("payrollgroup.id", "=", ruleEnginePayRollGroupId);
        // 查询条件：薪资员工
        QFilter employeeQFilter = new QFilter("employee.id", "=", employeeId);
        // 查询薪资档案
        return salaryFileOrm.queryOne(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"),
                new QFilter[]{enableQFilter, versionQFilter, payRollGroupQFilter, employeeQFilter, statusQFilter});
    }


    /**
     * 保存算发薪薪资档案
     *
     * @param salaryFiles 薪资档案列表
     */
    public void insertSalaryData(List<DynamicObject> salaryFiles, List<String> errorLog) {
        if (CollectionUtils.isEmpty(salaryFiles)) {
            return;
        }
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");

        // 生成id
        long[] ids = ORM.create().genLongIds("hsas_salaryfile", salaryFiles.size());
        // Ids are generated up front, one per file, and paired by index. This lets the save below
        // and the follow-up queries refer to the same primary keys.
        for (int i = 0; i < salaryFiles.size(); i++) {
            DynamicObject dynamicObject = salaryFiles.get(i);
            dynamicObject.set("id", ids[i]);
        }
        // A failed save throws through the errorLog variant of invokeOperation, so submit and
        // audit run only after a fully successful save.
        OperationResult saveOpResult = invokeOperation(salaryFiles, "save", errorLog);
        List<Object> savePkIds = saveOpResult.getSuccessPkIds();

        // Only records that were saved and still have status "A" are submitted. An empty result
        // skips the submit and yields a success stub with no ids.
        DynamicObject[] savedData = salaryFileOrm.query(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"),
                new QFilter[]{new QFilter("id", "in", savePkIds), new QFilter("status", "=", "A")});

        // 算发薪薪资档案提交
        OperationResult submitOpResult = invokeOperation(Arrays.asList(savedData), "submit", errorLog);

        List<Object> submitPkIds = submitOpResult.getSuccessPkIds();
        // Likewise, only submitted records now in status "B" reach the audit step. Each stage
        // therefore works on the outcome of the previous one, not on the original list.
        DynamicObject[] submitDatas = salaryFileOrm.query(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"),
                new QFilter[]{new QFilter("id", "in", submitPkIds), new QFilter("status", "=", "B")});

        // 算发薪薪资档案审核
        invokeOperation(Arrays.asList(submitDatas), "audit", errorLog);

    }

    /**
     * Wraps the public overload with error collection. The failure path appends to errorLog and
     * throws, so callers only ever receive successful results.
     */
    private OperationResult invokeOperation(
            List<DynamicObject> salaryFiles, String operateType, List<String> errorLog) {
        // An empty or null list short-circuits to a synthetic success result. Its success-id list
        // is then whatever a fresh OperationResult holds.
        if (CollectionUtils.isEmpty(salaryFiles)) {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(true);
            return operationResult;
        }
        // Qualified call to the public two-argument overload, which carries the collaboration
        // operation options.
        OperationResult operationResult = CloudSalaryFileDataHelper.this.invokeOperation(salaryFiles, operateType);
        if (!operationResult.isSuccess()) {
            // 错误提示
            String message = operationResult.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                errorLog.add(message);
            }

            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            // errorLog may already contain lines from earlier steps. The thrown message joins
            // everything in the list, not only this operation's errors.
            LOGGER.info("[colla]: local Invoke salaryfile {} Operation error. msg = {}", operateType, errorLog);
            throw new KDException(
                    new ErrorCode("CloudCollaSalaryFileDataAssemblePlugin_insertSalaryData",
                            errorLog.stream().collect(Collectors.joining(System.lineSeparator()))));
        }
        return operationResult;
    }

    /**
     * 本地调用 算发薪薪资档案操作
     *
     * @param datas
     * @param operateType
     * @return
     */
    public OperationResult invokeOperation(List<DynamicObject> datas, String operateType) {
        // Both variables are passed to the operation's plugins. They mark the call as coming from
        // collaboration and as already holding permission.
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("cloudcolla", "true");
        // 设置有权限标识
        opOption.setVariableValue("ishasright", "true");
        // The operation runs in-process on the given records, converted to an array, and the raw
        // result is returned without any check.
        OperationServiceImpl operationService = new OperationServiceImpl();
        // 本地调用接口，参数顺序：操作名称，数据包（数组），操作参数
        return operationService.localInvokeOperation(operateType, datas.toArray(new DynamicObject[0]), opOption);
    }

    /**
     * 确认变更入职的算发薪人员薪资档案
     *
     * @param salaryFiles 薪资档案列表
     */
    public void confirmChangeSalaryData(List<DynamicObject> salaryFiles, List<String> errorLog) {
        if (salaryFiles == null || salaryFiles.isEmpty()) {
            return;
        }
        // "saveafteraudit" is invoked with null options, so the "cloudcolla" and "ishasright"
        // variables set by invokeOperation are absent here.
        OperationServiceImpl operationService = new OperationServiceImpl();
        // 审核后保存薪资档案
        OperationResult opResult = operationService.localInvokeOperation("saveafteraudit", salaryFiles.toArray(new DynamicObject[0]), null);

        // Errors are collected into errorLog exactly as in the other operation paths, and then all
        // lines are thrown as one KDException.
        if (!opResult.isSuccess()) {
            // 错误提示
            String message = opResult.getMessage();
            if (SWCStringUtils.isNotEmpty(message)) {
                errorLog.add(message);
            }

            List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            LOGGER.info("[colla]:confirmChangeSalaryData saveTimeVersion getErrorMessage={0}", opResult.getMessage());
            throw new KDException(new ErrorCode("CloudCollaSalaryFileDataAssemblePlugin_insertSalaryData_confirmchage",
                    errorLog.stream().collect(Collectors.joining(System.lineSeparator()))));
        }
    }

    /**
     * 校验薪资档案所属人员组是否属于算发薪管理的人员组
     *
     * @param salaryFileObject 薪资档案对象
     */
    public void validateEmpGroup(DynamicObject salaryFileObject) {
        if (salaryFileObject == null) {
            return;
        }
        // 算发薪管理的业务字段ID
        Long businessFieldId = 107010L;
        // The person group's business field id must equal the fixed id above. Any other value,
        // including one read as zero, rejects the save with a KDBizException.
        long fieldId = salaryFileObject.getLong("empgroup.bussinessfield.id");
        if (!businessFieldId.equals(fieldId)) {
            throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u62e9\u7684\u8ba1\u85aa\u4eba\u5458\u7ec4\u4e0d\u662f\u7b97\u53d1\u85aa\u7ba1\u7406\u7684\u4eba\u5458\u7ec4\uff0c\u4e0d\u5141\u8bb8\u4fdd\u5b58\u3002",
                    "CloudSalaryFileDataHelper_3", "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * 校验并为薪资档案设置生效日期
     *
     * @param databaseDatas 数据库数据
     * @param salaryFile    云组织填报薪资档案对象
     */
    public void validateEffectDate(Map<String, DynamicObject> databaseDatas, DynamicObject salaryFile)
            throws ParseException {
        if (salaryFile == null) {
            return;
        }
        // A missing effective date is rejected. Otherwise it is replaced by the same date
        // formatted to "yyyy-MM-dd", which drops any time-of-day part.
        Date tempEffactDate = salaryFile.getDate("bsed");
        if (tempEffactDate == null) {
            throw new KDBizException(ResManager.loadKDString("\u4eba\u5458\u85aa\u8d44\u6863\u6848\u7684\u751f\u6548\u65e5\u671f\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u534f\u4f5c\u89c4\u5219\u914d\u7f6e\u3002",
                    "CloudSalaryFileDataHelper_4", "swc-hsas-formplugin", new Object[0]));
        } else {
            Date effectDate = SWCDateTimeUtils.formatDateToDate(tempEffactDate, "yyyy-MM-dd");
            salaryFile.set("bsed", effectDate);
        }
    }

    /**
     * 校验并为薪资档案设置薪资核算组
     *
     * @param databaseDatas     数据库数据
     * @param salaryFileObject  云组织填报薪资档案对象
     * @param orgId             当前用户管理员组织
     */
    public void validateAndSetPayrollGroup(Map<String, DynamicObject> databaseDatas, DynamicObject salaryFileObject, Long orgId) {
        // An existing current file is looked up first by employee and position, then by employee
        // and payroll group.
        DynamicObject databaseSalaryFile = getDatabaseSalaryFile(salaryFileObject, databaseDatas);
        if (databaseSalaryFile != null) {
            Long dataBasePayRollGroupId = databaseSalaryFile.getLong(PAYROLLGROUP_ID);
            Long payRollGroupId = salaryFileObject.getLong(PAYROLLGROUP_ID);
            // A mismatch can only come from the employee#position key. A hit on the
            // employee#payrollGroup key was found with the incoming group id, so it always
            // matches. Example: the stored group is 3 and the incoming group is 4 on the same
            // position, so the method throws.
            if (!dataBasePayRollGroupId.equals(payRollGroupId)) {
                throw new KDBizException(ResManager.loadKDString("{0}({1})\u7684\u4efb\u804c\u7ecf\u5386({2})\u5df2\u5b58\u5728\u4e8e\u4eba\u5458\u85aa\u8d44\u6863\u6848\u201c{3}\u201d\uff0c\u4e14\u85aa\u8d44\u6863\u6848\u7684\u85aa\u8d44\u6838\u7b97\u7ec4\u4e0e\u534f\u4f5c\u89c4\u5219\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u53d8\u66f4\u4eba\u5458\u85aa\u8d44\u6863\u6848\u3002",
                        "CloudSalaryFileDataHelper_7", "swc-hsas-formplugin",
                        // 人员姓名
                        salaryFileObject.getString("employee.showname"),
                        // 人员编号
                        salaryFileObject.getString("employee.empnumber"),
                        // 任职经历
                        salaryFileObject.getString("empposinfo.number"),
                        // 薪资档案标识
                        databaseSalaryFile.getString("number")));
            }
            return;
        }
        // With no existing file, the incoming payroll group's org must equal orgId. A group
        // without an org reads as 0 and is rejected.
        long dataBaseOrgId = salaryFileObject.getLong("payrollgroup.org.id");
        if (!orgId.equals(dataBaseOrgId)) {
            LOGGER.info("[colla]: database salaryfile payrollgroup {} != {} ", dataBaseOrgId, orgId);
            throw new KDBizException(ResManager.loadKDString("\u85aa\u8d44\u6838\u7b97\u7ec4\u7684\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u4e0e\u5f53\u524d\u534f\u4f5c\u4efb\u52a1\u7684\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u4e0d\u4e00\u81f4\uff0c\u65e0\u6cd5\u65b0\u589e\u4eba\u5458\u85aa\u8d44\u6863\u6848\u3002",
                    "CloudSalaryFileDataHelper_8", "swc-hsas-formplugin", new Object[0]));
        }
    }


    /**
     * 为薪资档案赋值
     *
     * @param salaryFile 薪资档案接收数据
     * @param commonDatas 薪资档案接收的赋值数据
     * @param property 属性值
     * @param entityName 实体标识
     */
    public void setPropertyValue(DynamicObject salaryFile, Map<String, List<DynamicObject>> commonDatas,
            String property, String entityName) {
        // A missing or empty list leaves the property unset.
        List<DynamicObject> entityLists = commonDatas.get(entityName);
        if (entityLists == null || entityLists.size() == 0) {
            return;
        }
        // At least one entry must have iscurrentversion true; otherwise Optional.get throws
        // NoSuchElementException. When several are current, the first in list order wins.
        Optional<DynamicObject> first =
                entityLists.stream().filter(item -> item.getBoolean("iscurrentversion")).findFirst();
        salaryFile.set(property, first.get());
    }

    /**
     * 获取当前版本的实体数据
     *
     * @param commonDatas 数据
     * @param entityName 实体标识
     * @return
     */
    public DynamicObject getCurrentEntity(Map<String, List<DynamicObject>> commonDatas, String entityName) {
        // A null map, or no data for the entity, gives null. A non-empty list with no
        // current-version entry throws from Optional.get.
        if (commonDatas == null) {
            return null;
        }
        List<DynamicObject> datas = commonDatas.get(entityName);
        if (datas == null || datas.size() == 0) {
            return null;
        }
        Optional<DynamicObject> first =
                datas.stream().filter(item -> item.getBoolean("iscurrentversion")).findFirst();
        return first.get();
    }

    /**
     * 获取当前版本Id
     *
     * @param commonDatas 数据
     * @param entityName 实体标识
     * @return 返回id
     */
    public Long getCurrentEntityId(Map<String, List<DynamicObject>> commonDatas, String entityName) {
        // Returns the current entity's id, or null when there is none, so callers can tell "no
        // data" apart from an id.
        DynamicObject currentEntity = getCurrentEntity(commonDatas, entityName);
        if (currentEntity == null) {
            return null;
        }
        return currentEntity.getLong("id");
    }

    /**
     * 生成key值
     *
     * @param keys key值
     * @return 返回key字符串
     */
    private String appendKeys(Object... keys) {
        if (keys == null || keys.length == 0) {
            return "";
        }
        // Each key is rendered with String.valueOf and joined with "#", for example (7, 9) becomes
        // "7#9". A null element becomes "null". No keys give "".
        return Arrays.stream(keys).map(item -> String.valueOf(item)).collect(Collectors.joining("#"));
    }


    /**
     * 校验人员并查询数据库数据
     *
     * @param salaryFiles 接收数据
     * @return 数据库薪资档案数据
     */
    public Map<String, DynamicObject> getDatabaseDatas(List<DynamicObject> salaryFiles) {
        // Index keys are "employeeId#empposInfoId" and "employeeId#payRollGroupId", both mapped to
        // the same stored record.
        Map<String, DynamicObject> result = new HashMap<>(salaryFiles.size());

        List<Long> employeeIds = new ArrayList<>(salaryFiles.size());
        List<Long> empposInfoIds = new ArrayList<>(salaryFiles.size());
        List<Long> payRollGroupIds = new ArrayList<>(salaryFiles.size());
        salaryFiles.stream().forEach(item -> {
            long employeeId = item.getLong("employee.id");
            long empPosInfoId = item.getLong("empposinfo.id");
            long payRollGroupId = item.getLong("payrollgroup.id");
            // Zero ids are put into the lists as null entries, so an input without that id adds no
            // real value to the "in" filter.
            employeeIds.add(employeeId != 0 ? employeeId : null);
            empposInfoIds.add(empPosInfoId != 0 ? empPosInfoId : null);
            payRollGroupIds.add(payRollGroupId != 0 ? payRollGroupId : null);
        });

        // 查询t_hsas_salaryfile
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        // 查询条件：薪资员工
        QFilter employeeQfilter = new QFilter("employee.id", "in", employeeIds);
        // 查询条件：关联任职经历
        QFilter empposInfoQfilter = new QFilter("empposinfo.id", "in", empposInfoIds);
        // 查询条件：薪资算发组
        QFilter payRollGroupQfilter = new QFilter("payrollgroup.id", "in", payRollGroupIds);
        // 查询条件：启用状态为“启用”
        QFilter enableQfilter = new QFilter("enable", "=", "1");
        //查询条件：薪资档案状态不等于E
        QFilter statusQfilter = new QFilter("status", "!=", "E");
        //查询条件：当前版本为1
        QFilter currentQfilter = new QFilter("iscurrentversion", "=", "1");

        // The first query matches on employee plus position. Both queries keep only enabled,
        // current-version records whose status is not "E".
        DynamicObject[] tempEmployeePosResults = salaryFileOrm.query(SALARY_FILE_PROPERTY, new QFilter[]
                {employeeQfilter, empposInfoQfilter, enableQfilter, statusQfilter, currentQfilter});
        // The second query matches on employee plus payroll group. A record found by both queries
        // appears twice, but it writes the same keys.
        DynamicObject[] tempEmployeePayRollGrpResults = salaryFileOrm.query(SALARY_FILE_PROPERTY, new QFilter[]
                {employeeQfilter, payRollGroupQfilter, enableQfilter, statusQfilter, currentQfilter});

        List<DynamicObject> queryResults = new ArrayList<>(10);
        List<DynamicObject> employeePosResults = Arrays.asList(tempEmployeePosResults);
        List<DynamicObject> employeePayRollGrpResults = Arrays.asList(tempEmployeePayRollGrpResults);
        queryResults.addAll(employeePosResults);
        queryResults.addAll(employeePayRollGrpResults);

        // When nothing is found, the method returns null rather than an empty map.
        // getDatabaseSalaryFile treats null and empty alike.
        if (queryResults.size() == 0) {
            return null;
        }

        for (DynamicObject queryResult : queryResults) {
            long salaryFileId = queryResult.getLong("id");
            long employeeId = queryResult.getLong(EMPLOYEE_ID);
            long empposInfoId = queryResult.getLong(EMPPOSINFO_ID);
            long payRollGroupId = queryResult.getLong(PAYROLLGROUP_ID);
            // A record is indexed only when all four ids are non-zero, so records missing a
            // position or a payroll group are left out entirely.
            if (isAnyNotBlank(salaryFileId, empposInfoId, employeeId, payRollGroupId)) {
                // When two different records produce the same key, the one added later replaces
                // the earlier one.
                result.put(appendKeys(String.valueOf(employeeId), String.valueOf(empposInfoId)), queryResult);
                result.put(appendKeys(String.valueOf(employeeId), String.valueOf(payRollGroupId)), queryResult);
            }
        }
        return result;
    }

    /**
     * Returns true only when every given value is non-zero. Any zero, or an empty argument list,
     * gives false.
     */
    private boolean isAnyNotBlank(long... keys) {
        if (keys == null || keys.length == 0) {
            return false;
        }
        for (long key : keys) {
            if (key == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据薪资档案对象及数据库数据获取薪资档案
     *
     * @param salaryFile   云组织填报薪资档案对象
     * @param databaseData 数据库数据
     * @return 薪资档案
     */
    public DynamicObject getDatabaseSalaryFile(DynamicObject salaryFile, Map<String, DynamicObject> databaseData) {
        // Keys are built the same way as in getDatabaseDatas, from the incoming file's ids, with
        // zero ids rendered as "0".
        if (databaseData == null || databaseData.isEmpty()) {
            return null;
        }
        String employeeId = String.valueOf(salaryFile.getLong("employee.id"));
        String empposInfoId = String.valueOf(salaryFile.getLong("empposinfo.id"));
        String payRollGroupId = String.valueOf(salaryFile.getLong("payrollgroup.id"));

        // A match on employee and position takes priority over a match on employee and payroll
        // group.
        DynamicObject querySalaryFile = databaseData.get(appendKeys(employeeId, empposInfoId));
        if (querySalaryFile != null) {
            return querySalaryFile;
        }
        DynamicObject payRolSalaryfile = databaseData.get(appendKeys(employeeId, payRollGroupId));
        if (payRolSalaryfile != null) {
            return payRolSalaryfile;
        }
        return null;
    }

    /**
     * 赋值前校验
     * @param salaryFile 薪资更新接收数据
     * @param helper 云组织协同保存算发薪人员薪资档案辅助工具
     */
    public void validate(DynamicObject salaryFile, CloudSalaryFileDataHelper helper) {
        // Checks run on the passed helper, not necessarily on this instance. The index is built
        // for the single file, although the date check only reformats bsed.
        Map<String, DynamicObject> databaseDatas = helper.getDatabaseDatas(Collections.singletonList(salaryFile));

        // 校验并为薪资档案设置生效日期
        try {
            // The date is checked and normalized before the person-group check, so a missing date
            // fails first. A ParseException is turned into a localized KDBizException.
            helper.validateEffectDate(databaseDatas, salaryFile);
        } catch (ParseException e) {
            throw new KDBizException(ResManager
                    .loadKDString("\u4eba\u5458\u85aa\u8d44\u6863\u6848\u7684\u751f\u6548\u65e5\u671f\u6821\u9a8c\u51fa\u73b0\u5f02\u5e38\uff0c\u8bf7\u67e5\u770b\u7cfb\u7edf\u65e5\u5fd7\u3002", "CloudSalaryFileDataHelper_9",
                            "swc-hsas-formplugin", new Object[0]));
        }

        // 校验薪资档案所属人员组是否是算发薪管理的业务字段
        helper.validateEmpGroup(salaryFile);
    }

    /**
     * 为薪资档案设置共有字段值，此处包括人员、组织、薪资所属区域、任职经历、是否托管人员、管控范围、状态、启用状态
     *
     * @param salaryFile 薪资更新接收数据
     * @param assembleSaveData 组装好的薪资更新数据
     * @param commonParams 接收数据处理
     * @param helper 云组织协同保存算发薪人员薪资档案辅助工具
     */
    public void setCommonValue(DynamicObject salaryFile, Map<String, List<DynamicObject>> assembleSaveData,
            Map<String, Object> commonParams,  CloudSalaryFileDataHelper helper) {
        // 设置个人信息
        helper.setPropertyValue(salaryFile, assembleSaveData, "person", "hsas_personhr");
        // Person and employee are taken from the current-version entries of the pre-loaded data.
        // An entity list that has data but no current version throws.
        helper.setPropertyValue(salaryFile, assembleSaveData, "employee", "hsas_employee");

        // 设置组织
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bos_org");
        // orgId must be present in commonParams as a Long. The org record is loaded by that id and
        // placed on the file.
        Long orgId = (Long)commonParams.get("orgId");
        DynamicObject dy = serviceHelper.queryOne(orgId);
        salaryFile.set("org", dy);

        // 设置薪资所属区域
        DynamicObject payRollGroup = salaryFile.getDynamicObject("payrollgroup");
        // The payroll region is copied from the payroll group's country only when a payroll group
        // is already set.
        if (null != payRollGroup) {
            salaryFile.set("payrollregion", payRollGroup.getDynamicObject("country"));
        }

        // 设置任职等基础信息
        DynamicObject depEmpObject = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        if (null != depEmpObject) {
            salaryFile.set("depemp", depEmpObject);

            // 当前人员任职经历的行政组织和薪资档案托管组织，是否一致
            if (depEmpObject.getLong("adminorg.id") != salaryFile.getLong("adminorg.id")) {
                // "1" is set when the work role's administrative org id differs from the file's
                // adminorg id; otherwise "0". With no current work role, isescrowstaff is left
                // untouched.
                salaryFile.set("isescrowstaff", "1");
            } else {
                salaryFile.set("isescrowstaff", "0");
            }
        }

        // 设置管控范围
        helper.setPropertyValue(salaryFile, assembleSaveData, "managingscope", "hsas_managingscope");

        // 设置状态
        salaryFile.set("status", "C");

        // 设置启用状态
        salaryFile.set("enable", "1");

        // 设置发薪状态
        DynamicObject dynamicObject = salaryFile.getDynamicObject("salarycalcstyle");
        // The pay status is copied only when the calculation-style object is present and its type
        // defines "salarycalstyle", so a type without that property is never read.
        if(dynamicObject != null && dynamicObject.getDataEntityType().getProperties().containsKey("salarycalstyle")){
            salaryFile.set("paystatus", dynamicObject.getString("salarycalstyle"));
        }
    }

}
