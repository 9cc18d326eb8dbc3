/*
 * Checks salary files on save and on submit. Each file is first checked on its own fields:
 * employee, effective date, and that the main assignment belongs to the employee. Its status as
 * stored in the database is then checked against the operation. The stored statuses are read in
 * one query before the loop, and the loop looks each file up by id, so files not yet stored skip
 * the status rules.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 *描述：薪资档案保存、提交的公共校验器
 *
 */
public class SalaryFileCommonValidator extends SWCDataBaseValidator {

    /**
     * Checks every file for the employee and the effective date, and that the main assignment
     * belongs to that employee. Then the stored status: a submitted (B) or abandoned (E) file
     * cannot be saved, and only a draft (A) can be submitted. Files not stored yet have no stored
     * status.
     */
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A single query serves all files, instead of one query per file inside the loop.
        Map<Long, String> storedStatusMap = queryStoredStatus(dataEntities);
        // Any operate key other than submit is handled as a save, so it gets the B and E checks.
        boolean isSubmit = "submit".equals(this.getOperateKey());
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long employeeId = dataEntity.getLong("employee.id");
            if (employeeId == 0L) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("计薪人员未填写。", "SalaryFileCommonValidator_0",
                        "swc-hsas-opplugin", new Object[0]));
                // Skipping here means a file without an employee gets only this message; the
                // assignment and status checks never run for it.
                continue;
            }
            // A missing date does not stop the loop, so one file can collect several messages.
            if (dataEntity.getDate("bsed") == null) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期未填写。", "SalaryFileCommonValidator_1",
                        "swc-hsas-opplugin", new Object[0]));
            }
            // Only checked when a main assignment is filled in. For example, an assignment whose
            // employee id is 5 on a file with employee id 7 is refused.
            if (dataEntity.getLong("depemp.id") != 0L && dataEntity.getLong("depemp.employee.id") != employeeId) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("所填写的计薪人员不存在该主要岗位，请重新填写。",
                        "SalaryFileCommonValidator_2", "swc-hsas-opplugin", new Object[0]));
            }
            String storedStatus = storedStatusMap.get(dataEntity.getLong("id"));
            // A file with id 0, or with an id not found in the store, has no entry here and skips
            // the status rules.
            if (storedStatus == null) {
                continue;
            }
            // On submit, every stored status except A is refused; on save, only B and E are
            // refused, so A and other statuses pass.
            if (isSubmit) {
                if (!"A".equals(storedStatus)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("该薪资档案当前状态不能提交。",
                            "SalaryFileCommonValidator_3", "swc-hsas-opplugin", new Object[0]));
                }
            } else if ("B".equals(storedStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("该薪资档案已提交，不能修改。",
                        "SalaryFileCommonValidator_4", "swc-hsas-opplugin", new Object[0]));
            } else if ("E".equals(storedStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("该薪资档案已废弃，不能修改。",
                        "SalaryFileCommonValidator_5", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Builds a map from file id to the status held in the database. Statuses come from the store,
     * not from the entities being saved, so a status changed in memory does not change the result.
     */
    private Map<Long, String> queryStoredStatus(ExtendedDataEntity[] dataEntities) {
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            long id = extendedDataEntity.getDataEntity().getLong("id");
            // Id 0 marks a file not stored yet, so it is left out of the query.
            if (id != 0L) {
                idSet.add(id);
            }
        }
        Map<Long, String> storedStatusMap = new HashMap<>(idSet.size());
        // With no stored files, the empty map is returned and no query is run.
        if (idSet.isEmpty()) {
            return storedStatusMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        for (DynamicObject stored : helper.queryOriginalArray("id,status", new QFilter[]{new QFilter("id", "in", idSet)})) {
            storedStatusMap.put(stored.getLong("id"), stored.getString("status"));
        }
        return storedStatusMap;
    }
}
