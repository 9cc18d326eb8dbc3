/*
 * Tests salary slip release and recovery, and how a task's release stage and default slip view are
 * resolved. Release is expected to fail with an error while the slip encryption parameter is
 * unset. It succeeds once the parameter is set through a system property and a secret key is
 * saved. Only the unreleased person gets a slip, and recovery moves both that person and the slip
 * to recovered. The second test uses a payroll group version with two scene rows, plus a scene
 * version, to show when the group's row decides and when the scene version does.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

/**
 * Salary slips: releasing them (encryption settings required, only persons whose slip may be
 * released) and recovering them, and per task the stage from which slips are released and the
 * default slip view.
 */
class CalResultJobsTest {

    /**
     * Offset added to every id these tests save.
     */
    private static final long BASE = 723_000L;

    /**
     * The task has one unreleased and one already released person; the test expects a slip only
     * for the unreleased one.
     */
    @Test
    void slipsAreReleasedOnlyWithEncryptionSetAndCanBeRecovered() {
        long taskId = BASE + 1;
        long open = calPerson(BASE + 2, taskId, ReleaseStateEnum.UNRELEASE);
        long done = calPerson(BASE + 3, taskId, ReleaseStateEnum.RELEASED);
        List<Long> tasks = Collections.singletonList(taskId);
        List<Long> persons = Arrays.asList(open, done);
        CalSalarySlipViewDTO viewDTO = new CalSalarySlipViewDTO(BASE + 4, BASE + 5, "January", "note",
            new Date(4102444800000L), Collections.emptyList());
        String lockKey = CalPersonOperationEnum.OP_CREATESALARY.getOperationKey();

        FormView view = new FormView(new FormShowParameter(), null);
        // The task's create-salary lock is taken before either release call and only released at
        // the end of the test. Both later tryLock calls are expected to return null while it is
        // held this way.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), lockKey);
        assertFalse(PaySalarySlipHelper.releaseSalarySlip(view, viewDTO, tasks, persons, false, true, false));
        assertEquals("为保证数据安全，请先前往薪酬基础服务-薪酬领域参数进行工资条加密的相关参数设置。",
            view.getMessages(FormView.ERROR).get(0));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), lockKey));

        // Encryption level "1" is set through a system property and a secret key is saved before
        // the second release. The property is cleared in finally so later code sees it unset
        // again.
        System.setProperty("swc.salaryparam.salaryslip_encrypt", "{\"encryptlevel\":\"1\"}");
        try {
            EntityStore.save(obj("hsas_secretkey", BASE + 6));
            assertTrue(PaySalarySlipHelper.releaseSalarySlip(view, viewDTO, tasks, persons, false, true, false));
        } finally {
            System.clearProperty("swc.salaryparam.salaryslip_encrypt");
        }
        assertEquals(ReleaseStateEnum.RELEASED.getCode(), salaryStatus(open));
        DynamicObject slip = slipOf(open);
        assertEquals("January", slip.getString("caption"));
        // The slip takes its caption from the view DTO and its encryption level from the system
        // property set above.
        assertEquals("1", slip.getString("encryptlevel"));
        // The already released person gets no slip record.
        assertNull(slipOf(done));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), lockKey));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), lockKey);

        // Only the open person is recovered; the released person is expected to keep the released
        // code.
        PaySalarySlipHelper.recoverSalarySlip(tasks, Collections.singletonList(open));
        assertEquals(ReleaseStateEnum.RECOVERED.getCode(), salaryStatus(open));
        assertEquals(ReleaseStateEnum.RECOVERED.getCode(), slipOf(open).getString("releasestatus"));
        assertEquals(ReleaseStateEnum.RELEASED.getCode(), salaryStatus(done));
    }

    /**
     * The group row for scene BASE+11 has release "3" and view BASE+12. The row for scene BASE+13
     * has an empty release and no view. The scene version has release "1" and view BASE+15. The
     * task on scene 11 is expected to take its row (PAY, view BASE+12). The task on scene 13 falls
     * back to the scene version (AUDIT, view BASE+15). Task type "2" is expected to give APPROVE
     * even on scene 13.
     */
    @Test
    void releaseStageAndDefaultViewComeFromTheGroupsSceneEntryOrTheScene() {
        DynamicObject groupV = obj("hsas_payrollgrp", BASE + 10);
        sceneRow(groupV, BASE + 11, "3", BASE + 12);
        sceneRow(groupV, BASE + 13, "", 0L);
        EntityStore.save(groupV);
        DynamicObject sceneV = obj("hsas_payrollscene", BASE + 14);
        sceneV.set("releasesalaryslip", "1");
        sceneV.set("salaryslipview", obj("hsbs_salaryslipview", BASE + 15));
        EntityStore.save(sceneV);
        long byEntry = task(BASE + 20, "1", BASE + 11, BASE + 10, sceneV);
        long byScene = task(BASE + 21, "1", BASE + 13, BASE + 10, sceneV);
        long approval = task(BASE + 22, "2", BASE + 13, BASE + 10, sceneV);

        Map<Long, ReleaseSalarySlipEnum> stages =
            PaySalarySlipHelper.getReleaseSalarySlip(Arrays.asList(byEntry, byScene, approval));

        assertEquals(ReleaseSalarySlipEnum.PAY, stages.get(byEntry));
        assertEquals(ReleaseSalarySlipEnum.AUDIT, stages.get(byScene));
        assertEquals(ReleaseSalarySlipEnum.APPROVE, stages.get(approval));
        assertEquals(Long.valueOf(BASE + 12), PaySalarySlipHelper.getDefaultSalarySlipView(byEntry));
        assertEquals(Long.valueOf(BASE + 15), PaySalarySlipHelper.getDefaultSalarySlipView(byScene));
    }

    /**
     * Adds a scene row to the group version; a view id of 0 leaves the row without a view.
     */
    private static void sceneRow(DynamicObject groupV, long sceneId, String release, long viewId) {
        DynamicObject row = groupV.getDynamicObjectCollection("payrollsceneentry").addNew();
        row.set("payrollscene", obj("hsas_payrollscene", sceneId));
        row.set("releasesalaryslip", release);
        row.set("salaryslipview", viewId == 0L ? null : obj("hsbs_salaryslipview", viewId));
    }

    /**
     * Saves a task that points at a scene, a group version and the given scene version object.
     */
    private static long task(long id, String taskType, long sceneId, long groupVId, DynamicObject sceneV) {
        DynamicObject task = obj("hsas_calpayrolltask", id);
        task.set("tasktype", taskType);
        task.set("payrollscene", obj("hsas_payrollscene", sceneId));
        task.set("payrollgroupv", obj("hsas_payrollgrp", groupVId));
        task.set("payrollscenev", sceneV);
        EntityStore.save(task);
        return id;
    }

    /**
     * Saves a cal person on the task, storing the slip release state's code in salarystatus.
     */
    private static long calPerson(long id, long taskId, ReleaseStateEnum slipState) {
        DynamicObject calPerson = obj("hsas_calperson", id);
        calPerson.set("caltask", obj("hsas_calpayrolltask", taskId));
        calPerson.set("salarystatus", slipState.getCode());
        EntityStore.save(calPerson);
        return id;
    }

    private static String salaryStatus(long calPersonId) {
        return EntityStore.find("hsas_calperson", calPersonId).getString("salarystatus");
    }

    /**
     * Scans every saved slip and returns the first whose calperson equals the id, or null when
     * none matches.
     */
    private static DynamicObject slipOf(long calPersonId) {
        for (DynamicObject slip : EntityStore.list("hsas_salaryslip")) {
            if (slip.getLong("calperson") == calPersonId) {
                return slip;
            }
        }
        return null;
    }

    /**
     * Builds an unsaved object of the entity carrying only its id.
     */
    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
