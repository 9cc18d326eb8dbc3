/*
 * Supports payroll calculation tasks in several ways. It prepares and compares the formula and
 * data-grade versions a calculation uses, and runs the calculation through CalTableCalService. It
 * also checks licences before calculating, in stages: persons are grouped by personindexid, every
 * paying person must have a licence detail, the licence itself is verified, and for tasks with tax
 * calculation on, persons picked per country/region go to a remote tax service. Each stage returns
 * a map with success, msg, msgType and isCurrentView, which handlePrompts turns into a
 * notification or a modal form. Other helpers count calculation states, query calculation persons
 * and mark persons as cancelling while caching their prior states.
 */
package kd.swc.hsas.business.cal.helper;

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
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.swc.hsas.business.cal.impl.DefaultCalPersonSplit;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds only static methods; the one piece of shared state is infoLevelMap, filled once by the
 * static block and read by compareInfoLevel.
 */
public class CalHelper {

    private static final Log logger = LogFactory.getLog(CalHelper.class);

    /**
     * Batch size handed out by getSplitCount.
     */
    private static final int DEFAULT_COUNT = 2500;

    /**
     * A tax file whose taxstatus equals this value is skipped by isNeedCheckCert without putting
     * the person on any list, so on its own it neither triggers a licence check nor reports a
     * problem.
     */
    private static final String TAXSTATUS_STOP = "0";

    /**
     * Ranks licence message info types, higher meaning more severe; handleCheckCertResult uses the
     * ranking so a more severe message replaces all lesser ones collected so far.
     */
    private static Map<String, Integer> infoLevelMap = new HashMap<>(4);

    static {
        // FORBIDDEN ranks highest, so a message of this type outranks every other known type.
        infoLevelMap.put("FORBIDDEN", 4);
        infoLevelMap.put("EXCEED", 3);
        infoLevelMap.put("WARNING", 2);
        infoLevelMap.put("NORMAL", 1);
    }

    /**
     * The value is fixed and does not depend on how many persons are being processed.
     */
    public static int getSplitCount() {
        // 按照当前人数每次处理DEFAULT_COUNT个人
        return DEFAULT_COUNT;
    }

    /**
     * 初始化本次计算的计算公式与数据分级版本信息，版本不一致时返回确认提示信息
     *
     * @param calPayRollTask 核算任务
     * @param versionData    版本数据缓存
     */
    public static String initCalFormulaGradeInfo(CalPayRollTask calPayRollTask, Map<String, Object> versionData) {
        // The keys read below must be present: calRuleHisId is parsed with Long.valueOf, so a
        // missing or non-numeric value throws before any version work is done.
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        CalTableCalService calService = new CalTableCalService();
        //获取本次计算 计算元素-计算公式-数据分级 版本信息
        Map<String, Object> formulaAndGradeMap = calService
                .getCalFormulaGradeVInfo(Long.valueOf(operationParam.get("calRuleHisId")),
                        operationParam.get("calType"), operationParam.get("startdate"), operationParam.get("enddate"),
                        operationParam.get("TAXITEMSCHEMEVID"));

        // 核算任务是否已经生成计算版本
        String calVersionNo = calService.getTaskCalVersionNo(calPayRollTask.getCalPayRollTaskId());
        // No calculation version exists for the task yet, so one is created from the current
        // formula and grade info and cached straight away; returning null tells the caller no
        // confirmation is needed.
        if (SWCStringUtils.isEmpty(calVersionNo)) {
            // 未生成计算版本时新建版本
            calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
            // startCal later reads calVersionNo from versionData and calls toString on it, so the
            // number has to travel with the map being cached.
            formulaAndGradeMap.put("calVersionNo", calVersionNo);
            calService.cacheVersionData(versionData, formulaAndGradeMap, false);
            return null;
        } else {
            formulaAndGradeMap.put("calVersionNo", calVersionNo);
            //获取已生成的任务版本计算-计算公式-数据分级 版本信息
            DynamicObjectCollection versionColl = calService
                    .getCalVersionFormulaGradeVInfo(calVersionNo, Long.valueOf(operationParam.get("calRuleHisId")));
            // 任务已生成历史 计算-计算公式-数据分级 版本信息
            Map<String, Object> calversionDataMap = calService.assembleFormulaGradeByDyObj(versionColl);
            // The old map carries the same version number as the new one, so whichever the user
            // picks keeps the task's existing version.
            calversionDataMap.put("calVersionNo", calVersionNo);
            // diffMap is expected to use the keys diffFormula and diffGrade, which are the only
            // keys buildConfirmMessage reads.
            Map<String, String> diffMap = calService.checkCalVersionDiff(versionColl, formulaAndGradeMap);
            // Stored and current versions agree, so the current info is cached and no prompt is
            // needed.
            if (diffMap.size() == 0) {
                calService.cacheVersionData(versionData, formulaAndGradeMap, false);
                return null;
            } else {
                // On a difference nothing goes through cacheVersionData; both the new and the old
                // info are parked in versionData under these two keys, and the returned text is
                // for the user to confirm which one applies.
                versionData.put("formula_grade_cachekey", formulaAndGradeMap);
                versionData.put("formula_grade_verionold", calversionDataMap);
                return buildConfirmMessage(diffMap);
            }
        }

    }

    /**
     * Appends the differing formulas and/or grades to a fixed header; for example diffFormula "F1"
     * with no diffGrade gives the header followed by the formula line with F1. If both entries are
     * empty, only the header is returned.
     */
    private static String buildConfirmMessage(Map<String, String> diffMap) {
        String msg = ResManager.loadKDString("有如下计算元素产生新版本，是否应用新版本参与计算。", "HSASCalTableList_128",
                "swc-hsas-formplugin", new Object[0]);
        if (SWCStringUtils.isNotEmpty(diffMap.get("diffFormula")) && SWCStringUtils
                .isNotEmpty(diffMap.get("diffGrade"))) {
            String msg1 = ResManager.loadKDString("计算公式：{0},数据分级：{1}", "CalConfirmPlugin_14", "swc-hsas-formplugin",
                    new Object[0]);
            msg += MessageFormat.format(msg1, diffMap.get("diffFormula"), diffMap.get("diffGrade"));
        } else if (SWCStringUtils.isNotEmpty(diffMap.get("diffFormula"))) {
            String msg2 = ResManager.loadKDString("计算公式：{0}", "CalConfirmPlugin_12", "swc-hsas-formplugin", new Object[0]);
            msg += MessageFormat.format(msg2, diffMap.get("diffFormula"));
        } else if (SWCStringUtils.isNotEmpty(diffMap.get("diffGrade"))) {
            String msg3 = ResManager.loadKDString("数据分级：{0}", "CalConfirmPlugin_13", "swc-hsas-formplugin", new Object[0]);
            msg += MessageFormat.format(msg3, diffMap.get("diffGrade"));
        }
        return msg;
    }

    /**
     * Runs the calculation for the task's persons using the version chosen earlier and returns the
     * service's result map, enriched with task details.
     */
    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask, Map<String, Object> versionData,
            Map<String, String> calModeMap, boolean resultCheck, String batchnum, String cacheUUID) throws Exception {
        CalTableCalService calService = new CalTableCalService();
        Long calPayRollTaskId = calPayRollTask.getCalPayRollTaskId();
        // 核算人员
        List<Long> calPersonIds = calPayRollTask.getCalPersons();
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // A missing TAXITEMSCHEMEVID becomes null rather than failing, while salaryItemCount below
        // is parsed with Integer.valueOf and must be present and numeric.
        Long taxItemSchemeVid = operationParam.get("TAXITEMSCHEMEVID") == null ? null :
                Long.valueOf(operationParam.get("TAXITEMSCHEMEVID"));
        Map<String, Object> map = calService
                .cal(calPersonIds, calPayRollTaskId, operationParam.get("calType"),
                        Integer.valueOf(operationParam.get("salaryItemCount")),
                        versionData.get("calVersionNo").toString(), calModeMap, taxItemSchemeVid, resultCheck,
                        DefaultCalPersonSplit.getInstance(), batchnum, cacheUUID);
        // The person list is taken out of the result so it is not returned to the caller; instead
        // it replaces the task's own person list.
        List<Long> calPersonIdList = (List<Long>) map.remove("calpersonidList");
        calPayRollTask.setCalPersons(calPersonIdList);

        map.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
        map.put("calTaskName", calPayRollTask.getName());
        // starttime is stamped after cal has returned, so it records when the call finished rather
        // than when it began.
        map.put("starttime", new Date());
        // 返回计算类型
        map.put("calType", operationParam.get("calType"));
        return map;
    }

    // 收集人员信息
    public static Map<Long, DynamicObject> collectPersonInfoMap(List<Long> calPersonIdList,
            Map<Long, Long> salaryFilePersonIndexRelMap,
            Map<Long, Long> salaryFileCalPersonRelMap,
            List<Long> needTaxCalIdList) {
        // Fills the two relation maps passed in as out-parameters, but only for persons listed in
        // needTaxCalIdList, and returns one calculation person row per personindexid.
        logger.info("begin collectPersonInfoMap");
        // Empty input returns an empty map and leaves both relation maps untouched, so every later
        // licence stage sees no persons.
        if (CollectionUtils.isEmpty(calPersonIdList)) {
            return new HashMap<>(0);
        }
        // One helper serves both queries; its entity is switched to hsas_personhr after the first
        // query.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // 1.查询核算人员的薪资档案及人员信息
        DynamicObjectCollection calPersons = helper.queryOriginalCollection(
                "id,salaryfile.id,salaryfile.person.id,salaryfile.paystatus,salaryfile.employee.empnumber,salaryfile.employee.showname",
                new QFilter[]{new QFilter("id", "in", calPersonIdList)});
        // If none of the ids match a calculation person, nothing further is queried.
        if (CollectionUtils.isEmpty(calPersons)) {
            return new HashMap<>(0);
        }
        List<Long> personIdList = calPersons.stream().map(calPerson -> calPerson.getLong("salaryfile.person.id")).collect(
                Collectors.toList());
        helper.setEntityName("hsas_personhr");
        // 2.查询人员对应的personindexid
        DynamicObjectCollection personhrs = helper
                .queryOriginalCollection("id,personindexid", new QFilter[]{new QFilter("id", "in", personIdList)});
        if (CollectionUtils.isEmpty(personhrs)) {
            return new HashMap<>(0);
        }
        // Maps person id to personindexid so the loop below can translate each calculation
        // person's person id.
        Map<Long, Long> personHrIndexMap = personhrs.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("personindexid")));
        Map<Long, DynamicObject> personhrMap = new HashMap<>(personhrs.size());
        Long personIndexId = null;
        Long personId = null;
        // 3.按personindexid归集核算人员
        for (DynamicObject calPerson : calPersons) {
            personId = calPerson.getLong("salaryfile.person.id");
            personIndexId = personHrIndexMap.get(personId);
            // Only the first row seen for a personindexid is kept. For example, calculation
            // persons 11 and 12 whose salary files both lead to personindexid 900 give {900 -> row
            // 11}, so one natural person is checked once.
            if (!personhrMap.containsKey(personIndexId)) {
                personhrMap.put(personIndexId, calPerson);
            }
            // Only persons in tax-enabled tasks feed the salary-file relations that
            // filterNoTaxFileData later walks.
            if (needTaxCalIdList.contains(calPerson.getLong("id"))) {
                // 4.薪资档案ID -> personindexid
                salaryFilePersonIndexRelMap.put(calPerson.getLong("salaryfile.id"), personIndexId);
                // 5.核算人员ID -> 薪资档案ID
                salaryFileCalPersonRelMap.put(calPerson.getLong("id"), calPerson.getLong("salaryfile.id"));
            }
        }
        logger.info("end collectPersonInfoMap");
        return personhrMap;
    }

    /**
     * Keeps the tasks whose openTaxCal equals "1" and, as a side effect, appends their persons to
     * needTaxCalIdList.
     */
    private static List<CalPayRollTask> getNeedTaxCalDataMap(List<CalPayRollTask> validDatas,
            List<Long> needTaxCalIdList) {
        List<CalPayRollTask> taxCalTaskDataList = new ArrayList<>(validDatas.size());
        for (CalPayRollTask task : validDatas) {
            // 只有开启了个税计算的国家/地区才处理
            if (!"1".equals(task.getOpenTaxCal())) {
                continue;
            }
            taxCalTaskDataList.add(task);
            // A person in two tax-enabled tasks is added twice; later this list is only used for
            // contains checks, so duplicates do not change results.
            needTaxCalIdList.addAll(task.getCalPersons());
        }
        return taxCalTaskDataList;
    }

    /**
     * 许可校验<br>
     * 1.校验人员是否存在许可明细<br>
     * 2.校验许可<br>
     * 3.对开启个税计算的核算任务，调用个税服务进行许可校验并记录无个税档案及个税档案未审核的人员
     *
     * @param calPersonIdList 核算人员ID集合
     * @param validDatas      核算任务集合
     * @return 校验结果
     */
    public static Map<String, Object> checkCert(List<Long> calPersonIdList, List<CalPayRollTask> validDatas) {
        // Stages run in order and the first failing stage's map is returned as is; messages that
        // do not block are gathered in resultMap and merged into the final result.
        logger.info("begin checkCert");
        // Holds the latest stage result; after the tax loop it is the map from the last country
        // checked.
        Map<String, Object> result;
        try {
            //薪资档案Id -> personindexid
            Map<Long, Long> salaryFilePersonIndexRelMap = new HashMap<>(calPersonIdList.size());
            //核算人员Id -> 薪资档案Id
            Map<Long, Long> salaryFileCalPersonRelMap = new HashMap<>(calPersonIdList.size());
            //需要计算个税的核算人员ID
            List<Long> needTaxCalIdList = new ArrayList<>(16);
            //获取已开启个税的核算任务集合
            List<CalPayRollTask> taxCalTaskDataList = getNeedTaxCalDataMap(validDatas, needTaxCalIdList);
            //获取人员信息与ID转换
            Map<Long, DynamicObject> personMap = collectPersonInfoMap(calPersonIdList, salaryFilePersonIndexRelMap,
                    salaryFileCalPersonRelMap, needTaxCalIdList);
            //personindexid集合
            List<Long> pidList = new ArrayList<>(personMap.keySet());
            // Filled by checkCertDetail with the personindexids that have a licence detail; only
            // these are passed to verifyCert.
            List<Long> existPidList = new ArrayList<>(pidList.size());
            //1.校验人员是否存在许可明细
            result = checkCertDetail(personMap, pidList, existPidList);
            // Fails when any person without a licence detail is not stopped from pay; that map
            // already carries msg, msgType and isCurrentView.
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return result;
            }
            //存储提示信息的内容
            Map<String, Object> resultMap = new HashMap<>(3);
            //2.校验许可
            Map<String, Object> calCertResult = SWCCertCommonHelper.verifyCert("/UHMBBGZQ65X",
                    "hsas_calpayrolltask", existPidList);
            //生成结果
            result = handleCheckCertResult(calCertResult, resultMap);
            // handleCheckCertResult also records any non-blocking message from verifyCert into
            // resultMap before the tax stage adds its own.
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return result;
            }
            // 仅当核算任务开启了个税计算时，才校验个税档案
            if (taxCalTaskDataList.size() > 0) {
                // 核算任务ID -> 无个税档案核算人员
                Map<Long, List<Long>> noTaxFileTaskMap = new HashMap<>(16);
                //核算任务ID -> 个税档案未审核的核算人员
                Map<Long, List<Long>> noAuditTaxFileMap = new HashMap<>(16);
                //国家/地区ID -> 需要校验的personindexid
                Map<Long, List<Long>> countryMap = filterNoTaxFileData(salaryFilePersonIndexRelMap, salaryFileCalPersonRelMap,
                        taxCalTaskDataList, noTaxFileTaskMap, noAuditTaxFileMap);
                // Rebuilt for each country, since each call sends one country and its
                // personindexids.
                Map<String, Object> params = null;
                // 对每个国家/地区分别校验
                for (Map.Entry<Long, List<Long>> entry : countryMap.entrySet()) {
                    // A country can end up with an empty list when all its persons lacked a usable
                    // tax file; the service is not called for it.
                    if (entry.getValue().size() == 0) {
                        continue;
                    }
                    //1.调用个税服务进行许可校验
                    params = new HashMap<>(2);
                    params.put("countryid", entry.getKey());
                    params.put("data", entry.getValue());
                    printLog("checkCertInSIT request=>", params);
                    // The response's data entry must have the same shape as verifyCert's result,
                    // an isforbidden flag plus a msg map, because both go through
                    // handleCheckCertResult.
                    Map<String, Object> taxResult = (Map<String, Object>) SWCMServiceUtils
                            .invokeSITService("sitbs", "ISITBSService",
                                    "checkCertInSIT", new Object[]{params});
                    printLog("checkCertInSIT respones=>", taxResult);
                    //2.处理校验结果
                    result = handleCheckCertResult((Map<String, Object>) taxResult.get("data"), resultMap);
                    // The first forbidden country ends the check, and messages already collected
                    // from earlier countries are not returned.
                    if (!Boolean.TRUE.equals(result.get("success"))) {
                        return result;
                    }
                }
                // 缓存无个税档案及个税档案未审核的人员
                ISWCAppCache appCache = null;
                // Lists built by filterNoTaxFileData, looked up per task so later calculation
                // steps can read them from the task's cache.
                List<Long> noTaxFileList = null;
                List<Long> noAuditTaxFileList = null;
                for (CalPayRollTask task : taxCalTaskDataList) {
                    // Each task has its own cache under caltask_notaxfile_ plus the task id.
                    appCache = SWCAppCache.get(String.format("caltask_notaxfile_%s", task.getCalPayRollTaskId()));
                    noTaxFileList = noTaxFileTaskMap.get(task.getCalPayRollTaskId());
                    noAuditTaxFileList = noAuditTaxFileMap.get(task.getCalPayRollTaskId());
                    // A list is stored only when it has entries; when a list is empty, anything
                    // cached under that entry earlier is left as it is.
                    if (!SWCListUtils.isEmpty(noTaxFileList)) {
                        appCache.put("noTaxFileList", noTaxFileList);
                    }
                    if (!SWCListUtils.isEmpty(noAuditTaxFileList)) {
                        appCache.put("noAuditTaxFileList", noAuditTaxFileList);
                    }
                }
            }
            // 处理展示内容
            List<String> messageList = (List<String>) resultMap.get("messageList");
            // messageList exists only when some stage asked to show a message that did not block
            // calculation.
            if (!CollectionUtils.isEmpty(messageList)) {
                // Messages are joined with newlines into msg, while the list itself is also
                // returned for callers that need the separate texts.
                StringBuilder sb = new StringBuilder();
                for (String message : messageList) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(message);
                }
                // result is the last success map, so adding these keys keeps success TRUE while
                // still carrying the message.
                result.put("msg", sb.toString());
                result.put("messageList", messageList);
                // FALSE makes handlePrompts show the message on the parent view rather than the
                // current one.
                result.put("isCurrentView", Boolean.FALSE);
                // The error style applies only when the most severe message asked for type "1";
                // anything else is shown as a tip.
                result.put("msgType", SWCStringUtils.equals((String) resultMap.get("showMessageType"), "1") ? "1" : "2");
                result.put("infoType", resultMap.get("infoType"));
            }
        } catch (Exception exception) {
            // Any failure, including KDBizException from the tax file query, becomes a failed
            // result instead of propagating to the caller.
            logger.error("checkCert error", exception);
            return getExceptionResult(exception);
        }
        logger.info("end checkCert");
        return result;
    }

    /**
     * Builds an error result shown on the current view; an exception without a message gets a
     * generic localized text.
     */
    private static Map<String, Object> getExceptionResult(Exception exception) {
        Map<String, Object> exceptionResult = new HashMap<>(4);
        String errorMsg = exception.getMessage();
        if (SWCStringUtils.isEmpty(errorMsg)) {
            errorMsg = ResManager.loadKDString("未知异常，请联系管理员处理。", "CalHelper_1",
                    "swc-hsas-business", new Object[0]);
        }
        exceptionResult.put("msg", errorMsg);
        exceptionResult.put("msgType", "1");
        exceptionResult.put("success", Boolean.FALSE);
        exceptionResult.put("isCurrentView", Boolean.TRUE);
        return exceptionResult;
    }


    /**
     * Serialization errors are logged rather than thrown, so logging a request or response never
     * interrupts the licence check.
     */
    public static void printLog(String msg, Object obj) {
        try {
            logger.info(msg + SWCJSONUtils.toString(obj));
        } catch (Exception e) {
            logger.error(msg, e);
        }
    }


    /**
     * 获取薪资档案与个税档案的关联关系Map<薪资档案ID,List<个税档案ID>>
     *
     * @param salaryTaxFileRelList 薪资档案与个税档案关联数据
     * @return 关联关系
     */
    private static Map<Long, List<Long>> getSalaryTaxFileRelMap(DynamicObjectCollection salaryTaxFileRelList) {
        // Groups tax file ids by salary file id; rows (s1,t1), (s1,t2), (s2,t3) give {s1:[t1,t2],
        // s2:[t3]}.
        Map<Long, List<Long>> salaryTaxFileRelMap = new HashMap<>(salaryTaxFileRelList.size());
        List<Long> taxFileIdList = null;
        for (DynamicObject obj : salaryTaxFileRelList) {
            taxFileIdList = salaryTaxFileRelMap.get(obj.getLong("salaryfile.id"));
            if (taxFileIdList == null) {
                taxFileIdList = new ArrayList<>(10);
                salaryTaxFileRelMap.put(obj.getLong("salaryfile.id"), taxFileIdList);
            }
            taxFileIdList.add(obj.getLong("taxfile"));
        }
        return salaryTaxFileRelMap;
    }

    /**
     * Works out, per country/region, the personindexids whose tax files need a licence check.
     * Along the way it records, per task, the persons with no usable tax file and those whose tax
     * files are not audited.
     */
    private static Map<Long, List<Long>> filterNoTaxFileData(Map<Long, Long> salaryFilePersonIndexRelMap,
            Map<Long, Long> salaryFileCalPersonRelMap,
            List<CalPayRollTask> taxCalTaskDataList,
            Map<Long, List<Long>> noTaxFileTaskMap,
            Map<Long, List<Long>> noAuditTaxFileMap) {
        // Country/region id mapped to the personindexids to send to checkCertInSIT.
        Map<Long, List<Long>> countryMap = new HashMap<>(16);
        //薪资档案与个税档案关联数据
        DynamicObjectCollection salaryTaxFileRelList = getSalaryTaxFileRelData(
                salaryFilePersonIndexRelMap.keySet());
        //存在个税档案的薪资档案Id->个税档案ID
        Map<Long, List<Long>> salaryTaxFileRelMap = getSalaryTaxFileRelMap(salaryTaxFileRelList);
        //生成个税档案查询集合 List{"regionId":国家ID,"taxFileId":个税档案ID}
        List<Map<String, Object>> dataList = getDataList(taxCalTaskDataList, salaryTaxFileRelMap, salaryFileCalPersonRelMap);
        //调用服务 获取个税档案的信息
        Map<Long, Map<String, Object>> taxFileMap = queryTaxFileInfo(dataList);
        //临时薪资档案Id
        Long salaryFileId = null;
        //临时个税档案ID集合
        List<Long> taxFileIdList = null;
        // 当前国家/地区下需要校验的personindexid
        List<Long> tempList = null;
        // Per-task lists are read with getOrDefault and put back after the loop, so a task id that
        // appears twice keeps adding to the same list.
        List<Long> noTaxFileList = null;
        List<Long> noAuditTaxFileList = null;
        //1.遍历核算任务 -> 格式化数据
        for (CalPayRollTask task : taxCalTaskDataList) {
            // Tasks without a person list contribute nothing to any map.
            if (task.getCalPersons() == null) {
                continue;
            }
            // Tasks in the same country share one list, so the duplicate check below spans tasks
            // as well as persons.
            tempList = countryMap.getOrDefault(task.getCountryId(), new ArrayList<>(10));
            noTaxFileList = noTaxFileTaskMap.getOrDefault(task.getCalPayRollTaskId(), new ArrayList<>(10));
            noAuditTaxFileList = noAuditTaxFileMap.getOrDefault(task.getCalPayRollTaskId(), new ArrayList<>(10));
            //2.遍历当前核算任务中所有的核算人员
            for (Long calPersonId : task.getCalPersons()) {
                //获取本核算人员所关联的薪资档案Id
                salaryFileId = salaryFileCalPersonRelMap.get(calPersonId);
                //获取本核算人员所关联的个税档案集合
                taxFileIdList = salaryTaxFileRelMap.get(salaryFileId);
                // A person whose salary file is not among the keys of salaryTaxFileRelMap,
                // including one the relation query did not return, counts as having no tax file.
                if (SWCListUtils.isEmpty(taxFileIdList)) {
                    noTaxFileList.add(calPersonId);
                    continue;
                }
                //不存在已审核且有效的个税档案时不校验
                if (!isNeedCheckCert(taxFileIdList, taxFileMap, noAuditTaxFileList, calPersonId, noTaxFileList)) {
                    // isNeedCheckCert has already added the person to the not-audited or
                    // no-tax-file list when it returns false.
                    continue;
                }
                // personindexid已经存在，跳过
                if (tempList.contains(salaryFilePersonIndexRelMap.get(salaryFileId))) {
                    // Each personindexid is sent at most once per country.
                    continue;
                }
                // 需要调接口校验该人员，并放到tempList中
                tempList.add(salaryFilePersonIndexRelMap.get(salaryFileId));
            }
            // Written back so that a new list created by getOrDefault is kept.
            countryMap.put(task.getCountryId(), tempList);
            noTaxFileTaskMap.put(task.getCalPayRollTaskId(), noTaxFileList);
            noAuditTaxFileMap.put(task.getCalPayRollTaskId(), noAuditTaxFileList);
        }
        return countryMap;
    }

    /**
     * Decides per person from all of their tax files, in a fixed priority. Any audited file not
     * stopped returns true and lists nothing, even if other files are unaudited or missing.
     * Otherwise any unaudited file puts the person on noAuditTaxFileList, and failing that any
     * missing file puts them on noTaxFileList. Files that are only stopped give false with no
     * listing. Example: t1 not "C" and t2 absent from taxFileMap adds the person to
     * noAuditTaxFileList only.
     */
    private static boolean isNeedCheckCert(List<Long> taxFileIdList, Map<Long, Map<String, Object>> taxFileMap,
            List<Long> noAuditTaxFileList,
            Long calPersonId, List<Long> noTaxFileList) {
        Map<String, Object> taxFileInfoMap = null;
        boolean isNeedCheck = false, isNotAudit = false, isNoTaxFile = false;
        for (Long taxFileId : taxFileIdList) {
            taxFileInfoMap = taxFileMap.get(taxFileId);
            // The service returned nothing for this id, so it is treated as a missing tax file.
            if (taxFileInfoMap == null) {
                isNoTaxFile = true;
                continue;
            }
            // Only status "C" counts as audited here.
            if (!"C".equals(taxFileInfoMap.get("status"))) {
                isNotAudit = true;
                continue;
            }
            if (TAXSTATUS_STOP.equals(taxFileInfoMap.get("taxstatus"))) {
                continue;
            }
            isNeedCheck = true;
        }
        // 只要有一个个税档案已审核且有效，就需要校验
        if (isNeedCheck) {
            return true;
        }
        //存在未审核的个税档案时，将该核算人员加入到个税档案未审核名单
        if (isNotAudit) {
            noAuditTaxFileList.add(calPersonId);
            return false;
        }
        //存在未查询到个税档案的核算人员
        if (isNoTaxFile) {
            noTaxFileList.add(calPersonId);
        }
        return false;
    }

    /**
     * 生成个税档案查询参数，按国家/地区与个税档案ID去重
     *
     * @param taxCalTaskDataList 核算任务
     * @param salaryTaxFileRelMap  薪资档案与个税档案的关联关系Map<薪资档案ID,List<个税档案ID>>
     * @param salaryFileCalPersonRelMap 核算人员ID -> 薪资档案ID
     * @return 查询参数集合
     */
    private static List<Map<String, Object>> getDataList(List<CalPayRollTask> taxCalTaskDataList,
            Map<Long, List<Long>> salaryTaxFileRelMap,
            Map<Long, Long> salaryFileCalPersonRelMap) {
        // Builds one request entry per distinct country and tax file pair; two tasks in the same
        // country whose persons share tax file t5 send t5 once.
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        //临时薪资档案ID
        Long salaryFileId = null;
        //临时个税档案ID集合
        List<Long> taxFileIdList = null;
        Map<String, Object> tempMap = null;
        Set<String> countryTaxFileSet = new HashSet<>(16);
        //1.按照核算任务依次遍历其对应的核算人员
        for (CalPayRollTask task : taxCalTaskDataList) {
            if (task.getCalPersons() == null) {
                continue;
            }
            //2.遍历当前核算任务中所有的核算人员
            for (Long calPersonId : task.getCalPersons()) {
                //获取本核算人员所关联的薪资档案Id
                salaryFileId = salaryFileCalPersonRelMap.get(calPersonId);
                //获取本核算人员所关联的个税档案集合
                taxFileIdList = salaryTaxFileRelMap.get(salaryFileId);
                if (SWCListUtils.isEmpty(taxFileIdList)) {
                    continue;
                }
                for (Long taxFileId : taxFileIdList) {
                    // 已经存在国家地区、个税档案Id的数据跳过
                    if (!countryTaxFileSet.add(task.getCountryId() + "@;@" + taxFileId)) {
                        continue;
                    }
                    tempMap = new HashMap<>(2);
                    tempMap.put("regionId", task.getCountryId());
                    tempMap.put("taxFileId", taxFileId);
                    dataList.add(tempMap);
                }
            }
        }
        return dataList;
    }

    private static Map<Long, Map<String, Object>> queryTaxFileInfo(
            List<Map<String, Object>> dataList) {
        // With nothing to ask, no service call is made and the empty result makes every
        // relation-backed tax file count as missing in isNeedCheckCert.
        if (dataList == null || dataList.size() == 0) {
            return new HashMap<>(0);
        }
        //存储调用接口参数
        Map<String, Object> request = new HashMap<>(6);
        // Only the two properties isNeedCheckCert reads are requested.
        Set<String> propsSet = new HashSet<>(2);
        propsSet.add("status");
        propsSet.add("taxstatus");
        request.put("data", dataList);
        request.put("props", propsSet);
        request.put("includeStop", Boolean.TRUE);
        request.put("useHis", 1);
        request.put("includeAbandon", 0);
        request.put("dataStatus", 0);
        logger.info("findPropOfTaxFile start,request=>{}", request.toString());
        //调用个税服务接口
        Map<String, Object> response = null;
        // Call failures are rethrown as a KDBizException with a localized text, which checkCert
        // turns into an error result.
        try {
            response = (Map<String, Object>) SWCMServiceUtils
                    .invokeSITService("iit", "IndividualTaxFileService",
                            "findPropOfTaxFile", new Object[]{request});
        } catch (Exception ex) {
            logger.error("findPropOfTaxFile error.", ex);
            throw new KDBizException(ResManager.loadKDString("调用个税个税档案信息查询接口失败。",
                    "CalHelper_1", "swc-hsas-business", new Object[0]));
        }
        if (response == null) {
            logger.error("findPropOfTaxFile response is null");
            throw new KDBizException(ResManager.loadKDString("调用个税个税档案信息查询接口返回值为空。",
                    "CalHelper_2", "swc-hsas-business", new Object[0]));
        }
        //打印返回的个税档案集合
        logger.info("findPropOfTaxFile end,response=>{}", response.toString());
        // The service reports its own failures through success and message; its message becomes
        // the exception text.
        if (!(Boolean) response.get("success")) {
            throw new KDBizException((String) response.get("message"));
        }
        //获取个税档案集合
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) response.get("data");
        if (data == null) {
            throw new KDBizException(ResManager.loadKDString("调用个税个税档案信息查询接口返回值为空。",
                    "CalHelper_2", "swc-hsas-business", new Object[0]));
        }
        return data;
    }

    /**
     * Returns only relations with status "C"; a null query result becomes an empty collection so
     * getSalaryTaxFileRelMap can iterate without a null check.
     */
    private static DynamicObjectCollection getSalaryTaxFileRelData(Set<Long> fileIdSet) {
        // 查询已审核的薪资档案与个税档案关联关系
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        String fields = "salaryfile.id,taxfile";
        QFilter filter = new QFilter("salaryfile.id", "in", fileIdSet);
        filter.and("status", "=", "C");
        DynamicObjectCollection data = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (data == null) {
            return new DynamicObjectCollection();
        }
        return data;
    }

    /**
     * Turns a licence check result into a stage result and merges any non-blocking message into
     * resultMap by severity. The input must carry a msg map and an isforbidden flag.
     */
    private static Map<String, Object> handleCheckCertResult(Map<String, Object> certResult,
            Map<String, Object> resultMap) {
        Map<String, Object> result = new HashMap<>(4);
        Map<String, Object> msg = (Map<String, Object>) certResult.get("msg");
        Boolean isForbidden = (Boolean) certResult.get("isforbidden");
        // showMessage arrives as a string; only "true", ignoring case, enables the message.
        boolean needShowMessage = Boolean.parseBoolean((String) msg.get("showMessage"));
        String message = (String) msg.get("message");
        String showMessageType = (String) msg.get("showMessageType");
        String infoType = (String) msg.get("infoType");
        // A forbidden result fails at once and is shown on the current view; resultMap is left
        // unchanged.
        if (isForbidden) {
            result.put("msg", message);
            result.put("msgType", SWCStringUtils.equals(showMessageType, "1") ? "1" : "2");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        } else {
            if (needShowMessage) {
                // Compares the stored level with the incoming one. Stored WARNING (2) against
                // incoming EXCEED (3) gives a negative result, so the list restarts with only the
                // EXCEED message. Incoming NORMAL (1) against WARNING gives a positive result and
                // is dropped. Before any message is stored the stored type is null, so the first
                // message always starts the list.
                int compareResult = compareInfoLevel((String) resultMap.get("infoType"), infoType);
                if (compareResult < 0) {
                    resultMap.put("showMessageType", showMessageType);
                    resultMap.put("infoType", infoType);
                    List<String> messageList = new ArrayList<>(10);
                    messageList.add(message);
                    resultMap.put("messageList", messageList);
                } else if (compareResult == 0) {
                    // Equal severity appends the message unless the same text is already listed.
                    List<String> messageList = (List<String>) resultMap
                            .getOrDefault("messageList", new ArrayList<>(10));
                    if (!messageList.contains(message)) {
                        messageList.add(message);
                        resultMap.put("messageList", messageList);
                    }
                }
            }
            // Success is reported even when the message was dropped for being less severe.
            result.put("success", Boolean.TRUE);
        }
        return result;
    }

    /**
     * Passes when every person in personMap either has a licence detail or has salary file
     * paystatus "0". As a side effect it fills existPidList, which the caller uses for the next
     * stage.
     */
    private static Map<String, Object> checkCertDetail(Map<Long, DynamicObject> personMap, List<Long> pidList,
            List<Long> existPidList) {
        Map<String, Object> result = new HashMap<>(4);
        logger.info("checkCertDetail begin");
        // Copied so that removing found ids does not change the caller's pidList.
        List<Long> unExistPidList = new ArrayList<>(pidList);
        // 查询已存在许可明细的人员
        DynamicObject[] certDetails = SWCCertCommonHelper.queryCertDetail(
                "/UHMBBGZQ65X",
                "hsas_calpayrolltask", pidList);
        if (certDetails != null && certDetails.length != 0) {
            existPidList.addAll(Arrays.stream(certDetails).map(certDetail -> certDetail.getLong("pid")).collect(Collectors.toList()));
        }
        //剩余为不存在许可明细的人员
        unExistPidList.removeAll(existPidList);
        // Everyone has a licence detail, so no group name is looked up and no person is inspected.
        if (unExistPidList.size() == 0) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        // 不存在许可明细的人员需要校验发放状态（停发人员不校验）
        String groupId = HRCertCommonHelper
                .getGroupIdByBizObjID("/UHMBBGZQ65X", "hsas_calpayrolltask");
        // The licence group name is inserted into each error message.
        String groupName = HRCertCommonHelper.getGroupName(groupId);
        int errorCount = 0;
        String singleMsg = null;
        StringBuilder messageBuilder = new StringBuilder();
        for (Map.Entry<Long, DynamicObject> personEntry : personMap.entrySet()) {
            DynamicObject calPerson = personEntry.getValue();
            if (!unExistPidList.contains(personEntry.getKey())) {
                // 已存在许可明细的人员
                continue;
            }
            // paystatus为0的停发人员不校验
            if (!SWCStringUtils.equals("0", calPerson.getString("salaryfile.paystatus"))) {
                // 两个及两个以上的错误，以弹窗显示
                errorCount++;
                // Messages are separated by <br/> because the multi-error text is shown as HTML in
                // the modal form.
                if (messageBuilder.length() > 0) {
                    messageBuilder.append("<br/>");
                }
                String msg = ResManager
                        .loadKDString("{0}（{1}）：{2}许可校验异常，无法计算，请联系系统管理员确认许可信息。",
                                "CalHelper_0", "swc-hsas-business", new Object[0]);
                // Fills in the employee's display name, employee number and the licence group
                // name.
                msg = MessageFormat.format(msg, calPerson.getString("salaryfile.employee.showname"),
                        calPerson.getString("salaryfile.employee.empnumber"), groupName);
                // Keeps the unescaped text of the latest error; it is used only when exactly one
                // error occurs.
                singleMsg = msg;
                // Each message is escaped before joining, so names containing < or & show as text
                // inside the HTML result form.
                messageBuilder.append(escapeHtml(msg));
            }
        }
        // Zero errors pass; one error is an error notification (msgType "1"); two or more use
        // msgType "3", which handlePrompts shows as a modal form.
        if (errorCount == 0) {
            result.put("success", Boolean.TRUE);
        } else if (errorCount == 1) {
            result.put("msg", singleMsg);
            result.put("msgType", "1");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        } else {
            result.put("msg", messageBuilder.toString());
            result.put("msgType", "3");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        }
        logger.info("checkCertDetail end");
        return result;
    }

    /**
     * & is replaced first so the entities added by later replacements are not escaped again; "A<B"
     * becomes "A&lt;B".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Builds a modal result form whose errorMsg is the message wrapped in a scrolling div.
     */
    public static FormShowParameter getOperationResultParameter(String message) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsbp_operationresult");
        parameters.setShowTitle(false);
        StringBuilder buf = new StringBuilder();
        buf.append(
                "<div style='overflow:auto;text-align:left;margin-top: 40px;word-wrap:break-word;word-break:break-all;width:100%;font-size:12px'>");
        // The message is appended without escaping, so any markup in it is rendered.
        buf.append(message).append("<br/>");
        parameters.setCustomParam("hasMore", Boolean.FALSE);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", null);
        return parameters;
    }

    /**
     * Orders two info types by infoLevelMap rank. An empty or unknown first type gives -1 whatever
     * the second is, so compareInfoLevel(null, "WARNING") is -1. Otherwise an empty or unknown
     * second type gives 1, so ("WARNING", null) is 1. ("EXCEED", "WARNING") compares 3 with 2 and
     * gives 1.
     */
    public static int compareInfoLevel(String infoType1, String infoType2) {
        Integer infoLevel1 = infoLevelMap.get(infoType1);
        Integer infoLevel2 = infoLevelMap.get(infoType2);
        if (SWCStringUtils.isEmpty(infoType1) || infoLevel1 == null) {
            return -1;
        } else if (SWCStringUtils.isEmpty(infoType2) || infoLevel2 == null) {
            return 1;
        }
        return infoLevel1.compareTo(infoLevel2);
    }

    /**
     * 生成申报号，编码根据当前时间生成yyyyMMddHHmmss
     */
    public static String getReportNum() {
        String reportNum = null;
        Date data = new Date();
        // The format has one-second precision, so two calls within the same second return the same
        // number.
        reportNum = DateUtils.formatDate(data, "yyyyMMddHHmmss");
        return reportNum;
    }

    /**
     * Returns id and calstatus of the task's calculation persons that are not held as stop-pay and
     * are in one of the listed states.
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIdList, Boolean enableTax,
            Long calTaskId, QFilter authFilter) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus";
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        // A null or empty id list adds no id condition, so every qualifying person of the task is
        // returned.
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            qFilter.and("id", "in", calPersonIdList);
        }
        // The optional authFilter is ANDed in, narrowing the result further.
        if (authFilter != null) {
            qFilter.and(authFilter);
        }
        qFilter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        // Persons in any state not listed, such as cancelling, are left out of the result.
        String[] calStatusArray = {CalStateEnum.UNCAL.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
                CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(),
                CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode()};
        qFilter.and("calstatus", "in", calStatusArray);
        return calPersonHelper.queryOriginalCollection(fields, new QFilter[]{qFilter});
    }

    /**
     * 分组计算状态计数
     *
     * @param calPersonDataList 核算人员数据
     * @param operationParam    操作参数，写入各状态计数
     */
    public static void groupByCalStatusForCalPerson(DynamicObjectCollection calPersonDataList,
            Map<String, String> operationParam) {
        // 初始化计数
        String calState = null;
        int unCalState = 0;
        int partialCaledState = 0;
        int errorState = 0;
        int caledState = 0;
        // 按计算状态分组计数
        for (DynamicObject calPerson : calPersonDataList) {
            // Persons whose status matches none of the branches below are not counted.
            calState = calPerson.getString("calstatus");
            if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                unCalState++;
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                partialCaledState++;
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.PUSHTAX_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.PULLTAX_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                // Five error states are counted together; UNCAL, PRECAL_ERROR and TAXCAL_ERROR
                // give uncalstate 1 and errorstate 2.
                errorState++;
            } else if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                caledState++;
            }
        }
        // Counts are written as strings and overwrite any earlier values under these keys.
        operationParam.put("uncalstate", String.valueOf(unCalState));
        operationParam.put("partialcaledstate", String.valueOf(partialCaledState));
        operationParam.put("errorstate", String.valueOf(errorState));
        operationParam.put("caledstate", String.valueOf(caledState));
    }

    /**
     * 统一处理提示信息
     *
     * @param result 信息
     * @param view 对于视图
     */
    public static void handlePrompts(Map<String, Object> result, IFormView view) {
        // An empty msg shows nothing, so success maps without msg are ignored.
        String msg = (String) result.get("msg");
        if (SWCStringUtils.isNotEmpty(msg)) {
            // Every result map built in this class that has msg also sets isCurrentView, which is
            // unboxed here.
            boolean isCurrentView = (boolean) result.get("isCurrentView");
            String msgType = (String) result.get("msgType");
            // FALSE shows the message on the parent view, as checkCert does for non-blocking
            // messages.
            IFormView showView = isCurrentView ? view : view.getParentView();
            // "1" shows an error notification, "2" a tip and "3" the modal result form; any other
            // type shows nothing.
            if (SWCStringUtils.equals("1", msgType)) {
                showView.showErrorNotification(msg);
            } else if (SWCStringUtils.equals("2", msgType)) {
                showView.showTipNotification(msg);
            } else if (SWCStringUtils.equals("3", msgType)) {
                showView.showForm(getOperationResultParameter(msg));
            }
            // Pushes the pending action to the parent view so it is shown there.
            if (!isCurrentView) {
                view.sendFormAction(showView);
            }
        }
    }

    /**
     * 缓存核算人员原计算状态，然后将核算人员的状态修改为取消计算中
     *
     * @param calPersonIdList 取消计算的核算人员
     * @param calRecordId 核算批次ID
     */
    public static void cacheAndUpdateCalPersonStatus(List<Long> calPersonIdList, Long calRecordId) {
        // Overwrites each person's status with the cancelling state and records the previous
        // states in the app cache so they can be restored later.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper
                .query("id,calstatus", new QFilter[]{new QFilter("id", "in", calPersonIdList)});
        // When no person is found, nothing is updated or cached.
        if (calPersons.length == 0) {
            return;
        }
        Map<Long, String> calPersonStatusMap = new HashMap<>(calPersons.length);
        // 记录原计算状态并置为取消计算中
        for (DynamicObject calPerson : calPersons) {
            // The old status is recorded before it is overwritten in the same row.
            calPersonStatusMap.put(calPerson.getLong("id"), calPerson.getString("calstatus"));
            calPerson.set("calstatus", CalStateEnum.CANCELCALING.getCode());
        }
        // Statuses are persisted before the map is cached under the batch's SWC_CAL_ cache, in the
        // RECOVER_CALSTATUS_ entry keyed by calRecordId.
        calPersonHelper.update(calPersons);
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        appCache.put(String.format("RECOVER_CALSTATUS_%s", calRecordId), calPersonStatusMap);
    }
}
