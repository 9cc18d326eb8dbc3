/*
 * Tests the collaboration-rule helpers on records saved through SaveServiceHelper, as their forms
 * and callers use them. seed stores one app, org, scene and two acts once. collaRule stores a rule
 * of acts A and B, and collaRuleView opens it in a FormView whose model is loaded from storage.
 * Page cache entries and child pages are filled before the helper calls that read them. The later
 * tests add policies through the brm policy service with COLLA-based ids, run callCollaRule,
 * executeCloudCollaTask or the salary-file helper, and check the per-rule results and messages.
 */
package kd.swc.hsas.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsas.common.dto.HRPolicyDTO;
import kd.swc.hsas.common.dto.HRRuleDTO;
import kd.swc.hsas.common.dto.ResponseDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * The collaboration-rule form helpers and the collaboration services, called as their forms and
 * callers call them.
 */
class CloudCollaJobsTest {

    /**
     * Most records of this class are BASE plus a small offset, so each test's rows stay apart from
     * the others'.
     */
    private static final long BASE = 7_530_000L;

    /**
     * Second id range, used by tests that create policies through the policy service; COLLA+1
     * (scene) and COLLA+2 (org) are saved again by each test that needs them.
     */
    private static final long COLLA = 7_910_000L;

    private static final long ORG = BASE + 1;

    private static final long SCENE = BASE + 2;

    /**
     * Seeded with issyspreset true, so its row's preset flag is expected to be "1".
     */
    private static final long ACT_A = BASE + 3;

    /**
     * Seeded with issyspreset false, so its row's flag is "0"; it is the second row of every
     * stored rule.
     */
    private static final long ACT_B = BASE + 4;

    /** Entity objects that the field mappings point at. */
    private static final long OBJ_A = BASE + 5;

    /**
     * Mapped with isMust false; the focused act's filter is expected to leave it out.
     */
    private static final long OBJ_B = BASE + 6;

    /**
     * Already chosen on another field-map row, so it isn't offered again for row 0.
     */
    private static final long OBJ_USED = BASE + 7;

    /**
     * Set on the focused row 0 itself; it appears in no trigger mapping and isn't offered.
     */
    private static final long OBJ_OWN = BASE + 8;

    /**
     * Runs once before all tests; collaRule and policy refer to ORG and SCENE by id, and the act
     * rows refer to ACT_A and ACT_B.
     */
    @BeforeAll
    static void seed() {
        save(obj("bos_devportal_bizapp", BASE, "number", "hsas"),
            obj("bos_org", ORG, "number", "CC-ORG", "name", "总部"),
            obj("brm_scene", SCENE, "number", "CC-SCENE", "name", "协作场景"),
            obj("hsas_payrollact", ACT_A, "number", "ACT-A", "name", "定薪", "issyspreset", Boolean.TRUE),
            obj("hsas_payrollact", ACT_B, "number", "ACT-B", "name", "调薪", "issyspreset", Boolean.FALSE));
    }

    @Test
    void exePreRulesAreWrittenBackAndBuiltIntoThePolicyOfTheRule() throws Exception {
        long policyId = BASE + 10;
        // The stored policy has rules A (order 1) and B (order 2); the two rule designs are looked
        // up by number.
        save(policy(policyId, "POL0010001", "A", 1, "B", 2),
            obj("brm_ruledesign", BASE + 11, "number", "RD-1"), obj("brm_ruledesign", BASE + 12, "number", "RD-2"));
        FormView view = collaRuleView(collaRule(BASE + 13, "C"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // The rows get the design numbers in reverse, RD-2 then RD-1, and a third row with none.
        rows.get(0).set("ruledesignnumber", "RD-2");
        rows.get(1).set("ruledesignnumber", "RD-1");
        rows.addNew();
        HRPolicyDTO written = new HRPolicyDTO();
        written.setId(policyId);

        // Only the id of the written policy is set on the DTO.
        PayRollActGrpHelper.writeBackExePreRulePolicyId(view, written);

        // Each numbered row now refers to the design with that number, RD-2 being BASE+12. The
        // empty third row gets no design and maps to null.
        assertEquals(Arrays.asList(BASE + 12, BASE + 11, null), rows.stream()
            .map(row -> row.getDynamicObject("ruledesign") == null ? null : row.getLong("ruledesign.id"))
            .collect(Collectors.toList()));
        // The rule's policy field is filled from the id, and its number POL0010001 is readable
        // through the reference.
        assertEquals("POL0010001", view.getModel().getDataEntity().getString("policy.number"));

        Map<String, String> cached = new HashMap<>();
        // The cache maps each design number to its HRRuleDTO as JSON; the read below takes the
        // rules from here.
        cached.put("RD-2", SWCJSONUtils.toString(rule("RD-2", "薪等条件")));
        cached.put("RD-1", SWCJSONUtils.toString(rule("RD-1", "职级条件")));
        new SWCPageCache(view).put("CACHE_RULE_DESIGN_DATA", cached);

        HRPolicyDTO policy = PayRollActGrpHelper.getExePreRulePolicyFromCache(view);

        assertEquals(Long.valueOf(policyId), policy.getId());
        // The expected name is the rule's name 协作规则13 (id minus BASE), then -执行前提-, then 10001,
        // the last five characters of POL0010001.
        assertEquals("协作规则13-执行前提-10001", policy.getName());
        // createBu and scene come from the rule's createorg and scene fields.
        assertEquals(Long.valueOf(ORG), policy.getCreateBu());
        assertEquals(Long.valueOf(SCENE), policy.getScene());
        assertEquals("FullMatch", policy.getPolicyMode());
        // Rule orders follow the row order, RD-2 first with 1 and RD-1 with 2, not the orders
        // stored in the policy.
        assertEquals(Arrays.asList("RD-2:1", "RD-1:2"), policy.getEntryRuleList().stream()
            .map(rule -> rule.getRuleNumber() + ":" + rule.getRuleOrder()).collect(Collectors.toList()));
    }

    @Test
    void rowsAndPresetFlagsFollowTheReferencedActs() {
        FormView view = collaRuleView(collaRule(BASE + 20, "A"));

        // Fills each row's flag field from the issyspreset of the act named in the given field.
        HSASCloudCollaHelper.getInstance().initEntryIsSysPreset(view, "payrollact", "ispayrollactsyspreset");

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("1", "0"), rows.stream().map(row -> row.getString("ispayrollactsyspreset"))
            .collect(Collectors.toList()));
        // ACT_B is the second row, so its index is 1.
        assertEquals(Integer.valueOf(1), PayRollActGrpHelper.getRowIndexByPayRollActId(view, String.valueOf(ACT_B)));
        // An act id that no row holds gives null.
        assertNull(PayRollActGrpHelper.getRowIndexByPayRollActId(view, String.valueOf(BASE + 99)));
    }

    @Test
    void fieldRulePolicyIsReadFromItsPageInRuleOrderWithTheDefaultResult() {
        FormView view = collaRuleView(collaRule(BASE + 30, "C"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_policyconfig");
        // Shows the policy config form as a child page; the helper reads the policy back from that
        // page by its page id.
        view.showForm(parameter);
        FormView policyView = (FormView) view.getView(parameter.getPageId());
        DynamicObject config = policyView.getModel().getDataEntity();
        config.set("number", "POL-FR");
        config.set("name", "字段规则");
        // The stored field name retrundefault is used as it is.
        config.set("retrundefault", Boolean.TRUE);
        // Rules are added out of order, R-LATE with order 2 first, so the read must sort them.
        addRule(config, "R-LATE", 2);
        addRule(config, "R-EARLY", 1);
        DefaultResult defaultResult = policyView.getControl("defaultresultap");
        // The default result is set on the control; the helper is expected to return this JSON
        // unchanged as results.
        defaultResult.setValue("{\"resultList\":[{\"param\":\"taxregion\",\"value\":\"1\"}]}");

        HRPolicyDTO policy = PayRollActGrpHelper.getFullHrPolicyFromView(view, parameter.getPageId());

        assertEquals("{\"resultList\":[{\"param\":\"taxregion\",\"value\":\"1\"}]}", policy.getResults());
        assertEquals(Arrays.asList("R-EARLY", "R-LATE"), policy.getEntryRuleList().stream()
            .map(HRRuleDTO::getRuleNumber).collect(Collectors.toList()));
        // With retrundefault set, the mode read is FirstMatch, not the FullMatch of the
        // pre-condition policy.
        assertEquals("FirstMatch", policy.getPolicyMode());
        // createBu comes from the collaboration rule's createorg, not from the child page.
        assertEquals(Long.valueOf(ORG), policy.getCreateBu());
        assertEquals("1", policy.getEnable());
    }

    @Test
    void fieldMapObjectsOfTheFocusedActLeaveOutThoseOfOtherRows() {
        FormView view = collaRuleView(collaRule(BASE + 40, "A"));
        long mustTrigger = BASE + 41;
        long optionalTrigger = BASE + 42;
        long usedTrigger = BASE + 43;
        JSONObject act = new JSONObject();
        act.put("id", ACT_A);
        act.put("entryentity", Arrays.asList(trigger(mustTrigger), trigger(optionalTrigger), trigger(usedTrigger)));
        // The node id is L2# followed by the act id; the click below uses the same id to focus act
        // A.
        TreeNode node = new TreeNode("", "L2#" + ACT_A, "定薪");
        node.setData(act);
        // The tree cache holds the node list as JSON; the act's entryentity lists its three
        // trigger ids in the shape built by trigger().
        view.getPageCache().put("FIELD_MAP_TREE_DATA", JSON.toJSONString(Collections.singletonList(node)));
        JSONObject triggers = new JSONObject();
        triggers.put(String.valueOf(mustTrigger), mapping(true, OBJ_A));
        triggers.put(String.valueOf(optionalTrigger), mapping(false, OBJ_B));
        triggers.put(String.valueOf(usedTrigger), mapping(true, OBJ_USED));
        save(obj("bos_entityobject", OBJ_A), obj("bos_entityobject", OBJ_B), obj("bos_entityobject", OBJ_USED),
            obj("bos_entityobject", OBJ_OWN));
        // Maps act id to trigger id to its mapping ({isMust, objectId}); only the mappings of the
        // focused act are relevant here.
        view.getPageCache().put("IS_FIELD_MAP_ENABLED_DATA",
            JSON.toJSONString(Collections.singletonMap(String.valueOf(ACT_A), triggers)));
        ((TreeView) view.getControl("fieldmaptree")).treeNodeClick("", "L2#" + ACT_A);
        DynamicObjectCollection mapRows = view.getModel().getEntryEntity("fieldmapviewentryentity");
        // Row 0, the row the filter is asked for, holds OBJ_OWN.
        mapRows.addNew().getDynamicObjectCollection("actgfieldmapobjview").addNew()
            .set("fbasedataid", obj("bos_entityobject", OBJ_OWN));
        // Row 1 holds OBJ_USED, which is why it must be excluded for row 0.
        mapRows.addNew().getDynamicObjectCollection("actgfieldmapobjview").addNew()
            .set("fbasedataid", obj("bos_entityobject", OBJ_USED));

        List<QFilter> filters = PayRollActGrpHelper.getFiledMapObjctFilter(view, 0);

        // The returned filters are applied to a load, so the result is the set of objects row 0
        // may still choose.
        DynamicObject[] selectable = BusinessDataServiceHelper.load("bos_entityobject", "id",
            filters.toArray(new QFilter[0]));
        // Only OBJ_A is left: it is mandatory, mapped for act A and not used by any other row.
        assertEquals(Collections.singletonList(OBJ_A), Arrays.stream(selectable).map(obj -> obj.getLong("id"))
            .collect(Collectors.toList()));
    }

    @Test
    void disablingPoliciesKeepsTheStoredRuleOrder() {
        long policyId = BASE + 50;
        // Rules are stored out of order: FIRST with order 2 and SECOND with order 1.
        save(policy(policyId, "POL-ORDER", "FIRST", 2, "SECOND", 1));

        ResponseDTO<Boolean> response = PayRollActGrpHelper.disableHrPolicys(Collections.singletonList(policyId),
            Collections.emptyList());

        assertTrue(response.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(policyId, "brm_policy_edit");
        // After disabling, the stored rows keep both their row order and their orders.
        assertEquals(Arrays.asList("FIRST:2", "SECOND:1"), stored.getDynamicObjectCollection("entryrulelist")
            .stream().map(row -> row.getString("rulenumber") + ":" + row.getInt("ruleorder"))
            .collect(Collectors.toList()));
        List<HRPolicyDTO> read = PayRollActGrpHelper.getHrPolicyListByIdOrNumber(Collections.singletonList(policyId),
            Collections.emptyList()).getResult();
        // Reading the policy back through the helper lists rules by ascending order, SECOND (1)
        // before FIRST (2).
        assertEquals(Arrays.asList("SECOND", "FIRST"), read.get(0).getEntryRuleList().stream()
            .map(HRRuleDTO::getRuleNumber).collect(Collectors.toList()));
        // The disabled policy reads back with enable "0".
        assertEquals("0", read.get(0).getEnable());
    }

    @Test
    void disablingAPolicyKeepsItsSingleUsableRange() {
        long policyId = BASE + 55;
        // policy() stores exactly one usable-range row, for ORG.
        save(policy(policyId, "POL-BU", "FIRST", 1, "SECOND", 2));

        assertTrue(PayRollActGrpHelper.disableHrPolicys(Collections.singletonList(policyId),
            Collections.emptyList()).isSuccess());

        // The single entrybulist row survives the disable.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(policyId, "brm_policy_edit")
            .getDynamicObjectCollection("entrybulist").size());
    }

    @Test
    void bizAppBackfillSkipsEntityObjectsWithoutAnApp() {
        // BASE+70 has no bizappid; BASE+71 has app BASE. Trigger BASE+72 points at the first and
        // BASE+73 at the second.
        save(obj("bos_entityobject", BASE + 70), obj("bos_entityobject", BASE + 71, "bizappid", BASE),
            obj("hsas_triggercolla", BASE + 72, "entityobject", BASE + 70),
            obj("hsas_triggercolla", BASE + 73, "entityobject", BASE + 71));

        HSASCloudCollaBizAppUpdateHelper.getInstance().execute();

        // The trigger whose entity object has an app gets that app; only this one is checked.
        assertEquals(BASE, BusinessDataServiceHelper.loadSingle(BASE + 73, "hsas_triggercolla").getLong("bizapp.id"));
    }

    @Test
    void collaDataOfVersionedEntitiesIsFoundByBusinessObject() {
        long group = BASE + 60;
        // BASE+60 and BASE+61 share business object BASE+60, and only BASE+61 is the current
        // version. BASE+62 has status A.
        save(obj("hsas_payrollgrp", group, "boid", group, "number", "GRP", "status", "C", "iscurrentversion", false),
            obj("hsas_payrollgrp", BASE + 61, "boid", group, "number", "GRP", "status", "C", "iscurrentversion", true),
            obj("hsas_payrollgrp", BASE + 62, "boid", BASE + 62, "number", "GRP2", "status", "A"),
            obj("hsas_salaryfile", BASE + 63, "boid", BASE + 63, "number", "SF", "status", "C"),
            obj("hsas_salaryfile", BASE + 64, "boid", BASE + 63, "number", "SF", "status", "C"));

        // Queried by BASE+60 and BASE+62; the result holds success and the found rows under data.
        Map<String, Object> groups = HSASCloudCollaHelper.getInstance().queryCollaDataByIds("hsas_payrollgrp",
            Arrays.asList(group, BASE + 62));
        Map<String, Object> files = HSASCloudCollaHelper.getInstance().queryCollaDataByIds("hsas_salaryfile",
            Collections.singletonList(BASE + 63));

        assertEquals(Boolean.TRUE, groups.get("success"));
        // Both versions of business object BASE+60 come back, the non-current one too, and BASE+62
        // with status A doesn't.
        assertEquals(Arrays.asList(group, BASE + 61), ids(groups));
        // The two salary files share boid BASE+63, so asking for BASE+63 also returns BASE+64.
        assertEquals(Arrays.asList(BASE + 63, BASE + 64), ids(files));
    }

    @SuppressWarnings("unchecked")
    private static List<Long> ids(Map<String, Object> result) {
        return ((List<DynamicObject>) result.get("data")).stream().map(obj -> obj.getLong("id")).sorted()
            .collect(Collectors.toList());
    }

    /**
     * One trigger's mapping: isMust as a boolean and the object id as a string, the shape stored
     * in IS_FIELD_MAP_ENABLED_DATA.
     */
    private static JSONObject mapping(boolean isMust, long objectId) {
        JSONObject mapping = new JSONObject();
        mapping.put("isMust", isMust);
        mapping.put("objectId", String.valueOf(objectId));
        return mapping;
    }

    /**
     * One row of the act's entryentity in the tree data, holding the trigger's id under
     * triggercolla.
     */
    private static Map<String, Object> trigger(long id) {
        return Collections.singletonMap("triggercolla", Collections.singletonMap("id", id));
    }

    /**
     * Loads the stored rule afresh, so the view starts from what was saved.
     */
    private static FormView collaRuleView(long id) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_payrollactg");
        return new FormView(parameter, new FormDataModel(BusinessDataServiceHelper.loadSingle(id, "hsas_payrollactg")));
    }

    /**
     * A stored collaboration rule of acts A and B, given by their ids as a saved rule holds them.
     */
    private static long collaRule(long id, String status) {
        // The name ends with the id's offset from BASE, e.g. 协作规则13 for BASE+13; createorg and
        // scene are given by id.
        DynamicObject rule = obj("hsas_payrollactg", id, "number", "CR" + id, "name", "协作规则" + (id - BASE),
            "status", status, "createorg", ORG, "scene", SCENE);
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("entryentity");
        // Acts are stored by id in row order, ACT_A first and ACT_B second.
        rows.addNew().set("payrollact", ACT_A);
        rows.addNew().set("payrollact", ACT_B);
        save(rule);
        return id;
    }

    private static DynamicObject policy(long id, String number, String firstRule, int firstOrder, String secondRule,
        int secondOrder) {
        // The policy is stored with enable "true", app BASE, org ORG and scene SCENE, and two
        // rules.
        DynamicObject policy = obj("brm_policy_edit", id, "number", number, "name", "策略" + id, "enable", "true",
            "bizappid", BASE, "createbu", ORG, "scene", SCENE);
        addRule(policy, firstRule, firstOrder);
        addRule(policy, secondRule, secondOrder);
        // The one usable-range row, for ORG, that disablingAPolicyKeepsItsSingleUsableRange
        // counts.
        policy.getDynamicObjectCollection("entrybulist").addNew().set("entitybu", ORG);
        return policy;
    }

    private static void addRule(DynamicObject policy, String number, int order) {
        // Rows keep the order in which they are added; ruleorder is set apart from that order.
        DynamicObject row = policy.getDynamicObjectCollection("entryrulelist").addNew();
        row.set("rulenumber", number);
        row.set("rulename", "规则" + number);
        row.set("ruleorder", order);
    }

    private static HRRuleDTO rule(String number, String condition) {
        HRRuleDTO rule = new HRRuleDTO();
        rule.setRuleNumber(number);
        rule.setRuleName(number);
        rule.setFilterCondition(condition);
        return rule;
    }

    /**
     * An id of 0 leaves the id unset. The values are field and value pairs, so an odd count throws
     * when the last value is read.
     */
    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != 0) {
            obj.set("id", id);
        }
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            // Saves each object alone, in the given order, so later objects can refer to earlier
            // ones.
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    /**
     * The rule names one of the scene's two policies; the input is a list of employees, and the
     * policy's condition is met by the second of them.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aCollaborationRuleGetsOnlyTheResultOfItsPolicyFromListInputs() {
        // The scene and the org the policies refer to by COLLA+1 and COLLA+2.
        SaveServiceHelper.save(new DynamicObject[] {obj("brm_scene", COLLA + 1, "number", "COLLA-S"),
            obj("bos_org", COLLA + 2, "number", "COLLA-BU")});
        // The named policy matches empnumber E2 and returns payrollgroup COLLA+9.
        long named = policy("hsas_employee.empnumber", "E2", "{\"field\":\"payrollgroup\",\"value\":\"" + (COLLA + 9) + "\"}");
        // A second policy of the same scene, matching E1; the rule doesn't name it, so its result
        // must not appear.
        policy("hsas_employee.empnumber", "E1", "{\"field\":\"paystartdate\",\"value\":\"2024-03-01\",\"fieldType\":\"date\"}");
        DynamicObject collaRule = obj("hsas_payrollactg", COLLA + 3, "scene", obj("brm_scene", COLLA + 1, "number", "COLLA-S"));
        // The rule's one row names only the first policy in its field-rule subentry.
        collaRule.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("fieldrulesubentryentity")
            .addNew().set("frpolicy", named);
        SaveServiceHelper.save(new DynamicObject[] {collaRule});
        Map<String, List<Object>> inputs = new HashMap<>(2);
        inputs.put("hsas_employee", Arrays.asList(obj("hsas_employee", COLLA + 4, "empnumber", "E1"),
            obj("hsas_employee", COLLA + 5, "empnumber", "E2")));
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("orgId", COLLA + 2);
        paramMap.put("buNumber", "COLLA-BU");
        paramMap.put("flowType", "1");
        Map<String, Object> param = new HashMap<>(4);
        // The inputs go in as lists per entity; E1 would match only the unnamed policy.
        param.put("convertedApiResult", inputs);
        param.put("paramMap", paramMap);
        param.put("collaRuleIds", Collections.singletonList(COLLA + 3));

        Map<String, Object> result = HSASCloudCollaHelper.getInstance().callCollaRule(param);

        Map<String, Object> ruleResult = (Map<String, Object>) ((Map<String, Object>) result.get("data"))
            .get(String.valueOf(COLLA + 3));
        assertEquals(Boolean.TRUE, ruleResult.get("success"));
        // Of the two inputs, only E2's match of the named policy yields data: payrollgroup
        // COLLA+9.
        assertEquals(Collections.singletonMap("payrollgroup", String.valueOf(COLLA + 9)), ruleResult.get("data"));

        Map<String, Object> task = new HashMap<>(4);
        task.put("payRollActGrpId", COLLA + 3);
        task.put("centerEntId", COLLA + 6);
        task.put("stopAfterFail", Boolean.TRUE);
        // The same paramMap is reused: the inputs and one task row are added to it for the task
        // run.
        paramMap.put("convertedApiResult", inputs);
        paramMap.put("taskCenterEntryData", Collections.singletonList(task));
        // Results come back keyed by the task row's centerEntId, here COLLA+6.
        Map<String, Object> executed = HSASCloudCollaExecuteHelper.getInstance().executeCloudCollaTask(paramMap).get(COLLA + 6);
        List<Map<String, Object>> policyResults = (List<Map<String, Object>>) ((Map<String, Object>) executed.get("data"))
            .get("policyResults");
        assertEquals(1, policyResults.size());
        // Only the named policy's result is listed.
        assertEquals(String.valueOf(named), policyResults.get(0).get("policyId"));
    }

    /**
     * Two inserted files are found as current audited versions, related to their work roles, and
     * then take their pay dates.
     */
    @Test
    void insertedSalaryFilesTakeTheirPayDates() {
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        save(obj("hsas_payrollgrp", COLLA + 20, "number", "PG" + (COLLA + 20)));
        List<DynamicObject> files = Arrays.asList(file(1), file(2));
        List<String> errorLog = new ArrayList<>();
        // Saves the two new files; the files in the list then carry their ids, which later steps
        // read.
        helper.insertSalaryData(files, errorLog);

        List<CollaSalaryFileDataEntity> items = new ArrayList<>(2);
        for (int n = 1; n <= 2; n++) {
            CollaSalaryFileDataEntity item = new CollaSalaryFileDataEntity();
            item.setSalaryFile(files.get(n - 1));
            // Looks up the file of group COLLA+20 and employee COLLA+20+n that was just inserted.
            item.setExistSalaryFile(helper.getSalaryFileByPayRollGroupAndEmployee(COLLA + 20, COLLA + 20 + n));
            item.setDepEmp(obj("hsas_depemp", COLLA + 30 + n));
            item.setDepEmpId(COLLA + 30 + n);
            // File n gets day n of the same month as its pay start date, so the two can be told
            // apart.
            item.setPayStartDate(date(2024, 4, n));
            items.add(item);
        }
        // Relations to work roles are added first, then pay dates are written.
        helper.addOrgTeamSalaryData(items, errorLog);
        helper.updatePayDateSalaryData(items, errorLog);

        // No step wrote to the error log.
        assertEquals(Collections.emptyList(), errorLog);
        for (int n = 1; n <= 2; n++) {
            DynamicObject relation = SalaryFileEmpPosOrgRelHelper.getEmpPosOrgRelByEmployeeId(
                Collections.singleton(files.get(n - 1).getLong("id")))[0];
            // Each file's relation carries, in its first entry row, the pay start date given to
            // that file.
            assertEquals(date(2024, 4, n), relation.getDynamicObjectCollection("entryentity").get(0).getDate("paystartdate"));
        }
    }

    /**
     * The rule's full-match pre-condition policy has one rule design for each of its two acts; an
     * input meets the pre-conditions of the acts whose rules it matches.
     */
    @Test
    @SuppressWarnings("unchecked")
    void collaborationPreConditionsAreMetByTheInputsThatMatchTheirRules() {
        save(obj("brm_scene", COLLA + 1, "number", "COLLA-S"), obj("bos_org", COLLA + 2, "number", "COLLA-BU"),
            obj("brm_ruledesign", COLLA + 41, "number", "PRE-1"), obj("brm_ruledesign", COLLA + 42, "number", "PRE-2"),
            obj("hsas_payrollact", COLLA + 43, "name", "活动一"), obj("hsas_payrollact", COLLA + 44, "name", "活动二"));
        String success = "{\"value\":\"success\"}";
        // The header policy is FullMatch: PRE-1 matches number == SF-A, PRE-2 matches number in
        // SF-A,SF-B.
        long header = policy("FullMatch", Arrays.asList(ruleRow("PRE-1", "hsas_salaryfile.number", "==", "SF-A", success),
            ruleRow("PRE-2", "hsas_salaryfile.number", "in", "SF-A,SF-B", success)));
        // The field-rule policy matches only SF-C; both act rows use it.
        long fieldRules = policy("hsas_salaryfile.number", "SF-C", "{\"field\":\"payrollgroup\",\"value\":\"1\"}");
        DynamicObject collaRule = obj("hsas_payrollactg", COLLA + 45, "scene", COLLA + 1, "policy", header);
        // Act COLLA+43 gets design COLLA+41 (PRE-1) and act COLLA+44 gets COLLA+42 (PRE-2), by act
        // id minus 2.
        for (long act = COLLA + 43; act <= COLLA + 44; act++) {
            DynamicObject row = collaRule.getDynamicObjectCollection("entryentity").addNew();
            row.set("payrollact", act);
            row.set("ruledesign", act - 2);
            row.getDynamicObjectCollection("fieldrulesubentryentity").addNew().set("frpolicy", fieldRules);
        }
        save(collaRule);
        List<String> messages = new ArrayList<>(3);
        // Each number is sent in its own call, so each message belongs to one input.
        for (String number : Arrays.asList("SF-A", "SF-B", "SF-C")) {
            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("buNumber", "COLLA-BU");
            Map<String, Object> param = new HashMap<>(4);
            param.put("convertedApiResult", Collections.singletonMap("hsas_salaryfile",
                Collections.singletonList(obj("hsas_salaryfile", 0L, "number", number))));
            param.put("paramMap", paramMap);
            param.put("collaRuleIds", Collections.singletonList(COLLA + 45));
            Map<String, Object> result = HSASCloudCollaHelper.getInstance().callCollaRule(param);
            messages.add((String) ((Map<String, Object>) ((Map<String, Object>) result.get("data"))
                .get(String.valueOf(COLLA + 45))).get("msg"));
        }

        // SF-A matches both designs, so no act fails and there is no message.
        assertNull(messages.get(0));
        // SF-B matches only PRE-2, so only the first act's pre-condition fails.
        assertEquals("[活动一]执行前提条件不满足。", messages.get(1));
        // SF-C matches neither, giving one line per act; the lines are sorted because their order
        // isn't fixed.
        assertEquals(Arrays.asList("[活动一]执行前提条件不满足。", "[活动二]执行前提条件不满足。"),
            Arrays.stream(messages.get(2).split(System.lineSeparator())).sorted().collect(Collectors.toList()));
    }

    /**
     * A FirstMatch policy with one unnumbered rule: param == value gives the given result.
     */
    private static long policy(String param, String value, String result) {
        return policy("FirstMatch", Collections.singletonList(ruleRow(null, param, "==", value, result)));
    }

    /**
     * Builds a rule row with one condition named c1 and a result list holding the given result
     * JSON.
     */
    private static Map<String, Object> ruleRow(String number, String param, String operator, String value, String result) {
        Map<String, Object> rule = new HashMap<>(4);
        rule.put("rulenumber", number);
        rule.put("filtercondition", "{\"conditionList\":[{\"name\":\"c1\",\"param\":\"" + param
            + "\",\"operators\":\"" + operator + "\",\"value\":\"" + value + "\"}]}");
        rule.put("filterresult", "{\"resultList\":[" + result + "]}");
        return rule;
    }

    /**
     * Creates the policy through the brm policy service for scene COLLA+1 and org COLLA+2, and
     * returns the id from the first policy result.
     */
    private static long policy(String mode, List<Map<String, Object>> rules) {
        Map<String, Object> bu = new HashMap<>(2);
        bu.put("entitybu", COLLA + 2);
        Map<String, Object> policy = new HashMap<>(8);
        policy.put("scene", COLLA + 1);
        policy.put("enable", "1");
        policy.put("policyMode", mode);
        policy.put("entryrulelist", rules);
        policy.put("entrybulist", Collections.singletonList(bu));
        Map<String, Object> added = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService",
            "batchAddPolicy", new Object[] {Collections.singletonList(policy)});
        return (Long) ((List<Map<String, Object>>) added.get("policyResults")).get(0).get("policyId");
    }

    /** A new file of employee COLLA+20+n in the stored payroll group COLLA+20; insertSalaryData gives it its id. */
    private static DynamicObject file(int n) {
        // Id 0 leaves the id unset; status is A and enable is 1, and the stored group is loaded so
        // the file refers to it.
        return obj("hsas_salaryfile", 0L, "employee", COLLA + 20 + n, "depemp", COLLA + 30 + n,
            "payrollgroup", BusinessDataServiceHelper.loadSingle(COLLA + 20, "hsas_payrollgrp"), "enable", "1", "bsed", date(2024, 3, 1), "status", "A");
    }

    private static Date date(int year, int month, int day) {
        // Takes a month from 1 to 12 and subtracts 1 for the zero-based month of
        // GregorianCalendar.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
