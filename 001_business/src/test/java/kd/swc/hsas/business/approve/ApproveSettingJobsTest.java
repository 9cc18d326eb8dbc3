/*
 * Exercises ApproveSettingHelper on saved and in-memory data. setFieldMap turns an org's salary
 * items into a map from name to typed key, and showDetail fills a template form's scheme rows and
 * its scheme tree. buildLeftTree rebuilds that tree from the current rows, and
 * getPaySalaryAccountSpRuleMap names the special-rule fields. Each seeded record takes an id
 * offset from BASE.
 */
package kd.swc.hsas.business.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The approval-settings form helpers.
 */
class ApproveSettingJobsTest {

    /**
     * Base for every seeded id. A salary item's data type takes the item id plus 100, so item
     * BASE+2 gets data type 7510102.
     */
    private static final long BASE = 7_510_000L;

    @Test
    void fieldChoicesAreTheOrgsUsableSalaryItemsTypedByStorageAndTheFixedPersonFields() {
        // Five items are saved. BASE+2 is usable, BASE+3 has no data type, BASE+4 is saved with
        // enable 0, BASE+5 belongs to org BASE+9 and BASE+6 is saved with status A.
        long org = BASE + 1;
        save(item(BASE + 2, "基本工资", "amount", org, "C", "1"), item(BASE + 3, "备注项", null, org, "C", "1"),
            item(BASE + 4, "停用项", "amount", org, "C", "0"), item(BASE + 5, "他组织项", "amount", BASE + 9, "C", "1"),
            item(BASE + 6, "暂存项", "amount", org, "A", "1"));

        // Keys are item names. Each value is the storage type, a dash, "item_" and the item id.
        Map<String, String> fields = ApproveSettingHelper.setFieldMap(org);

        assertEquals("amount-item_" + (BASE + 2), fields.get("基本工资"));
        // An item saved without a data type still appears, with the text prefix, so BASE+3 becomes
        // text-item_7510003.
        assertEquals("text-item_" + (BASE + 3), fields.get("备注项"));
        assertFalse(fields.containsKey("停用项"));
        assertFalse(fields.containsKey("他组织项"));
        assertFalse(fields.containsKey("暂存项"));
        // Besides the salary items, the map also carries fixed person fields, keyed with "other_"
        // and a dotted field path.
        assertEquals("text-other_salaryfilev.number", fields.get("档案编号"));
    }

    @Test
    void detailOfATemplateListsItsSchemesInTheTreeAndOpensAllPages() {
        // The template is never saved; the helper only reaches it as the data of the FormDataModel
        // built below.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hsas_approvebilltpl");
        DynamicObjectCollection schemes = tpl.getDynamicObjectCollection("schemeentryentity");
        DynamicObject payDetail = schemes.addNew();
        payDetail.set("id", BASE + 11);
        payDetail.set("schemename", "发放明细方案");
        // Three field paths are given, but the expected name lists only two field names, so the
        // path nofield yields none.
        payDetail.set("referreport", "3");
        payDetail.set("approvepaydetail", "salaryfilehis.person.name,salaryfilehis.number,nofield");
        DynamicObject report = schemes.addNew();
        report.set("id", BASE + 12);
        report.set("schemename", "明细表方案");
        // With referreport 1, the row is expected to take its name from the linked report scheme
        // rather than from a field list.
        report.set("referreport", "1");
        DynamicObject reportScheme = BusinessDataServiceHelper.newDynamicObject("hsas_salaryrptdisplayschm");
        reportScheme.set("name", "月度明细");
        report.set("reportscheme", reportScheme);
        // The default rule names the second scheme's id, and that is the node the tree is expected
        // to check.
        tpl.getDynamicObjectCollection("defaultruleentity").addNew().set("defaultschemeentry", BASE + 12);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_approvebilltpl");
        FormView view = new FormView(parameter, new FormDataModel(tpl));
        List<TreeNode> schemeNodes = new ArrayList<>();

        // showDetail writes the two name fields into each scheme row and appends one node per row
        // to the passed list.
        ApproveSettingHelper.showDetail(view, schemeNodes);

        assertEquals(Arrays.asList("发放明细:姓名,薪资档案编号", "薪资明细表:月度明细"), schemes.stream()
            .map(row -> row.getString("referreportname") + ":" + row.getString("reportschemename"))
            .collect(Collectors.toList()));
        // Nodes keep the row order, using the row id as node id and the scheme name as text.
        assertEquals(Arrays.asList(BASE + 11 + ":发放明细方案", BASE + 12 + ":明细表方案"), schemeNodes.stream()
            .map(node -> node.getId() + ":" + node.getText()).collect(Collectors.toList()));
        TreeView tree = view.getControl("schemetreeviewap");
        // Checked node ids are strings, so the long id is turned into a string before comparing.
        assertEquals(Arrays.asList(String.valueOf(BASE + 12)), tree.getTreeState().getCheckedNodeIds());
        // After showDetail, both pages and the card description are shown, the wizard is hidden,
        // and the page cache holds the text true for the preview tab.
        assertTrue(view.isVisible("pageone") && view.isVisible("pagetwo") && view.isVisible("carddesc"));
        assertFalse(view.isVisible("wizardap"));
        assertEquals("true", view.getPageCache().get("isShowPreviewTab"));

        // Once the scheme rows are cleared, the rebuilt tree checks nothing, although the default
        // rule still names BASE+12.
        tpl.getDynamicObjectCollection("schemeentryentity").clear();
        ApproveSettingHelper.buildLeftTree(view, schemeNodes);
        assertTrue(tree.getTreeState().getCheckedNodeIds().isEmpty());
    }

    @Test
    void specialRuleFieldsOfPayAccountPersonsAreNamedFromTheQuery() {
        // No data is seeded; the names come from the helper's own query.
        Map<String, String> names = ApproveSettingHelper.getPaySalaryAccountSpRuleMap();

        assertEquals("姓名", names.get("hrpi_employee.person.name"));
        assertEquals("岗位", names.get("hrpi_empjobrel.position.name"));
        // Exactly seven fields are expected.
        assertEquals(7, names.size());
    }

    /**
     * Builds an unsaved salary item whose creating and using org are the same. A null storageType
     * leaves datatype unset.
     */
    private static DynamicObject item(long id, String name, String storageType, long org, String status, String enable) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryitem");
        item.set("id", id);
        item.set("number", "SI" + id);
        item.set("name", name);
        item.set("status", status);
        item.set("enable", enable);
        item.set("createorg", org);
        item.set("useorg", org);
        if (storageType != null) {
            DynamicObject dataType = BusinessDataServiceHelper.newDynamicObject("hsbs_datatype");
            dataType.set("id", id + 100);
            dataType.set("storagetype", storageType);
            item.set("datatype", dataType);
        }
        return item;
    }

    /**
     * Saves one object per call.
     */
    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }
}
