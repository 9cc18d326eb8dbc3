/*
 * Keeps the actual work-and-position records (hsas_empposorgrel) of salary files in step with
 * their work roles, and derives "time remained" flags for work roles and employees from those
 * records. The save path loads all needed data up front in a few batched queries and shares it
 * through a preDataMap keyed by string. It then builds or updates one record per salary file with
 * one entry per work role, widens main-role pay dates to the salary file's own ranges, prunes
 * main-role entries for status C files, and saves all records in one save operation. The flag path
 * measures, per work role, whether the role's start-to-end span is longer than the total of its
 * entries' pay periods, writes that to hsas_depemp, then ORs those flags per employee into
 * hsas_employee, so work roles must be written before employees are read. Deleting or abandoning
 * salary files runs the flag path while the records still exist.
 */
package kd.swc.hsas.business.salaryfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SalaryFileEmpPosOrgRelHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileEmpPosOrgRelHelper.class);

    /**
     * Columns shared by the lookups by salary file id and by work role id; workrole,
     * ismainworkrole, paystartdate and payenddate belong to the entryentity rows that the callers
     * later walk.
     */
    private static final String QUERY_FIELD = "id,salaryfile,workrole,ismainworkrole,paystartdate,payenddate,status";

    /**
     * 保存实际工作任职经历
     * 
     * @param datas
     * @return
     */
    public static OperationResult saveEmpPosOrgRel(List<Map<String, Object>> datas) {
        // Empty input returns null rather than an empty result, and null also comes back when no
        // record ends up to be saved, so callers must handle null.
        if (CollectionUtils.isEmpty(datas)) {
            return null;
        }
        // Collects the distinct salary file ids so records and file versions load in two queries
        // instead of one per input map; duplicate ids collapse here.
        Set<Long> salaryFileBoIds = new HashSet<>(16);
        for (Map<String, Object> data : datas) {
            salaryFileBoIds.add((Long)data.get("salaryFileId"));
        }

        DynamicObject[] dataObjects = getEmpPosOrgRelBySalaryFileBoId(salaryFileBoIds);
        // One record per salary file is expected; if several share a salaryfile.id, the merge
        // function keeps the first one the query returned.
        Map<Long, DynamicObject> empPosMap = Arrays.stream(dataObjects).collect(
            Collectors.toMap(dy -> dy.getLong("salaryfile.id"), dy -> dy, (k1, k2) -> k1));
        SWCDataServiceHelper fileServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("boid", "in", salaryFileBoIds);
        // The valid history statuses plus "-3" are queried, so versions with that data status are
        // loaded too; they still reach the version map below unless their status is also C.
        List<String> datastatus = SWCHisBaseConstants.getValidStatus();
        datastatus.add("-3");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", datastatus);
        DynamicObject[] salaryFiles = fileServiceHelper.query(
            "id,boid,number,status,datastatus,depemp,firstbsed,bsed,bsled,paystatus,iscurrentversion",
            new QFilter[] {salaryFileFilter, dataStatusFilter});
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> salaryFileVerMap = new HashMap<>(16);
        for (DynamicObject salaryFile : salaryFiles) {
            Long boid = salaryFile.getLong("boid");
            // Only the current version is kept per boid; a file with no current version among the
            // loaded rows is skipped by the per-file save.
            if (salaryFile.getBoolean("iscurrentversion")) {
                // 当前版本
                salaryFileMap.put(boid, salaryFile);
            }
            // Every loaded version except one that is both status C and data status -3 enters the
            // version list, which feeds both the pay-date ranges and the status C pruning.
            if (!"C".equals(salaryFile.getString("status")) || !"-3".equals(salaryFile.getString("datastatus"))) {
                List<DynamicObject> files = salaryFileVerMap.getOrDefault(boid, new ArrayList<>(10));
                files.add(salaryFile);
                salaryFileVerMap.put(boid, files);
            }
        }
        // Computed once for all files: per boid, per work role id, the earliest bsed and latest
        // bsled over paid versions.
        Map<Long, Map<Long, Map<String, Object>>> querySalaryDataMap = getSalaryFileDataMap(salaryFileVerMap);
        // 循环前提前准备所需数据
        Map<String, Object> preDataMap = new HashMap<>(16);
        preDataMap.put("empPosMap", empPosMap);
        preDataMap.put("salaryFileMap", salaryFileMap);
        preDataMap.put("salaryFileVerMap", salaryFileVerMap);
        preDataMap.put("querySalaryDataMap", querySalaryDataMap);
        List<DynamicObject> empPosDys = new ArrayList<>(10);
        for (Map<String, Object> data : datas) {
            // Each input map yields at most one record; null results (no work roles, no current
            // file version) are dropped.
            DynamicObject empPosDy = saveEmpPosOrgRel(data, preDataMap);
            if (empPosDy != null) {
                empPosDys.add(empPosDy);
            }
        }
        if (!CollectionUtils.isEmpty(empPosDys)) {
            // All records go through a single save operation, so one OperationResult covers the
            // whole batch.
            return invokeSaveOperation(empPosDys.toArray(new DynamicObject[0]));
        }
        return null;
    }

    /**
     * Builds or updates the in-memory record for one input map, which holds salaryFileId and a
     * workRoles list of maps with workRoleId, workRole, payStartDate, payEndDate and
     * isMainWorkRole; nothing is saved here.
     */
    private static DynamicObject saveEmpPosOrgRel(Map<String, Object> data, Map<String, Object> preDataMap) {
        if (CollectionUtils.isEmpty(data)) {
            return null;
        }
        Long salaryFileId = (Long)data.get("salaryFileId");
        List<Map<String, Object>> workRoles = (List<Map<String, Object>>)data.get("workRoles");
        if (CollectionUtils.isEmpty(workRoles)) {
            return null;
        }
        Map<Long, Map<String, Object>> querySalaryDataMap =
            ((Map<Long, Map<Long, Map<String, Object>>>)preDataMap.get("querySalaryDataMap")).get(salaryFileId);
        DynamicObject salaryFileObject = ((Map<Long, DynamicObject>)preDataMap.get("salaryFileMap")).get(salaryFileId);
        if (salaryFileObject == null) {
            return null;
        }
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        Map<Long, DynamicObject> empPosMap = (Map<Long, DynamicObject>)preDataMap.get("empPosMap");
        // When no record exists for this file yet, a blank one is created from the entity type of
        // a record already loaded, or by entity name when none was loaded; the loop stops at the
        // first non-null instance.
        DynamicObject dataObject = empPosMap.get(salaryFileId);
        if (dataObject == null) {
            if (empPosMap.size() >= 1) {
                for (Iterator iterator = empPosMap.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<Long, DynamicObject> entry = (Map.Entry<Long, DynamicObject>)iterator.next();
                    // 用已查询到的数据的类型创建新的空对象
                    dataObject = (DynamicObject)entry.getValue().getDataEntityType().createInstance();
                    if (dataObject != null) {
                        break;
                    }
                }
            } else {
                dataObject = empPosOrgRelOrm.generateEmptyDynamicObject("hsas_empposorgrel");
            }
        }
        if (dataObject == null) {
            return null;
        }
        // The current file version is linked every time, so an existing record is pointed at the
        // latest version.
        dataObject.set("salaryfile", salaryFileObject);
        DynamicObjectCollection dynamicObjects = dataObject.getDynamicObjectCollection("entryentity");
        // 首先，以工作角色为维度，更新实际工作任职经历的工资记录（包括新增）
        Map<Long, DynamicObject> existWorkRoles = dynamicObjects.stream()
            .collect(Collectors.toMap(item -> item.getLong("workrole.id"), Function.identity()));
        // The file status decides the update rule: status A overwrites the work role and pay dates
        // of matching entries, while other statuses keep the dates of entries that already exist
        // and only change their main-role flag.
        String status = salaryFileObject.getString("status");
        for (Map<String, Object> workRole : workRoles) {
            Long workRoleId = (Long)workRole.get("workRoleId");
            DynamicObject workRoleDyObject = (DynamicObject)workRole.get("workRole");
            Date payStartDate = (Date)workRole.get("payStartDate");
            Date payEndDate = (Date)workRole.get("payEndDate");
            String isMainWorkRole = (String)workRole.get("isMainWorkRole");
            DynamicObject dynamicObject = existWorkRoles.get(workRoleId);
            if (dynamicObject == null) {
                // 实际工作任职信息中不存在该记录时，优先复用已有的主工作角色记录，否则新增一条记录
                if ("A".equals(status) && "1".equals(isMainWorkRole)) {
                    dynamicObject = getExistMainWorkRole(dynamicObjects);
                }
                if (dynamicObject == null) {
                    // New entries are appended to the record's own collection so they are saved
                    // with it and are seen by getExistMainWorkRole in later rounds.
                    dynamicObject = empPosOrgRelOrm.generateEmptyEntryDynamicObject(dataObject, "entryentity");
                    dynamicObjects.add(dynamicObject);
                }

                SWCDataServiceHelper depEmpOrm = new SWCDataServiceHelper("hsas_depemp");
                DynamicObject workRoleObject = depEmpOrm.generateEmptyDynamicObject();
                workRoleObject.set("id", workRoleId);
                dynamicObject.set("workrole", workRoleDyObject);
                dynamicObject.set("paystartdate", payStartDate);
                dynamicObject.set("payenddate", payEndDate);
            } else if ("A".equals(status)) {
                dynamicObject.set("workrole", workRoleDyObject);
                dynamicObject.set("paystartdate", payStartDate);
                dynamicObject.set("payenddate", payEndDate);
            }
            // Set for every input role, new or existing, so a role can gain or lose main status
            // even when its dates are kept.
            dynamicObject.set("ismainworkrole", isMainWorkRole);
            // Runs after ismainworkrole is set because the widening applies only to main-role
            // entries.
            refreshDateBySalaryDate(dynamicObject, querySalaryDataMap);
        }

        // Pruning runs after all input roles are merged, so entries just added or updated are
        // checked too.
        clearDepemp(salaryFileId, dynamicObjects, status, preDataMap);

        return dataObject;
    }

    /**
     * Only status C files are pruned: a main-role entry is removed when its work role id is the
     * depemp of none of the file's kept versions, and non-main entries always stay. Example:
     * versions with depemp 5 and 6 keep a main entry for role 5 but remove a main entry for role
     * 8.
     */
    private static void clearDepemp(Long salaryFileId, DynamicObjectCollection dynamicObjects, String status,
        Map<String, Object> preDataMap) {
        if (!"C".equals(status)) {
            return;
        }
        // This list already leaves out versions that are both status C and data status -3, so
        // their depemp ids do not keep an entry.
        List<DynamicObject> salaryFileHis = ((Map<Long, List<DynamicObject>>)preDataMap.get("salaryFileVerMap")).get(salaryFileId);
        if (CollectionUtils.isEmpty(salaryFileHis)) {
            return;
        }
        Set<Long> depempVIds = salaryFileHis.stream()
            .map(his -> his.getLong("depemp.id"))
            .collect(Collectors.toSet());
        // Removal goes through the iterator so the collection can change while it is walked.
        for (Iterator<DynamicObject> it = dynamicObjects.iterator(); it.hasNext();) {
            DynamicObject entry = it.next();
            if ("1".equals(entry.getString("ismainworkrole")) && !depempVIds.contains(entry.getLong("workrole.id"))) {
                it.remove();
            }
        }
    }

    /**
     * Returns the first entry flagged "1" in collection order, or null when there is none.
     */
    private static DynamicObject getExistMainWorkRole(DynamicObjectCollection dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            if ("1".equals(dynamicObject.getString("ismainworkrole"))) {
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Widens, never narrows, a main-role entry's pay period to the file's own range for that work
     * role. Example: pay days 10 to 20 with bsed day 5 and bsled day 25 become days 5 to 25, while
     * bsed day 12 and bsled day 18 leave it unchanged; a null date on either side skips that
     * bound.
     */
    private static void refreshDateBySalaryDate(DynamicObject dynamicObject,
        Map<Long, Map<String, Object>> querySalaryDataMap) {
        // The per-file map comes from querySalaryDataMap.get in the caller, which gives null for a
        // file with no paid version that has a work role.
        if (dynamicObject == null || CollectionUtils.isEmpty(querySalaryDataMap)
            || !dynamicObject.getBoolean("ismainworkrole")) {
            return;
        }
        long workRoleId = dynamicObject.getLong("workrole.id");
        Date payEndDate = dynamicObject.getDate("payenddate");
        Map<String, Object> salaryDateData = querySalaryDataMap.get(workRoleId);
        if (salaryDateData == null) {
            return;
        }
        Date bsled = (Date)salaryDateData.get("bsled");
        // The pay end moves only when it is earlier than bsled.
        if (bsled != null && payEndDate != null && payEndDate.before(bsled)) {
            dynamicObject.set("payenddate", bsled);
        }
        Date payStartDate = dynamicObject.getDate("paystartdate");
        Date bsed = (Date)salaryDateData.get("bsed");
        if (bsed != null && payStartDate != null && payStartDate.after(bsed)) {
            dynamicObject.set("paystartdate", bsed);
        }
    }

    /**
     * Groups kept versions by boid, then by depemp id, keeping the minimum bsed and maximum bsled;
     * versions with depemp id 0 or a paystatus other than "1" are ignored, and a boid with no
     * qualifying version gets no inner map. Example: versions with bsed months 1 and 3 and bsled
     * months 6 and 9 for one depemp give bsed month 1 and bsled month 9.
     */
    private static Map<Long, Map<Long, Map<String, Object>>>
        getSalaryFileDataMap(Map<Long, List<DynamicObject>> salaryFileVerMap) {
        Map<Long, Map<Long, Map<String, Object>>> resultAll = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : salaryFileVerMap.entrySet()) {
            Map<Long, Map<String, Object>> result = null;
            for (DynamicObject querySalaryFile : entry.getValue()) {
                long fileId = querySalaryFile.getLong("boid");
                long depEmpId = querySalaryFile.getLong("depemp.id");
                if (depEmpId == 0 || !"1".equals(querySalaryFile.getString("paystatus"))) {
                    continue;
                }
                // Fetched and put back each time, so the first qualifying version creates the maps
                // and later ones update them in place.
                result = resultAll.getOrDefault(fileId, new HashMap<>(16));
                Map<String, Object> depEmpData = result.getOrDefault(depEmpId, new HashMap<>(2));
                Date bsed = querySalaryFile.getDate("bsed");
                Date lastBsed = (Date)depEmpData.get("bsed");
                if (bsed != null && (lastBsed == null || bsed.before(lastBsed))) {
                    depEmpData.put("bsed", bsed);
                }
                Date bsled = querySalaryFile.getDate("bsled");
                Date lastBsled = (Date)depEmpData.get("bsled");
                if (bsled != null && (lastBsled == null || bsled.after(lastBsled))) {
                    depEmpData.put("bsled", bsled);
                }
                result.put(depEmpId, depEmpData);
                resultAll.put(fileId, result);
            }
        }
        return resultAll;
    }

    /**
     * 根据工作角色id获取员工实际工作任职信息
     *
     * @param depEmpIds
     * @return
     */
    public static List<DynamicObject> getEmpPosOrgRelByDepEmpId(Set<Long> depEmpIds) {
        // Returns records whose salary file is enabled and not in status E and that match one of
        // the given work roles on an entry; callers still check each entry's work role against
        // depEmpIds.
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        QFilter enableQFilter = new QFilter("salaryfile.enable", "=", "1");
        QFilter statusQFilter = new QFilter("salaryfile.status", "!=", "E");
        QFilter depEmpQFilter = new QFilter("entryentity.workrole.id", "in", depEmpIds);
        DynamicObject[] result =
            empPosOrgRelOrm.query(QUERY_FIELD, new QFilter[] {enableQFilter, statusQFilter, depEmpQFilter},
                "entryentity.paystartdate asc");
        return Arrays.asList(result);
    }

    /**
     * Parses a fixed far-future date used as the open end of a work role; a parse failure is
     * logged and null is returned.
     */
    public static Date getMaxDate() {
        try {
            return SWCDateTimeUtils.parseDate("2999-12-31");
        } catch (ParseException ex) {
            LOGGER.info("parse date error.", ex);
        }
        return null;
    }

    /**
     * 更新人员任职经历剩余时间标示（是否时间段无覆盖）
     *
     * @param depEmpIds
     */
    public static void updateDepEmpTimeRemainedFlag(Set<Long> depEmpIds) {
        // For each given work role, istimeremained becomes true when the role's own start-to-end
        // span is longer than the sum of its entries' pay periods, and false otherwise; roles with
        // no entries or no known span stay true.
        if (CollectionUtils.isEmpty(depEmpIds)) {
            return;
        }
        List<DynamicObject> empPosOrgRelByDepEmpId = getEmpPosOrgRelByDepEmpId(depEmpIds);
        // Both maps come from the same records and skip entries whose work role is 0 or not in
        // depEmpIds.
        Map<Long, Map<String, Date>> startEndDataMap = getStartEndDate(empPosOrgRelByDepEmpId, depEmpIds);
        // key:工作角色id
        Map<Long, List<Map<String, Object>>> workRoleDateMap =
            getEmpDepDateMap(empPosOrgRelByDepEmpId, depEmpIds);
        // key:人员任职经历id value:是否有剩余时间
        Map<Long, Boolean> updateDataMap = new HashMap<>(depEmpIds.size());
        // Every requested role starts as true, so a role that no entry mentions is written as
        // true.
        for (Long depEmpId : depEmpIds) {
            updateDataMap.put(depEmpId, true);
        }
        if (CollectionUtils.isEmpty(workRoleDateMap)) {
            for (Long depEmpId : depEmpIds) {
                updateDataMap.put(depEmpId, true);
            }
            updateTimeRemained(updateDataMap);
            return;
        }
        workRoleDateMap.forEach((workRoleId, dateData) -> {
            if (CollectionUtils.isEmpty(dateData)) {
                updateDataMap.put(workRoleId, true);
                return;
            }
            // The span comes from the work role's own start and end dates, not from the entries.
            Map<String, Date> startEndDateMap = startEndDataMap.get(workRoleId);
            if (CollectionUtils.isEmpty(startEndDateMap)) {
                updateDataMap.put(workRoleId, true);
                return;
            }
            Date startDate = startEndDateMap.get("startDate");

            Date endDate = startEndDateMap.get("endDate");
            // An open-ended role is measured up to getMaxDate.
            if (endDate == null) {
                endDate = getMaxDate();
            }
            // Milliseconds of the role span; each entry subtracts its own length, with its end
            // clamped to the role end. Example: a 100-day role with entries of 40 and 60 days ends
            // at 0 and is false, and with only the 40-day entry 60 days remain and it is true.
            long maxValue = endDate.getTime() - startDate.getTime();
            for (Map<String, Object> dateDatum : dateData) {
                Date payEndDate = (Date)dateDatum.get("payEndDate");
                if (payEndDate == null || payEndDate.after(endDate)) {
                    payEndDate = endDate;
                }
                Date payStartDate = (Date)dateDatum.get("payStartDate");
                maxValue -= payEndDate.getTime() - payStartDate.getTime();
            }
            // Only a strictly positive remainder counts as time remained.
            updateDataMap.put(workRoleId, maxValue > 0);
        });
        if (CollectionUtils.isEmpty(updateDataMap)) {
            return;
        }
        updateTimeRemained(updateDataMap);
    }

    /**
     * Writes the flags onto the matching hsas_depemp rows and saves them; ids with no row are
     * ignored, and nothing is saved when none match.
     */
    private static void updateTimeRemained(Map<Long, Boolean> updateDataMap) {
        SWCDataServiceHelper depEmpOrm = new SWCDataServiceHelper("hsas_depemp");
        DynamicObject[] query = depEmpOrm.query("id,istimeremained", new QFilter[] {
            new QFilter("id", "in", updateDataMap.keySet())
        });
        if (query == null || query.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            dynamicObject.set("istimeremained", updateDataMap.get(id));
        }
        depEmpOrm.save(query);
    }

    /**
     * 更新人员任职经历剩余时间标示，当前人员所有在职工作角色是否时间段无覆盖
     *
     * @param employeeIds
     */
    public static void updateEmployeeRemainedFlag(Set<Long> employeeIds) {
        // Sets each employee's isdepremained to the OR of istimeremained over their current work
        // role versions, so one role with time remained is enough for true.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return;
        }
        List<DynamicObject> depEmps = getDepEmpByEmployeeId(employeeIds);
        Map<Long, Boolean> updateDataMap = new HashMap<>(employeeIds.size());
        // When none of the given employees has a current work role, every given employee is marked
        // true.
        if (CollectionUtils.isEmpty(depEmps)) {
            for (Long employeeId : employeeIds) {
                updateDataMap.put(employeeId, true);
            }
            updateDepRemained(updateDataMap);
            return;
        }
        for (DynamicObject depEmp : depEmps) {
            long employeeId = depEmp.getLong("employee.id");
            Boolean timeRemained = depEmp.getBoolean("istimeremained");
            // Starts from false per employee, so an employee whose current roles are all false is
            // written false; a given employee without any current role gets no map entry here and
            // is left unchanged.
            updateDataMap.put(employeeId, updateDataMap.getOrDefault(employeeId, false) || timeRemained);

        }
        // Reads istimeremained as stored, so updateDepEmpTimeRemainedFlag must have saved first.
        updateDepRemained(updateDataMap);
    }

    /**
     * Same write pattern as updateTimeRemained, applied to isdepremained on hsas_employee.
     */
    private static void updateDepRemained(Map<Long, Boolean> updateDataMap) {
        SWCDataServiceHelper depEmpOrm = new SWCDataServiceHelper("hsas_employee");
        DynamicObject[] query = depEmpOrm.query("id,isdepremained", new QFilter[] {
            new QFilter("id", "in", updateDataMap.keySet())
        });
        if (query == null || query.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            dynamicObject.set("isdepremained", updateDataMap.get(id));
        }
        depEmpOrm.save(query);
    }

    /**
     * 根据薪资档案删除实际工作任职信息
     * 
     * @param deleteSalaryFileIds
     */
    public static void deleteEmpPosOrgRelBySalaryFileIds(Set<Long> deleteSalaryFileIds) {
        // Flags are recomputed before the delete because the affected work role and employee ids
        // are collected from the very records being deleted; after the delete that lookup would
        // find nothing.
        updateEmployeeAndDepEmpFlags(deleteSalaryFileIds);
        deleteEmpPosOrgRelBySalaryFileBoId(deleteSalaryFileIds);
    }

    /**
     * 废弃薪资档案时更新相关工作角色及人员标示
     *
     * @param deleteSalaryFileIds
     */
    public static void abandonEmpPosOrgRelBySalaryFileIds(Set<Long> deleteSalaryFileIds) {
        // Abandoning keeps the records and only recomputes the work role and employee flags.
        updateEmployeeAndDepEmpFlags(deleteSalaryFileIds);
    }

    /**
     * 根据人员任职经历id获取日期
     *
     * @param empPosOrgRelByDepEmps
     * @return key: 工作角色id value:含薪日期
     */
    public static Map<Long, List<Map<String, Object>>> getEmpDepDateMap(List<DynamicObject> empPosOrgRelByDepEmps,
        Set<Long> depEmpIds) {
        // For each work role in depEmpIds, lists every entry's salary file id and number, role id
        // and number, and pay dates, in the order the records are given; roles with no entry are
        // absent from the map.
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (DynamicObject dataEntity : empPosOrgRelByDepEmps) {
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entry : dynamicObjectCollection) {
                long workRoleId = entry.getLong("workrole.id");
                if (workRoleId == 0 || !depEmpIds.contains(workRoleId)) {
                    continue;
                }
                String workRoleNumber = entry.getString("workrole.number");
                Date payStartDate = entry.getDate("paystartdate");
                Date payEndDate = entry.getDate("payenddate");
                List<Map<String, Object>> workRoleDates = result.getOrDefault(workRoleId, new ArrayList<>(10));
                result.put(workRoleId, workRoleDates);
                Map<String, Object> dataMap = new HashMap<>(3);
                dataMap.put("salaryFileId", dataEntity.getLong("salaryfile.id"));
                dataMap.put("salaryFileNumber", dataEntity.getString("salaryfile.number"));
                dataMap.put("workRoleId", workRoleId);
                dataMap.put("workRoleNumber", workRoleNumber);
                dataMap.put("payStartDate", payStartDate);
                dataMap.put("payEndDate", payEndDate);
                workRoleDates.add(dataMap);
            }
        }
        return result;
    }

    private static OperationResult invokeSaveOperation(DynamicObject[] saveDatas) {
        // Runs the platform "save" operation in-process with the ishasright and strictvalidation
        // variables set to "true".
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("ishasright", "true");
        opOption.setVariableValue("strictvalidation", "true");
        OperationServiceImpl operationService = new OperationServiceImpl();
        return operationService.localInvokeOperation("save", saveDatas, opOption);
    }

    /**
     * Work role flags are saved before employee flags because the employee step reads
     * istimeremained back from hsas_depemp.
     */
    private static void updateEmployeeAndDepEmpFlags(Set<Long> deleteSalaryFileIds) {
        // 获取所有要更新的工作角色id和人员id（都在实际工作与任职经历中有存在日期记录的）
        Set<Long> depEmpIds = new HashSet<>(16);
        Set<Long> employeeIds = new HashSet<>(16);
        getEmployeeAndWorkRoleIdsBySalaryFileBoId(deleteSalaryFileIds, employeeIds, depEmpIds);
        // 更新所有工作角色标示
        updateDepEmpTimeRemainedFlag(depEmpIds);
        // 更新所有人员标示
        updateEmployeeRemainedFlag(employeeIds);
    }

    private static void deleteEmpPosOrgRelBySalaryFileBoId(Set<Long> salaryFileBoId) {
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        // Deletes the records matching the given salary file ids.
        empPosOrgRelOrm.deleteByFilter(new QFilter[] {new QFilter("salaryfile.id", "in", salaryFileBoId)});
    }

    private static DynamicObject[] getEmpPosOrgRelBySalaryFileBoId(Set<Long> salaryFileBoIds) {
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        // Matches salaryfile.id against whatever ids the caller passes.
        return empPosOrgRelOrm.query(QUERY_FIELD, new QFilter[] {
            new QFilter("salaryfile.id", "in", salaryFileBoIds)});
    }

    /**
     * Fills the two caller-supplied sets instead of returning values; each entry adds its work
     * role id and that role's employee id.
     */
    private static void getEmployeeAndWorkRoleIdsBySalaryFileBoId(Set<Long> salaryFileBoIds, Set<Long> employeeIds,
        Set<Long> depEmpIds) {
        DynamicObject[] empPosOrgRels = getEmpPosOrgRelBySalaryFileBoId(salaryFileBoIds);
        if (empPosOrgRels == null || empPosOrgRels.length == 0) {
            return;
        }
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            DynamicObjectCollection dynamicObjectCollection = empPosOrgRel.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                depEmpIds.add(dynamicObject.getLong("workrole.id"));
                employeeIds.add(dynamicObject.getLong("workrole.employee.id"));
            }
        }
    }

    /**
     * @param empPosOrgRelByDepEmpId
     * @param depEmpIds
     * @return key: 工作角色id value:日期(startDate,endDate)
     */
    private static Map<Long, Map<String, Date>> getStartEndDate(List<DynamicObject> empPosOrgRelByDepEmpId,
        Set<Long> depEmpIds) {
        // For each work role in depEmpIds, the role's own start and end dates read through the
        // entry; later entries for the same role overwrite earlier ones.
        Map<Long, Map<String, Date>> result = new HashMap<>(16);
        for (DynamicObject dataEntity : empPosOrgRelByDepEmpId) {
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entry : dynamicObjectCollection) {
                long workRoleId = entry.getLong("workrole.id");
                if (workRoleId == 0 || !depEmpIds.contains(workRoleId)) {
                    continue;
                }
                Map<String, Date> startEndDate = result.getOrDefault(workRoleId, new HashMap<>(16));
                startEndDate.put("startDate", entry.getDate("workrole.startdate"));
                startEndDate.put("endDate", entry.getDate("workrole.enddate"));
                result.put(workRoleId, startEndDate);
            }
        }
        return result;
    }

    /**
     * 根据人员获取有效工作角色
     *
     * @param employeeIds
     * @return
     */
    private static List<DynamicObject> getDepEmpByEmployeeId(Set<Long> employeeIds) {
        // Only current versions of work roles are read.
        SWCDataServiceHelper depemp = new SWCDataServiceHelper("hsas_depemp");
        QFilter currentQFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter employeeIdQFilter = new QFilter("employee.id", "in", employeeIds);
        DynamicObject[] result = depemp.query("id,employee,istimeremained",
            new QFilter[] {currentQFilter, employeeIdQFilter});
        return Arrays.asList(result);
    }

    /**
     * Filters on salaryfile.id with the given ids, returns null for empty input, and loads each
     * entry's work role start and end dates along with the pay dates.
     */
    public static DynamicObject[] getEmpPosOrgRelByEmployeeId(Set<Long> salaryFileBoIds) {
        if (CollectionUtils.isEmpty(salaryFileBoIds)) {
            return null;
        }
        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "in", salaryFileBoIds);
        DynamicObject[] query = empPosOrgRelOrm.query(
            "id,salaryfile,workrole,workrole.startdate,workrole.enddate,paystartdate,payenddate,ismainworkrole",
            new QFilter[] {salaryFileIdFilter});
        return query;
    }

}
