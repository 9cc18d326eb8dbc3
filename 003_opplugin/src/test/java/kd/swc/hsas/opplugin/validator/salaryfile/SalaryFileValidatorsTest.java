/*
 * Runs submit and an audited save of hsas_salaryfile over files first saved through
 * SaveServiceHelper. The file helper builds each file with an employee, the employee's person, and
 * a main assignment whose own employee may differ. This lets each submit check (employee,
 * assignment and stored status) get one failing file while a matching draft passes. The save test
 * sets status and op in the option and gathers the pk of each info that carries the licence
 * message.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Salary file submit (SalaryFileSubmitOp) and the licence check of an audited save
 * (SalaryFileSaveOp with option status=C).
 */
class SalaryFileValidatorsTest {

    @Test
    void submitChecksEmployeeAssignmentAndStoredStatus() {
        // noEmployee passes 0, so it has no employee or assignment; otherAssignment's assignment
        // belongs to employee 702 instead of 701; submitted is already B; only draft matches every
        // check.
        DynamicObject noEmployee = file(0L, 0L, "A");
        DynamicObject otherAssignment = file(701L, 702L, "A");
        DynamicObject submitted = file(701L, 701L, "B");
        DynamicObject draft = file(701L, 701L, "A");
        SaveServiceHelper.save(new DynamicObject[] {noEmployee, otherAssignment, submitted, draft});

        OperationResult result = OperationServiceHelper.executeOperate("submit", "hsas_salaryfile",
            new DynamicObject[] {noEmployee, otherAssignment, submitted, draft}, OperateOption.create());

        assertEquals(Arrays.asList("计薪人员未填写。", "所填写的计薪人员不存在该主要岗位，请重新填写。", "该薪资档案当前状态不能提交。"),
            messages(result));
        assertEquals(Collections.singletonList(draft.getPkValue()), result.getSuccessPkIds());
        // Checked on the object passed in, which submit moved from A to B.
        assertEquals("B", draft.getString("status"));
    }

    @Test
    void auditedSaveIsRefusedForEveryPersonAsNoLicenceCanBeVerified() {
        DynamicObject withPerson = file(721L, 721L, "A");
        // withPerson copies the person built under its employee into the file's own person field.
        withPerson.set("person", withPerson.get("employee.person"));
        // Without a person the file's employee gives it.
        DynamicObject withoutPerson = file(722L, 722L, "A");
        SaveServiceHelper.save(new DynamicObject[] {withPerson, withoutPerson});
        OperateOption option = OperateOption.create();
        option.setVariableValue("status", "C");
        option.setVariableValue("op", "validate");

        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_salaryfile",
            new DynamicObject[] {withPerson, withoutPerson}, option);

        List<Object> refusedPks = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Infos with any other message are skipped, so only licence refusals are counted, in
            // result order, and both files are refused whether person is set or not.
            if (info.getMessage().equals("没有可用的许可：许可在此无法校验，请联系系统管理员确认许可信息。")) {
                refusedPks.add(info.getPkValue());
            }
        }
        assertEquals(Arrays.asList(withPerson.getPkValue(), withoutPerson.getPkValue()), refusedPks);
    }

    /**
     * For employee id 701 the person is 1701 with person index 3701, and the assignment is 2701
     * whose employee is assignmentEmployeeId; an employeeId of 0 leaves the file with only status
     * and bsed.
     */
    private static DynamicObject file(long employeeId, long assignmentEmployeeId, String status) {
        DynamicObject file = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        file.set("status", status);
        file.set("bsed", new Date());
        if (employeeId != 0L) {
            DynamicObject employee = ref("hsas_personhr", employeeId);
            DynamicObject person = ref("hrpi_person", employeeId + 1000L);
            person.set("personindexid", employeeId + 3000L);
            employee.set("person", person);
            file.set("employee", employee);
            DynamicObject assignment = ref("hrpi_depemp", employeeId + 2000L);
            assignment.set("employee", ref("hsas_personhr", assignmentEmployeeId));
            file.set("depemp", assignment);
        }
        return file;
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
