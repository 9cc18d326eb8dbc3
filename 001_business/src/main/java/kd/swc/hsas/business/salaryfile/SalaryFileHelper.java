/*
 * Fills derived fields on salary files before they are saved, and renames files after a person's
 * name changes. Each setter collects the nonzero reference IDs, queries the related entity in one
 * batch, keeps the first row per ID and copies it onto the matching files. Files with no match
 * keep their old value.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 保存人员薪资档案时带出的数据：任职信息、管理范围和档案名称
 */
public class SalaryFileHelper {

    private SalaryFileHelper() {
    }

    /**
     * 按档案的任职经历（depemp）带出任职信息（empposinfo）：该任职经历当前生效的任职信息
     * （hsas_empposorgrelhr）。找不到时保留原值。
     *
     * @param salaryFiles 档案
     */
    public static void setEmpposinfo(DynamicObject[] salaryFiles) {
        // Files without a work role contribute no ID, and when none have one nothing is queried.
        Set<Long> depEmpIds = collectIds(salaryFiles, "depemp.id");
        if (depEmpIds.isEmpty()) {
            return;
        }
        // Only the current version with data status "1" is considered.
        QFilter filter = new QFilter("depemp.id", "in", depEmpIds).and("iscurrentversion", "=", "1")
            .and("datastatus", "=", "1");
        DynamicObject[] empPosOrgRels = new SWCDataServiceHelper("hsas_empposorgrelhr").query(new QFilter[] {filter});
        Map<Long, DynamicObject> depEmpMap = new HashMap<>(empPosOrgRels.length);
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            // When several rows share a work role, the first returned is used.
            depEmpMap.putIfAbsent(empPosOrgRel.getLong("depemp.id"), empPosOrgRel);
        }
        for (DynamicObject salaryFile : salaryFiles) {
            DynamicObject empPosOrgRel = depEmpMap.get(salaryFile.getLong("depemp.id"));
            if (empPosOrgRel != null) {
                salaryFile.set("empposinfo", empPosOrgRel);
            }
        }
    }

    /**
     * 按档案的人员（person）带出人员的管理范围（hsas_managingscope）。人员没有管理范围时保留原值。
     *
     * @param salaryFiles 档案
     */
    public static void setManagingScope(DynamicObject[] salaryFiles) {
        Set<Long> personIds = collectIds(salaryFiles, "person.id");
        if (personIds.isEmpty()) {
            return;
        }
        // Every scope of the given persons is loaded and the first per person is kept.
        DynamicObject[] scopes = new SWCDataServiceHelper("hsas_managingscope")
            .query(new QFilter[] {new QFilter("person.id", "in", personIds)});
        Map<Long, DynamicObject> personScopeMap = new HashMap<>(scopes.length);
        for (DynamicObject scope : scopes) {
            personScopeMap.putIfAbsent(scope.getLong("person.id"), scope);
        }
        for (DynamicObject salaryFile : salaryFiles) {
            DynamicObject scope = personScopeMap.get(salaryFile.getLong("person.id"));
            if (scope != null) {
                salaryFile.set("managingscope", scope);
            }
        }
    }

    /**
     * 人员改名后，把这些人员的档案名称刷新为人员的姓名
     *
     * @param personIds 人员ID（hsas_personhr）
     */
    public static void refreshFileName(Set<Long> personIds) {
        if (personIds == null || personIds.isEmpty()) {
            return;
        }
        Map<Long, String> nameMap = new HashMap<>(personIds.size());
        // Persons not found are absent from the map, so their files are neither queried nor
        // renamed.
        new SWCDataServiceHelper("hsas_personhr")
            .queryOriginalCollection("id,name", new QFilter[] {new QFilter("id", "in", personIds)})
            .forEach(person -> nameMap.put(person.getLong("id"), person.getString("name")));
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // There is no version filter, so every salary file row of these persons gets the new name.
        DynamicObject[] salaryFiles = fileHelper.query(new QFilter[] {new QFilter("person.id", "in", nameMap.keySet())});
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFile.set("name", nameMap.get(salaryFile.getLong("person.id")));
        }
        // Skips the update call when the persons have no files.
        if (salaryFiles.length > 0) {
            fileHelper.update(salaryFiles);
        }
    }

    /**
     * IDs of 0 (no reference) are left out, so callers can test for an empty set to skip their
     * query.
     */
    private static Set<Long> collectIds(DynamicObject[] salaryFiles, String idKey) {
        Set<Long> ids = new HashSet<>(salaryFiles.length);
        for (DynamicObject salaryFile : salaryFiles) {
            long id = salaryFile.getLong(idKey);
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}
