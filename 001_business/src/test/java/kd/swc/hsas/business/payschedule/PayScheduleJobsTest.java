/*
 * Tests the pay-schedule helpers behind the template, schedule and flow-chart forms. getPaySchDate
 * lays node dates out from an anchor date over a predecessor map. queryAndBuildTreeNode builds the
 * payroll home tree as org, then group, then scene. groupPaySchByDate keys one user's schedules by
 * each day they cover. viewFlowChart opens the flow chart with successor and name maps.
 * setEntryByTrackersChanged prunes message receivers to the current trackers. The tree and
 * calendar tests save schedules under the context org, so their asserts filter or key on this
 * test's ids.
 */
package kd.swc.hsas.business.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * The pay-schedule helpers that the template, schedule and flow-chart forms call.
 */
class PayScheduleJobsTest {

    /**
     * Schedules, actions and users here get ids of BASE plus a small offset.
     */
    private static final long BASE = 7_490_000L;

    /**
     * Fixed node ids used in the predecessor map as the start and end nodes around the template's
     * own nodes.
     */
    private static final long START_NODE = 1139088596750377984L;

    private static final long END_NODE = 1139088905400819712L;

    @Test
    void templateNodeDatesRunForwardFromTheAnchorAndBackToTheStart() {
        long anchor = BASE + 1;
        long next = BASE + 2;
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("hsas_payscheduletpl");
        template.set("paybizactionpoint", anchor);
        // The boundary and date type are both set to "0", and each node's day type to "1" in
        // addNode; the expected ranges below follow from that setup.
        template.set("actdateboundary", "0");
        template.set("actdatetype", "0");
        DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
        // The anchor node spans 3 days and the next node 2.
        addNode(entries, anchor, 3);
        addNode(entries, next, 2);
        Map<Long, List<Long>> preMap = new HashMap<>();
        // Predecessors: start has none, the anchor follows start, next follows the anchor, and end
        // follows next.
        preMap.put(START_NODE, new ArrayList<>());
        preMap.put(anchor, Collections.singletonList(START_NODE));
        preMap.put(next, Collections.singletonList(anchor));
        preMap.put(END_NODE, Collections.singletonList(next));

        // The anchor date is 10 March 2024 (month index 2), and the empty list is passed as the
        // third argument.
        Map<Long, Map<String, Date>> dates = PaySchTplHelper.getPaySchDate(template,
            new GregorianCalendar(2024, 2, 10).getTime(), new ArrayList<>(), preMap);

        // The anchor fills 10–12 March and next fills 13–14. The start node gets the single day
        // before the anchor and the end node the single day after next.
        assertEquals("03-09~03-09", range(dates.get(START_NODE)));
        assertEquals("03-10~03-12", range(dates.get(anchor)));
        assertEquals("03-13~03-14", range(dates.get(next)));
        assertEquals("03-15~03-15", range(dates.get(END_NODE)));
    }

    @Test
    void payrollHomeTreeGroupsAuditedSchedulesOfPermittedOrgsByGroupAndScene() {
        long org = RequestContext.get().getOrgId();
        long group = BASE + 13;
        // Two schedules with status "C" under the context org and one group, with scenes BASE+14
        // and BASE+16. The third, under group BASE+18, has status "A"; the fourth, also under
        // group BASE+18 but with status "C", belongs to another org.
        save(schedule(BASE + 12, org, group, BASE + 14, "C"), schedule(BASE + 15, org, group, BASE + 16, "C"),
            schedule(BASE + 17, org, BASE + 18, BASE + 19, "A"), schedule(BASE + 20, BASE + 11, BASE + 18, BASE + 19, "C"));

        List<TreeNode> tree = PayScheduleHelper.queryAndBuildTreeNode();

        List<String> orgIds = tree.stream().map(TreeNode::getId).collect(Collectors.toList());
        // Only the context org forms a top-level node; the other org's schedule adds none.
        assertEquals(Collections.singletonList(String.valueOf(org)), orgIds);
        // The org may hold other groups, so only this test's two group ids are looked for; BASE+18
        // is absent because its only schedule in this org is not in status "C".
        List<TreeNode> groups = tree.get(0).getChildren().stream()
            .filter(node -> node.getId().equals(org + "&" + group) || node.getId().equals(org + "&" + (BASE + 18)))
            .collect(Collectors.toList());
        assertEquals(1, groups.size());
        assertEquals("核算组" + group, groups.get(0).getText());
        // Node ids join org, group and scene with "&", and the group node's text is the group's
        // name.
        assertEquals(Arrays.asList(org + "&" + group + "&" + (BASE + 14), org + "&" + group + "&" + (BASE + 16)),
            groups.get(0).getChildren().stream().map(TreeNode::getId).sorted().collect(Collectors.toList()));
    }

    @Test
    void payrollHomeCalendarListsMySchedulesUnderEachDayOfTheirRange() {
        long org = RequestContext.get().getOrgId();
        long me = RequestContext.get().getCurrUserId();
        long group = BASE + 32;
        // Months here are 1-based. One schedule runs 30 May–1 June and another 1–2 June, both
        // created by the current user. The third covers 1 June but has another creator.
        DynamicObject monthEnd = dated(schedule(BASE + 31, org, group, BASE + 33, "C"), me, 5, 30, 6, 1);
        DynamicObject monthStart = dated(schedule(BASE + 34, org, group, BASE + 33, "C"), me, 6, 1, 6, 2);
        DynamicObject others = dated(schedule(BASE + 35, org, group, BASE + 33, "C"), me + 1, 6, 1, 6, 1);
        save(monthEnd, monthStart, others);

        // Filtered by org, group, the create scheme option and the creator; the two nulls leave
        // the other filters unset.
        Map<String, List<DynamicObject>> byDate = PaySchTplHelper.groupPaySchByDate(Collections.singletonList(org),
            group, null, null, PaySchTplHelper.SELECT_SCHEME_CREATE, me);

        // Each day of each matching range becomes a key, so the two schedules give four days. The
        // other user's schedule is not listed under 1 June.
        assertEquals(Arrays.asList("2024-05-30", "2024-05-31", "2024-06-01", "2024-06-02"),
            byDate.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("S" + (BASE + 31), "S" + (BASE + 34)),
            byDate.get("2024-06-01").stream().map(row -> row.getString("number")).sorted().collect(Collectors.toList()));
    }

    @Test
    void flowChartGetsEachNodesSuccessorsAndNames() {
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("hsbs_paybizproc");
        DynamicObjectCollection entries = process.getDynamicObjectCollection("entryentity");
        DynamicObject first = entries.addNew();
        first.set("paybizaction", action(BASE + 21, "算薪"));
        DynamicObject second = entries.addNew();
        second.set("paybizaction", action(BASE + 22, "审批"));
        // The second entry lists the first action as its predecessor through fbasedataid_id.
        second.getDynamicObjectCollection("prepaybizaction").addNew().set("fbasedataid_id", BASE + 21);
        FormView view = new FormView(new FormShowParameter(), null);

        PayBizProcHelper.viewFlowChart(view, entries, "月度发薪");

        // The chart form is the first one shown; its caption is a fixed prefix plus the process
        // name passed in.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hsbs_paybizflowchart", shown.getFormId());
        assertEquals("作业流程 - 月度发薪", shown.getCaption());
        // Successors are the predecessor links turned around and keyed by the id as a String. A
        // node without successors has an empty list.
        Map<String, List<Long>> nextMap = shown.getCustomParam("entry_node_next_map");
        assertEquals(Collections.singletonList(BASE + 22), nextMap.get(String.valueOf(BASE + 21)));
        assertEquals(Collections.emptyList(), nextMap.get(String.valueOf(BASE + 22)));
        // Unlike the successor map, node info is keyed by the Long action id.
        Map<Long, Map<String, Object>> infoMap = shown.getCustomParam("entry_node_info_map");
        assertEquals("审批", infoMap.get(BASE + 22).get("payTaskName"));
    }

    @Test
    void nodeMessageReceiversWhoAreNoLongerTrackersAreDroppedAndEmptiedRowsDeleted() {
        long kept = BASE + 31;
        long alsoKept = BASE + 32;
        long dropped = BASE + 33;
        // The template's nodes: the current node's trackers count, not the first node's.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("hsas_payscheduletpl");
        // The first node's tracker (kept) must not count; only row 1, made current below, supplies
        // the trackers.
        users(template.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("tracker"), kept);
        DynamicObject node = template.getDynamicObjectCollection("entryentity").addNew();
        users(node.getDynamicObjectCollection("tracker"), kept, alsoKept);
        DynamicObjectCollection messages = node.getDynamicObjectCollection("subentryentity");
        // Receiver rows: (kept, dropped), (dropped) and (alsoKept). With trackers kept and
        // alsoKept, dropped is removed and the second row, now empty, is deleted.
        users(messages.addNew().getDynamicObjectCollection("receiver"), kept, dropped);
        users(messages.addNew().getDynamicObjectCollection("receiver"), dropped);
        users(messages.addNew().getDynamicObjectCollection("receiver"), alsoKept);
        FormView view = new FormView(new FormShowParameter(), new FormDataModel(template));
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);

        // With true, the receivers are checked against the trackers of the current entryentity
        // row.
        PayScheduleHelper.setEntryByTrackersChanged(view, true, "subentryentity");

        assertEquals(Arrays.asList(Collections.singletonList(kept), Collections.singletonList(alsoKept)), receivers(messages));

        // The message-settings dialog: the trackers it was opened with, and the node's message rows.
        DynamicObject dialog = BusinessDataServiceHelper.newDynamicObject("hsas_payschtplmsgcfg");
        users(dialog.getDynamicObjectCollection("tracker"), alsoKept);
        DynamicObjectCollection rows = dialog.getDynamicObjectCollection("msgentry");
        users(rows.addNew().getDynamicObjectCollection("receiver"), kept, alsoKept);
        users(rows.addNew().getDynamicObjectCollection("receiver"), kept);

        PayScheduleHelper.setEntryByTrackersChanged(new FormView(new FormShowParameter(), new FormDataModel(dialog)),
            false, "msgentry");

        // Row (kept, alsoKept) keeps only alsoKept, and row (kept) ends up empty and is deleted.
        assertEquals(Collections.singletonList(Collections.singletonList(alsoKept)), receivers(rows));
    }

    /**
     * Lists each row's receiver user ids, row by row, in stored order.
     */
    private static List<List<Long>> receivers(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getDynamicObjectCollection("receiver").stream()
            .map(receiver -> receiver.getLong("fbasedataid.id")).collect(Collectors.toList()))
            .collect(Collectors.toList());
    }

    /**
     * Adds one row per user, each pointing at a named user object.
     */
    private static void users(DynamicObjectCollection rows, long... userIds) {
        for (long userId : userIds) {
            rows.addNew().set("fbasedataid", named("bos_user", userId, "用户" + userId));
        }
    }

    /**
     * Adds a template node for the action with a span of days and day type "1".
     */
    private static void addNode(DynamicObjectCollection entries, long actionId, int days) {
        DynamicObject entry = entries.addNew();
        entry.set("paybizaction", actionId);
        entry.set("actdaynum", days);
        entry.set("actdaytype", "1");
    }

    /**
     * Formats a node's startDate and endDate as MM-dd~MM-dd.
     */
    private static String range(Map<String, Date> dates) {
        return SWCDateTimeUtils.format(dates.get("startDate"), "MM-dd") + "~"
            + SWCDateTimeUtils.format(dates.get("endDate"), "MM-dd");
    }

    /**
     * Builds an enabled schedule with the given status and named org, group and scene; it is saved
     * separately.
     */
    private static DynamicObject schedule(long id, long orgId, long groupId, long sceneId, String status) {
        DynamicObject schedule = BusinessDataServiceHelper.newDynamicObject("hsas_payschedule");
        schedule.set("id", id);
        schedule.set("status", status);
        schedule.set("enable", "1");
        schedule.set("org", named("bos_org", orgId, "组织" + orgId));
        schedule.set("payrollgrp", named("hsas_payrollgrp", groupId, "核算组" + groupId));
        schedule.set("payrollscene", named("hsas_payrollscene", sceneId, "场景" + sceneId));
        return schedule;
    }

    /**
     * Months are 1-based here and converted for GregorianCalendar. The number "S" plus the id is
     * what the calendar assert reads.
     */
    private static DynamicObject dated(DynamicObject schedule, long creator, int fromMonth, int fromDay, int toMonth,
            int toDay) {
        schedule.set("number", "S" + schedule.getLong("id"));
        schedule.set("creator", creator);
        schedule.set("startdate", new GregorianCalendar(2024, fromMonth - 1, fromDay).getTime());
        schedule.set("enddate", new GregorianCalendar(2024, toMonth - 1, toDay).getTime());
        return schedule;
    }

    /**
     * A pay action with the given name and the number "N" plus its id.
     */
    private static DynamicObject action(long id, String name) {
        DynamicObject action = named("hsbs_paybizaction", id, name);
        action.set("number", "N" + id);
        return action;
    }

    private static DynamicObject named(String entity, long id, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        object.set("name", name);
        return object;
    }

    /**
     * Each object is saved in its own call, in argument order.
     */
    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }
}
