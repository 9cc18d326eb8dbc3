/*
 * Calls ProrationEventService directly with request maps and checks both the per-request responses
 * and the stored events. For each request, generation finds the payroll group version of the
 * salary file that covers the proration date. It then takes the rule on that version's scene entry
 * and creates an event from the rule setting that lists the change reason. Each response carries
 * the personChange id, a code and a message. byPersonChange indexes the responses by that id so
 * each outcome can be checked on its own.
 */
package kd.swc.hsas.business.prorationevent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Generating and abandoning proration events for person changes (ProrationEventService), as
 * PersonChangeServiceHelper calls it.
 */
class ProrationEventJobsTest {

    /**
     * Ids here reach BASE + 242, far from the bases of the other test classes.
     */
    private static final long BASE = 7_850_000L;

    private static final String EVENT = "hsas_prorationevent";

    @Test
    void autoGenerateCreatesOneEventPerMatchedRuleAndTellsWhyOthersGetNone() {
        // Change reason BASE + 1 is the id that request always sends, so this setting is the one
        // every request matches.
        DynamicObject reason = obj("hsbs_changereason", BASE + 1, "name", "调岗");
        DynamicObject rule = obj("hsas_prorationgenrule", BASE + 2, "number", "GR01");
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("changereason", reason);
        setting.set("prorationtype", "2");
        // The item row sets both the base data object and its id column; the event is expected to
        // copy id BASE + 3.
        DynamicObject item = setting.getDynamicObjectCollection("prorationitem").addNew();
        item.set("fbasedataid", obj("hsbs_salaryitem", BASE + 3, "name", "岗位工资"));
        item.set("fbasedataid_id", BASE + 3);
        save(rule);
        // Group A prorates from 2024; group B's version does not prorate; group C has no version.
        save(groupVersion(BASE + 11, BASE + 10, date(2024, 1, 1), "1", rule),
            groupVersion(BASE + 21, BASE + 20, date(2024, 1, 1), "0", rule));
        // Each file's payrollgroup id is a group boid: file 31 belongs to A (BASE + 10), 32 to B
        // (BASE + 20), and 33 to C (BASE + 30), which has no version.
        save(salaryFile(BASE + 31, BASE + 10), salaryFile(BASE + 32, BASE + 20), salaryFile(BASE + 33, BASE + 30));
        List<Map<String, Object>> request = Arrays.asList(request(BASE + 31, BASE + 41, date(2024, 3, 1)),
            request(BASE + 32, BASE + 42, date(2024, 3, 1)), request(BASE + 33, BASE + 43, date(2024, 3, 1)));

        Map<Long, Map<String, Object>> response = byPersonChange(new ProrationEventService().autoGenrateEvent(request));

        // The codes are 200 for the event created for change 41, 300 for group B whose scene does
        // not prorate, and 400 with the no-version message for group C.
        assertEquals(200, response.get(BASE + 41).get("code"));
        assertEquals(300, response.get(BASE + 42).get("code"));
        assertEquals(400, response.get(BASE + 43).get("code"));
        assertEquals("没有匹配到薪资核算组版本，无法生成分段事件。", response.get(BASE + 43).get("message"));
        DynamicObject[] events = BusinessDataServiceHelper.load(EVENT, "id",
            new QFilter[] {new QFilter("personchange", "=", BASE + 41)});
        assertEquals(1, events.length);
        // The event stores source "2", the setting's prorationtype "2", the rule id and the
        // setting's salary item.
        assertEquals("2", events[0].getString("source"));
        assertEquals("2", events[0].getString("prorationtype"));
        assertEquals(BASE + 2, events[0].getLong("prorationgenrule"));
        assertEquals(BASE + 3, events[0].getDynamicObjectCollection("prorationitem").get(0).getLong("fbasedataid_id"));

        // The same change again finds its event and generates none.
        Map<String, Object> again = new ProrationEventService()
            .autoGenrateEvent(Arrays.asList(request(BASE + 31, BASE + 41, date(2024, 3, 1)))).get(0);
        // The repeat gets code 400, the same code as a missing version, and the event count for
        // change 41 stays one.
        assertEquals(400, again.get("code"));
        assertEquals(1, BusinessDataServiceHelper.load(EVENT, "id",
            new QFilter[] {new QFilter("personchange", "=", BASE + 41)}).length);
    }

    @Test
    void aRequestWithoutAVersionFailsAloneWhileTheSameFilesOtherRequestGetsItsEvent() {
        // This rule lists reason id BASE + 1 again, under a new rule id.
        DynamicObject rule = obj("hsas_prorationgenrule", BASE + 202, "number", "GR02");
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("changereason", obj("hsbs_changereason", BASE + 1, "name", "调岗"));
        setting.set("prorationtype", "2");
        save(rule);
        // The only version of group BASE + 210 starts at its bsed and is open-ended, so a
        // proration date before bsed finds no version.
        save(groupVersion(BASE + 211, BASE + 210, date(2024, 1, 1), "1", rule));
        save(salaryFile(BASE + 231, BASE + 210));

        // Both requests use file BASE + 231. Change 241's date falls inside the version and change
        // 242's date falls before it, so only 242 fails and nothing is stored for it.
        Map<Long, Map<String, Object>> response = byPersonChange(new ProrationEventService().autoGenrateEvent(
            Arrays.asList(request(BASE + 231, BASE + 241, date(2024, 3, 1)),
                request(BASE + 231, BASE + 242, date(2023, 6, 1)))));

        assertEquals(200, response.get(BASE + 241).get("code"));
        assertEquals(400, response.get(BASE + 242).get("code"));
        assertEquals("没有匹配到薪资核算组版本，无法生成分段事件。", response.get(BASE + 242).get("message"));
        assertEquals(0, BusinessDataServiceHelper.load(EVENT, "id",
            new QFilter[] {new QFilter("personchange", "=", BASE + 242)}).length);
    }

    @Test
    void abandonLeavesEventsThatARunningTaskStillUses() {
        // Only the task with taskstatus "2" is expected to block abandonment; the task with "3" is
        // not.
        DynamicObject running = obj("hsas_calpayrolltask", BASE + 101, "name", "2024年5月工资");
        running.set("taskstatus", "2");
        DynamicObject audited = obj("hsas_calpayrolltask", BASE + 102, "name", "2024年4月工资");
        audited.set("taskstatus", "3");
        // Cal person 103 belongs to the running task, and cal person 104 to the audited one.
        save(obj("hsas_calperson", BASE + 103, "caltask", running), obj("hsas_calperson", BASE + 104, "caltask", audited));
        // Events 111 to 114 belong to changes 131 to 134. Event 113 already has eventstatus "2",
        // and events 112 and 114 have referencestatus "2".
        save(event(BASE + 111, BASE + 121, BASE + 131, "1", "1"), event(BASE + 112, BASE + 122, BASE + 132, "1", "2"),
            event(BASE + 113, BASE + 123, BASE + 133, "2", "1"), event(BASE + 114, BASE + 124, BASE + 134, "1", "2"));
        // Record 141 ties event 112 to the running task's cal person, and record 142 ties event
        // 114 to the audited task's.
        save(record(BASE + 141, BASE + 103, BASE + 112), record(BASE + 142, BASE + 104, BASE + 114));
        List<Map<String, Long>> request = new ArrayList<>();
        // Request i pairs salary file BASE + 120 + i with change BASE + 130 + i, which are the
        // file and change of event BASE + 110 + i.
        for (long i = 1; i <= 4; i++) {
            Map<String, Long> item = new HashMap<>(2);
            item.put("salaryFile", BASE + 120 + i);
            item.put("personChange", BASE + 130 + i);
            request.add(item);
        }

        Map<Long, Map<String, Object>> response = byPersonChange(new ProrationEventService().abandonProrationEvent(request));

        // Change 131 is abandoned. 132 is refused with the running task named in the message, and
        // 133 is refused as already abandoned. 134 is abandoned even though it is referenced,
        // because its task is the audited one.
        assertEquals(200, response.get(BASE + 131).get("code"));
        assertEquals("该人员分段事件被仍在处理中的核算任务“2024年5月工资”引用，请先删除该核算人员或废弃核算任务。",
            response.get(BASE + 132).get("message"));
        assertEquals("该人员分段事件已废弃，不能再废弃。", response.get(BASE + 133).get("message"));
        assertEquals(200, response.get(BASE + 134).get("code"));
        assertEquals("2", EntityStore.find(EVENT, BASE + 111).getString("eventstatus"));
        assertEquals("1", EntityStore.find(EVENT, BASE + 112).getString("eventstatus"));
        assertEquals("2", EntityStore.find(EVENT, BASE + 114).getString("eventstatus"));
    }

    /**
     * Builds one version of a payroll group. Its dates run from bsed to a far-future bsled, and a
     * single scene entry holds the prorationcal flag and the rule.
     */
    private static DynamicObject groupVersion(long id, long boid, Date bsed, String prorationCal, DynamicObject rule) {
        DynamicObject version = obj("hsas_payrollgrp", id, "boid", boid);
        version.set("bsed", bsed);
        version.set("bsled", date(2999, 12, 31));
        version.set("datastatus", "1");
        version.set("iscurrentversion", "0");
        DynamicObject scene = version.getDynamicObjectCollection("payrollsceneentry").addNew();
        scene.set("prorationcal", prorationCal);
        scene.set("prorationgenrule", rule);
        return version;
    }

    /**
     * The referenced group object is never saved; only its id matters, because it must equal a
     * version's boid.
     */
    private static DynamicObject salaryFile(long id, long payrollGroupId) {
        return obj("hsas_salaryfile", id, "payrollgroup", obj("hsas_payrollgrp", payrollGroupId, "name", "薪资核算组"));
    }

    private static Map<String, Object> request(long salaryFileId, long personChangeId, Date prorationDate) {
        Map<String, Object> request = new HashMap<>(4);
        request.put("salaryFile", salaryFileId);
        request.put("personChange", personChangeId);
        request.put("changeReason", BASE + 1);
        request.put("prorationDate", prorationDate);
        return request;
    }

    private static DynamicObject event(long id, long salaryFileId, long personChangeId, String eventStatus,
            String referenceStatus) {
        DynamicObject event = obj(EVENT, id, "salaryfile", salaryFileId);
        event.set("personchange", personChangeId);
        event.set("eventstatus", eventStatus);
        event.set("referencestatus", referenceStatus);
        return event;
    }

    /**
     * Builds a proration record for one cal person, with one multi-base-data row pointing at the
     * event. That link lets abandon reach the cal person's task.
     */
    private static DynamicObject record(long id, long calPersonId, long eventId) {
        DynamicObject record = obj("hsas_slprorationrecord", id, "calpersonid", calPersonId);
        DynamicObject row = record.getDynamicObjectCollection("prorationevent").addNew();
        row.set("fbasedataid", obj(EVENT, eventId, "eventstatus", "1"));
        row.set("fbasedataid_id", eventId);
        return record;
    }

    /**
     * Each response item must hold a Long personChange; if two items share one, the last wins.
     */
    private static Map<Long, Map<String, Object>> byPersonChange(List<Map<String, Object>> response) {
        Map<Long, Map<String, Object>> map = new HashMap<>(response.size());
        for (Map<String, Object> item : response) {
            map.put((Long) item.get("personChange"), item);
        }
        return map;
    }

    private static DynamicObject obj(String entity, long id, String field, Object value) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        obj.set(field, value);
        return obj;
    }

    private static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
