package kd.swc.hsas.opplugin.web.personchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The person change operations (hsas_personchange, hsas_personchangelog) as operations.txt
 * registers them, run through the operation pipeline.
 */
class PersonChangeJobsTest {

    private static final long BASE = 7_840_000L;

    private static final String CHANGE = "hsas_personchange";

    @Test
    void abandonAbandonsTheChangeAndItsEventsAndKeepsWhyAnEventWasNotAbandoned() {
        DynamicObject withEvent = change(BASE + 1, "PC01", "1", BASE + 11);
        DynamicObject withoutEvent = change(BASE + 2, "PC02", "1", BASE + 12);
        DynamicObject abandoned = change(BASE + 3, "PC03", "0", BASE + 13);
        DynamicObject event = obj("hsas_prorationevent", BASE + 21, "salaryfile", BASE + 11);
        event.set("personchange", BASE + 1);
        event.set("eventstatus", "1");
        event.set("referencestatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {withEvent, withoutEvent, abandoned, event});

        OperationResult result = OperationServiceHelper.executeOperate("donothing_abandon", CHANGE,
            new Object[] {BASE + 1, BASE + 2, BASE + 3}, OperateOption.create());

        assertEquals(Collections.singletonList("PC03：该数据已废弃。"), messages(result));
        assertEquals("2", EntityStore.find("hsas_prorationevent", BASE + 21).getString("eventstatus"));
        assertEquals("0", EntityStore.find(CHANGE, BASE + 1).getString("status"));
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
        assertEquals(Collections.singletonList(BASE + 102), result.getSuccessPkIds());
    }

    @Test
    void logGenerateRunsTheGenerationInTheBackgroundAndRecordsItsOutcome() throws InterruptedException {
        DynamicObject org = obj("bos_org", BASE + 201, "number", "ORG01");
        DynamicObject log = obj("hsas_personchangelog", BASE + 202, "status", "0");
        log.set("bizdatacode", "BD01");
        log.set("bizdataid", BASE + 203);
        log.set("salaryfile", obj("hsas_salaryfile", BASE + 204, "org", org));
        log.set("salaryadjustrsn", obj("hsbs_salaryadjustrsn", BASE + 205, "name", "晋升"));
        log.set("changedate", date(2024, 5, 1));
        log.set("errormsg", "上次的错误");
        DynamicObject running = obj("hsas_personchangelog", BASE + 206, "status", "2");
        running.set("bizdatacode", "BD02");
        SaveServiceHelper.save(new DynamicObject[] {log, running});

        OperationResult result = OperationServiceHelper.executeOperate("donothing_generate", "hsas_personchangelog",
            new Object[] {BASE + 202, BASE + 206}, OperateOption.create());

        assertEquals(Collections.singletonList("BD02：正在生成人员变动记录，请稍后再试。"), messages(result));
        // The rule engine gives no change reason for the adjust type, so the log fails again, with the
        // reason of this run.
        for (int i = 0; i < 100 && (errorMsg(BASE + 202) == null || "上次的错误".equals(errorMsg(BASE + 202))); i++) {
            Thread.sleep(50);
        }
        assertEquals("变动原因为空，请检查业务规则管理的策略管理配置。", errorMsg(BASE + 202));
        DynamicObject stored = EntityStore.find("hsas_personchangelog", BASE + 202);
        assertEquals("0", stored.getString("status"));
        assertTrue(stored.getDate("operatedate") != null);
    }

    private static String errorMsg(long logId) {
        return EntityStore.find("hsas_personchangelog", logId).getString("errormsg");
    }

    private static DynamicObject change(long id, String number, String status, long salaryFileId) {
        DynamicObject change = obj(CHANGE, id, "number", number);
        change.set("status", status);
        change.set("salaryfile", obj("hsas_salaryfile", salaryFileId, "number", "SF" + salaryFileId));
        return change;
    }

    private static DynamicObject obj(String entity, long id, String field, Object value) {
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
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
