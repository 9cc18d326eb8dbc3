/*
 * Tests ResultCheckSchemeHelper. createCalResultCheckScheme reads a stored payroll group, goes
 * through its scene rows and, from each scene's calc rule, builds a check scheme with one value
 * row per distinct total or net salary item. A second run with the same group re-enables a
 * disabled scheme instead of adding one. getAllItemData is given an unsaved group whose country
 * and org select which stored salary items and biz items are offered, keyed by item name under
 * salaryitemkey and bsitemkey.
 */
package kd.swc.hsas.business.checkscheme.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class ResultCheckSchemeJobsTest {

    private static final SWCDataServiceHelper SCHEME = new SWCDataServiceHelper("hsas_resultcheckscheme");

    @Test
    void aSchemeIsCreatedPerSceneOfThePayrollGroupOnce() {
        SWCDataServiceHelper rules = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject rule = rules.generateEmptyDynamicObject();
        rule.set("id", 733_010L);
        // Rule 733_010 has different total and net salary items, so its scheme gets two value
        // rows.
        rule.set("totalsalary", ref("hsbs_salaryitem", 733_011L, "SI_TOTAL", "应发合计"));
        rule.set("netsalary", ref("hsbs_salaryitem", 733_012L, "SI_NET", "实发合计"));
        rules.saveOne(rule);
        // Rule 733_013 uses SI_TOTAL for both total and net salary, which the test expects to
        // collapse into one value row.
        DynamicObject sameItemRule = rules.generateEmptyDynamicObject();
        sameItemRule.set("id", 733_013L);
        sameItemRule.set("totalsalary", ref("hsbs_salaryitem", 733_011L, "SI_TOTAL", "应发合计"));
        sameItemRule.set("netsalary", ref("hsbs_salaryitem", 733_011L, "SI_TOTAL", "应发合计"));
        rules.saveOne(sameItemRule);

        SWCDataServiceHelper groups = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject group = groups.generateEmptyDynamicObject();
        group.set("id", 733_001L);
        group.set("number", "G01");
        group.set("name", "月薪组");
        group.set("enable", "1");
        group.set("org", ref("bos_org", 733_002L, "ORG", "总部"));
        DynamicObjectCollection scenes = group.getDynamicObjectCollection("payrollsceneentry");
        // Each scene refers to one of the rules above by id, so scene S1 uses the two-item rule
        // and S2 the one-item rule.
        scenes.addNew().set("payrollscene", scene(733_003L, "S1", "月度", 733_010L));
        scenes.addNew().set("payrollscene", scene(733_004L, "S2", "年终", 733_013L));
        groups.saveOne(group);

        ResultCheckSchemeHelper helper = new ResultCheckSchemeHelper();
        helper.createCalResultCheckScheme(733_001L);

        DynamicObject[] created = SCHEME.query("id,number,name,enable,org,payrollgroup,payrollscene,valueentry.itemnumber",
            new QFilter[] {new QFilter("payrollgroup", "=", 733_001L)}, "number asc");
        // A scheme number is the group number followed by the scene number: G01 + S1 gives G01S1.
        assertEquals(Arrays.asList("G01S1", "G01S2"),
            Arrays.stream(created).map(obj -> obj.getString("number")).collect(Collectors.toList()));
        // The name joins the group name, the scene name and 检核方案: 月薪组 + 月度 + 检核方案.
        assertEquals("月薪组月度检核方案", created[0].getString("name"));
        // The scheme's org is the group's org, 733_002.
        assertEquals(733_002L, created[0].getLong("org.id"));
        // Value rows follow the rule's order: total salary item first, then net salary item.
        assertEquals(Arrays.asList("SI_TOTAL", "SI_NET"), itemNumbers(created[0]));
        // total and net salary on the same item give one value row
        assertEquals(Arrays.asList("SI_TOTAL"), itemNumbers(created[1]));
        // The first value row is marked "1" for workbenchshow.
        assertEquals("1", created[0].getDynamicObjectCollection("valueentry").get(0).getString("workbenchshow"));

        // a disabled scheme is enabled again and no scene gets a second scheme
        created[1].set("enable", "0");
        SCHEME.update(new DynamicObject[] {created[1]});
        helper.createCalResultCheckScheme(733_001L);
        DynamicObject[] after = SCHEME.query("id,enable", new QFilter[] {new QFilter("payrollgroup", "=", 733_001L)});
        // Still two schemes after the second run: no scene got a second one.
        assertEquals(2, after.length);
        assertEquals(Arrays.asList("1", "1"),
            Arrays.stream(after).map(obj -> obj.getString("enable")).collect(Collectors.toList()));
    }

    @Test
    void onlyAmountItemsOfTheGroupsCountryAndOrgAreOffered() {
        long org = 733_102L;
        long country = 733_103L;
        SWCDataServiceHelper items = new SWCDataServiceHelper("hsbs_salaryitem");
        // Of the four salary items, only 733_111 matches the group's country and org and has data
        // type 1020.
        items.saveOne(item(items, 733_111L, "绩效奖金", 1020L, "2", country, org));
        // Same country and org but data type 1010; the test expects it to be left out.
        items.saveOne(item(items, 733_112L, "出勤天数", 1010L, "2", country, org));
        // Different country, 733_104, so it's left out.
        items.saveOne(item(items, 733_113L, "外国奖金", 1020L, "2", 733_104L, org));
        // Created by a different org, 733_105, so it's left out.
        items.saveOne(item(items, 733_114L, "他组织奖金", 1020L, "2", country, 733_105L));
        SWCDataServiceHelper bizItems = new SWCDataServiceHelper("hsbs_bizitem");
        // A biz item that matches on every field is offered under bsitemkey, apart from the salary
        // items.
        bizItems.saveOne(item(bizItems, 733_121L, "通讯补贴", 1020L, "2", country, org));

        // The group is built but never saved; getAllItemData reads country and org from this
        // object.
        DynamicObject group = new DynamicObject(new DynamicObjectType("hsas_payrollgrp"));
        group.set("country", ref("bd_country", country, "C1", "国家"));
        group.set("org", ref("bos_org", org, "O1", "组织"));
        Map<String, Map<String, Map<String, Object>>> data =
            new ResultCheckSchemeHelper().getAllItemData(new FormDataModel("hsas_payrollgrp"), group);

        List<String> salaryItems = new ArrayList<>(data.get("salaryitemkey").keySet());
        assertEquals(Arrays.asList("绩效奖金"), salaryItems);
        // Each item is keyed by its name, and its map carries the uniquecode, here SL plus the id.
        assertEquals("SL733111", data.get("salaryitemkey").get("绩效奖金").get("uniquecode"));
        assertEquals(Arrays.asList("通讯补贴"), new ArrayList<>(data.get("bsitemkey").keySet()));
    }

    private static List<String> itemNumbers(DynamicObject scheme) {
        // Reads itemnumber from each value row, in row order.
        return scheme.getDynamicObjectCollection("valueentry").stream().map(row -> row.getString("itemnumber"))
            .collect(Collectors.toList());
    }

    /**
     * Builds an unsaved item with number N+id and uniquecode SL+id. Status is "C" and enable is
     * "1", so country, org and data type are the fields the tests vary.
     */
    private static DynamicObject item(SWCDataServiceHelper helper, long id, String name, long dataType,
        String areaType, long country, long org) {
        DynamicObject item = helper.generateEmptyDynamicObject();
        item.set("id", id);
        item.set("number", "N" + id);
        item.set("name", name);
        item.set("uniquecode", "SL" + id);
        item.set("status", "C");
        item.set("enable", "1");
        item.set("areatype", areaType);
        item.set("country", ref("bd_country", country, "C", "国家"));
        item.set("createorg", ref("bos_org", org, "O", "组织"));
        item.set("datatype", ref("hsbs_datatype", dataType, String.valueOf(dataType), "类型"));
        return item;
    }

    /**
     * A scene reference that carries a calc rule reference by id. The createCalResultCheckScheme
     * test saves rules with those ids beforehand.
     */
    private static DynamicObject scene(long id, String number, String name, long ruleId) {
        DynamicObject scene = ref("hsas_payrollscene", id, number, name);
        scene.set("calrule", ref("hsas_calrule", ruleId, "R" + ruleId, "规则"));
        return scene;
    }

    /**
     * An unsaved object with just id, number and name, used as a reference field value.
     */
    private static DynamicObject ref(String entity, long id, String number, String name) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        obj.set("number", number);
        obj.set("name", name);
        return obj;
    }
}
