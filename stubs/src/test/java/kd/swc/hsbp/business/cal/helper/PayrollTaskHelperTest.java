package kd.swc.hsbp.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

class PayrollTaskHelperTest {

    @Test
    void taskStateFollowsItsMainCalculationPersons() {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        long taskId = taskHelper.saveOne(taskHelper.generateEmptyDynamicObject()).getLong("id");
        assertEquals(CalPayrollTaskStateEnum.CREATE.getCode(), PayrollTaskHelper.getPayRollTaskState(taskId));

        saveCalPerson(taskId, CalStateEnum.APPROVALED, 0L);
        DynamicObject pending = saveCalPerson(taskId, CalStateEnum.ALL_CALED, 0L);
        saveCalPerson(taskId, CalStateEnum.UNCAL, pending.getLong("id"));
        assertEquals(CalPayrollTaskStateEnum.UNCAL.getCode(), PayrollTaskHelper.getPayRollTaskState(taskId));

        pending.set("calstate", CalStateEnum.AUDIT.getCode());
        new SWCDataServiceHelper("hsas_caltable").updateOne(pending);
        assertEquals(CalPayrollTaskStateEnum.AUDIT.getCode(), PayrollTaskHelper.getPayRollTaskState(taskId));
    }

    @Test
    void taskLockIsHeldByOneOperationUntilThatOperationReleasesIt() {
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", "lock-1", "cal"));
        assertEquals("cal", PayrollTaskHelper.tryLock("hsas_calpayrolltask", "lock-1", "cancelcal").getOperationKey());
        PayrollTaskHelper.release("hsas_calpayrolltask", "lock-1", "cancelcal");
        assertEquals("cal", PayrollTaskHelper.tryLock("hsas_calpayrolltask", "lock-1", "cal").getOperationKey());
        PayrollTaskHelper.release("hsas_calpayrolltask", "lock-1", "cal");
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", "lock-1", "cancelcal"));
    }

    private static DynamicObject saveCalPerson(long taskId, CalStateEnum state, long calMainId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject person = helper.generateEmptyDynamicObject();
        person.set("caltask", taskId);
        person.set("calstate", state.getCode());
        person.set("calmainid", calMainId);
        return helper.saveOne(person);
    }
}
