/*
 * Static helpers for the salary calculation flow: they build a calculation batch record, read a
 * calculation rule's formula entries, and pick the formula and data grade versions that are valid
 * in a calculation period. They also save a calculation version snapshot. createCalVersion takes a
 * map assembled by its caller and generates a timestamp version number. It then runs three private
 * builders that append tax scheme, formula and data grade rows to one list, which is saved in a
 * single call. The other methods count persons for a task, ask the individual tax service whether
 * a calculation may be rolled back, and test whether a calculation record is still running.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.CollectionUtils;

public class CalTableCalHelper {
    private static final Log logger = LogFactory.getLog(CalTableCalHelper.class);

    public CalTableCalHelper() {
    }

    /**
     * Returns an unsaved hsas_calbatch object whose id is supplied by the caller rather than
     * generated. Creator and modifier are both the current request user. The two timestamps come
     * from separate new Date() calls, so they can differ by a millisecond.
     */
    public static DynamicObject buildCalBatchObj(long recordId, int totalCount, long calbatchId, String calStatus, String calMode) {
        SWCDataServiceHelper calBatchHelper = new SWCDataServiceHelper("hsas_calbatch");
        long user = RequestContext.get().getCurrUserId();
        DynamicObject dataInfo = calBatchHelper.generateEmptyDynamicObject();
        dataInfo.set("record", Long.valueOf(recordId));
        dataInfo.set("totalcount", Integer.valueOf(totalCount));
        dataInfo.set("calstatus", calStatus);
        dataInfo.set("calMode", calMode);
        dataInfo.set("createtime", new Date());
        dataInfo.set("modifytime", new Date());
        dataInfo.set("creator", user);
        dataInfo.set("modifier", user);
        dataInfo.set("id", Long.valueOf(calbatchId));
        return dataInfo;
    }

    /**
     * Queries the rule version by id and returns one row per rule item entry with that entry's
     * formula id, sorted by entry seq ascending so callers see the rule's own formula order.
     */
    public static DynamicObjectCollection getCalRuleFormula(long calRuleHisVid) {
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(calRuleHisVid));
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        String fields = "calruleitementry.formula.id,calruleitementry.seq";
        return calRuleHisHelper.queryOriginalCollection(fields, new QFilter[]{qFilter}, "calruleitementry.seq asc");
    }

    /**
     * A version qualifies when its effective range overlaps the period: it starts on or before
     * calCycleDateEnd and ends on or after calCycleDate. Rows come back newest bsed first, so the
     * loop below keeps one version per formula number, the one with the latest start. For example,
     * if versions of one number start in January and in March and both overlap a March period, the
     * March version is kept.
     */
    public static List<DynamicObject> getFormulaGradeData(Date calCycleDate, Date calCycleDateEnd, List<Long> versionIdList) {
        List<DynamicObject> formulaData = new ArrayList(10);
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("boid", "in", versionIdList);
        filter.and("bsed", "<=", calCycleDateEnd);
        filter.and("bsled", ">=", calCycleDate);
        filter.and("datastatus", "in", Arrays.asList("0", "1", "2"));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,originalexp,boid,name,number,salaryitem.name,dependondatagrade,bsed";
        DynamicObject[] formulaCollection = formulaHelper.query(fields, new QFilter[]{filter}, "bsed desc");
        Set<String> formulaNumberSet = new HashSet(16);
        DynamicObject[] formulaArray = formulaCollection;
        int length = formulaCollection.length;

        for(int i = 0; i < length; ++i) {
            DynamicObject obj = formulaArray[i];
            // Set.add returns false for a number already seen, so only the first row per number,
            // the latest-starting one, is collected.
            if(formulaNumberSet.add(obj.getString("number"))) {
                formulaData.add(obj);
            }
        }

        return formulaData;
    }

    /**
     * Returns every row saved under one version number for one rule version. The datatype field
     * separates the kinds written by createCalVersion: "0" is the tax scheme row, "1" a formula
     * row and "2" a data grade row.
     */
    public static DynamicObjectCollection getCalVersionData(String calVersionNo, Long calRuleVersion) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        filter.and("calrulev", "=", calRuleVersion);
        String selectFields = "calversionno,datatype,formulav.id,formulav.boid,datagradev.id,salaryitemname";
        return helper.queryOriginalCollection(selectFields, new QFilter[]{filter});
    }

    /**
     * Maps formula version ids to their boid values. The result follows query order, not input
     * order. Ids with no matching row add nothing, and two versions of the same formula give the
     * boid twice.
     */
    public static List<Long> getFormulaBaseIdByVid(List<Long> formulaVid) {
        List<Long> formulaBaseIds = new ArrayList(formulaVid.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("id", "in", formulaVid);
        String selectFields = "boid";
        DynamicObjectCollection objs = helper.queryOriginalCollection(selectFields, new QFilter[]{filter});
        Iterator objIterator = objs.iterator();

        while(objIterator.hasNext()) {
            DynamicObject obj = (DynamicObject)objIterator.next();
            formulaBaseIds.add(Long.valueOf(obj.getLong("boid")));
        }

        return formulaBaseIds;
    }

    /**
     * Expects the map to hold dataGradeVMap, formulaMap with formulaDataList, formulabaseMap,
     * formulaVidAndGradeVidMap, taxItemSchVMap and calRuleHisVid. The first three collections and
     * the tax map must not be null, because size() is called on them. Rows are built in a fixed
     * order (tax scheme, formulas, data grades) and saved together.
     */
    public static String createCalVersion(Map<String, Object> formulaAndGradeMap) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_calversion");
        String calversionno = generateCalVersionNo();
        Map<String, Map<String, Object>> dataGradeVMap = (Map)formulaAndGradeMap.get("dataGradeVMap");
        Map<String, Object> formulaMap = (Map)formulaAndGradeMap.get("formulaMap");
        List<Map<String, Object>> formulaHisList = (List)formulaMap.get("formulaDataList");
        Map<Long, Integer> formulabaseMap = (Map)formulaAndGradeMap.get("formulabaseMap");
        Map<Long, List<Long>> formulaVidAndGradeVidMap = (Map)formulaAndGradeMap.get("formulaVidAndGradeVidMap");
        Map<String, String> taxItemSchMap = (Map)formulaAndGradeMap.get("taxItemSchVMap");
        Long calRuleHisVid = (Long)formulaAndGradeMap.get("calRuleHisVid");
        Long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<DynamicObject> calVersions = new ArrayList(formulaHisList.size() + dataGradeVMap.size() + taxItemSchMap.size());
        // The tax scheme row is added only when that map has entries. It always takes index 0.
        if(taxItemSchMap.size() > 0) {
            createTaxItemSchVersion(type, calversionno, taxItemSchMap, calVersions, calRuleHisVid);
        }

        Map updateGradeV;
        Iterator entryIterator;
        Map.Entry entry;
        // keys of a LinkedHashMap may not be Long values, so they are normalized to Long first
        if(formulabaseMap instanceof LinkedHashMap) {
            // For example, a key "1001" becomes 1001L. Without this step, the lookup by a Long
            // boid in createFormulaCalVersion would miss and leave index null.
            updateGradeV = new HashMap(formulabaseMap.size());
            entryIterator = formulabaseMap.entrySet().iterator();

            while(entryIterator.hasNext()) {
                entry = (Map.Entry)entryIterator.next();
                updateGradeV.put(Long.valueOf(String.valueOf(entry.getKey())), entry.getValue());
            }

            createFormulaCalVersion(calVersions, formulaHisList, type, calversionno, calRuleHisVid, updateGradeV, userId, date);
        } else {
            createFormulaCalVersion(calVersions, formulaHisList, type, calversionno, calRuleHisVid, formulabaseMap, userId, date);
        }

        // Grade versions arrive keyed by unique code. They are re-keyed by their "id" entry
        // because createGradeCalVersion looks them up by the grade version ids listed per formula.
        // If two entries share an id, the later one wins.
        Map gradeVidMap = new HashMap(16);
        Iterator gradeIterator = dataGradeVMap.entrySet().iterator();

        while(gradeIterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> singleGradeVMap = (Map.Entry)gradeIterator.next();
            gradeVidMap.put(Long.parseLong(((Map)singleGradeVMap.getValue()).get("id").toString()), singleGradeVMap.getValue());
        }

        // Only keys are normalized here. The list values are passed on as they are, so their
        // elements must already be Long for the cast in createGradeCalVersion.
        if(formulaVidAndGradeVidMap instanceof LinkedHashMap) {
            updateGradeV = new HashMap(formulaVidAndGradeVidMap.size());
            entryIterator = formulaVidAndGradeVidMap.entrySet().iterator();

            while(entryIterator.hasNext()) {
                entry = (Map.Entry)entryIterator.next();
                updateGradeV.put(Long.valueOf(String.valueOf(entry.getKey())), entry.getValue());
            }

            createGradeCalVersion(calVersions, gradeVidMap, type, calversionno, calRuleHisVid, updateGradeV, userId, date);
        } else {
            createGradeCalVersion(calVersions, gradeVidMap, type, calversionno, calRuleHisVid, formulaVidAndGradeVidMap, userId, date);
        }

        // All rows are saved in one call. Nothing is stored before this point, so a failure
        // earlier in the method leaves no partial version.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        helper.save(calVersions.toArray(new DynamicObject[calVersions.size()]));
        // The returned number is the value getCalVersionData filters on to read this snapshot
        // back.
        return calversionno;
    }

    /**
     * Adds a single tax scheme row. The map values are strings: the display name joins name and
     * the raw bsed text with a space. The id must be numeric text, or Long.valueOf throws
     * NumberFormatException.
     */
    private static void createTaxItemSchVersion(MainEntityType type, String calversionno, Map<String, String> taxItemSchMap, List<DynamicObject> calVersions, Long calRuleHisVid) {
        DynamicObject newVersion = (DynamicObject)type.createInstance();
        newVersion.set("calversionno", calversionno);
        newVersion.set("calrulev", calRuleHisVid);
        newVersion.set("index", Integer.valueOf(0));
        newVersion.set("datatype", "0");
        newVersion.set("showname", taxItemSchMap.get("name") + " " + taxItemSchMap.get("bsed"));
        newVersion.set("taxprojschemev", Long.valueOf(taxItemSchMap.get("id")));
        newVersion.set("creator", RequestContext.get().getCurrUserId());
        newVersion.set("modifier", RequestContext.get().getCurrUserId());
        newVersion.set("createtime", new Date());
        newVersion.set("modifytime", new Date());
        calVersions.add(newVersion);
    }

    /**
     * Adds one formula row per formula map. Its index is looked up in formulabaseMap by the
     * formula's boid, and is null when that boid is missing. All rows share the userId and date
     * passed in, so the whole snapshot has one timestamp.
     */
    private static void createFormulaCalVersion(List<DynamicObject> calVersions, List<Map<String, Object>> formulaHisList, MainEntityType type, String calversionno, Long calRuleHisVid, Map<Long, Integer> formulabaseMap, Long userId, Date date) {
        Iterator formulaIterator = formulaHisList.iterator();

        while(formulaIterator.hasNext()) {
            Map<String, Object> formulaHis = (Map)formulaIterator.next();
            DynamicObject calversion = (DynamicObject)type.createInstance();
            calversion.set("calversionno", calversionno);
            calversion.set("calrulev", calRuleHisVid);
            calversion.set("formulav", formulaHis.get("id"));
            calversion.set("index", formulabaseMap.get(formulaHis.get("boid")));
            calversion.set("datatype", "1");

            try {
                // Display name is the formula name, a space, and the start date reformatted as
                // eight digits yyyyMMdd. If the date text cannot be parsed, the error is logged,
                // showname stays unset and the row is still added.
                calversion.set("showname", formulaHis.get("name") + " " + SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(formulaHis.get("bsed").toString()), "yyyyMMdd"));
            } catch (ParseException e) {
                logger.error("createCalVersion_ParseException");
            }

            calversion.set("salaryitemname", formulaHis.get("salaryitem.name"));
            calversion.set("creator", userId);
            calversion.set("modifier", userId);
            calversion.set("createtime", date);
            calversion.set("modifytime", date);
            calVersions.add(calversion);
        }

    }

    /**
     * Adds one row per grade version id across all formula entries. Each row records the owning
     * formula version id in formulav and the grade version in datagradev.
     */
    private static void createGradeCalVersion(List<DynamicObject> calVersions, Map<Long, Map<String, Object>> dataGradeVMap, MainEntityType type, String calversionno, Long calRuleHisVid, Map<Long, List<Long>> gradeVMap, Long userId, Date date) {
        // The counter is shared across all entries, so indexes run 1, 2, 3 ... in the iteration
        // order of gradeVMap, not restarting per formula.
        int index = 1;
        Iterator entryIterator = gradeVMap.entrySet().iterator();

        while(true) {
            java.util.Map.Entry entry;
            List value;
            // skip entries without data grade versions
            do {
                // Running out of entries is the only way out of the outer loop.
                if(!entryIterator.hasNext()) {
                    return;
                }

                entry = (java.util.Map.Entry)entryIterator.next();
                value = (List)entry.getValue();
            } while(!CollectionUtils.isNotEmpty(value));

            Iterator valueIterator = value.iterator();

            while(valueIterator.hasNext()) {
                Long singleV = (Long)valueIterator.next();
                DynamicObject newVersion = (DynamicObject)type.createInstance();
                newVersion.set("calversionno", calversionno);
                newVersion.set("calrulev", calRuleHisVid);
                newVersion.set("formulav", entry.getKey());
                newVersion.set("datagradev", singleV);
                // Post-increment, so the first grade row gets 1 and the next row gets 2.
                newVersion.set("index", Integer.valueOf(index++));
                newVersion.set("datatype", "2");

                try {
                    // The grade version must be present in dataGradeVMap. A missing id raises
                    // NullPointerException, which the ParseException handler does not catch. A
                    // parse failure leaves showname unset, as for formula rows.
                    newVersion.set("showname", ((Map)dataGradeVMap.get(singleV)).get("name") + " " + SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(((Map)dataGradeVMap.get(singleV)).get("bsed").toString()), "yyyyMMdd"));
                } catch (ParseException e) {
                    logger.error("createCalVersion_ParseException");
                }

                newVersion.set("creator", userId);
                newVersion.set("modifier", userId);
                newVersion.set("createtime", date);
                newVersion.set("modifytime", date);
                calVersions.add(newVersion);
            }
        }
    }

    /**
     * Seventeen digits, down to the millisecond. Two calls within the same millisecond produce the
     * same number.
     */
    private static String generateCalVersionNo() {
        return SWCDateTimeUtils.format(new Date(), "yyyyMMddHHmmssSSS");
    }

    /**
     * Returns, per unique code, the latest-starting data grade version whose effective range
     * overlaps startDate..endDate. Only datastatus 0 and 1 are accepted here, while formulas also
     * accept 2. Each value holds id, uniquecode, number, name and bsed.
     */
    public static Map<String, Map<String, Object>> getGradeVidMap(List<String> gradeUniqueCodeList, Date startDate, Date endDate) {
        Map<String, Map<String, Object>> gradeVidMap = new HashMap(16);
        SWCDataServiceHelper dmHelper = new SWCDataServiceHelper("hsas_datagrade");
        QFilter hisFilter = new QFilter("uniquecode", "in", gradeUniqueCodeList);
        hisFilter.and("bsed", "<=", endDate);
        hisFilter.and("bsled", ">=", startDate);
        hisFilter.and("datastatus", "in", Arrays.asList("0", "1"));
        BaseDataHisHelper.addHisVerFilter(hisFilter);
        // Sorting by code and then newest bsed puts each code's latest version first, which the
        // set check below relies on to keep exactly that one.
        String hisOrderBy = "uniquecode asc,bsed desc";
        DynamicObjectCollection versionData = dmHelper.queryOriginalCollection("id,uniquecode,number,name,bsed", new QFilter[]{hisFilter}, hisOrderBy);
        // A null or empty query result yields the same empty map that both branches return.
        if(versionData != null && versionData.size() != 0) {
            Set<String> uniquecodeSet = new HashSet(16);
            Iterator versionIterator = versionData.iterator();

            while(versionIterator.hasNext()) {
                DynamicObject obj = (DynamicObject)versionIterator.next();
                String uniquecode = obj.getString("uniquecode");
                if(uniquecodeSet.add(uniquecode)) {
                    Map<String, Object> single = new HashMap(5);
                    single.put("id", Long.valueOf(obj.getLong("id")));
                    single.put("uniquecode", obj.getString("uniquecode"));
                    single.put("number", obj.getString("number"));
                    single.put("name", obj.getString("name"));
                    single.put("bsed", obj.getDate("bsed"));
                    gradeVidMap.put(uniquecode, single);
                }
            }

            return gradeVidMap;
        } else {
            return gradeVidMap;
        }
    }

    /**
     * Writes personCount and salaryFileCount as strings and salaryItemCount as an Integer into the
     * caller's map. Counts cover only the calperson rows of this task, org and payroll period
     * whose ids are in passRowIdList.
     */
    public static void setCalTaskParam(Map<String, Object> paramMap, List<Long> passRowIdList, DynamicObject calTask) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTask.getLong("id"));
        filter.and(new QFilter("org", "=", Long.valueOf(calTask.getLong("org.id"))));
        filter.and(new QFilter("belongperiod", "=", calTask.getDate("payrolldate")));
        QFilter filter2 = new QFilter("id", "in", passRowIdList);
        // Sets count distinct values. For example, two rows for one employee under two salary
        // files give personCount "1" and salaryFileCount "2".
        Set<Long> personSet = new HashSet(16);
        Set<Long> salaryFileSet = new HashSet(16);
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("salaryfile.employee.id,salaryfile.id", new QFilter[]{filter, filter2});
        if(!CollectionUtils.isEmpty(calPersons)) {
            Iterator calPersonIterator = calPersons.iterator();

            while(calPersonIterator.hasNext()) {
                DynamicObject calPerson = (DynamicObject)calPersonIterator.next();
                personSet.add(Long.valueOf(calPerson.getLong("salaryfile.employee.id")));
                salaryFileSet.add(Long.valueOf(calPerson.getLong("salaryfile.id")));
            }
        }

        paramMap.put("personCount", String.valueOf(personSet.size()));
        paramMap.put("salaryFileCount", String.valueOf(salaryFileSet.size()));
        // The salary item count is the number of rule item entries on the task's rule version, or
        // 0 when that version is not found.
        long calRulevId = calTask.getLong("calrulev.id");
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = calRuleHelper.queryOne(Long.valueOf(calRulevId));
        if(calRulev == null) {
            paramMap.put("salaryItemCount", Integer.valueOf(0));
        } else {
            DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
            paramMap.put("salaryItemCount", Integer.valueOf(calRuleItemEntry.size()));
        }
    }

    /**
     * Asks the individual tax service whether the given calculation persons may be rolled back. It
     * sends one srcDataKey per calperson id. An empty result map means the check passed. Otherwise
     * the map holds a localized msg and level set to the Error value.
     */
    public static Map<String, String> rollBackCalCheck(List<Long> calPersonIdList, DynamicObject calTaskInfo, Long calRecordId) {
        Map<String, String> resultMap = new HashMap(16);
        List<Map<String, String>> dataMap = new ArrayList(calPersonIdList.size());
        Iterator calPersonIdIterator = calPersonIdList.iterator();

        while(calPersonIdIterator.hasNext()) {
            Long calPersonId = (Long)calPersonIdIterator.next();
            Map<String, String> srcDataMap = new HashMap(1);
            srcDataMap.put("srcDataKey", calPersonId.toString());
            dataMap.add(srcDataMap);
        }

        Map<String, Object> rollBackTaxRequest = new HashMap(16);
        rollBackTaxRequest.put("srcType", "1");
        rollBackTaxRequest.put("payDate", calTaskInfo.getDate("paydate"));
        rollBackTaxRequest.put("country", String.valueOf(calTaskInfo.getLong("country.id")));
        rollBackTaxRequest.put("currency", Long.valueOf(calTaskInfo.getLong("payrollgroupv.currency.id")));
        // Both keys are the record id followed by "cancelcal". For example, record 123 gives
        // "123cancelcal".
        rollBackTaxRequest.put("operateKey", calRecordId + "cancelcal");
        rollBackTaxRequest.put("preValidateKey", calRecordId + "cancelcal");
        rollBackTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        rollBackTaxRequest.put("langeCode", Lang.get().getLangTag());
        rollBackTaxRequest.put("calTaskNumber", calTaskInfo.getString("number"));
        rollBackTaxRequest.put("calTaskName", calTaskInfo.getString("name"));
        rollBackTaxRequest.put("validate", Boolean.TRUE);
        rollBackTaxRequest.put("data", dataMap);
        CalHelper.printLog("IndividualTaxCalService.cancelCalculate interface request==>", rollBackTaxRequest);
        Map rollBackTaxResponse = null;

        try {
            // Any exception from the remote call is logged and turned into an error result instead
            // of being rethrown.
            rollBackTaxResponse = (Map)SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "cancelCalculate", new Object[]{rollBackTaxRequest});
        } catch (Exception e) {
            logger.error("IndividualTaxCalService.cancelCalculate error,msg=>", e);
            resultMap.put("msg", ResManager.loadKDString("调用个税云计算回滚校验接口失败。", "CalTableCalHelper_0", "swc-hsas-business", new Object[0]));
            resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
            return resultMap;
        }

        CalHelper.printLog("IndividualTaxCalService.cancelCalculate interface response==>", rollBackTaxResponse);
        // The overall flag is unboxed directly, so the response must contain success.
        Boolean success = (Boolean)rollBackTaxResponse.get("success");
        if(!success.booleanValue()) {
            resultMap.put("msg", ResManager.loadKDString("个税云校验不通过，终止计算失败。", "CalTableCalHelper_2", "swc-hsas-business", new Object[0]));
            resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
            return resultMap;
        } else {
            List<Map<String, Object>> responeseDataMap = (List)rollBackTaxResponse.get("data");
            // A successful response with a null or empty data list still counts as a failed check.
            if(responeseDataMap != null && responeseDataMap.size() != 0) {
                boolean isNoCheckPass = false;
                Iterator responseIterator = responeseDataMap.iterator();

                // The scan stops at the first item whose success is false. One failing person
                // fails the whole rollback check.
                while(responseIterator.hasNext()) {
                    Map<String, Object> tempMap = (Map)responseIterator.next();
                    if(!((Boolean)tempMap.get("success")).booleanValue()) {
                        isNoCheckPass = true;
                        break;
                    }
                }

                if(isNoCheckPass) {
                    resultMap.put("msg", ResManager.loadKDString("个税云校验不通过，终止计算失败。", "CalTableCalHelper_2", "swc-hsas-business", new Object[0]));
                    resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
                }

                // Reached with an empty map when every item passed.
                return resultMap;
            } else {
                resultMap.put("msg", ResManager.loadKDString("调用个税云计算回滚校验接口返回结果为空。", "CalTableCalHelper_1", "swc-hsas-business", new Object[0]));
                resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
                return resultMap;
            }
        }
    }

    /**
     * True when at least one calculation record of the task with the given operation type has
     * calstatus "1". Otherwise false, including when the count is zero.
     */
    public static boolean checkIsHasCalingRecord(Long taskId, String opType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        filter.and("calstatus", "=", "1");
        filter.and("optype", "=", opType);
        int count = helper.count(new QFilter[]{filter});
        return count <= 0?false:true;
    }
}
