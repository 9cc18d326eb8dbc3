/*
 * Drives the new-style payroll-task template operations end to end through OperationServiceHelper.
 * EntityStore is used both to seed rows and to read back what each operation wrote. The template,
 * scheduledTemplate and obj helpers build rows whose ids are fixed offsets from BASE, so tests
 * find schedules and jobs by arithmetic rather than by query. All templates share the payroll
 * group at BASE + 100 but differ in scene, so the one-enabled-template-per-group-and-scene rule
 * only bites where a test reuses a scene on purpose.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * New-style payroll-task templates and their schedules: save writes the schedule and its job,
 * confirming a change enables it, audit re-enables it, delete removes it; the validator asks for a
 * name part and one enabled template per payroll group and scene.
 */
class PayrollCalcJobsTest {

    /**
     * Every id in these tests is BASE plus a small offset, giving each test its own id range;
     * schedules and jobs are later located purely by their offset.
     */
    private static final long BASE = 718_000L;

    private static final String ENTITY = "hsas_caltasknewtpl";

    @Test
    void saveWritesTheScheduleAndConfirmingTheChangeEnablesIt() {
        DynamicObject tpl = template(BASE + 1, "TPL1", BASE + 2);
        OperateOption option = OperateOption.create();
        // The schedule travels in the cache_sch option as JSON; its status "1" is not what save
        // stores, which leaves the schedule at "0" until the change is confirmed.
        option.setVariableValue("cache_sch", "{\"number\":\"SCH1\",\"name\":\"daily\",\"plan\":\"0 0 1 * * ?\","
            + "\"status\":\"1\"}");

        OperationResult saved = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {tpl}, option);

        assertEquals(0, messages(saved).size());
        // The template keeps the schedule id as a string, so it is read with getString and passed
        // straight to the schedule lookup.
        String scheduleId = EntityStore.find(ENTITY, BASE + 1).getString("schedule");
        DynamicObject schedule = EntityStore.find("sch_schedule", scheduleId);
        assertEquals("0 0 1 * * ?", schedule.getString("plan"));
        assertEquals("0", schedule.getString("status"));
        DynamicObject job = EntityStore.find("sch_job", schedule.getDynamicObject("job").getPkValue());
        assertEquals("SCH1JOB", job.getString("number"));
        assertEquals("kd.swc.hsas.business.task.CalTaskNewSheduleTask", job.getString("classname"));
        // The params text is compared verbatim, including the space before the closing brace; for
        // template 718001 it reads {"calTaskTplId":718001 }.
        assertEquals("{\"calTaskTplId\":" + (BASE + 1) + " }", job.getString("params"));
        assertEquals(String.valueOf(BASE + 1), job.getDynamicObjectCollection("entryentity").get(0)
            .getString("paramvalue"));

        // Confirmation runs on a copy of the stored template rather than on tpl, so it carries the
        // schedule id that save assigned.
        DynamicObject stored = EntityStore.copy(EntityStore.find(ENTITY, BASE + 1), false);
        OperationServiceHelper.executeOperate("donothing_confirmchange", ENTITY, new DynamicObject[] {stored}, option);
        assertEquals("1", EntityStore.find("sch_schedule", scheduleId).getString("status"));
        // After confirming, the job still has a single parameter entry, so confirmation does not
        // add a second row.
        assertEquals(1, EntityStore.find("sch_job", job.getPkValue()).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void auditReEnablesAndDeleteRemovesTheScheduleOfEachTemplate() {
        // Layout from scheduledTemplate: template 718010, job 718011, schedule 718012; the second
        // template uses 718014, 718015 and 718016.
        DynamicObject tpl = scheduledTemplate(BASE + 10, BASE + 13);
        DynamicObject second = scheduledTemplate(BASE + 14, BASE + 18);

        // Both schedules were seeded at status "0", so the "1" checked next can only come from
        // audit.
        OperationServiceHelper.executeOperate("audit", ENTITY, new DynamicObject[] {tpl, second}, OperateOption.create());
        assertEquals("1", EntityStore.find("sch_schedule", BASE + 12).getString("status"));
        assertEquals("1", EntityStore.find("sch_schedule", BASE + 16).getString("status"));

        OperationServiceHelper.executeOperate("delete", ENTITY, new DynamicObject[] {tpl, second}, OperateOption.create());
        // For each template id, the schedule sits at id + 2 and the job at id + 1, matching how
        // scheduledTemplate laid them out.
        for (long id : new long[] {BASE + 10, BASE + 14}) {
            assertNull(EntityStore.find(ENTITY, id));
            assertNull(EntityStore.find("sch_schedule", id + 2));
            assertNull(EntityStore.find("sch_job", id + 1));
        }
    }

    @Test
    void templatesNeedANamePartAndTheirOwnGroupAndScene() {
        // This template is saved straight to the store as enabled, so it already holds group BASE
        // + 100 with scene BASE + 21 before the enable runs.
        DynamicObject enabled = template(BASE + 20, "TPL20", BASE + 21);
        enabled.set("status", "C");
        EntityStore.save(enabled);
        // version shares the number and scene and points boid at the enabled template, so it
        // counts as another version of it. other reuses the same group and scene under its own
        // boid. unnamed has a scene of its own but no name prefix, and template sets no body or
        // suffix.
        DynamicObject version = template(BASE + 22, "TPL20", BASE + 21);
        version.set("boid", BASE + 20);
        DynamicObject other = template(BASE + 23, "TPL23", BASE + 21);
        DynamicObject unnamed = template(BASE + 24, "TPL24", BASE + 29);
        unnamed.set("nameprefix", null);

        OperationResult result = OperationServiceHelper.executeOperate("enable", ENTITY,
            new DynamicObject[] {version, other, unnamed}, OperateOption.create());

        // Messages come back in input order: first the clash for other, naming TPL20, then the
        // missing name part for unnamed.
        assertEquals(Arrays.asList("编码为TPL23的核算任务模板：该薪资核算组和算薪场景已有启用的核算任务模板TPL20。",
            "编码为TPL24的核算任务模板：请设置核算任务名称的前缀、主体或后缀。"), messages(result));
        // Only version's id succeeds; the two refused templates are left out.
        assertEquals(Arrays.asList((Object) (BASE + 22)), result.getSuccessPkIds());
    }

    /** A template at id with its schedule at id + 2 and that schedule's job at id + 1. */
    private static DynamicObject scheduledTemplate(long id, long sceneId) {
        // Each row is saved before the row that refers to it: the job, then the schedule holding
        // the job, then the template holding the schedule id.
        DynamicObject job = obj("sch_job", id + 1);
        EntityStore.save(job);
        DynamicObject schedule = obj("sch_schedule", id + 2);
        schedule.set("status", "0");
        schedule.set("job", job);
        EntityStore.save(schedule);
        DynamicObject tpl = template(id, "TPL" + (id - BASE), sceneId);
        tpl.set("schedule", String.valueOf(id + 2));
        EntityStore.save(tpl);
        return tpl;
    }

    /**
     * Default template: boid equals its own id, name prefix "P-", the shared group at BASE + 100,
     * status "A" and enable "1".
     */
    private static DynamicObject template(long id, String number, long sceneId) {
        DynamicObject tpl = obj(ENTITY, id);
        tpl.set("boid", id);
        tpl.set("number", number);
        tpl.set("nameprefix", "P-");
        tpl.set("payrollgrp", obj("hsas_payrollgrp", BASE + 100));
        tpl.set("payrollscene", obj("hsas_payrollscene", sceneId));
        tpl.set("status", "A");
        tpl.set("enable", "1");
        return tpl;
    }

    private static DynamicObject obj(String entity, long id) {
        // Rows are built on a bare DynamicObjectType named after the entity, with only the id set.
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // Gathers the text of every error and validation info in the result's order.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
