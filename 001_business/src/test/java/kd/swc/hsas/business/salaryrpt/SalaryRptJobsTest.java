/*
 * Exercises SalaryRptService against records each test saves itself through SWCDataServiceHelper,
 * then checks what the service returns or writes. The tests cover four behaviours: the lookup
 * order for display settings (page cache, then saved record, then defaults), what a scheme copy
 * keeps and resets, that a report type is served from the page cache once read, and how a tree
 * search steps through its matches. Ids and report types all start with 734 so that one test's
 * records do not answer another test's queries.
 */
package kd.swc.hsas.business.salaryrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

class SalaryRptJobsTest {

    /**
     * Report form id shared by the scheme, report-type and show-node tests. The report type is
     * saved with this value as its number, so lookups by form id find it.
     */
    private static final String FORM = "hsas_salaryrpt734";

    @Test
    void displaySettingComesFromCacheThenDatabaseThenDefaults() {
        FormView view = new FormView(new FormShowParameter(), null);
        Map<String, Object> defaults = SalaryRptService.getDisplaySetting(view, 7341);
        assertEquals(2, defaults.get("sumtype"));
        assertEquals(Boolean.TRUE, defaults.get("isshowtotal"));

        SWCDataServiceHelper settings = new SWCDataServiceHelper("hsas_salaryrptdisset");
        DynamicObject saved = settings.generateEmptyDynamicObject();
        // The report type is saved as text while the service is called with the number 7342, and
        // the next assertion expects the two to match.
        saved.set("reporttype", "7342");
        saved.set("sumtype", 3);
        saved.set("isshowtotal", false);
        saved.set("operateuser", RequestContext.get().getCurrUserId());
        settings.saveOne(saved);
        assertEquals(3, SalaryRptService.getDisplaySetting(view, 7342).get("sumtype"));

        // This writes only the view's cache, so the direct database read that follows must still
        // see sumtype 3.
        SalaryRptService.updateDisplaySettingCache(view, 7342, 1, true);
        assertEquals(1, SalaryRptService.getDisplaySetting(view, 7342).get("sumtype"));
        assertEquals(3, SalaryRptService.getDisplaySettingFromDB(7342).get("sumtype"));
    }

    @Test
    void displaySchemesAreCopiedAsUnsharedSchemesOfTheCurrentUser() {
        SWCDataServiceHelper schemes = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        DynamicObject source = schemes.generateEmptyDynamicObject();
        source.set("id", 734_001L);
        source.set("name", "部门汇总");
        source.set("reportformid", "hsas_old");
        source.set("sharescheme", true);
        source.set("defaultscheme", true);
        source.set("creator", 734_900L);
        // Rows are added in the order dept, amount, count without setting seq, and the copy is
        // expected to list them with seq 1 to 3 in that order.
        for (String field : new String[] {"dept", "amount", "count"}) {
            source.getDynamicObjectCollection("entryentity").addNew().set("fieldkey", field);
        }
        schemes.saveOne(source);

        Map<String, Object> returnData = new HashMap<>();
        returnData.put("name", "我的方案");
        returnData.put("schemedesc", "复制");
        DynamicObject copy = SalaryRptService.copyDisplayScheme(FORM, "734001", returnData);
        DynamicObject stored = schemes.queryOne("id,name,schemedesc,reportformid,sharescheme,defaultscheme,creator,"
            + "entryentity.fieldkey,entryentity.seq", copy.getLong("id"));
        assertNotEquals(734_001L, stored.getLong("id"));
        assertEquals("我的方案", stored.getString("name"));
        assertEquals(FORM, stored.getString("reportformid"));
        assertFalse(stored.getBoolean("sharescheme"));
        assertFalse(stored.getBoolean("defaultscheme"));
        // creator is a reference field, so its id is read through the creator_id property.
        assertEquals(RequestContext.get().getCurrUserId(), stored.getLong("creator_id"));
        assertEquals(Arrays.asList("dept:1", "amount:2", "count:3"), stored.getDynamicObjectCollection("entryentity")
            .stream().map(row -> row.getString("fieldkey") + ":" + row.getInt("seq")).collect(Collectors.toList()));

        // 734999 has no saved scheme, so the result map must hold only 734001, keyed by the source
        // id, and the copy's sourceid must point back to it.
        Map<Long, DynamicObject> copies = SalaryRptService.copyDisplaySchemes(Arrays.asList(734_001L, 734_999L), FORM);
        assertEquals(Collections.singleton(734_001L), copies.keySet());
        assertEquals(734_001L, schemes.queryOne("id,sourceid", copies.get(734_001L).getLong("id")).getLong("sourceid"));
    }

    @Test
    void reportTypeAndFieldsAreReadOnceAndKeptInThePageCache() {
        SWCDataServiceHelper types = new SWCDataServiceHelper("hsbp_rpttype");
        DynamicObject type = types.generateEmptyDynamicObject();
        type.set("id", 734_101L);
        type.set("number", FORM);
        type.set("name", "薪酬明细表");
        types.saveOne(type);
        SWCDataServiceHelper nodes = new SWCDataServiceHelper("hsbp_rptshownode");
        // Columns are number, name, query field, more-filter flag as "1" or "0", and seq.
        String[][] rows = {{"dept", "部门", "adminorg.name", "1", "2"}, {"amount", "金额", "calamount", "0", "1"}};
        for (String[] row : rows) {
            DynamicObject node = nodes.generateEmptyDynamicObject();
            node.set("rptformid", FORM);
            node.set("number", row[0]);
            node.set("name", row[1]);
            node.set("queryfield", row[2]);
            node.set("ismorefilter", "1".equals(row[3]));
            node.set("seq", Integer.parseInt(row[4]));
            nodes.saveOne(node);
        }

        PageCache pageCache = new PageCache("page734");
        RptTypeVo rptType = SalaryRptService.getRptTypeVo(pageCache, FORM);
        assertEquals(734_101L, rptType.getId());
        // The type is deleted before the next read, so that read can only succeed from the page
        // cache kept under page id page734. A new page id finds nothing cached and nothing in the
        // database, hence KDBizException.
        types.delete(new Object[] {734_101L});
        assertEquals("薪酬明细表", SalaryRptService.getRptTypeVo("page734", FORM).getName());
        assertThrows(KDBizException.class, () -> SalaryRptService.getRptTypeVo(new PageCache("page734b"), FORM));

        assertEquals(Collections.singletonList("dept"), SalaryRptService.getMoreFilterNodes(pageCache, FORM).stream()
            .map(RptShowNodeVo::getKey).collect(Collectors.toList()));
        // The instance lookups go by show-node number for the select field and by query field for
        // the alias, and each returns the matching node.
        SalaryRptService service = new SalaryRptService(FORM);
        assertEquals("金额", service.getSelectFieldAtt("amount").getName());
        assertEquals("dept", service.getFieldAliasAtt("adminorg.name").getKey());
    }

    @Test
    void treeSearchWalksThroughTheMatchesOneByOne() {
        TreeNode root = new TreeNode("", "root", "字段");
        TreeNode first = new TreeNode("root", "n1", "应发工资");
        TreeNode second = new TreeNode("root", "n2", "实发工资");
        root.setChildren(Arrays.asList(first, second, new TreeNode("root", "n3", "部门")));
        FormView view = new FormView(new FormShowParameter(), null);
        TreeView treeView = new TreeView("treeviewap");
        view.addControl(treeView);
        // The service reads the tree from this page-cache entry as a Base64-serialized list of
        // root nodes, and treeviewap is the control it updates.
        new SWCPageCache(view).put("rootnode", SerializationUtils.serializeToBase64(Collections.singletonList(root)));

        SalaryRptService.searchTreeNode("工资", view, true);
        assertEquals("n1", treeView.getTreeState().getFocusNodeId());
        assertEquals(Collections.singletonList("n1"), treeView.getTreeState().getCheckedNodeIds());
        SalaryRptService.searchTreeNode("工资", view, true);
        assertEquals(Collections.singletonList("n2"), treeView.getTreeState().getCheckedNodeIds());
        SalaryRptService.searchTreeNode("工资", view, true);
        assertTrue(view.getMessages(FormView.TIP).contains("已完成搜索。"));
        SalaryRptService.searchTreeNode("奖金", view, true);
        assertTrue(view.getMessages(FormView.TIP).contains("已完成搜索，没有找到搜索项。"));
    }
}
