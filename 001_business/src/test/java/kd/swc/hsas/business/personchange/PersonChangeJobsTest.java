/*
 * Runs the person change service against stored rows and checks what it writes back. Each test
 * saves its own rows with ids built from BASE and calls the service with a batch of request maps.
 * It then reads back two things: the request maps, which the service fills in place with success,
 * message, personChange and number, and the stored rows. One item failing in a batch is expected
 * to be reported on that item alone, while the other items still go through.
 */
package kd.swc.hsas.business.personchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * The person change service API (PersonChangeServiceHelper): creating person changes, writing back
 * the proration events generated for them, and abandoning them.
 */
class PersonChangeJobsTest {

    /**
     * Every id here is BASE plus a small offset. The other test classes use bases far from this
     * one, so rows from different tests never share an id.
     */
    private static final long BASE = 7_860_000L;

    private static final String CHANGE = "hsas_personchange";

    @Test
    void salaryFileChangesShareOneRecordPerFileReasonAndDay() {
        // GregorianCalendar months are zero-based, so 4 is the fifth month. This time and the
        // 18:00 one below fall on the same calendar day that date(2024, 5, 1) gives for noReason.
        Date nine = new GregorianCalendar(2024, 4, 1, 9, 0).getTime();
        Map<String, Object> morning = param(BASE + 1, BASE + 2, nine);
        Map<String, Object> evening = param(BASE + 1, BASE + 2, new GregorianCalendar(2024, 4, 1, 18, 0).getTime());
        // A null reason makes this item fail with the required-change-reason message, and that
        // failure does not stop the other two items.
        Map<String, Object> noReason = param(BASE + 1, null, date(2024, 5, 1));

        Map<String, Object> result = PersonChangeServiceHelper.getInstance()
            .genPersonChangeForSalaryFile(Arrays.asList(morning, evening, noReason));

        // The overall success flag stays true even though one item failed, so callers must read
        // each item map's own success and message.
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(Boolean.TRUE, morning.get("success"));
        // Two requests with the same file and reason at different hours of one day resolve to one
        // change id, so only the day of changeDate counts.
        assertEquals(morning.get("personChange"), evening.get("personChange"));
        assertEquals("必录项未录入：变动原因", noReason.get("message"));
        // File BASE + 1 has exactly one row: the two valid requests merged, and the request
        // without a reason created nothing.
        DynamicObject[] created = changesOf(BASE + 1);
        assertEquals(1, created.length);
        assertEquals("1", created[0].getString("status"));
        assertEquals(BASE + 2, created[0].getLong("changereason.id"));
        // The number written into the request map is the stored record's number.
        assertEquals(created[0].getString("number"), morning.get("number"));

        // A later change of the same file, reason and date reuses the active record.
        Map<String, Object> later = param(BASE + 1, BASE + 2, nine);
        // The returned map is ignored here, because the item map itself receives the reused id.
        PersonChangeServiceHelper.getInstance().genPersonChangeForSalaryFile(Arrays.asList(later));
        assertEquals(morning.get("personChange"), later.get("personChange"));
        assertEquals(1, changesOf(BASE + 1).length);
    }

    @Test
    void interfaceChangeWithAnUnreadableDateFailsAloneAndTheOthersAreCreated() {
        // The interface path gets a saved salary file and an enabled change reason. Its requests
        // carry a source and a changeDate given as text.
        DynamicObject file = obj("hsas_salaryfile", BASE + 401, "status", "C");
        SaveServiceHelper.save(new DynamicObject[] {file, obj("hsbs_changereason", BASE + 402, "enable", Boolean.TRUE)});
        Map<String, Object> readable = param(BASE + 401, BASE + 402, null);
        // The readable text parses. "2024-13-45" has month 13 and day 45 and is expected to fail
        // rather than roll over into a later date.
        readable.put("changeDate", "2024-05-01");
        readable.put("source", "HR");
        Map<String, Object> unreadable = param(BASE + 401, BASE + 402, null);
        unreadable.put("changeDate", "2024-13-45");
        unreadable.put("source", "HR");

        PersonChangeServiceHelper.getInstance().genPersonChangeIF(Arrays.asList(readable, unreadable));

        assertEquals(Boolean.TRUE, readable.get("success"));
        assertEquals(Boolean.FALSE, unreadable.get("success"));
        // Only the readable request produced a change for file BASE + 401.
        assertEquals(1, changesOf(BASE + 401).length);
    }

    @Test
    void generatedEventsAreWrittenBackOnTheChanges() {
        // The rule's entry lists the same reason that both changes carry, so both match the rule.
        // They differ only in whether their salary file finds a payroll group version.
        DynamicObject reason = obj("hsbs_changereason", BASE + 101, "name", "调岗");
        DynamicObject rule = obj("hsas_prorationgenrule", BASE + 102, "number", "GR01");
        rule.getDynamicObjectCollection("entryentity").addNew().set("changereason", reason);
        DynamicObject version = obj("hsas_payrollgrp", BASE + 103, "boid", BASE + 104);
        version.set("bsed", date(2024, 1, 1));
        version.set("bsled", date(2999, 12, 31));
        version.set("datastatus", "1");
        version.set("iscurrentversion", "0");
        DynamicObject scene = version.getDynamicObjectCollection("payrollsceneentry").addNew();
        scene.set("prorationcal", "1");
        scene.set("prorationgenrule", rule);
        // payrollgroup BASE + 104 is the boid of the saved version, so this file resolves to that
        // version. No version with boid BASE + 107 is saved.
        DynamicObject prorating = obj("hsas_salaryfile", BASE + 105, "payrollgroup", BASE + 104);
        DynamicObject withoutVersion = obj("hsas_salaryfile", BASE + 106, "payrollgroup", BASE + 107);
        DynamicObject generates = change(BASE + 108, prorating, reason);
        DynamicObject fails = change(BASE + 109, withoutVersion, reason);
        SaveServiceHelper.save(new DynamicObject[] {rule, version, prorating, withoutVersion, generates, fails});

        // This method is called statically, unlike the ones above. Its outcome is seen only
        // through generatedstatus and errormsg stored on each change.
        PersonChangeServiceHelper.generateProrationEvent(new DynamicObject[] {generates, fails});

        // Reloading through EntityStore shows that the values were saved, not only set on the
        // objects passed in.
        assertEquals("1", EntityStore.find(CHANGE, BASE + 108).getString("generatedstatus"));
        assertNull(EntityStore.find(CHANGE, BASE + 108).getString("errormsg"));
        // The failing change keeps generatedstatus "0" and stores the no-version message that
        // ProrationEventJobsTest also expects, while the other change in the same batch succeeds.
        assertEquals("0", EntityStore.find(CHANGE, BASE + 109).getString("generatedstatus"));
        assertEquals("没有匹配到薪资核算组版本，无法生成分段事件。", EntityStore.find(CHANGE, BASE + 109).getString("errormsg"));
    }

    @Test
    void bizDataAbandonDropsItsLinksAndAbandonsChangesLeftWithoutAny() {
        // Change 201 is linked to business data 221 and 222; change 202 is linked only to 223.
        SaveServiceHelper.save(new DynamicObject[] {obj(CHANGE, BASE + 201, "status", "1"), obj(CHANGE, BASE + 202, "status", "1")});
        SaveServiceHelper.save(new DynamicObject[] {link(BASE + 211, BASE + 201, BASE + 221), link(BASE + 212, BASE + 201, BASE + 222),
            link(BASE + 213, BASE + 202, BASE + 223)});

        // Abandoning 221 and 223 removes link 211. Change 201 still has link 212 and stays "1",
        // while change 202 loses its only link and turns "0".
        Map<String, Object> result = PersonChangeServiceHelper.getInstance().abandonPersonChange("2",
            Arrays.asList(bizData(BASE + 221), bizData(BASE + 223)));

        assertEquals(Boolean.TRUE, result.get("success"));
        assertNull(EntityStore.find("hsas_personchgbizdata", BASE + 211));
        // The first change is still linked to other business data.
        assertEquals("1", EntityStore.find(CHANGE, BASE + 201).getString("status"));
        assertEquals("0", EntityStore.find(CHANGE, BASE + 202).getString("status"));
    }

    @Test
    void bizDataChangesTakeTheReasonOfThePolicyOfTheirOrgOrAreLogged() {
        // Only the ruled org appears in the policy's business units below, so the file in the
        // other org gets no reason from the policy.
        DynamicObject ruled = obj("bos_org", BASE + 301, "number", "ORG-R");
        DynamicObject other = obj("bos_org", BASE + 302, "number", "ORG-N");
        SaveServiceHelper.save(new DynamicObject[] {ruled, other, obj("hsbs_salaryadjustrsn", BASE + 303, "number", "ADJ01"),
            obj("brm_scene", BASE + 304, "number", "SCENE202303151725"), obj("hsas_salaryfile", BASE + 305, "org", ruled),
            obj("hsas_salaryfile", BASE + 306, "org", other)});
        Map<String, Object> rule = new HashMap<>(4);
        // The condition holds when the request's salary adjustment reason number is ADJ00 or
        // ADJ01. bizDataParam always sends BASE + 303, whose number is ADJ01.
        rule.put("filtercondition", "{\"conditionList\":[{\"name\":\"c1\",\"param\":\"hsbs_salaryadjustrsn.number\","
            + "\"operators\":\"in\",\"value\":\"ADJ00,ADJ01\"}],\"conditionExpressList\":[{\"name\":\"c1\"}]}");
        // When the condition holds, the result sets changereason to BASE + 307. That is the reason
        // the change under the ruled org is expected to carry.
        rule.put("filterresult", "{\"resultList\":[{\"param\":\"changereason\",\"value\":\"" + (BASE + 307) + "\"}]}");
        Map<String, Object> bu = new HashMap<>(4);
        bu.put("entitybu", BASE + 301);
        Map<String, Object> policy = new HashMap<>(8);
        policy.put("scene", BASE + 304);
        policy.put("enable", "1");
        policy.put("entryrulelist", Arrays.asList(rule));
        policy.put("entrybulist", Arrays.asList(bu));
        // The policy is added by invoking batchAddPolicy on the brm service with a list of one
        // policy map, not through SaveServiceHelper.
        SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService", "batchAddPolicy", new Object[] {Arrays.asList(policy)});
        Map<String, Object> inRuledOrg = bizDataParam(BASE + 305, BASE + 311);
        Map<String, Object> inOtherOrg = bizDataParam(BASE + 306, BASE + 312);

        PersonChangeServiceHelper.getInstance().genPersonChangeForBizData(Arrays.asList(inRuledOrg, inOtherOrg));

        assertEquals(BASE + 307, changesOf(BASE + 305)[0].getLong("changereason.id"));
        // The file in the other org gets no change. The failure is logged in hsas_personchangelog
        // against its business data id, with a message saying the reason is empty and the policy
        // configuration should be checked.
        assertEquals(0, changesOf(BASE + 306).length);
        DynamicObject[] logs = BusinessDataServiceHelper.load("hsas_personchangelog", "id",
            new QFilter[] {new QFilter("bizdataid", "=", BASE + 312)});
        assertEquals("变动原因为空，请检查业务规则管理的策略管理配置。", logs[0].getString("errormsg"));
    }

    /**
     * Every business-data request carries cycle "1" and adjust reason BASE + 303, so only the
     * salary file's org decides whether the policy applies.
     */
    private static Map<String, Object> bizDataParam(long salaryFileId, long bizDataId) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("salaryFileId", salaryFileId);
        param.put("bizDataId", bizDataId);
        param.put("bizDataCode", "BD" + bizDataId);
        param.put("cycle", "1");
        param.put("salaryAdjustRsnId", BASE + 303);
        return param;
    }

    /**
     * Builds an unsaved change with status "1" and a fixed change date; callers must save it.
     */
    private static DynamicObject change(long id, DynamicObject salaryFile, DynamicObject reason) {
        DynamicObject change = obj(CHANGE, id, "salaryfile", salaryFile);
        change.set("changereason", reason);
        change.set("changedate", date(2024, 3, 1));
        change.set("status", "1");
        return change;
    }

    /**
     * Builds a row tying a change to one business data id in cycle "1". bizData sends the same
     * cycle, so abandon requests find these rows.
     */
    private static DynamicObject link(long id, long personChangeId, long bizDataId) {
        DynamicObject link = obj("hsas_personchgbizdata", id, "personchange", personChangeId);
        link.set("bizdataid", bizDataId);
        link.set("cycle", "1");
        return link;
    }

    private static Map<String, Object> bizData(long bizDataId) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("bizDataId", bizDataId);
        param.put("cycle", "1");
        return param;
    }

    /**
     * An empty array means the service created no change for that file.
     */
    private static DynamicObject[] changesOf(long salaryFileId) {
        return BusinessDataServiceHelper.load(CHANGE, "id",
            new QFilter[] {new QFilter("salaryfile.id", "=", salaryFileId)});
    }

    /**
     * Boxed parameters let a request carry a null, as the request without a reason does.
     */
    private static Map<String, Object> param(Long salaryFileId, Long changeReasonId, Date changeDate) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("salaryFileId", salaryFileId);
        param.put("changeReasonId", changeReasonId);
        param.put("changeDate", changeDate);
        return param;
    }

    /**
     * Builds an unsaved object from cached metadata with an explicit id, so tests can load and
     * assert by known ids. Besides the id, only one field can be set.
     */
    private static DynamicObject obj(String entity, long id, String field, Object value) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        obj.set(field, value);
        return obj;
    }

    /**
     * Subtracts one from the month for GregorianCalendar, giving midnight local time of that day.
     */
    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
