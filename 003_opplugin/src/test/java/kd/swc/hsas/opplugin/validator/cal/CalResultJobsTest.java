/*
 * Runs the unaudit and print operations of hsas_calperson over rows built in the in-memory
 * EntityStore, and checks which rows each operation refuses and with which message. The unaudit
 * case first stores a payroll group version, a task, five result rows, two allotment details and a
 * bill. It then runs the operation with the cost switch on. The row ids the operation leaves in
 * the option are handed to HSASCalListService.doUnAudit, which finishes undoing the row that
 * passed. Helpers build each result row with its person and salary file, and collect the messages
 * in the result's order.
 */
package kd.swc.hsas.opplugin.validator.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

/**
 * Unaudit of calculation results (what may be undone, and the cost allotment it frees) and the
 * print check of salary slips, through their operations on hsas_calperson.
 */
class CalResultJobsTest {

    /**
     * Base of every id in this class; each test adds its own offsets so their rows stay apart, and
     * calPerson adds 100 and 200 more for the person and the salary file.
     */
    private static final long BASE = 720_000L;

    /**
     * Id of the one payroll task that every result row and allotment detail below refers to.
     */
    private static final long TASK = BASE + 1;

    @Test
    void unauditRejectsWhatCannotBeUndoneAndFreesTheAllotmentOfTheRest() {
        // The group version's scene row names the same scene as the task and has releasesalaryslip
        // set to "1"; the task saved below refers to both, and every result row refers to the
        // task.
        DynamicObject groupV = obj("hsas_payrollgrp", BASE + 2);
        DynamicObject sceneRow = groupV.getDynamicObjectCollection("payrollsceneentry").addNew();
        sceneRow.set("payrollscene", obj("hsas_payrollscene", BASE + 3));
        sceneRow.set("releasesalaryslip", "1");
        EntityStore.save(groupV);
        DynamicObject task = obj("hsas_calpayrolltask", TASK);
        task.set("tasktype", "1");
        task.set("payrollscene", obj("hsas_payrollscene", BASE + 3));
        task.set("payrollgroupv", obj("hsas_payrollgrp", BASE + 2));
        EntityStore.save(task);
        // One row per outcome, and only free passes: released has its slip released, stopped
        // carries the stop-pay on-hold code, notAudited is only calculated, and allotted is
        // audited but has an allotment detail on a bill.
        DynamicObject free = calPerson(BASE + 10, CalStateEnum.AUDIT, null, ReleaseStateEnum.UNRELEASE);
        DynamicObject released = calPerson(BASE + 11, CalStateEnum.AUDIT, null, ReleaseStateEnum.RELEASED);
        DynamicObject stopped = calPerson(BASE + 12, CalStateEnum.AUDIT,
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), ReleaseStateEnum.UNRELEASE);
        DynamicObject notAudited = calPerson(BASE + 13, CalStateEnum.ALL_CALED, null, ReleaseStateEnum.UNRELEASE);
        DynamicObject allotted = calPerson(BASE + 14, CalStateEnum.AUDIT, null, ReleaseStateEnum.UNRELEASE);
        // The detail of free has bill status "A" and bill id 0, while the detail of allotted
        // points at bill BASE+22, whose number "FP"+BASE (FP720000) appears in the refusal text.
        allotDetail(BASE + 20, BASE + 10, "A", 0L);
        allotDetail(BASE + 21, BASE + 14, "B", BASE + 22);
        DynamicObject bill = obj("pcs_allotbill", BASE + 22);
        bill.set("billno", "FP" + BASE);
        bill.set("financingstatus", "B");
        EntityStore.save(bill);
        OperateOption option = OperateOption.create();

        // The cost switch is read as a system property; finally clears it even if the operation
        // throws, so the doUnAudit call below and later tests run without it.
        System.setProperty("swc.cost.enable", "true");
        OperationResult result;
        try {
            result = OperationServiceHelper.executeOperate("unaudit", "hsas_calperson",
                new DynamicObject[] {free, released, stopped, notAudited, allotted}, option);
        } finally {
            System.clearProperty("swc.cost.enable");
        }

        // One message per refused row, in input order; the first three name the file number (F
        // plus the row id, e.g. F720011), while the allotment refusal gives the person name, the
        // file number and the bill number.
        assertEquals(Arrays.asList("编号为F" + (BASE + 11) + "的档案：核算记录已发布工资条，不允许反审核。",
            "编号为F" + (BASE + 12) + "的档案：核算记录为终止发放状态，无法反审核。",
            "编号为F" + (BASE + 13) + "的档案：核算结果未审核，无法反审核。",
            "Name" + (BASE + 14) + "（F" + (BASE + 14) + "）：反审核失败！原因：成本分配单已提交财务，不允许直接反审核。建议：将分配单（FP"
                + BASE + "）撤销提交财务并删除，然后再反审核。"), messages(result));
        assertEquals(Collections.singletonList((Object) (BASE + 10)), result.getSuccessPkIds());
        // The option carries the passing row ids under allotCalPersonIdList as a string that is
        // split on commas below; with one row it is just "720010".
        String allotIds = option.getVariableValue("allotCalPersonIdList");
        assertEquals(String.valueOf(BASE + 10), allotIds);

        // The list then undoes the audit of the rows that passed.
        new HSASCalListService().doUnAudit(new DynamicObject[] {EntityStore.copy(free, false)},
            allotIds.split(","), Boolean.FALSE);
        // The checks read the stored row, not the copy passed in, so they show what doUnAudit
        // wrote: calstatus back to ALL_CALED, allotstatus moved from the "B" set by calPerson to
        // "A", and the row's allotment detail deleted.
        DynamicObject undone = EntityStore.find("hsas_calperson", BASE + 10);
        assertEquals(CalStateEnum.ALL_CALED.getCode(), undone.getString("calstatus"));
        assertEquals("A", undone.getString("allotstatus"));
        assertNull(EntityStore.find("pcs_allotdetail", BASE + 20));
    }

    @Test
    void onlyAuditedOrApprovedResultsArePrinted() {
        // Print is judged per row: the audited and approved rows pass, and the ALL_CALED row is
        // refused with a single message that, unlike the unaudit refusals, names no file.
        DynamicObject audited = calPerson(BASE + 30, CalStateEnum.AUDIT, null, ReleaseStateEnum.UNRELEASE);
        DynamicObject approved = calPerson(BASE + 31, CalStateEnum.APPROVALED, null, ReleaseStateEnum.UNRELEASE);
        DynamicObject caled = calPerson(BASE + 32, CalStateEnum.ALL_CALED, null, ReleaseStateEnum.UNRELEASE);

        OperationResult result = OperationServiceHelper.executeOperate("print", "hsas_calperson",
            new DynamicObject[] {audited, approved, caled}, OperateOption.create());

        assertEquals(Collections.singletonList("只能打印权限内审核&审批阶段的数据。"), messages(result));
        assertEquals(Arrays.asList((Object) (BASE + 30), BASE + 31), result.getSuccessPkIds());
    }

    /**
     * Stores a result row with its person (id+100, named "Name"+id) and salary file (id+200,
     * numbered "F"+id), so id 720011 gives person 720111 named Name720011 and file 720211 numbered
     * F720011; every row starts with allotstatus "B" and paystatus "0", and a null onHoldStatus is
     * stored as null.
     */
    private static DynamicObject calPerson(long id, CalStateEnum state, String onHoldStatus, ReleaseStateEnum slip) {
        DynamicObject person = obj("hsas_personhr", id + 100);
        person.set("name", "Name" + id);
        DynamicObject file = obj("hsas_salaryfile", id + 200);
        file.set("number", "F" + id);
        file.set("person", person);
        DynamicObject calPerson = obj("hsas_calperson", id);
        calPerson.set("caltask", obj("hsas_calpayrolltask", TASK));
        calPerson.set("salaryfile", file);
        calPerson.set("calstatus", state.getCode());
        calPerson.set("onholdstatus", onHoldStatus);
        calPerson.set("salarystatus", slip.getCode());
        calPerson.set("allotstatus", "B");
        calPerson.set("paystatus", "0");
        EntityStore.save(calPerson);
        return calPerson;
    }

    /**
     * Stores an allotment detail of the task, tied to a result row through caltableid; free's
     * detail passes 0 as the bill id, and no pcs_allotbill with that id is stored.
     */
    private static void allotDetail(long id, long calPersonId, String billStatus, long billId) {
        DynamicObject detail = obj("pcs_allotdetail", id);
        detail.set("caltask", obj("hsas_calpayrolltask", TASK));
        detail.set("caltableid", calPersonId);
        detail.set("allotbillstatus", billStatus);
        detail.set("allotbill", billId);
        EntityStore.save(detail);
    }

    /**
     * Builds a bare object of the named type with only its id set; the type is made with new
     * DynamicObjectType(entity) rather than read from the metadata cache.
     */
    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }

    /**
     * Keeps the messages in the order the result lists them, so the list equality checks above
     * also check that order.
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
