/*
 * Runs the proration event, proration generation rule and proration rule operations through
 * OperationServiceHelper. Records are built from metadata with obj(), which leaves the id unset
 * when given 0. They are stored with SaveServiceHelper, passed to an operation as ids or objects,
 * and read back with EntityStore.find. The import test builds the chain that a save draws on: a
 * salary file with region and org, a generation rule, and one stored event.
 */
package kd.swc.hsas.opplugin.web.prorationevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The proration event, proration generation rule and proration rule operations as operations.txt
 * registers them, run through the operation pipeline.
 */
class ProrationJobsTest {

    private static final long BASE = 7_830_000L;

    private static final String EVENT = "hsas_prorationevent";

    @Test
    void importedEventsTakeTypeAndItemsFromTheRuleAndMayNotRepeatAStoredOne() {
        // An event whose type and items are blank takes them from the rule setting matching its
        // change reason. An event equal to a stored one in file, date, reason and type is
        // rejected.
        DynamicObject country = obj("bd_country", BASE + 1, "name", "中国");
        // The org uses the request context's org id, not a BASE offset.
        DynamicObject org = obj("bos_org", RequestContext.get().getOrgId(), "name", "本组织");
        DynamicObject salaryFile = obj("hsas_salaryfile", BASE + 2, "org", org);
        salaryFile.set("payrollregion", country);
        salaryFile.set("firstbsed", date(2024, 1, 1));
        // The file is stored first so that events can refer to it by id.
        save(salaryFile);
        DynamicObject reason = obj("hsbs_changereason", BASE + 3, "name", "调岗");
        DynamicObject rule = obj("hsas_prorationgenrule", BASE + 4, "useorg", org);
        rule.set("country", country);
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("changereason", reason);
        setting.set("prorationtype", "1");
        DynamicObject item = setting.getDynamicObjectCollection("prorationitem").addNew();
        item.set("fbasedataid", obj("hsbs_salaryitem", BASE + 5, "name", "岗位工资"));
        // The item is set both as a base-data object and through fbasedataid_id, which is read
        // back below.
        item.set("fbasedataid_id", BASE + 5);
        save(rule);
        // The stored event BASE+6 is dated the first of month 3; repeated copies it.
        save(event(BASE + 6, salaryFile, rule, reason, date(2024, 3, 1)));
        DynamicObject fresh = event(BASE + 7, salaryFile, rule, reason, date(2024, 4, 1));
        DynamicObject repeated = event(BASE + 8, salaryFile, rule, reason, date(2024, 3, 1));
        DynamicObject later = event(BASE + 9, salaryFile, rule, reason, date(2024, 5, 1));
        // The events are stored directly first; the save operation below then loads them by id.
        save(fresh, repeated, later);

        OperationResult result = OperationServiceHelper.executeOperate("save", EVENT,
            new Object[] {BASE + 7, BASE + 8, BASE + 9}, OperateOption.create());

        // Only repeated (BASE+8) clashes, so exactly one message is expected.
        assertEquals(Collections.singletonList("已存在相同档案、相同分段日期、相同变动原因和相同分段类型的数据，请重新检查后再引入数据。"),
            messages(result));
        DynamicObject saved = EntityStore.find(EVENT, fresh.getPkValue());
        // The events were built without a proration type or items; the stored fresh event has both
        // from the rule setting.
        assertEquals("1", saved.getString("prorationtype"));
        assertEquals(BASE + 5, saved.getDynamicObjectCollection("prorationitem").get(0).getLong("fbasedataid_id"));
        // The later event passes and keeps its own date.
        assertEquals(date(2024, 5, 1), EntityStore.find(EVENT, later.getPkValue()).getDate("prorationdate"));
    }

    @Test
    void abandonMarksTheEventAbandonedUnlessItIsReferencedOrAbandoned() {
        DynamicObject free = obj(EVENT, BASE + 101, "eventstatus", "1");
        free.set("referencestatus", "1");
        DynamicObject referenced = obj(EVENT, BASE + 102, "eventstatus", "1");
        referenced.set("referencestatus", "2");
        DynamicObject abandonedBefore = obj(EVENT, BASE + 103, "eventstatus", "2");
        abandonedBefore.set("referencestatus", "1");
        save(free, referenced, abandonedBefore);

        OperationResult result = OperationServiceHelper.executeOperate("donothing_abandon", EVENT,
            new Object[] {BASE + 101, BASE + 102, BASE + 103}, OperateOption.create());

        assertEquals(Arrays.asList("已引用的数据不允许废弃。", "数据已废弃，不能重复废弃。"), messages(result));
        DynamicObject abandoned = EntityStore.find(EVENT, BASE + 101);
        assertEquals("2", abandoned.getString("eventstatus"));
        assertEquals(RequestContext.get().getCurrUserId(), abandoned.getLong("modifier"));
        assertEquals("1", EntityStore.find(EVENT, BASE + 102).getString("eventstatus"));
    }

    @Test
    void genRuleSaveNeedsRuleSettings() {
        // An id of 0 leaves the id unset, so the save assigns one and getPkValue reads it back
        // after the call.
        DynamicObject withSetting = obj("hsas_prorationgenrule", 0L, "number", "GR01");
        withSetting.getDynamicObjectCollection("entryentity").addNew().set("prorationtype", "1");
        DynamicObject empty = obj("hsas_prorationgenrule", 0L, "number", "GR02");

        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_prorationgenrule",
            new DynamicObject[] {withSetting, empty}, OperateOption.create());

        // Only the rule without entryentity rows is refused; the other is stored.
        assertEquals(Collections.singletonList("请先维护“规则设置”。"), messages(result));
        assertEquals("GR01", EntityStore.find("hsas_prorationgenrule", withSetting.getPkValue()).getString("number"));
        assertNull(EntityStore.find("hsas_prorationgenrule", empty.getPkValue()));
    }

    @Test
    void ruleSaveKeepsTheAreaCountryAndNumberOfTheStoredRule() {
        DynamicObject china = obj("bd_country", BASE + 201, "name", "中国");
        DynamicObject original = obj("hsas_prorationrule", BASE + 202, "number", "PR01");
        original.set("areatype", "2");
        original.set("country", china);
        save(original);
        DynamicObject changed = obj("hsas_prorationrule", BASE + 203, "number", "PR99");
        changed.set("boid", BASE + 202);
        changed.set("areatype", "2");
        changed.set("country", obj("bd_country", BASE + 204, "name", "新加坡"));
        DynamicObject fresh = obj("hsas_prorationrule", 0L, "number", "PR02");
        fresh.set("areatype", "1");

        OperationResult result = OperationServiceHelper.executeOperate("confirmchange", "hsas_prorationrule",
            new DynamicObject[] {changed, fresh}, OperateOption.create());

        assertEquals(Collections.emptyList(), messages(result));
        DynamicObject saved = EntityStore.find("hsas_prorationrule", BASE + 203);
        assertEquals("PR01", saved.getString("number"));
        assertEquals(BASE + 201, saved.getLong("country.id"));
        assertEquals("PR02", EntityStore.find("hsas_prorationrule", fresh.getPkValue()).getString("number"));
    }

    private static DynamicObject event(long id, DynamicObject salaryFile, DynamicObject rule, DynamicObject reason,
            Date prorationDate) {
        // The salary file is given by id, as an import gives it.
        DynamicObject event = obj(EVENT, id, "salaryfile", salaryFile.getPkValue());
        // The rule and reason are attached as objects, the file by id, with event status,
        // reference status and source all "1".
        event.set("prorationgenrule", rule);
        event.set("changereason", reason);
        event.set("prorationdate", prorationDate);
        event.set("eventstatus", "1");
        event.set("referencestatus", "1");
        event.set("source", "1");
        return event;
    }

    private static DynamicObject obj(String entity, long id, String field, Object value) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // An id of 0 means leave the id unset so that the save assigns one.
        if (id != 0L) {
            obj.set("id", id);
        }
        obj.set(field, value);
        return obj;
    }

    private static void save(DynamicObject... objects) {
        // Stores every object in one call.
        SaveServiceHelper.save(objects);
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    private static Date date(int year, int month, int day) {
        // Takes a one-based month, subtracting one for GregorianCalendar.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
