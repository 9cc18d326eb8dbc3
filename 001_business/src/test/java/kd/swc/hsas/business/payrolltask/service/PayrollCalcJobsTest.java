/*
 * Tests PayRollTaskService for the payroll-task form. It covers copying a task through
 * addPayrollTask and the errors returned when a referenced scene or period cannot be used. It also
 * covers the default settings and error list returned by checkAndGetPayRollGroupInfo for a group's
 * scene entry, and the messages from checkAllowModified for tasks in various statuses.
 * seedSettings stores a group, a scene and a calc rule as master plus version rows, with a period
 * type, list view, period and user; the scene version points back to its master through boid.
 * update changes one stored field, and the tests put the field back right after the call so later
 * calls see the seeded state.
 */
package kd.swc.hsas.business.payrolltask.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;

/**
 * The payroll-task form: copying a task (field checks, next cal count, trackers, proration
 * setting of the group's scene entry), the check of the group's scene settings, and which edits a
 * task's status allows.
 */
class PayrollCalcJobsTest {

    /**
     * Fixed ids for the seeded records, offset from BASE; each entity with a _V constant has a
     * master row and a version row.
     */
    private static final long BASE = 715_000L;

    private static final long GROUP = BASE + 1;
    private static final long GROUP_V = BASE + 2;
    private static final long SCENE = BASE + 3;
    private static final long SCENE_V = BASE + 4;
    private static final long RULE = BASE + 5;
    private static final long RULE_V = BASE + 6;
    private static final long PERIOD_TYPE = BASE + 7;
    private static final long PERIOD = BASE + 8;
    private static final long VIEW = BASE + 9;
    private static final long USER = BASE + 10;

    @Test
    void copiedTaskIsSavedWithTheNextCalCount() {
        seedSettings();
        DynamicObject existing = obj("hsas_calpayrolltask", BASE + 20);
        existing.set("payrollgroup", obj("hsas_payrollgrp", GROUP));
        existing.set("payrollscene", obj("hsas_payrollscene", SCENE));
        existing.set("period", obj("hsbs_calperiod", PERIOD));
        // An existing task with the same group, scene and period and cal count "2"; the copy is
        // expected to take the next count, "3".
        existing.set("calcount", "2");
        existing.set("taskstatus", CalPayrollTaskStateEnum.AUDIT.getCode());
        EntityStore.save(existing);
        DynamicObject source = sourceTask();

        // The result map carries the new task's id and name on success, or the error keys on
        // failure.
        Map<String, String> result = PayRollTaskService.createInstance().addPayrollTask(source);

        DynamicObject copy = EntityStore.find("hsas_calpayrolltask", Long.valueOf(result.get("id")));
        assertEquals("copy of T", result.get("name"));
        assertEquals("3", copy.getString("calcount"));
        assertEquals(CalPayrollTaskStateEnum.CREATE.getCode(), copy.getString("taskstatus"));
        // "1" comes from the prorationcal value of the group version's entry for this scene.
        assertEquals("1", copy.getString("ishandleproration"));
        // The copy refers to the rule master RULE, though the source names the rule version
        // RULE_V.
        assertEquals(RULE, copy.getLong("calrule.id"));
        // The country is taken from the group version saved in seedSettings.
        assertEquals(BASE + 50, copy.getLong("country"));
        assertEquals(USER, copy.getDynamicObjectCollection("tracker").get(0).getLong("fbasedataid.id"));
        // The copy is its own master, so masterid equals its id.
        assertEquals(copy.getLong("id"), copy.getLong("masterid"));

        // A disabled scene stops the copy at the scene; a deleted period at the period.
        update("hsas_payrollscene", SCENE, "enable", "0");
        Map<String, String> sceneError = PayRollTaskService.createInstance().addPayrollTask(source);
        // The scene is enabled again before the assert, so the period check below runs against an
        // enabled scene.
        update("hsas_payrollscene", SCENE, "enable", "1");
        assertEquals("payrollscene", sceneError.get("isSaveErrorMark"));
        assertEquals("payrollscene.id", sceneError.get("SaveErrorField"));
        // Id BASE + 99 is never saved, so the period lookup fails and the error points at
        // "period.id".
        source.set("period", period(BASE + 99));
        Map<String, String> periodError = PayRollTaskService.createInstance().addPayrollTask(source);
        assertEquals("period.id", periodError.get("SaveErrorField"));
    }

    @Test
    void groupSceneSettingsGiveDefaultsOrErrors() {
        seedSettings();
        // A group scene history row linking the scene master to the group version; its id is what
        // checkAndGetPayRollGroupInfo takes.
        DynamicObject entry = obj("hsas_payrollgrpschis", BASE + 30);
        entry.set("payrollscene", stored("hsas_payrollscene", SCENE));
        entry.set("payrollgroupv", stored("hsas_payrollgrp", GROUP_V));
        EntityStore.save(entry);

        @SuppressWarnings("unchecked")
        Map<String, Long> defaults = (Map<String, Long>) PayRollTaskService.checkAndGetPayRollGroupInfo(BASE + 30);
        // The scene version is found from the master through boid = SCENE, and the rule, period
        // type and list view come from that version.
        assertEquals(Long.valueOf(SCENE_V), defaults.get("payrollscenev"));
        assertEquals(Long.valueOf(VIEW), defaults.get("callistviewv"));
        assertEquals(Long.valueOf(RULE), defaults.get("calrule"));
        assertEquals(Long.valueOf(PERIOD_TYPE), defaults.get("periodtype"));

        // A list rule that is not enabled makes the settings unusable.
        DynamicObject listRule = obj("hsas_callistrule", BASE + 31);
        listRule.set("status", "C");
        listRule.set("enable", "0");
        listRule.set("iscurrentversion", "1");
        EntityStore.save(listRule);
        update("hsas_payrollscene", SCENE_V, "callistrule", obj("hsas_callistrule", BASE + 31));
        Object errors = PayRollTaskService.checkAndGetPayRollGroupInfo(BASE + 30);
        // The list rule is detached again so other tests see the seeded scene version unchanged.
        update("hsas_payrollscene", SCENE_V, "callistrule", null);
        assertEquals(Collections.singletonList("该薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。"),
            errors);
    }

    @Test
    void taskStatusDecidesWhatMayBeEdited() {
        PayRollTaskService service = PayRollTaskService.createInstance();
        DynamicObject created = obj("hsas_calpayrolltask", BASE + 40);
        created.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        DynamicObject uncal = obj("hsas_calpayrolltask", BASE + 41);
        uncal.set("taskstatus", CalPayrollTaskStateEnum.UNCAL.getCode());
        DynamicObject audited = obj("hsas_calpayrolltask", BASE + 42);
        audited.set("taskstatus", CalPayrollTaskStateEnum.AUDIT.getCode());
        EntityStore.save(created);
        EntityStore.save(uncal);
        EntityStore.save(audited);

        // CREATE with TRUE and UNCAL with FALSE both return null. UNCAL with TRUE returns the
        // re-enter message.
        assertEquals(null, service.checkAllowModified(BASE + 40, Boolean.TRUE));
        assertEquals(null, service.checkAllowModified(BASE + 41, Boolean.FALSE));
        String reenter = "当前薪资核算任务已进行过核算名单操作，请退出当前页面后重新进入。";
        assertEquals(reenter, service.checkAllowModified(BASE + 41, Boolean.TRUE));
        // An AUDIT task with no calc person yet gets a message about adding persons.
        assertTrue(service.checkAllowModified(BASE + 42, Boolean.FALSE).startsWith("只有核算任务中没有添加核算人员"));
        // Once a calc person refers to the AUDIT task, the same call returns the re-enter message
        // instead.
        DynamicObject person = obj("hsas_calperson", BASE + 43);
        person.set("caltask", audited);
        EntityStore.save(person);
        assertEquals(reenter, service.checkAllowModified(BASE + 42, Boolean.FALSE));
    }

    /**
     * Saves every record the copy and group checks read. The group version holds the country, the
     * org and a scene entry with proration on. The scene version carries boid, calc rule, period
     * type, list view and aftercal.
     */
    private static void seedSettings() {
        EntityStore.save(master("hsas_payrollgrp", GROUP));
        DynamicObject groupV = version("hsas_payrollgrp", GROUP_V);
        groupV.set("country", obj("bd_country", BASE + 50));
        groupV.set("org", obj("bos_org", BASE + 51));
        DynamicObject sceneRow = groupV.getDynamicObjectCollection("payrollsceneentry").addNew();
        sceneRow.set("payrollscene", obj("hsas_payrollscene", SCENE));
        sceneRow.set("prorationcal", "1");
        EntityStore.save(groupV);
        DynamicObject scene = master("hsas_payrollscene", SCENE);
        scene.set("boid", SCENE);
        EntityStore.save(scene);
        DynamicObject sceneV = version("hsas_payrollscene", SCENE_V);
        sceneV.set("boid", SCENE);
        sceneV.set("calrule", obj("hsas_calrule", RULE));
        sceneV.set("periodtype", obj("hsbs_calperiodtype", PERIOD_TYPE));
        sceneV.set("callistview", obj("hsas_callistview", VIEW));
        sceneV.set("aftercal", "1");
        EntityStore.save(sceneV);
        EntityStore.save(master("hsas_calrule", RULE));
        EntityStore.save(version("hsas_calrule", RULE_V));
        EntityStore.save(master("hsbs_calperiodtype", PERIOD_TYPE));
        DynamicObject view = master("hsas_callistview", VIEW);
        view.set("datastatus", "1");
        EntityStore.save(view);
        EntityStore.save(period(PERIOD));
        EntityStore.save(obj("bos_user", USER));
    }

    /**
     * Unsaved source task for the copy. Its group, group version, scene, scene version, rule
     * version and period are copies of the stored rows, and its list view and tracker user are
     * id-only objects.
     */
    private static DynamicObject sourceTask() {
        DynamicObject source = obj("hsas_calpayrolltask", BASE + 21);
        source.set("name", "copy of T");
        source.set("tasktype", "0");
        source.set("payrollgroup", stored("hsas_payrollgrp", GROUP));
        source.set("payrollgroupv", stored("hsas_payrollgrp", GROUP_V));
        source.set("payrollscene", stored("hsas_payrollscene", SCENE));
        source.set("payrollscenev", stored("hsas_payrollscene", SCENE_V));
        source.set("callistviewv", obj("hsas_callistview", VIEW));
        source.set("calrulev", stored("hsas_calrule", RULE_V));
        source.set("period", stored("hsbs_calperiod", PERIOD));
        source.getDynamicObjectCollection("tracker").addNew().set("fbasedataid", obj("bos_user", USER));
        return source;
    }

    /**
     * Period with fixed start, end and period dates, given in epoch milliseconds.
     */
    private static DynamicObject period(long id) {
        DynamicObject period = obj("hsbs_calperiod", id);
        period.set("startdate", new Date(1704067200000L));
        period.set("enddate", new Date(1706659200000L));
        period.set("perioddate", new Date(1706659200000L));
        return period;
    }

    /**
     * Master rows get enable "1" and status "C".
     */
    private static DynamicObject master(String entity, long id) {
        DynamicObject master = obj(entity, id);
        master.set("enable", "1");
        master.set("status", "C");
        return master;
    }

    /**
     * Version rows get datastatus "1", iscurrentversion "0" and a fixed bsed date.
     */
    private static DynamicObject version(String entity, long id) {
        DynamicObject version = obj(entity, id);
        version.set("datastatus", "1");
        version.set("iscurrentversion", "0");
        version.set("bsed", new Date(1672531200000L));
        return version;
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }

    /**
     * Reads the stored row, sets one field and saves it back.
     */
    private static void update(String entity, long id, String field, Object value) {
        DynamicObject stored = stored(entity, id);
        stored.set(field, value);
        EntityStore.save(stored);
    }

    /**
     * Returns a copy of the row stored under the id, so callers edit that copy, not the found
     * instance.
     */
    private static DynamicObject stored(String entity, long id) {
        return EntityStore.copy(EntityStore.find(entity, id), false);
    }
}
