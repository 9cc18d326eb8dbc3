/*
 * Runs the pay-schedule, pay-schedule template and pay-node operations through
 * OperationServiceHelper, then checks the returned messages and the stored records. seed() runs
 * once and stores a payroll group version whose scene entry lists only SCENE_IN, together with one
 * business item; several tests rely on both. The schedule, template and payNode helpers build
 * records, and save() stores them directly, without an operation, to set up the state a test
 * starts from. load() reads a record back by id, and messages() flattens an operation result into
 * its texts in order. All ids are offsets from BASE, so the records of one test stay apart from
 * those of another.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The pay-schedule, pay-schedule template and pay-node operations as operations.txt registers them.
 */
class PayScheduleJobsTest {

    private static final long BASE = 7_460_000L;

    /**
     * The id of the seeded group version; every schedule built by schedule() points at it.
     */
    private static final long GRPV = BASE + 1;

    /**
     * The only scene listed in the seeded group's payrollsceneentry.
     */
    private static final long SCENE_IN = BASE + 2;

    /**
     * Never added to the group, so a schedule using it fails the check that the scene belongs to
     * the group.
     */
    private static final long SCENE_OUT = BASE + 3;

    /**
     * The seeded business item. Pay nodes reference it, and its name appears in the conflict
     * message.
     */
    private static final long BIZ_ITEM = BASE + 4;

    private static final String SCH = "hsas_payschedule";

    @BeforeAll
    static void seed() {
        DynamicObject grpv = BusinessDataServiceHelper.newDynamicObject("hsas_payrollgrp");
        grpv.set("id", GRPV);
        // The scene is set by id; this entry is what separates SCENE_IN from SCENE_OUT.
        grpv.getDynamicObjectCollection("payrollsceneentry").addNew().set("payrollscene", SCENE_IN);
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_bizitem");
        item.set("id", BIZ_ITEM);
        item.set("name", "加班时长");
        save(grpv, item);
    }

    @Test
    void saveKeepsImportedSourceOnlyForBatchImportAndChecksDatesAndScene() {
        DynamicObject imported = schedule(BASE + 11, "A", "1");
        imported.set("generatesource", "1");
        DynamicObject manual = schedule(BASE + 12, "A", "1");
        manual.set("generatesource", "1");
        DynamicObject reversed = schedule(BASE + 13, "A", "1");
        // date() takes a zero-based month, so this start falls in month index 3, after the default
        // end of day 29 in month index 1.
        reversed.set("startdate", date(2024, 3, 1));
        DynamicObject otherScene = schedule(BASE + 14, "A", "1");
        otherScene.set("payrollscene", SCENE_OUT);
        // The batchimport variable is set only on this option; manual is saved with a plain one.
        OperateOption batch = OperateOption.create();
        batch.setVariableValue("batchimport", "true");

        // Only the batch result is asserted. The separate save of manual is checked through its
        // stored generatesource.
        OperationResult result = OperationServiceHelper.executeOperate("save", SCH,
            new DynamicObject[] {imported, reversed, otherScene}, batch);
        OperationServiceHelper.executeOperate("save", SCH, new DynamicObject[] {manual}, OperateOption.create());

        // Each message names the schedule as "S" plus its id.
        assertEquals(Arrays.asList("发薪计划S" + (BASE + 13) + "：开始日期不能晚于结束日期。",
            "发薪计划S" + (BASE + 14) + "：算薪场景不属于所选的薪资核算组。"), messages(result));
        assertEquals("1", load(SCH, BASE + 11).getString("generatesource"));
        // manual was given "1" as well, but without batchimport it is stored as "0".
        assertEquals("0", load(SCH, BASE + 12).getString("generatesource"));
        // A schedule that fails validation is not stored, even when the same batch stores others.
        assertNull(load(SCH, BASE + 13));
    }

    @Test
    void customSaveBuildsAnUnstartedScheduleFromTheForm() {
        DynamicObject periodType = BusinessDataServiceHelper.newDynamicObject("hsbs_calperiodtype");
        periodType.set("id", BASE + 21);
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("hsas_payrollscene");
        scene.set("id", SCENE_IN);
        scene.set("periodtype", periodType);
        DynamicObject grp = BusinessDataServiceHelper.newDynamicObject("hsas_payrollgrp");
        grp.set("id", BASE + 22);
        grp.set("org", BASE + 23);
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("hsas_payschedulecus");
        form.set("id", BASE + 24);
        form.set("name", "三月发薪");
        form.set("startdate", date(2024, 2, 1));
        // Month index 2 has 31 days, so day 31 does not roll over into the next month.
        form.set("enddate", date(2024, 2, 31));
        form.set("payrollscene", scene);
        form.set("payrollgrp", grp);
        // A second, empty form makes the call carry two records, which triggers the
        // one-record-per-save message.
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("hsas_payschedulecus");

        OperationResult result = OperationServiceHelper.executeOperate("donothing_save", "hsas_payschedulecus",
            new DynamicObject[] {form, second}, OperateOption.create());

        assertEquals(Collections.singletonList("发薪计划每次只能保存一条。"), messages(result));
        // The created schedule is looked up by the form's name, since the test does not assume it
        // keeps the form's id.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(SCH, "id,name,calperiodtype,generatesource,"
            + "status,org,schedulestatus,creator", new QFilter[] {new QFilter("name", "=", "三月发薪")});
        assertNotNull(stored);
        // The period type is copied from the scene's periodtype and the org from the group's org.
        // The source is "1", the status "A", the schedule status "1", and the creator is the
        // current user.
        assertEquals(BASE + 21, stored.getLong("calperiodtype"));
        assertEquals(BASE + 23, stored.getLong("org"));
        assertEquals("1", stored.getString("generatesource"));
        assertEquals("A", stored.getString("status"));
        assertEquals("1", stored.getString("schedulestatus"));
        assertEquals(RequestContext.get().getCurrUserId(), stored.getLong("creator"));
    }

    @Test
    void deleteRemovesOnlyDraftSchedules() {
        save(schedule(BASE + 31, "A", "1"), schedule(BASE + 32, "C", "1"));

        OperationResult result = OperationServiceHelper.executeOperate("delete", SCH,
            new Object[] {BASE + 31, BASE + 32}, OperateOption.create());

        // The message shows the default range as year-month-day, with the zero-based month index 1
        // printed as 02.
        assertEquals(Collections.singletonList("发薪计划S" + (BASE + 32) + "（2024-02-01~2024-02-29）不是暂存状态，不能删除。"),
            messages(result));
        assertNull(load(SCH, BASE + 31));
        assertNotNull(load(SCH, BASE + 32));
    }

    @Test
    void markStatusFollowsTheKeyAndKeepsOverdueWhenFinished() {
        DynamicObject overdue = schedule(BASE + 41, "C", "1");
        overdue.set("schedulestatus", "4");
        DynamicObject processing = schedule(BASE + 42, "C", "1");
        processing.set("schedulestatus", "2");
        save(overdue, processing, schedule(BASE + 43, "C", "0"));

        OperationResult finished = OperationServiceHelper.executeOperate("donothing_finished", SCH,
            new Object[] {BASE + 41, BASE + 42, BASE + 43}, OperateOption.create());
        OperationServiceHelper.executeOperate("donothing_unstarted", SCH, new Object[] {BASE + 42},
            OperateOption.create());

        assertEquals(Collections.singletonList("发薪计划S" + (BASE + 43) + "未审核或已禁用，不能标记状态。"), messages(finished));
        // The overdue schedule keeps its own finished value and gets a finishtime.
        assertEquals("5", load(SCH, BASE + 41).getString("schedulestatus"));
        assertNotNull(load(SCH, BASE + 41).getDate("finishtime"));
        // Marking a schedule unstarted sets it to "1", clears finishtime and records the current
        // user as markuser.
        assertEquals("1", load(SCH, BASE + 42).getString("schedulestatus"));
        assertNull(load(SCH, BASE + 42).getDate("finishtime"));
        assertEquals(RequestContext.get().getCurrUserId(), load(SCH, BASE + 42).getLong("markuser"));
    }

    @Test
    void unauditResetsTheScheduleToUnstarted() {
        DynamicObject finished = schedule(BASE + 51, "C", "1");
        finished.set("schedulestatus", "3");
        save(finished);

        OperationServiceHelper.executeOperate("unaudit", SCH, new Object[] {BASE + 51}, OperateOption.create());

        assertEquals("A", load(SCH, BASE + 51).getString("status"));
        assertEquals("1", load(SCH, BASE + 51).getString("schedulestatus"));
    }

    @Test
    void templateEnableNeedsAnAuditedDisabledTemplate() {
        save(template(BASE + 61, "C", "0"), template(BASE + 62, "A", "0"), template(BASE + 63, "C", "1"));

        OperationResult enable = OperationServiceHelper.executeOperate("enable", "hsas_payscheduletpl",
            new Object[] {BASE + 61, BASE + 62, BASE + 63}, OperateOption.create());
        // BASE+62 is still disabled, so disabling it reports that it is already disabled.
        OperationResult disable = OperationServiceHelper.executeOperate("disable", "hsas_payscheduletpl",
            new Object[] {BASE + 62}, OperateOption.create());

        assertEquals(Arrays.asList("发薪计划模板T" + (BASE + 62) + "未审核，不能启用。", "发薪计划模板T" + (BASE + 63) + "已启用。"),
            messages(enable));
        assertEquals(Collections.singletonList("发薪计划模板T" + (BASE + 62) + "已禁用。"), messages(disable));
        // BASE+61, the only template that passed, is stored as enabled.
        assertEquals("1", load("hsas_payscheduletpl", BASE + 61).getString("enable"));
    }

    @Test
    void payNodeSaveNeedsTemplatesUsedByNoOtherNode() {
        DynamicObject first = payNode(BASE + 71, "节点一");
        // The item is loaded from the store so the row carries its stored name, which the conflict
        // message needs.
        first.getDynamicObjectCollection("entryentity").addNew().set("bizitem", load("hsbs_bizitem", BIZ_ITEM));
        // The first node is saved first and on its own, so the item is already taken when the
        // second node is saved.
        OperationResult saved = OperationServiceHelper.executeOperate("save", "hsas_paynode", new DynamicObject[] {first},
            OperateOption.create());
        DynamicObject second = payNode(BASE + 72, "节点二");
        second.getDynamicObjectCollection("entryentity").addNew().set("bizitem", load("hsbs_bizitem", BIZ_ITEM));
        DynamicObject empty = payNode(BASE + 73, "节点三");

        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_paynode",
            new DynamicObject[] {second, empty}, OperateOption.create());

        assertEquals(Collections.emptyList(), messages(saved));
        // The messages name the item and the node that already uses it; the empty node gets the
        // request to add a template.
        assertEquals(Arrays.asList("业务数据模板：加班时长已被时间窗口约束设置：节点一引用。", "请添加业务数据模板"), messages(result));
        assertNull(load("hsas_paynode", BASE + 72));
    }

    private static DynamicObject schedule(long id, String status, String enable) {
        // By default a schedule gets status and enable from the arguments, name "S" plus id, the
        // default range, and the seeded group and scene, both set by id.
        DynamicObject schedule = BusinessDataServiceHelper.newDynamicObject(SCH);
        schedule.set("id", id);
        schedule.set("name", "S" + id);
        schedule.set("status", status);
        schedule.set("enable", enable);
        schedule.set("startdate", date(2024, 1, 1));
        // In 2024, month index 1 has 29 days, so this end is the last day of the month.
        schedule.set("enddate", date(2024, 1, 29));
        schedule.set("payrollgrpv", GRPV);
        schedule.set("payrollscene", SCENE_IN);
        return schedule;
    }

    private static DynamicObject template(long id, String status, String enable) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("hsas_payscheduletpl");
        template.set("id", id);
        template.set("name", "T" + id);
        template.set("status", status);
        template.set("enable", enable);
        return template;
    }

    private static DynamicObject payNode(long id, String name) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject("hsas_paynode");
        node.set("id", id);
        node.set("name", name);
        return node;
    }

    private static Date date(int year, int month, int day) {
        // The month is passed straight to GregorianCalendar and so is zero-based: date(2024, 1, 1)
        // is the first day of the second month.
        return new GregorianCalendar(year, month, day).getTime();
    }

    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            // Stores each object in its own call, bypassing the operations under test.
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    private static DynamicObject load(String entity, Object id) {
        // Returns null when no record has the id, which the assertNull checks rely on.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // The message order follows getAllErrorOrValidateInfo.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
