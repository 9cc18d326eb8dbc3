/*
 * Pre-processes the staged rows of one payroll-task import (entity hsas_temporarydata) and marks
 * the rows that pass as passed, with datastatus set to "1". dataPreDealForCommon marks every
 * loaded row as passed in one transaction. dataPreDeal works in stages. Rows that already carry a
 * task name pass at once. Each other row is checked against period types, payroll groups, scenes
 * and periods, and is then linked to an existing or newly built payroll task. Rows without a file
 * number then get one looked up by employee number. The instance fields collect passed rows,
 * failure records and new tasks across these steps, and saveData writes them together. The cancel
 * check runs before each main stage.
 */
package kd.swc.hsas.business.importtaskguide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.common.constants.ImportTaskConstants;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileByBaseRule;
import kd.swc.hsbp.business.addperson.rulefilte.AddPersonByRuleHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 薪酬算薪任务导入预处理
 */
public class DataPreDealService {


    private static final Log logger = LogFactory.getLog(DataPreDealService.class);
    /**
     * Failure type for a row whose referenced period type, payroll group or period cannot be
     * found, or whose key matches more than one existing task.
     */
    private final static String FAILTYPE_ISEXIST = "0";
    /**
     * Failure type for a row whose referenced records exist but do not belong together, such as a
     * scene outside the group or a period of another type.
     */
    private final static String FAILTYPE_RELATION = "1";
    /**
     * Counters are only changed by dataPreDealForCommon, which assigns successCount, and by
     * saveData, which adds to both counters.
     */
    private int successCount;
    private int failCount;
    private List<String> errorList;
    /**
     * Rows that passed validation. saveData writes them back to hsas_temporarydata as updates.
     */
    private DynamicObjectCollection successDataList;
    /**
     * One hsas_verifydetail record per failed row. Its size is what saveData adds to failCount.
     */
    private DynamicObjectCollection verifyDetailList;
    /**
     * New hsas_calpayrolltask objects built by createCalTask in this instance. saveData saves them
     * with the passed rows.
     */
    private DynamicObjectCollection calTaskList;
    /**
     * Version lookups cached per instance under the key "<business id>_<period id>". For example,
     * group 101 in period 7 is stored under "101_7".
     */
    private Map<String, DynamicObject> payRollGrpCacheMap;
    private Map<String, DynamicObject> payRollSceCacheMap;
    private Map<String, Long> calRuleCacheMap;
    /**
     * 导入任务id
     */
    private Long importTaskId;

    /**
     * Taken from the constructor's cacheKey. It is used for the cancel checks, is written into
     * each failure record and names the shared app cache in createCalTaskObj.
     */
    private Long verifyRecordId;


    /**
     * Starts from empty counters, collections and caches. reset is only called here, so state
     * builds up over every call made on the same instance.
     */
    public DataPreDealService(Long importTaskId,Long cacheKey){
        reset();
        this.importTaskId = importTaskId;
        this.verifyRecordId = cacheKey;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public List<String> getErrorList() {
        return errorList;
    }

    private void reset() {
        successCount = 0;
        failCount = 0;
        errorList = new ArrayList<>(10);
        successDataList = new DynamicObjectCollection();
        verifyDetailList = new DynamicObjectCollection();
        calTaskList = new DynamicObjectCollection();
        payRollGrpCacheMap = new HashMap<>();
        payRollSceCacheMap = new HashMap<>();
        calRuleCacheMap = new HashMap<>();
    }

    /**
     *  老的薪酬算薪任务导入预处理
     * @param temporaryIdList
     */
    public void dataPreDealForCommon(List<Long> temporaryIdList) {
        // Marks every row found for the given ids as passed, with no validation, and stamps the
        // current user and time as the modifier.
        logger.info("dataPreDealForCommon begin,importTaskId = {}", this.importTaskId);
        //检查任务是否被撤销
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        String fields = "id,datastatus,modifytime,modifier";
        // Only the id and the three fields changed below are loaded, because the rows are written
        // back at once.
        DynamicObject[] temporaryList = getTemporaryData(temporaryIdList, fields);
        for (DynamicObject temp : temporaryList) {
            temp.set("datastatus", "1");
            temp.set("modifier", RequestContext.get().getCurrUserId());
            temp.set("modifytime", new Date());
        }
        //事务控制
        TXHandle txHandle = TX.requiresNew();
        // TX.requiresNew runs the update in its own transaction. On failure it is marked for
        // rollback and the error is rethrown as a KDBizException carrying the full stack trace.
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(
                    "hsas_temporarydata");
            helper.update(temporaryList);
            // The count is the number of ids passed in, not the number of rows the query returned.
            successCount = temporaryIdList.size();
        } catch (Exception e) {
            logger.error("dataPreDealForCommon error.", e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // Closing in finally ends the transaction on both paths: it commits if no rollback was
            // marked and rolls back otherwise.
            txHandle.close();
        }
    }

    /**
     *  校验新的薪酬算薪任务导入临时数据
     * @param temporaryIdList
     */
    public void dataPreDeal(List<Long> temporaryIdList, Long creatorId, String empGroupName) {
        // Validates the staged rows for the given ids. Rows with a task name pass directly. The
        // rest go through checkDataForCalTaskNameIsEmpty. File numbers are then matched, a default
        // employee group is applied, and the results are saved.
        logger.info("dataPreDeal begin,importTaskId = {}", this.importTaskId);
        //检查任务是否被撤销
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        // Passed rows that still lack a file number. They are filled in later by matchSalaryFile.
        // Rows can be added here from the loop below and from setCalTaskName.
        DynamicObjectCollection matchFileList = new DynamicObjectCollection();
        // payrollgroup and payrollscene are loaded as reference objects, because later code reads
        // names, ids and payrollgroup.country.id through them.
        String fields = "id,datastatus,importtask.org.id,caltaskname,payrollgroup,payrollscene,periodtypename,periodname,filenumber,caltask,";
        fields = fields
                + "modifier,modifytime,filenumber,empname,empnumber,empgroup,empgroupname";
        DynamicObject[] temporaryList = getTemporaryData(temporaryIdList, fields);
        DynamicObjectCollection temporaryCollection = new DynamicObjectCollection();
        Set<Long> payRollGrpIdSet = new HashSet<>(16);
        Set<String> periodTypeNameSet = new HashSet<>(16);
        Set<String> periodNameSet = new HashSet<>(16);
        // Period and period-type names are gathered from every row, including rows that pass at
        // once, because matchSalaryFile needs the period data for those rows too.
        for (DynamicObject temp : temporaryList) {
            periodNameSet.add(temp.getString("periodname"));
            periodTypeNameSet.add(temp.getString("periodtypename"));
            // 薪酬任务名称不为空时，直接视为校验通过
            if (SWCStringUtils.isNotEmpty(temp.getString("caltaskname"))) {
                // A row with a task name but no file number still passes, and is also queued so a
                // file number can be looked up for it.
                if (SWCStringUtils.isEmpty(temp.getString("filenumber"))) {
                    matchFileList.add(temp);
                }
                temp.set("datastatus", "1");
                temp.set("modifier", RequestContext.get().getCurrUserId());
                temp.set("modifytime", new Date());
                successDataList.add(temp);
            } else {
                // Only rows that still need validation add their payroll group to the set.
                // checkDataForCalTaskNameIsEmpty later clears this set and refills it.
                payRollGrpIdSet.add(temp.getLong("payrollgroup.id"));
                temporaryCollection.add(temp);
            }
        }
        // Both lookups are keyed by name and run once per call. A name with no enabled, audited
        // record is simply absent from the result.
        Map<String, Long> periodTypeMap = getPeriodTypeMap(periodTypeNameSet);
        Map<String, Map<Long, DynamicObject>> periodMap = getPeriodMap(periodNameSet);
        // 校验calTaskName为空的数据
        checkDataForCalTaskNameIsEmpty(temporaryCollection, payRollGrpIdSet,
                periodTypeMap, periodMap, creatorId, matchFileList);

        if (matchFileList.size() > 0) {
            // Queued rows are grouped by a key built from the payroll group id, scene id, period
            // type name and period name. matchSalaryFile reads the group, scene and period from
            // the first row of each group only.
            Map<String, List<DynamicObject>> matchFileMap = matchFileList.stream().collect(
                    Collectors.groupingBy(obj -> obj.getLong("payrollgroup.id") +
                            obj.getLong("payrollscene.id") + obj.getString("periodtypename") + obj.getString("periodname")));
            for (Map.Entry<String, List<DynamicObject>> entry : matchFileMap.entrySet()) {
                matchSalaryFile(entry.getValue(), periodTypeMap, periodMap);
            }
        }
        //校验通过的数据没有归属组织，给默认组织
        for (DynamicObject obj : successDataList) {
            //当企业组织和薪资档案编号为空时，就需要给企业组织的默认值
            if (SWCStringUtils.isEmpty(obj.getString("empgroupname"))
                    && SWCStringUtils.isEmpty(obj.getString("filenumber"))) {
                // Only rows with neither an employee group name nor a file number get the default
                // group. Rows that have a file number keep an empty group.
                obj.set("empgroup", ImportTaskConstants.DEFAULT_EMPGROUPID);
                obj.set("empgroupname", empGroupName);
            }
        }
        //检查任务是否被撤销
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        saveData();
        logger.info("dataPreDeal end,importTaskId={}", this.importTaskId);
    }

    /**
     * Fills in filenumber for one group of rows. It returns without changing any row if the period
     * type, the period or any current salary file cannot be found. If the rows have no scene,
     * versions are matched by date and permission. Otherwise the file versions are filtered
     * through the scene's base rule and, if set, its person rule.
     */
    private void matchSalaryFile(List<DynamicObject> dataList, Map<String, Long> periodTypeMap,
                                 Map<String, Map<Long, DynamicObject>> periodMap) {
        DynamicObject tempObj = dataList.get(0);
        Long periodTypeId = periodTypeMap.get(tempObj.getString("periodtypename"));
        if (periodTypeId == null) {
            return;
        }
        Map<Long, DynamicObject> periodInfoMap = periodMap.get(tempObj.getString("periodname"));
        if (periodInfoMap == null) {
            return;
        }
        DynamicObject periodInfo = periodInfoMap.get(periodTypeId);
        if (periodInfo == null) {
            return;
        }
        // The rows share a payroll group, so one salary-file query covers all their employee
        // numbers.
        Set<String> empNumberSet = dataList.stream().map(obj -> obj.getString("empnumber")).collect(Collectors.toSet());
        DynamicObjectCollection salaryFileList = getSalaryFileList(tempObj.getLong("payrollgroup.id"), empNumberSet);
        if (salaryFileList.size() == 0) {
            return;
        }
        DynamicObject payRollScene = tempObj.getDynamicObject("payrollscene");
        List<Long> fileIdList = salaryFileList.stream().map(obj -> obj.getLong("id")).
                collect(Collectors.toList());
        if (payRollScene == null) {
            this.matchSalaryFileHisData(fileIdList, periodInfo, dataList);
            return;
        } else {
            // The scene version supplies the list rule id used below.
            DynamicObject payRollSceV = getPayRollSceV(tempObj.getLong("payrollscene.id"), periodInfo);
            CalPayRollTaskVO payRoll = new CalPayRollTaskVO();
            payRoll.setEnddate(periodInfo.getDate("enddate"));
            payRoll.setStartdate(periodInfo.getDate("startdate"));
            payRoll.setPeriodId(periodInfo.getLong("id"));
            payRoll.setPayrollgroupId(tempObj.getLong("payrollgroup.id"));
            payRoll.setPayrollsceneId(tempObj.getLong("payrollscene.id"));
            payRoll.setPayrollsceneVid(payRollSceV.getLong("id"));
            payRoll.setRuleId(payRollSceV.getLong("callistrule.id"));
            payRoll.setId(tempObj.getLong("id"));
            payRoll.setTrackerId(RequestContext.get().getCurrUserId());
            payRoll.setExratedate(periodInfo.getDate("ratedate"));
            payRoll.setPaydate(periodInfo.getDate("paydate"));
            payRoll.setCountryId(tempObj.getLong("payrollgroup.country.id"));
            // The period date gives the payroll year and month stored on the task model for the
            // rule filters.
            Date payRollDate = periodInfo.getDate("perioddate");
            // 薪酬期间信息放入模型中
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            payRoll.setPayrollmonth(month);
            payRoll.setPayrollyear(payrollYear);
            List<Long> salaryFileVidList = FilterSalaryFileByBaseRule.createInstance()
                    .matchSalaryFileVIdList(fileIdList, payRoll);
            //设置了人员规则的再过滤一次
            if (payRoll.getRuleId() != null && payRoll.getRuleId() != 0) {
                salaryFileVidList = AddPersonByRuleHelper.filterPersonWithRule(salaryFileVidList, payRoll,
                        payRoll.getStartdate(), payRoll.getEnddate());
            }
            // 薪资档案为空不进行
            if (SWCListUtils.isEmpty(salaryFileVidList)) {
                return;
            }
            // 业务日期可以访问的薪资档案
            QFilter filter = new QFilter("id", "in", salaryFileVidList);
            // 设置薪资档案编号
            this.setFileNumber(dataList, filter);
        }
    }

    /**
     * Picks salary-file versions of the given files for the period. A version is kept when it is a
     * history version, pay status is "1", data status is valid, and its effective range overlaps
     * the period, that is, bsed is on or before the period end and bsled is on or after the period
     * start. For example, a version effective from the 10th to the 20th overlaps a period covering
     * the whole month.
     */
    private void matchSalaryFileHisData(List<Long> fileIdList, DynamicObject periodInfo,
                                        List<DynamicObject> dataList) {
        Long currentUserId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("boid", "in", fileIdList);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("paystatus", "=", "1");
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        filter.and("bsed", "<=", periodInfo.getDate("enddate"));
        filter.and("bsled", ">=", periodInfo.getDate("startdate"));
        List<QFilter> qFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                currentUserId.longValue(), "/UHMBBGZQ65X", "hsas_salaryfile",
                "47150e89000000ac");
        // The data-permission filters for the current user are added with AND, so only files that
        // user may see can supply a number. A null result adds no restriction.
        if (qFilterList != null) {
            qFilterList.stream().forEach(obj -> filter.and(obj));
        }
        // 设置薪资档案编号
        this.setFileNumber(dataList, filter);
    }

    /**
     * Maps employee number to file number and writes it onto each row whose employee is found.
     * Rows with no match keep their current value, and the method returns early when nothing
     * matched.
     */
    private void setFileNumber(List<DynamicObject> dataList, QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // 查询导入任务的薪资档案编号
        DynamicObjectCollection fileHisData = helper.queryOriginalCollection(
                "id,number,employee.empnumber", new QFilter[]{filter}, "number asc,bsed desc");
        // 工号 -> 薪资档案编号
        Map<String, String> fileMap = new HashMap<>(fileHisData.size());
        for (DynamicObject obj : fileHisData) {
            // Results are sorted by number ascending and then by bsed descending, so the first row
            // kept for each employee is the smallest file number, at its latest version.
            if (fileMap.containsKey(obj.getString("employee.empnumber"))) {
                continue;
            }
            fileMap.put(obj.getString("employee.empnumber"), obj.getString("number"));
        }
        if (fileMap.size() == 0) {
            return;
        }
        String fileNumber = null;
        for (DynamicObject temp : dataList) {
            fileNumber = fileMap.get(temp.getString("empnumber"));
            if (SWCStringUtils.isNotEmpty(fileNumber)) {
                temp.set("filenumber", fileNumber);
            }
        }
    }


    /**
     * Current versions of audited (status "C") salary files in one payroll group for the given
     * employee numbers. Only their ids are returned.
     */
    private DynamicObjectCollection getSalaryFileList(Long payRollGrpId, Set<String> empNumberSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("payrollgroup.id", "=", payRollGrpId);
        filter.and("employee.empnumber", "in", empNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        return helper.queryOriginalCollection("id", new QFilter[]{filter});
    }

    /**
     * Loads full entity objects rather than plain query rows, because the callers change and save
     * them.
     */
    private DynamicObject[] getTemporaryData(List<Long> temporaryIdList, String fields) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(
                "hsas_temporarydata");
        QFilter filter = new QFilter("id", "in", temporaryIdList);
        return helper.query(fields, new QFilter[]{filter});
    }

    /**
     * 保存数据
     */
    private void saveData() {
        //检查任务是否被撤销
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        //事务控制
        TXHandle txHandle = TX.requiresNew();
        try {
            successCount += successDataList.size();
            failCount += verifyDetailList.size();
            if (successDataList.size() > 0) {
                helper.update(successDataList.toArray(new DynamicObject[successDataList.size()]));
            }
            if (calTaskList.size() > 0) {
                // The same helper is reused by switching its entity name. The passed rows are
                // updated first, before the entity changes.
                helper.setEntityName("hsas_calpayrolltask");
                helper.save(calTaskList);
            }
            if (verifyDetailList.size() > 0) {
                helper.setEntityName("hsas_verifydetail");
                helper.save(verifyDetailList);
            }
        } catch (Exception e) {
            logger.error("save error,", e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 校验calTaskName为空的数据
     *
     * @param temporaryCollection
     * @param payRollGrpIdSet
     * @param periodTypeMap
     * @param periodMap
     * @param creatorId
     */
    private void checkDataForCalTaskNameIsEmpty(
            DynamicObjectCollection temporaryCollection, Set<Long> payRollGrpIdSet,
            Map<String, Long> periodTypeMap, Map<String, Map<Long, DynamicObject>> periodMap,
            Long creatorId, DynamicObjectCollection matchFileList) {
        //检查任务是否被撤销
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        Map<Long, Map<Long, DynamicObject>> payRollGrpMap = getPayRollGrpMap(payRollGrpIdSet);
        Set<Long> payRollSceIdSet = new HashSet<>(16);
        // The caller's set is cleared and, in the loop, refilled with only the groups of rows that
        // pass. The task query then uses just those groups.
        payRollGrpIdSet.clear();
        Set<Long> periodIdSet = new HashSet<>(16);
        Long periodTypeId = null;
        Long payRollSceId = null;
        DynamicObject periodObj = null;
        Map<Long, DynamicObject> tempMap = null;
        DynamicObject payRollGrpEntry = null;
        Map<String, List<DynamicObject>> temporaryMap = new HashMap<>(16);
        List<DynamicObject> tempList = null;
        String mapKey = null;

        for (DynamicObject temp : temporaryCollection) {
            periodTypeId = periodTypeMap.get(temp.getString("periodtypename"));
            if (null == periodTypeId) {
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.CALPERIODTYPE_NOT_EXIST,verifyRecordId));
                continue;
            }
            // 核算组织信息是否匹配
            tempMap = payRollGrpMap.get(temp.getLong("payrollgroup.id"));
            if (tempMap == null) {
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.PAYROLLGROUP_NOT_EXIST,verifyRecordId));
                continue;
            }
            // 核算方案信息是否和核算组织匹配
            payRollSceId = temp.getLong("payrollscene.id");
            // A scene id of 0 means the row has no scene. Such rows skip both scene checks and use
            // 0 in their grouping key.
            if (payRollSceId != 0) {
                payRollGrpEntry = tempMap.get(payRollSceId);
                if (null == payRollGrpEntry) {
                    verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                            ImportTaskFailMsgEnum.PAYROLLSCENCE_AND_PAYROLLGROUP_NOT_MATCH,verifyRecordId));
                    continue;
                }
                // 核算方案信息是否和核算类型匹配
                if (!periodTypeId.equals(payRollGrpEntry.getLong(
                        "payrollsceneentry.payrollscene.periodtype.id"))) {
                    verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                            ImportTaskFailMsgEnum.PAYROLLSCENCE_AND_CALPERIODTYPE_NOT_MATCH,verifyRecordId));
                    continue;
                }
            }
            //薪酬期间信息是否和核算类型匹配
            tempMap = periodMap.get(temp.getString("periodname"));
            if (null == tempMap) {
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.CALPERIOD_NOT_EXIST,verifyRecordId));
                continue;
            }
            if (null == tempMap.get(periodTypeId)) {
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                        ImportTaskFailMsgEnum.CALPERIODTYPE_AND_CALPERIOD_NOT_MATCH,verifyRecordId));
                continue;
            }
            periodObj = tempMap.get(periodTypeId);
            // For example, group 101, scene 0 and period 7 give the key "101_0_7". The same format
            // is used by getCalTaskMap, so the two maps line up.
            mapKey = getMapKey(temp.getLong("payrollgroup.id"), temp.getLong("payrollscene.id"),
                    periodObj.getLong("id"));
            tempList = temporaryMap.getOrDefault(mapKey, new ArrayList<DynamicObject>());
            tempList.add(temp);
            temporaryMap.put(mapKey, tempList);
            payRollSceIdSet.add(temp.getLong("payrollscene.id"));
            payRollGrpIdSet.add(temp.getLong("payrollgroup.id"));
            periodIdSet.add(periodObj.getLong("id"));
        }
        // If no row passed, there is no task to look up or create.
        if (temporaryMap.size() == 0) {
            return;
        }
        //查询不被废弃的薪酬任务
        Map<String, List<DynamicObject>> calTaskMap =
                getCalTaskMap(payRollGrpIdSet, payRollSceIdSet, periodIdSet);
        List<DynamicObject> calTaskTempList = null;
        Map<String, Object> taskMap = null;
        DynamicObject calTask = null;
        // If no existing task matches a key, one is created or taken from the shared cache. If
        // more than one matches, every row in the group fails. If exactly one matches, its id and
        // name are copied onto the rows.
        for (Map.Entry<String, List<DynamicObject>> entry : temporaryMap.entrySet()) {
            calTaskTempList = calTaskMap.get(entry.getKey());
            // 1没有数据，新增；2多条数据，报错；3，一条数据直接拿id
            if (calTaskTempList == null) {
                taskMap =
                        createCalTaskObj(entry.getKey(), periodMap, entry.getValue().get(0), periodTypeMap,
                                creatorId);
                setCalTaskName(entry.getValue(), (Long) taskMap.get("id"), (String) taskMap.get("name")
                        , matchFileList);
                continue;
            }
            if (calTaskTempList.size() > 1) {
                //薪酬任务中存在多个
                addErrorData(entry.getValue(), type);
                continue;
            }
            calTask = calTaskTempList.get(0);
            setCalTaskName(entry.getValue(), calTask.getLong("id"), calTask.getString("name"),
                    matchFileList);
        }
    }

    /**
     * 根据条件创建薪酬任务对象
     *
     * @param key
     * @param periodMap
     * @param temporary
     * @param periodTypeMap
     * @param creatorId
     * @return
     */
    private Map<String, Object> createCalTaskObj(String key, Map<String,
            Map<Long, DynamicObject>> periodMap, DynamicObject
                                                         temporary, Map<String, Long> periodTypeMap, Long creatorId) {
        // Takes a distributed lock named after the group/scene/period key and looks in the app
        // cache for this verification record. Other instances working on the same record and key
        // then get the same task id and name instead of building another. The task object itself
        // is only added to calTaskList of the instance that built it. If the lock is not obtained
        // within 10000 ms, a task is built without using the cache.
        String lockKey = "_createCalTask_" + key;
        //加锁批量导入任务
        DLock lock = DLock.create(lockKey);
        ISWCAppCache appCache = SWCAppCache
                .get(String.format("datapredeal_cache_%s",verifyRecordId));
        try {
            if (lock.tryLock(10000)) {
                Map<String, Object> calTaskMap = (Map<String, Object>) appCache.get(key, Map.class);
                if (calTaskMap == null) {
                    calTaskMap =
                            createCalTask(periodMap, temporary, periodTypeMap, creatorId);
                    appCache.put(key, calTaskMap);
                }
                return calTaskMap;
            } else {
                return createCalTask(periodMap, temporary, periodTypeMap, creatorId);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds one new hsas_calpayrolltask, adds it to calTaskList and returns a map with its id and
     * name. It relies on the row's period name and type being present in both maps, which the
     * validation before it ensures.
     */
    @NotNull
    private Map<String, Object> createCalTask(Map<String, Map<Long, DynamicObject>> periodMap,
                                              DynamicObject temporary, Map<String, Long> periodTypeMap, Long creatorId) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = (DynamicObject) type.createInstance();
        calTask.set("calcount", 1);
        calTask.set("payrollgroup", temporary.getLong("payrollgroup.id"));
        calTask.set("payrollscene", temporary.getLong("payrollscene.id"));
        Map<Long, DynamicObject> tempMap = periodMap.get(temporary.getString("periodname"));
        Long periodTypeId = periodTypeMap.get(temporary.getString("periodtypename"));
        DynamicObject period = tempMap.get(periodTypeId);
        DynamicObject payRollGrp = temporary.getDynamicObject("payrollgroup");
        DynamicObject payRollSce = temporary.getDynamicObject("payrollscene");
        // The group version may be null. In that case payrollgroupv and country stay unset, and
        // ishandleproration is set to "0" below.
        DynamicObject payRollGrpV = this.getPayRollGrpV(temporary.getLong("payrollgroup.id"), period);
        if (payRollGrpV != null) {
            calTask.set("payrollgroupv", payRollGrpV.getLong("id"));
            calTask.set("country", payRollGrpV.getLong("country.id"));
        }
        String name = "";
        if (payRollSce != null) {
            // The name joins group, scene, period type and period with hyphens, for example
            // "A-B-Monthly-P1". Without a scene it is "A-Monthly-P1".
            name = String.format("%s-%s-%s-%s", payRollGrp.getString("name"),
                    payRollSce.getString("name"),
                    temporary.getString("periodtypename"), period.getString("name"));
            DynamicObject payRollSceV = this.getPayRollSceV(temporary.getLong("payrollscene.id"), period);
            calTask.set("payrollscenev", payRollSceV.getLong("id"));
            calTask.set("calrule", payRollSceV.getLong("calrule.id"));
            // getCalRuleVid may return null when no rule version overlaps the period.
            calTask.set("calrulev", this.getCalRuleVid(payRollSceV.getLong("calrule.id"), period));
            calTask.set("callistviewv",
                    PayRollTaskHelper.queryCalListViewVId(payRollSceV.getLong("callistview.id")));
            calTask.set("aftercal", payRollSceV.getString("aftercal"));
            if (payRollGrpV != null) {
                calTask.set("ishandleproration", PayRollTaskHelper
                        .getProrationCalValue(payRollGrpV.getLong("id"),
                                temporary.getLong("payrollscene.id")));
            } else {
                calTask.set("ishandleproration", "0");
            }
        } else {

            name = String.format("%s-%s-%s", payRollGrp.getString("name"),
                    temporary.getString("periodtypename"),
                    period.getString("name"));
        }
        // One generated id serves as both id and masterid. It is returned to the caller so rows
        // can reference the task before it is saved.
        long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
        calTask.set("masterid", payrollTaskId);
        calTask.set("id", payrollTaskId);
        // 名称超长时截断
        if (name.length() > 255) {
            // Names longer than 255 characters are cut to their first 254.
            name = name.substring(0, 254);
        }
        calTask.set("name", name);
        calTask.set("simplename", "");
        calTask.set("calpersoncount", 0);
        calTask.set("handlestate", "0");
        calTask.set("viewdetailfield", "0");
        calTask.set("tasktype", "2");
        calTask.set("isautoaddperson", Boolean.FALSE);
        calTask.set("org", temporary.getLong("importtask.org.id"));
        calTask.set("tasknewtplhis", null);
        calTask.set("tasknewmethod", "2");
        calTask.set("taskstatus", CalPayrollTaskStateEnum.AUDIT.getCode());
        calTask.set("createtime", new Date());
        calTask.set("period", period.getLong("id"));
        calTask.set("periodtype", period.getLong("periodtypeid"));
        calTask.set("calfrequency", period.getLong("periodcalfrequency.id"));
        calTask.set("STARTDATE", period.getDate("startdate"));
        calTask.set("ENDDATE", period.getDate("enddate"));
        calTask.set("exratedate", period.getDate("ratedate"));
        calTask.set("paydate", period.getDate("paydate"));
        Date payRollDate = period.getDate("perioddate");
        // When the period has no period date, the payroll year, month, date and year display are
        // all left unset.
        if (payRollDate != null) {
            // 薪酬期间信息放入模型中
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear", payrollYear);
            Calendar calendar = Calendar.getInstance();
            // The calendar is set to the first day of the payroll month. It keeps the current time
            // of day from getInstance.
            calendar.set(payrollYear, month - 1, 1);
            calTask.set("payrollmonth", month);
            //薪酬日期，年月日，点开编辑可显示 但不可以修改的
            calTask.set("payrolldate", payRollDate);
            if (payrollYear != 0) {
                // Field 1 is Calendar.YEAR, so payrollyearshow gets the first of the payroll month
                // in the payroll year.
                calendar.set(1, payrollYear);
                calTask.set("payrollyearshow", calendar.getTime());
            }
        }
        setMulBaseDataFieldValue(creatorId, calTask);
        calTask.set("creator", RequestContext.get().getCurrUserId());
        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);
        calTask.set("status", "A");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);
        calTask.set("enable", "1");
        calTask.set("index", 0);
        calTask.set("issyspreset", "0");
        // The number comes from the code rule for this object. It is requested after all other
        // fields are set.
        String number = CodeRuleHelper.getNumber(calTask, null);
        calTask.set("number", number);
        calTaskList.add(calTask);
        Map<String, Object> taskMap = new HashMap<>(2);
        taskMap.put("id", payrollTaskId);
        taskMap.put("name", name);
        return taskMap;
    }

    /**
     * 设置跟踪人多选基础资料字段的值
     *
     * @param creatorId
     * @param calTaskDy
     */
    private void setMulBaseDataFieldValue(Long creatorId, DynamicObject calTaskDy) {
        MulBasedataProp mulBasedataProp = (MulBasedataProp) calTaskDy.getDataEntityType().getProperties()
                .get("tracker");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(calTaskDy);
        DynamicObject newRow = new DynamicObject(subEntityType);
        // 将子单据体放入到主单据体中
        rows.add(newRow);
        DynamicObject newBasedataObj = BusinessDataServiceHelper.loadSingleFromCache(creatorId, basedataProp.getDynamicComplexPropertyType());

        basedataProp.setValue(newRow, newBasedataObj);
    }

    /**
     * 根据计算规则ID和期间获取计算规则版本ID
     *
     * @param calRuleId 计算规则ID
     * @param period    期间
     * @return vid
     */
    private Long getCalRuleVid(Long calRuleId, DynamicObject period) {
        // Finds the latest (by bsed) valid version of the calculation rule whose date range
        // overlaps the period. Only non-null results are cached, so a missing version is queried
        // again next time.
        Long calRuleVid = calRuleCacheMap.get(String.format("%s_%s", calRuleId, period.getLong("id")));
        if (calRuleVid != null) {
            return calRuleVid;
        }
        SWCDataServiceHelper helper =
                new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("boid", "=", calRuleId);
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"), period.getDate("enddate")));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id";
        DynamicObject result = helper.queryOriginalOne(fields, new QFilter[]{filter}, "bsed desc");
        if (result == null) {
            calRuleVid = null;
        } else {
            calRuleVid = result.getLong("id");
            calRuleCacheMap.put(String.format("%s_%s", calRuleId, period.getLong("id")), calRuleVid);
        }
        return calRuleVid;
    }

    /**
     * 获取核算方案版本信息
     *
     * @param payRollSceId
     * @param period
     * @return
     */
    private DynamicObject getPayRollSceV(Long payRollSceId, DynamicObject period) {
        // Loads the version of the scene with data status "1" that passes the history-version
        // filter. The period only forms part of the cache key. Null results are cached too, so
        // they are not queried again.
        DynamicObject payRollSce = payRollSceCacheMap.get(String.format("%s_%s", payRollSceId, period.getLong("id")));
        if (payRollSce != null) {
            return payRollSce;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("boid", "=", payRollSceId);
        // 核算方案为发布
        filter.and(new QFilter("datastatus", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,calrule.id,callistview.id,aftercal,callistrule.id";
        payRollSce = helper.queryOriginalOne(fields, new QFilter[]{filter});
        payRollSceCacheMap.put(String.format("%s_%s", payRollSceId, period.getLong("id")), payRollSce);
        return payRollSce;
    }


    /**
     * 获取业务日期范围内有效的核算组织信息，
     *
     * @param payRollGrpId
     * @return
     */
    private DynamicObject getPayRollGrpV(Long payRollGrpId, DynamicObject period) {
        // Returns the latest (by bsed) valid version of the payroll group overlapping the period,
        // with its country. Null results are cached as well.
        DynamicObject payRollGrp =
                payRollGrpCacheMap.get(String.format("%s_%s", payRollGrpId, period.getLong("id")));
        if (payRollGrp != null) {
            return payRollGrp;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("boid", "=", payRollGrpId);
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"),
                period.getDate("enddate")));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,country.id";
        payRollGrp = helper.queryOriginalOne(fields, new QFilter[]{filter}, "bsed desc");
        payRollGrpCacheMap.put(String.format("%s_%s", payRollGrpId, period.getLong("id")), payRollGrp);
        return payRollGrp;
    }

    /**
     * 薪酬任务存在多条时记录校验失败
     *
     * @param temporaryList
     * @param type
     */
    private void addErrorData(List<DynamicObject> temporaryList, DynamicObjectType type) {
        // Every row under a key that matches more than one existing task fails, so none of them is
        // linked to a task.
        for (DynamicObject obj : temporaryList) {
            verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, obj, FAILTYPE_ISEXIST,
                    ImportTaskFailMsgEnum.CALTASK_HAS_MULTIPLE_OPTIONS,verifyRecordId));
        }
    }

    /**
     * 薪酬任务信息
     *
     * @param temporaryList
     * @param calTaskId
     * @param calTaskName
     */
    private void setCalTaskName(List<DynamicObject> temporaryList, Long calTaskId, String calTaskName,
                                DynamicObjectCollection matchFileList) {
        // Each row gets the task id and name and is marked as passed. Rows still lacking a file
        // number are queued for matchSalaryFile.
        for (DynamicObject obj : temporaryList) {
            obj.set("caltask", calTaskId);
            obj.set("caltaskname", calTaskName);
            obj.set("datastatus", "1");
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime", new Date());
            successDataList.add(obj);
            if (SWCStringUtils.isEmpty(obj.getString("filenumber"))) {
                matchFileList.add(obj);
            }
        }
    }

    /**
     * Returns the task types "2" that are not disused and match any of the given groups, scenes
     * and periods. Because the three filters are independent, some results may match no row's key.
     * Those results are never looked up.
     */
    private Map<String, List<DynamicObject>> getCalTaskMap(Set<Long> payRollGrpIdSet, Set<Long>
            payRollSceIdSet, Set<Long> periodIdSet) {
        SWCDataServiceHelper helper =
                new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,name,payrollgroup.id,payrollscene.id,period.id";
        QFilter filter = new QFilter("payrollgroup.id", "in", payRollGrpIdSet);
        filter.and("payrollscene.id", "in", payRollSceIdSet);
        filter.and("period.id", "in", periodIdSet);
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        filter.and("tasktype", "=", "2");
        DynamicObjectCollection result =
                helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return result.stream().collect(Collectors.groupingBy(obj -> getMapKey(obj.getLong("payrollgroup.id"),
                obj.getLong("payrollscene.id"), obj.getLong("period.id"))));
    }

    /**
     * A null id is formatted as the text "null" and would not match any key built from real ids.
     */
    private String getMapKey(Long payRollGrpId, Long payRollSceId, Long periodId) {
        return String.format("%s_%s_%s", payRollGrpId, payRollSceId, periodId);
    }

    /**
     * 查询核算组织
     *
     * @return
     */
    private Map<Long, Map<Long, DynamicObject>> getPayRollGrpMap(Set<Long> payRollGrpIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        String fields =
                "id,name,payrollsceneentry.payrollscene.id,payrollsceneentry.payrollscene.periodtype.id";
        QFilter filter = new QFilter("id", "in", payRollGrpIdSet);
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result =
                helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Map<Long, Map<Long, DynamicObject>> payRollGrpMap = new HashMap<>(result.size());
        Map<Long, DynamicObject> payRollSceMap = null;
        for (DynamicObject obj : result) {
            payRollSceMap = payRollGrpMap.getOrDefault(obj.getLong("id"),
                    new HashMap<Long, DynamicObject>());
            payRollSceMap.put(obj.getLong("payrollsceneentry.payrollscene.id"), obj);
            payRollGrpMap.put(obj.getLong("id"), payRollSceMap);
        }
        return payRollGrpMap;
    }

    /**
     * Collectors.toMap throws IllegalStateException if two enabled, audited period types share a
     * name.
     */
    private Map<String, Long> getPeriodTypeMap(Set<String> periodTypeNameSet) {
        SWCDataServiceHelper periodHelper =
                new SWCDataServiceHelper("hsbs_calperiodtype");
        String fields = "id,name";
        QFilter filter = new QFilter("name", "in", periodTypeNameSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result =
                periodHelper.queryOriginalCollection(fields, new QFilter[]{filter});
        return result.stream().collect(Collectors.
                toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
    }

    /**
     * Returns period name → period type id → period, since one name can exist under several period
     * types. If a name and type pair appears twice, the later row replaces the earlier one.
     */
    public Map<String, Map<Long, DynamicObject>> getPeriodMap(Set<String> periodNameSet) {
        SWCDataServiceHelper periodHelper =
                new SWCDataServiceHelper("hsbs_calperiod");
        // 查询薪酬期间信息
        String fields =
                "id,name,periodtypeid,startdate,enddate,ratedate,periodyear,perioddate,paydate,periodcalfrequency" +
                        ".id";
        QFilter filter = new QFilter("name", "in", periodNameSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result =
                periodHelper.queryOriginalCollection(fields, new QFilter[]{filter});
        // 期间名称 -> 期间类型 -> 期间信息
        Map<String, Map<Long, DynamicObject>> periodMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        for (DynamicObject obj : result) {
            tempMap = periodMap.getOrDefault(obj.getString("name"), new HashMap<Long, DynamicObject>(16));
            tempMap.put(obj.getLong("periodtypeid"), obj);
            periodMap.put(obj.getString("name"), tempMap);
        }
        return periodMap;
    }


}
