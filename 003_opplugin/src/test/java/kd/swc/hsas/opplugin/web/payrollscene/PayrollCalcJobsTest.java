/*
 * Checks that saving payroll scenes validates their calc-border rows and stores only the scenes
 * that pass. Calc styles and business items are seeded straight into the entity store. Two scenes
 * are then built in memory with the scene, border and data helpers and saved together through one
 * "save" operation. The messages helper turns the operation result into its message texts, in
 * order, so the asserts can compare both the wording and the order of the errors, and then check
 * which scene ids were stored.
 */
package kd.swc.hsas.opplugin.web.payrollscene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Saving a payroll scene checks its calc border: required rows need business items, and the
 * calculation styles and business items used must be audited and enabled.
 */
class PayrollCalcJobsTest {

    /**
     * Added to every id so the records made here keep apart from those of other tests sharing the
     * store.
     */
    private static final long BASE = 717_000L;

    @Test
    void sceneIsSavedOnlyWithAUsableCalcBorder() {
        // Style BASE+1 is enabled ("1") with status "C" and so is usable; style BASE+2 has the
        // same status but is disabled ("0"), which produces the second expected message.
        EntityStore.save(data("hsas_salarycalcstyle", BASE + 1, "1", "C"));
        EntityStore.save(data("hsas_salarycalcstyle", BASE + 2, "0", "C"));
        // Item BASE+3 is enabled but has status "A" rather than "C", so it is reported as
        // unusable; item BASE+4 passes on both counts.
        EntityStore.save(data("hsbs_bizitem", BASE + 3, "1", "A"));
        EntityStore.save(data("hsbs_bizitem", BASE + 4, "1", "C"));
        // Row 1 of the bad scene carries the unusable item BASE+3. Row 2 has attach condition "1"
        // but no business items and points at style BASE+2. The copy of that style which border()
        // attaches is built enabled with status "C", and only the stored copy is disabled, so the
        // expected message ties the check to the stored record.
        DynamicObject bad = scene(BASE + 10);
        border(bad, 1, "1", BASE + 1).getDynamicObjectCollection("calbordermulbd").addNew()
            .set("fbasedataid", data("hsbs_bizitem", BASE + 3, "1", "A"));
        border(bad, 2, "1", BASE + 2);
        // Every row of the good scene uses usable style BASE+1. Row 2 has attach condition "0", so
        // it needs no business items.
        DynamicObject good = scene(BASE + 11);
        border(good, 1, "1", BASE + 1).getDynamicObjectCollection("calbordermulbd").addNew()
            .set("fbasedataid", data("hsbs_bizitem", BASE + 4, "1", "C"));
        border(good, 2, "0", BASE + 1);

        // Both scenes are saved in one call, and the result gathers the errors of both.
        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_payrollscene",
            new DynamicObject[] {bad, good}, OperateOption.create());

        // The expected order is the required-items error for row 2, then the calc style, then the
        // business item; each name is "name" plus the id.
        assertEquals(Arrays.asList("薪酬核算边界第2行的附加条件为必填，请选择业务项目。",
            "薪资计算方式“name" + (BASE + 2) + "”不是已审核且可用的数据，请重新选择。",
            "业务项目“name" + (BASE + 3) + "”不是已审核且可用的数据，请重新选择。"), messages(result));
        // The errors of the bad scene do not keep the good scene from being stored.
        assertNull(EntityStore.find("hsas_payrollscene", BASE + 10));
        assertNotNull(EntityStore.find("hsas_payrollscene", BASE + 11));
    }

    @Test
    void aBorderRowWithoutACalculationStyleIsNotReportedAsUnusable() {
        EntityStore.save(data("hsas_salarycalcstyle", BASE + 21, "1", "C"));
        DynamicObject scene = scene(BASE + 22);
        border(scene, 1, "0", BASE + 21);
        // This row is built by hand instead of through border(), so its salarycalcstyle stays
        // unset.
        DynamicObject noStyle = scene.getDynamicObjectCollection("entryentity").addNew();
        noStyle.set("seq", 2);
        noStyle.set("attachcondition", "0");

        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_payrollscene",
            new DynamicObject[] {scene}, OperateOption.create());

        // No message at all is expected, not even one for the empty style.
        assertEquals(new ArrayList<String>(), messages(result));
        assertNotNull(EntityStore.find("hsas_payrollscene", BASE + 22));
    }

    private static DynamicObject scene(long id) {
        // The scene is built from registered metadata and gets only its id; rows are added later
        // through border().
        DynamicObject scene = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_payrollscene"));
        scene.set("id", id);
        return scene;
    }

    /**
     * Appends a row to entryentity and returns it, so the caller can add business items to the
     * row's calbordermulbd collection.
     */
    private static DynamicObject border(DynamicObject scene, int seq, String attachCondition, long styleId) {
        DynamicObject row = scene.getDynamicObjectCollection("entryentity").addNew();
        row.set("seq", seq);
        row.set("attachcondition", attachCondition);
        row.set("salarycalcstyle", data("hsas_salarycalcstyle", styleId, "1", "C"));
        return row;
    }

    private static DynamicObject data(String entity, long id, String enable, String status) {
        // Uses an ad-hoc DynamicObjectType named after the entity, not registered metadata. The
        // name is "name" plus the id, so BASE+2 gives "name717002", which the expected messages
        // rebuild.
        DynamicObject data = new DynamicObject(new DynamicObjectType(entity));
        data.set("id", id);
        data.set("name", "name" + id);
        data.set("enable", enable);
        data.set("status", status);
        return data;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // Keeps the order of getAllErrorOrValidateInfo, so the list asserts check order as well as
        // content.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
