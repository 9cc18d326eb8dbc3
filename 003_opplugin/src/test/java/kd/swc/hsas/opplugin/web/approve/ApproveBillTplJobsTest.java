/*
 * Runs the approval-bill template through its save, audit and delete operations in the operation
 * pipeline and checks what each one leaves in storage. Setup records are stored directly with
 * SaveServiceHelper, and the operation under test runs through OperationServiceHelper. Results are
 * then read back by primary key with load. Every id is BASE plus an offset that belongs to one
 * test only, so the tests do not read each other's rows.
 */
package kd.swc.hsas.opplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The approval-bill template operations as operations.txt registers them.
 */
class ApproveBillTplJobsTest {

    /**
     * Offsets 1–2, 11–14 and 99, and 21–22 are added to this base, one group per test, so rows in
     * the shared store stay apart.
     */
    private static final long BASE = 7_480_000L;

    private static final String TPL = "hsas_approvebilltpl";

    @Test
    void saveMarksTheTemplateEffectiveUnlessOnlyValidating() {
        DynamicObject saved = template(BASE + 1);
        DynamicObject validated = template(BASE + 2);
        // With the onlyValidate variable set to the string "true", the save must report failure
        // and store nothing. The first save runs with an empty option instead.
        OperateOption onlyValidate = OperateOption.create();
        onlyValidate.setVariableValue("onlyValidate", "true");

        OperationServiceHelper.executeOperate("save", TPL, new DynamicObject[] {saved}, OperateOption.create());
        OperationResult result = OperationServiceHelper.executeOperate("save", TPL, new DynamicObject[] {validated},
            onlyValidate);

        // The plain save must have set iseffect on the stored row. The validating save must leave
        // no row, so load returns null.
        assertTrue(load(BASE + 1).getBoolean("iseffect"));
        assertFalse(result.isSuccess());
        assertNull(load(BASE + 2));
    }

    /**
     * The source version gets two scheme rows with entryboid3 BASE+12 and BASE+13. It also gets a
     * default rule pointing at BASE+13, an approval special rule pointing at BASE+12, and an agent
     * special rule pointing at BASE+99, which matches no scheme row.
     */
    @Test
    void auditRelinksTheRulesOfTheSourceVersionToItsSchemeRows() {
        DynamicObject version = template(BASE + 11);
        version.getDynamicObjectCollection("schemeentryentity").addNew().set("entryboid3", BASE + 12);
        version.getDynamicObjectCollection("schemeentryentity").addNew().set("entryboid3", BASE + 13);
        version.getDynamicObjectCollection("defaultruleentity").addNew().set("defaultschemeentryboid", BASE + 13);
        DynamicObject special = version.getDynamicObjectCollection("specialentryentity").addNew();
        special.getDynamicObjectCollection("approvespecialruleentity").addNew().set("apvspecialschentryboid", BASE + 12);
        special.getDynamicObjectCollection("agentspecialruleentity").addNew().set("agespecialschentryboid", BASE + 99);
        SaveServiceHelper.save(new DynamicObject[] {version});
        DynamicObject audited = template(BASE + 14);
        // Auditing BASE+14 must rewrite the rules of the version named by its sourcevid, BASE+11,
        // so the asserts read that version rather than the audited template.
        audited.set("sourcevid", BASE + 11);
        SaveServiceHelper.save(new DynamicObject[] {audited});

        OperationServiceHelper.executeOperate("audit", TPL, new Object[] {BASE + 14}, OperateOption.create());

        // Each rule's link field must now hold the stored id of the scheme row whose entryboid3
        // equals the rule's boid. BASE+13 maps to the second row and BASE+12 to the first. The
        // unmatched BASE+99 leaves the link at 0.
        DynamicObject stored = load(BASE + 11);
        long firstRow = stored.getDynamicObjectCollection("schemeentryentity").get(0).getLong("id");
        long secondRow = stored.getDynamicObjectCollection("schemeentryentity").get(1).getLong("id");
        assertEquals(secondRow, stored.getDynamicObjectCollection("defaultruleentity").get(0).getLong("defaultschemeentry"));
        DynamicObject storedSpecial = stored.getDynamicObjectCollection("specialentryentity").get(0);
        assertEquals(firstRow, storedSpecial.getDynamicObjectCollection("approvespecialruleentity").get(0)
            .getLong("apvspecialschentry"));
        assertEquals(0L, storedSpecial.getDynamicObjectCollection("agentspecialruleentity").get(0)
            .getLong("agespecialschentry"));
    }

    @Test
    void deleteIgnoresReferencesFromApprovalSchemeMessagesButNotFromApproveBills() {
        // Template BASE+21 is referenced only by an approval-scheme message, and BASE+22 only by
        // an approve bill.
        SaveServiceHelper.save(new DynamicObject[] {template(BASE + 21), template(BASE + 22)});
        SaveServiceHelper.save(new DynamicObject[] {referrer("hsas_approveschememsg", BASE + 21),
            referrer("hsas_approvebill", BASE + 22)});
        OperateOption option = OperateOption.create();

        OperationResult result = OperationServiceHelper.executeOperate("delete", TPL,
            new Object[] {BASE + 21, BASE + 22}, option);

        assertNull(load(BASE + 21));
        // The delete writes the ignored entity name into the caller's option object, which is why
        // the same option is read after the call.
        assertEquals("hsas_approveschememsg", option.getVariableValue("ignorerefentityids"));
        assertEquals(BASE + 22, load(BASE + 22).getLong("id"));
        // The batch as a whole reports failure with a single message naming the approve bill, even
        // though BASE+21 was deleted.
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("审批单"));
    }

    /**
     * Builds, without saving, a record of the given entity whose approvebilltpl field holds the
     * template id.
     */
    private static DynamicObject referrer(String entity, long templateId) {
        DynamicObject referrer = BusinessDataServiceHelper.newDynamicObject(entity);
        referrer.set("approvebilltpl", templateId);
        return referrer;
    }

    /**
     * Builds an unsaved template whose name derives from its id, e.g. id 7480001 gives the name
     * T7480001.
     */
    private static DynamicObject template(long id) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(TPL);
        template.set("id", id);
        template.set("name", "T" + id);
        return template;
    }

    /**
     * Loads by primary key. The tests read a null return as "no such row".
     */
    private static DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, TPL);
    }
}
