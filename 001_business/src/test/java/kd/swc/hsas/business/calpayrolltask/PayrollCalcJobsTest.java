/*
 * Tests CalPayrollTaskHelper against the shared EntityStore. The first test seeds one task with
 * three cal tables and rows that point at them by caltableid, deletes one person, and checks what
 * is removed, what survives and how the task is recounted. The second checks per-prefix serial
 * indexes, and the third checks the list parameter built from a stored task. Every id is an offset
 * from BASE, and caltableIds keeps only ids from BASE to BASE+999, so rows that other tests leave
 * in the same store don't change the counts.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * The payroll-task panel: deleting cal persons with all that hangs on them, the serial numbers of
 * task numbers, and the detail list opened for a task.
 */
class PayrollCalcJobsTest {

    /**
     * First id of this class's range; caltableIds filters on [BASE, BASE+1000).
     */
    private static final long BASE = 714_000L;

    @Test
    void deletingCalPersonsTakesTheirRowsAlongAndRecountsTheTask() {
        long taskId = BASE + 1;
        EntityStore.save(obj("hsas_calpayrolltask", taskId));
        // Table BASE+11 names BASE+10 as its calmainid; the test expects deleting BASE+10 to
        // remove BASE+11 as well.
        calTable(BASE + 10, taskId, 0L, CalStateEnum.ALL_CALED);
        calTable(BASE + 11, taskId, BASE + 10, CalStateEnum.ALL_CALED);
        // The audited table is left out by getCalTableIds and must still exist after the delete.
        calTable(BASE + 12, taskId, 0L, CalStateEnum.AUDIT);
        for (long tableId : new long[] {BASE + 10, BASE + 11, BASE + 12}) {
            linked("hsas_calbizdatarel", tableId);
            linked("hsas_calitemoperatelog", tableId);
            linked("hsas_salaryresult", tableId);
        }
        // Only BASE+10 gets a feedback row, so after the delete no row of this range is left in
        // pcs_allotfeedback.
        linked("pcs_allotfeedback", BASE + 10);

        // An audited person can't be deleted.
        assertEquals(Collections.singletonList(BASE + 10), CalPayrollTaskHelper.getCalTableIds(taskId));

        CalPayrollTaskHelper.deleteCalPerson(taskId, new ArrayList<>(Arrays.asList(BASE + 10)));

        // BASE+11 was never passed to deleteCalPerson; it goes because its calmainid points at the
        // deleted table.
        assertNull(EntityStore.find("hsas_caltable", BASE + 11));
        assertNotNull(EntityStore.find("hsas_caltable", BASE + 12));
        for (String entity : new String[] {"hsas_calbizdatarel", "hsas_calitemoperatelog", "hsas_salaryresult"}) {
            // In each linked entity only the audited table's row remains; the rows of BASE+10 and
            // BASE+11 are gone.
            assertEquals(Collections.singletonList(BASE + 12), caltableIds(entity));
        }
        assertEquals(Collections.emptyList(), caltableIds("pcs_allotfeedback"));
        DynamicObject task = EntityStore.find("hsas_calpayrolltask", taskId);
        // Only the audited table BASE+12 is left, so the person count is 1 and the task status is
        // expected to be AUDIT.
        assertEquals(1, task.getInt("calpersoncount"));
        assertEquals(CalPayrollTaskStateEnum.AUDIT.getCode(), task.getString("taskstatus"));
    }

    @Test
    void serialNumbersCountOnPerPrefix() {
        String prefix = "PT" + BASE;
        // No serial number has been saved for this prefix yet, so the next index is 1.
        assertEquals(1, CalPayrollTaskHelper.getSerialIndex(prefix));
        CalPayrollTaskHelper.saveSerialNumber(1, prefix, "hsas_calpayrolltask");
        CalPayrollTaskHelper.saveSerialNumber(7, prefix, "hsas_calpayrolltask");
        // After saving 1 and then 7, the next index is 8: one past 7, the higher and also the
        // later of the two saved numbers.
        assertEquals(8, CalPayrollTaskHelper.getSerialIndex(prefix));
        // A prefix that only extends another one keeps its own count and starts again at 1.
        assertEquals(1, CalPayrollTaskHelper.getSerialIndex(prefix + "X"));
    }

    @Test
    void detailListOpensWithTheTasksData() {
        long taskId = BASE + 30;
        DynamicObject task = obj("hsas_calpayrolltask", taskId);
        task.set("number", "T-30");
        task.set("org", obj("bos_org", BASE + 31));
        task.set("calrulev", obj("hsas_calrule", BASE + 32));
        EntityStore.save(task);

        ListShowParameter parameter = CalPayrollTaskHelper.getCalTableListForm("page1", taskId);

        assertEquals("hsas_calpersonlist", parameter.getFormId());
        // The page id joins the given page id, "bill" and the task id, e.g. page1bill714030.
        assertEquals("page1bill" + taskId, parameter.getPageId());
        assertEquals("T-30", parameter.getCustomParam("payrolltaskdatanumber"));
        assertEquals(String.valueOf(BASE + 31), parameter.getCustomParam("org"));
        assertEquals(String.valueOf(BASE + 32), parameter.getCustomParam("calRuleVId"));
        // The task has no country set, and countryId comes out as "0".
        assertEquals("0", parameter.getCustomParam("countryId"));
        // An id with no stored task gives null instead of a parameter.
        assertNull(CalPayrollTaskHelper.getCalTableListForm("page1", BASE + 39));
    }

    /**
     * mainId 0 is used for tables with no main table; a table id links the new table to that one.
     */
    private static void calTable(long id, long taskId, long mainId, CalStateEnum state) {
        DynamicObject table = obj("hsas_caltable", id);
        table.set("caltask", obj("hsas_calpayrolltask", taskId));
        table.set("calmainid", mainId);
        table.set("calstate", state.getCode());
        EntityStore.save(table);
    }

    /**
     * These rows get only caltableid and no id of their own.
     */
    private static void linked(String entity, long tableId) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        row.set("caltableid", tableId);
        EntityStore.save(row);
    }

    private static List<Long> caltableIds(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : EntityStore.list(entity)) {
            long id = row.getLong("caltableid");
            // Keeps only ids of this class's range; rows from other tests in the same entity are
            // skipped.
            if (id >= BASE && id < BASE + 1000) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
