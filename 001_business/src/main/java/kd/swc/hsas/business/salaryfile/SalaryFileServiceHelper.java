/*
 * Matches payroll parameters to salary files in batches with two bulk reads. The first read gets
 * the work-role periods for every distinct depEmpId. The second loads the versions of every
 * candidate file found from those periods. Each parameter map first gets its candidate file ids,
 * then its matching versions, and putMatchResult writes the results into that same map, so callers
 * read results from the list they passed in. matchSalaryFileAndValidate screens out incomplete
 * maps before it delegates. genPersonChangeForSalaryFile and filterSalaryFileById are separate
 * one-step services over versions and file ids.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.personchange.PersonChangeServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

/**
 * 人员薪资档案的查询与匹配服务。
 * <p>
 * 按任职经历匹配档案：任职经历在"实际工作任职经历"（hsas_empposorgrel）中登记在哪些档案下，且其
 * 算薪期间（paystartdate~payenddate）覆盖给定日期，这些档案中状态符合、生效期间（bsed~bsled）覆盖
 * 该日期的版本即为匹配结果。不给日期时不按日期过滤。匹配结果写回每个入参：
 * queryRowCount（Integer，匹配到的档案数）、matchSalaryFileId（Long，恰好一个档案时为其档案ID，即
 * boid）、matchSalaryFileVers（List&lt;DynamicObject&gt;，匹配到的档案版本，生效日期晚的在前）。
 */
public class SalaryFileServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileServiceHelper.class);

    private static final String SALARY_FILE = "hsas_salaryfile";

    private static final String KEY_DEP_EMP_ID = "depEmpId";

    private static final String KEY_END_DATE = "endDate";

    private static final String KEY_STATUS = "status";

    private static final String KEY_EMPLOYEE_ID = "employeeId";

    private static final String KEY_ROW_COUNT = "queryRowCount";

    private static final String KEY_MATCH_ID = "matchSalaryFileId";

    private static final String KEY_MATCH_VERS = "matchSalaryFileVers";

    // 默认只匹配已审核的档案
    private static final List<String> DEFAULT_STATUS = Collections.singletonList("C");

    /**
     * 为已审核生成的档案版本生成人员变动：版本的档案（boid）、变动原因（changereason）和生效日期
     * （bsed）作为变动的档案、原因和日期。没有变动原因的版本不生成人员变动。
     *
     * @param hisDys 新生成的档案版本
     * @return 生成人员变动的结果；没有可生成的版本时为 null
     */
    public static Map<String, Object> genPersonChangeForSalaryFile(List<DynamicObject> hisDys) {
        // Sized as if every version had a change reason; versions whose changereason.id reads 0
        // are skipped, so a batch of three versions with one reason yields a single param.
        List<Map<String, Object>> params = new ArrayList<>(hisDys.size());
        // The current user is read once and recorded as creator of every change in the batch.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject hisDy : hisDys) {
            long changeReasonId = hisDy.getLong("changereason.id");
            if (changeReasonId == 0L) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(8);
            param.put("salaryFileId", hisDy.getLong("boid"));
            param.put("changeReasonId", changeReasonId);
            param.put("changeDate", hisDy.getDate("bsed"));
            param.put("creatorId", userId);
            params.add(param);
        }
        LOGGER.info("genPersonChangeForSalaryFile versions={}, withReason={}", hisDys.size(), params.size());
        // A batch where no version has a reason returns null without calling the person-change
        // service, so callers must handle a null result.
        if (params.isEmpty()) {
            return null;
        }
        return PersonChangeServiceHelper.getInstance().genPersonChangeForSalaryFile(params);
    }

    /**
     * 在给定的档案ID中，留下存在、已审核且启用的档案
     *
     * @param salaryFileIds 档案ID
     * @return 可用的档案ID
     */
    public Set<Long> filterSalaryFileById(Set<Long> salaryFileIds) {
        // Null or empty input returns an empty set without running a query.
        if (salaryFileIds == null || salaryFileIds.isEmpty()) {
            return new HashSet<>(0);
        }
        // A file passes only if its id is found with status C and enable 1; ids that are not found
        // are dropped, so the result can be smaller than the input.
        QFilter filter = new QFilter("id", "in", salaryFileIds).and("status", "=", "C").and("enable", "=", "1");
        return new SWCDataServiceHelper(SALARY_FILE).queryOriginalCollection("id", new QFilter[] {filter}).stream()
            .map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 按任职经历匹配档案
     *
     * @param params 每项：depEmpId 任职经历ID；endDate 日期（可为空）；status 档案状态列表（可为空，
     *        默认已审核）
     * @return 写回匹配结果的入参
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        return matchSalaryFile(params, new HashMap<>(16));
    }

    /**
     * 按任职经历匹配档案，并收集匹配到的档案
     *
     * @param params 同 {@link #matchSalaryFile(List)}
     * @param collectFileMap 收集匹配到的档案：档案ID--匹配到的版本
     * @return 写回匹配结果的入参
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params,
            Map<Long, DynamicObject> collectFileMap) {
        // Distinct ids are collected so the work-role lookup runs once for the whole batch; a
        // param without depEmpId adds nothing here and later gets no candidates.
        Set<Long> depEmpIds = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            Long depEmpId = (Long) param.get(KEY_DEP_EMP_ID);
            if (depEmpId != null) {
                depEmpIds.add(depEmpId);
            }
        }
        // With no depEmpIds the lookup is skipped; each entry lists, for one depEmpId, maps
        // carrying payStartDate, payEndDate and salaryFileId.
        Map<Long, List<Map<String, Object>>> workRoleDates = depEmpIds.isEmpty() ? new HashMap<>(0)
            : SalaryFileEmpPosOrgRelHelper.getEmpDepDateMap(
                SalaryFileEmpPosOrgRelHelper.getEmpPosOrgRelByDepEmpId(depEmpIds), depEmpIds);

        // 每个入参的候选档案
        Map<Map<String, Object>, Set<Long>> candidates = new IdentityHashMap<>(params.size());
        Set<Long> allFileIds = new HashSet<>(16);
        for (Map<String, Object> param : params) {
            Set<Long> fileIds = new HashSet<>(4);
            // A null endDate makes covers return true, so every work role of the depEmpId counts
            // whatever its pay period.
            Date date = (Date) param.get(KEY_END_DATE);
            for (Map<String, Object> workRoleDate : workRoleDates.getOrDefault(param.get(KEY_DEP_EMP_ID),
                Collections.emptyList())) {
                if (covers((Date) workRoleDate.get("payStartDate"), (Date) workRoleDate.get("payEndDate"), date)) {
                    // A file reached through several work roles is kept once by the set.
                    fileIds.add((Long) workRoleDate.get("salaryFileId"));
                }
            }
            // Keyed by identity, so two params with equal contents keep separate entries and
            // lookups never depend on map contents that putMatchResult later changes.
            candidates.put(param, fileIds);
            // The union lets all candidate versions load in one query.
            allFileIds.addAll(fileIds);
        }

        Map<Long, List<DynamicObject>> fileVersions = loadFileVersions(allFileIds);
        for (Map<String, Object> param : params) {
            Date date = (Date) param.get(KEY_END_DATE);
            List<String> statuses = getStatuses(param);
            Long employeeId = (Long) param.get(KEY_EMPLOYEE_ID);
            List<DynamicObject> matched = new ArrayList<>(4);
            for (Long fileId : candidates.get(param)) {
                for (DynamicObject version : fileVersions.getOrDefault(fileId, Collections.emptyList())) {
                    // All three checks must pass; without an employeeId the employee is not
                    // compared, and the comparison unboxes employeeId so ids compare by value.
                    if (statuses.contains(version.getString(KEY_STATUS))
                        && covers(version.getDate("bsed"), version.getDate("bsled"), date)
                        && (employeeId == null || employeeId == version.getLong("employee.id"))) {
                        matched.add(version);
                    }
                }
            }
            // Latest bsed first and versions without bsed last; putMatchResult relies on this
            // order to pick each file's latest version.
            matched.sort(Comparator.comparing((DynamicObject version) -> version.getDate("bsed"),
                Comparator.nullsLast(Comparator.reverseOrder())));
            putMatchResult(param, matched, collectFileMap);
        }
        return params;
    }

    /**
     * 校验入参后按任职经历和日期匹配已审核的档案；入参带 employeeId 时档案的员工须一致。
     * 缺少任职经历或日期的入参不匹配，queryRowCount 为 0，并写回 success=false 和 message。
     *
     * @param params 每项：depEmpId 任职经历ID、endDate 日期、employeeId 员工ID（可为空）
     * @return 写回匹配结果的入参
     */
    public List<Map<String, Object>> matchSalaryFileAndValidate(List<Map<String, Object>> params) {
        List<Map<String, Object>> validParams = new ArrayList<>(params.size());
        String msg = ResManager.loadKDString("任职经历和日期不能为空。", "SalaryFileServiceHelper_0",
            "swc-hsas-business");
        for (Map<String, Object> param : params) {
            // A param missing either value is answered here and left out of matching, so it never
            // reaches the work-role lookup.
            if (param.get(KEY_DEP_EMP_ID) == null || param.get(KEY_END_DATE) == null) {
                // A fresh throwaway map is passed because nothing matched and nothing needs
                // collecting.
                putMatchResult(param, Collections.emptyList(), new HashMap<>(0));
                param.put("success", Boolean.FALSE);
                param.put("message", msg);
            } else {
                validParams.add(param);
            }
        }
        // Results are written into the valid maps themselves, so returning the full input list
        // returns answers for both kinds.
        matchSalaryFile(validParams);
        return params;
    }

    private void putMatchResult(Map<String, Object> param, List<DynamicObject> matched,
            Map<Long, DynamicObject> collectFileMap) {
        // Insertion-ordered and keyed by boid, so each file keeps its first, i.e. latest, version.
        // Example: versions A2, A1, B1 give two files, so queryRowCount 2 and no
        // matchSalaryFileId; versions A2, A1 give one file, so matchSalaryFileId is A and A2 is
        // collected.
        Map<Long, DynamicObject> fileMap = new LinkedHashMap<>(4);
        for (DynamicObject version : matched) {
            fileMap.putIfAbsent(version.getLong("boid"), version);
        }
        param.put(KEY_ROW_COUNT, Integer.valueOf(fileMap.size()));
        // The full sorted list is stored, including older versions of the same file.
        param.put(KEY_MATCH_VERS, matched);
        if (fileMap.size() == 1) {
            Map.Entry<Long, DynamicObject> file = fileMap.entrySet().iterator().next();
            param.put(KEY_MATCH_ID, file.getKey());
            collectFileMap.put(file.getKey(), file.getValue());
        }
    }

    /**
     * 档案ID--有效的各版本（档案还没有时间版本时为其当前数据）
     */
    private Map<Long, List<DynamicObject>> loadFileVersions(Set<Long> fileIds) {
        if (fileIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // Only rows whose datastatus is among the valid statuses are loaded.
        QFilter filter = new QFilter("boid", "in", fileIds).and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        DynamicObject[] rows = new SWCDataServiceHelper(SALARY_FILE).query(new QFilter[] {filter});
        Map<Long, List<DynamicObject>> fileRows = Arrays.stream(rows)
            .collect(Collectors.groupingBy(row -> row.getLong("boid")));
        // 有时间版本的档案按版本匹配；还没有版本的档案按其当前数据匹配
        Map<Long, List<DynamicObject>> fileVersions = new HashMap<>(fileRows.size());
        fileRows.forEach((fileId, list) -> {
            // Example: a file with a current row and two version rows yields the two version rows;
            // a file with only its current row yields that row.
            List<DynamicObject> versions = list.stream().filter(row -> !row.getBoolean("iscurrentversion"))
                .collect(Collectors.toList());
            fileVersions.put(fileId, versions.isEmpty() ? list : versions);
        });
        return fileVersions;
    }

    @SuppressWarnings("unchecked")
    private List<String> getStatuses(Map<String, Object> param) {
        // Anything that is not a non-empty list falls back to the audited-only default.
        Object statuses = param.get(KEY_STATUS);
        return statuses instanceof List && !((List<String>) statuses).isEmpty() ? (List<String>) statuses
            : DEFAULT_STATUS;
    }

    /**
     * 期间 start~end 是否覆盖日期 date；空的开始或结束不限制，空的日期总是覆盖
     */
    private static boolean covers(Date start, Date end, Date date) {
        if (date == null) {
            return true;
        }
        // Inclusive at both ends: a start equal to date is not after it and an end equal to date
        // is not before it, so both pass; a null bound leaves that side open.
        return (start == null || !start.after(date)) && (end == null || !end.before(date));
    }
}
