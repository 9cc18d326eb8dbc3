/*
 * Runs the person-change operations through OperationServiceHelper: abandon and generate-proration
 * on hsas_personchange, and generate on hsas_personchangelog. Records are built from metadata with
 * obj(), stored with SaveServiceHelper, acted on by primary key, and read back with
 * EntityStore.find. The generate test first registers a business-rule policy through
 * SWCMServiceUtils. Because the generation finishes after the operation returns, that test polls
 * the log status until it leaves "2".
 */
package kd.swc.hsas.opplugin.web.personchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * The person change operations (hsas_personchange, hsas_personchangelog) as operations.txt
 * registers them, run through the operation pipeline.
 */
class PersonChangeJobsTest {

    /**
     * Offset for every id here, keeping these records apart from those of other tests.
     */
    private static final long BASE = 7_840_000L;

    private static final String CHANGE = "hsas_personchange";

    @Test
    void abandonAbandonsTheChangeAndItsEventsAndKeepsWhyAnEventWasNotAbandoned() {
        DynamicObject withEvent = change(BASE + 1, "PC01", "1", BASE + 11);
        DynamicObject withoutEvent = change(BASE + 2, "PC02", "1", BASE + 12);
        // Already abandoned, so it is the only one reported.
        DynamicObject abandoned = change(BASE + 3, "PC03", "0", BASE + 13);
        // The event's salary file BASE+11 and its personchange BASE+1 tie it to withEvent. Event
        // status "1" with reference status "1" leaves it free to be abandoned.
        DynamicObject event = obj("hsas_prorationevent", BASE + 21, "salaryfile", BASE + 11);
        event.set("personchange", BASE + 1);
        event.set("eventstatus", "1");
        event.set("referencestatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {withEvent, withoutEvent, abandoned, event});

        OperationResult result = OperationServiceHelper.executeOperate("donothing_abandon", CHANGE,
            new Object[] {BASE + 1, BASE + 2, BASE + 3}, OperateOption.create());

        assertEquals(Collections.singletonList("PC03：该数据已废弃。"), messages(result));
        // Event status "2" means the event was abandoned along with its change.
        assertEquals("2", EntityStore.find("hsas_prorationevent", BASE + 21).getString("eventstatus"));
        assertEquals("0", EntityStore.find(CHANGE, BASE + 1).getString("status"));
        // errormsg stays empty for the change whose event was found.
        assertEquals(null, EntityStore.find(CHANGE, BASE + 1).getString("errormsg"));
        assertEquals("0", EntityStore.find(CHANGE, BASE + 2).getString("status"));
        assertEquals("该变动记录没有找到对应的人员分段事件。", EntityStore.find(CHANGE, BASE + 2).getString("errormsg"));
    }

    @Test
    void genProrationTakesOnlyActiveChangesWithoutAnEvent() {
        DynamicObject generated = change(BASE + 101, "PC11", "1", BASE + 111);
        generated.set("generatedstatus", "1");
        DynamicObject open = change(BASE + 102, "PC12", "1", BASE + 112);
        open.set("generatedstatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {generated, open, change(BASE + 103, "PC13", "0", BASE + 113)});

        OperationResult result = OperationServiceHelper.executeOperate("donothing_genproration", CHANGE,
            new Object[] {BASE + 101, BASE + 102, BASE + 103}, OperateOption.create());

        assertEquals(Arrays.asList("PC11：已生成调薪事件，不能重复生成。", "PC13：该数据已废弃。"), messages(result));
        // getSuccessPkIds lists just the one change that passed.
        assertEquals(Collections.singletonList(BASE + 102), result.getSuccessPkIds());
    }

    @Test
    void logGenerateTakesTheChangeReasonOfTheFirstMatchingRuleInTheBackground() throws InterruptedException {
        DynamicObject org = obj("bos_org", BASE + 201, "number", "ORG01");
        DynamicObject promotion = obj("hsbs_salaryadjustrsn", BASE + 205, "number", "PROMO");
        DynamicObject demotion = obj("hsbs_salaryadjustrsn", BASE + 207, "number", "DEMO");
        // The policy below is tied to this scene by its id.
        DynamicObject scene = obj("brm_scene", BASE + 208, "number", "SCENE202303151725");
        DynamicObject log = log(BASE + 202, "BD01", org, promotion);
        DynamicObject unmatched = log(BASE + 209, "BD03", org, demotion);
        // A log with status "2" is reported as still being generated and is not started again.
        DynamicObject running = obj("hsas_personchangelog", BASE + 206, "status", "2");
        running.set("bizdatacode", "BD02");
        SaveServiceHelper.save(new DynamicObject[] {org, promotion, demotion, scene, log, unmatched, running});
        // Both rules match the promotion; the one listed second comes first by its rule order.
        Map<String, Object> policy = map("number", "POL01", "scene", BASE + 208);
        policy.put("enable", "1");
        policy.put("entrybulist", Collections.singletonList(map("entitybu", BASE + 201, "containssub", true)));
        // Rule 2 matches the promotion by number and gives reason BASE+221. Rule 1 matches it by
        // id BASE+205 and gives BASE+222. The demotion matches neither rule.
        policy.put("entryrulelist", Arrays.asList(rule(2, "hsbs_salaryadjustrsn.number", "PROMO", BASE + 221),
            rule(1, "hsbs_salaryadjustrsn.id", String.valueOf(BASE + 205), BASE + 222)));
        // batchAddPolicy takes one argument: a list of policy maps.
        SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService", "batchAddPolicy",
            new Object[] {Collections.singletonList(policy)});

        // The logs are passed as ids in the order matched, running, unmatched.
        OperationResult result = OperationServiceHelper.executeOperate("donothing_generate", "hsas_personchangelog",
            new Object[] {BASE + 202, BASE + 206, BASE + 209}, OperateOption.create());

        assertEquals(Collections.singletonList("BD02：正在生成人员变动记录，请稍后再试。"), messages(result));
        // Waits while either log is still at "2", up to 100 rounds of 50 ms (about 5 s), and stops
        // early once both have left it.
        for (int i = 0; i < 100 && ("2".equals(status(BASE + 202)) || "2".equals(status(BASE + 209))); i++) {
            Thread.sleep(50);
        }
        assertEquals("1", status(BASE + 202));
        // On success the errormsg preset by log() is cleared.
        assertEquals(null, EntityStore.find("hsas_personchangelog", BASE + 202).getString("errormsg"));
        // log() gives its salary file the log id plus 2, so the change made for log BASE+202 sits
        // on file BASE+204.
        DynamicObject[] changes = BusinessDataServiceHelper.load(CHANGE, "id",
            new QFilter[] {new QFilter("salaryfile.id", "=", BASE + 204)});
        assertEquals(1, changes.length);
        // BASE+222 comes from rule order 1, although that rule is listed second.
        assertEquals(BASE + 222, changes[0].getLong("changereason.id"));
        assertEquals("0", status(BASE + 209));
        // The unmatched log goes back to "0" with a message about the empty change reason.
        assertEquals("变动原因为空，请检查业务规则管理的策略管理配置。",
            EntityStore.find("hsas_personchangelog", BASE + 209).getString("errormsg"));
    }

    private static DynamicObject log(long id, String bizDataCode, DynamicObject org, DynamicObject adjustType) {
        // Builds a log with status "0", bizdataid of its id plus 1, and a salary file of its id
        // plus 2 under the given org. A stale errormsg is preset so a run can be seen to clear it.
        DynamicObject log = obj("hsas_personchangelog", id, "status", "0");
        log.set("bizdatacode", bizDataCode);
        log.set("bizdataid", id + 1);
        log.set("salaryfile", obj("hsas_salaryfile", id + 2, "org", org));
        log.set("salaryadjustrsn", adjustType);
        log.set("changedate", date(2024, 5, 1));
        log.set("errormsg", "上次的错误");
        return log;
    }

    private static Map<String, Object> rule(int order, String param, String value, long changeReasonId) {
        Map<String, Object> rule = map("rulenumber", "R" + order, "ruleorder", order);
        // Builds one condition c1 that compares param with value using "==" and is referenced by
        // name in conditionExpressList. The rule's result sets changereason to the given id.
        rule.put("filtercondition", "{\"conditionList\":[{\"name\":\"c1\",\"param\":\"" + param
            + "\",\"operators\":\"==\",\"value\":\"" + value + "\"}],\"conditionExpressList\":[{\"name\":\"c1\"}]}");
        rule.put("filterresult", "{\"resultList\":[{\"param\":\"changereason\",\"value\":\"" + changeReasonId + "\"}]}");
        return rule;
    }

    private static Map<String, Object> map(String key1, Object value1, String key2, Object value2) {
        // Holds the two given entries; callers may add more with put.
        Map<String, Object> map = new HashMap<>(8);
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    private static String status(long logId) {
        // Reads the stored log directly, so each poll sees the latest status.
        return EntityStore.find("hsas_personchangelog", logId).getString("status");
    }

    private static DynamicObject change(long id, String number, String status, long salaryFileId) {
        // Nests a salary file numbered "SF" plus its id, so each change carries its own file.
        DynamicObject change = obj(CHANGE, id, "number", number);
        change.set("status", status);
        change.set("salaryfile", obj("hsas_salaryfile", salaryFileId, "number", "SF" + salaryFileId));
        return change;
    }

    private static DynamicObject obj(String entity, long id, String field, Object value) {
        // Built from registered metadata, with the id and one more field set.
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        obj.set(field, value);
        return obj;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    private static Date date(int year, int month, int day) {
        // Takes a one-based month and subtracts one for GregorianCalendar, so date(2024, 5, 1) is
        // the first day of the fifth month.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
