/*
 * Refreshes data derived from salary files using each file's current version. The managing scope
 * rows are deleted and recreated for every requested file. Unless only the scope is requested, the
 * current version's work role is also registered as the main work role in the work relation data.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员薪资档案的登记数据：档案的实际工作任职经历（hsas_empposorgrel）和档案的管理范围
 * （hsas_filemanagingscope），都按档案当前版本刷新。
 */
public class SWCSalaryFileServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SWCSalaryFileServiceHelper.class);

    private SWCSalaryFileServiceHelper() {
    }

    /**
     * 按档案当前版本刷新登记数据：档案的管理范围整体替换为当前版本的管理范围；不只刷新管理范围时，
     * 当前版本的任职经历作为主任职登记到实际工作任职经历，算薪期间取版本的生效期间。
     *
     * @param salaryFileIds 档案ID（boid）
     * @param onlyManagingScope 是否只刷新管理范围
     */
    public static void refreshSalaryFileEmpAndScope(List<Long> salaryFileIds, boolean onlyManagingScope) {
        // Returns before any delete, so an empty call changes nothing.
        if (salaryFileIds == null || salaryFileIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("boid", "in", salaryFileIds).and("iscurrentversion", "=", "1");
        DynamicObject[] currentFiles = new SWCDataServiceHelper("hsas_salaryfile").query(new QFilter[] {filter});
        // Scope is refreshed before the work relations, and the work relations use the same
        // current versions.
        refreshManagingScope(salaryFileIds, currentFiles);
        if (!onlyManagingScope) {
            refreshEmpPosOrgRel(currentFiles);
        }
    }

    private static void refreshManagingScope(List<Long> salaryFileIds, DynamicObject[] currentFiles) {
        SWCDataServiceHelper scopeHelper = new SWCDataServiceHelper("hsas_filemanagingscope");
        // Scopes are deleted for all requested IDs. A file with no current version, or with no
        // managing scope, ends up with no scope row.
        scopeHelper.deleteByFilter(new QFilter[] {new QFilter("salaryfile", "in", salaryFileIds)});
        List<DynamicObject> scopes = new ArrayList<>(currentFiles.length);
        for (DynamicObject file : currentFiles) {
            // A current version without a managing scope adds no row.
            long managingScopeId = file.getLong("managingscope.id");
            if (managingScopeId != 0L) {
                DynamicObject scope = scopeHelper.generateEmptyDynamicObject();
                // The scope row points to the file's boid, matching the IDs used in the delete
                // above.
                scope.set("salaryfile", file.getLong("boid"));
                scope.set("managingscope", managingScopeId);
                scopes.add(scope);
            }
        }
        if (!scopes.isEmpty()) {
            scopeHelper.save(scopes.toArray(new DynamicObject[0]));
        }
    }

    private static void refreshEmpPosOrgRel(DynamicObject[] currentFiles) {
        List<Map<String, Object>> datas = new ArrayList<>(currentFiles.length);
        for (DynamicObject file : currentFiles) {
            DynamicObject depEmp = file.getDynamicObject("depemp");
            // Files without a work role are skipped and get no work relation entry.
            if (depEmp == null) {
                continue;
            }
            Map<String, Object> workRole = new HashMap<>(8);
            workRole.put("workRoleId", depEmp.getLong("id"));
            workRole.put("workRole", depEmp);
            // The pay period is the version's effective start and end dates.
            workRole.put("payStartDate", file.getDate("bsed"));
            workRole.put("payEndDate", file.getDate("bsled"));
            workRole.put("isMainWorkRole", "1");
            Map<String, Object> data = new HashMap<>(4);
            data.put("salaryFileId", file.getLong("boid"));
            // Each file contributes exactly one work role, always flagged as main.
            data.put("workRoles", Collections.singletonList(workRole));
            datas.add(data);
        }
        if (!datas.isEmpty()) {
            LOGGER.info("refreshEmpPosOrgRel files={}", datas.size());
            SalaryFileEmpPosOrgRelHelper.saveEmpPosOrgRel(datas);
        }
    }
}
