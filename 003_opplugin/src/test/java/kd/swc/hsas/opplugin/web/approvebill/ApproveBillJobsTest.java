/*
 * Runs the approve bill and its calculation persons through the registered operations: create from
 * persons, save from the form, submit, the workflow pass and not-pass events, delete and abandon.
 * seed stores one payroll task and two templates once for the class. Each test then builds its own
 * persons, pay details and bills with ids offset from BASE, runs one operation, and checks
 * statuses, the ordered messages and, for the create, rows read by SQL. The builders save
 * referenced salary files and tasks as they go but return the built object unsaved.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;

/**
 * The approve (delivery-confirmation) bill operations as operations.txt registers them. The create
 * writes the bill's entries and the persons' states by SQL and the bill header through the ORM, so
 * its test reads both sides; the other operations read the bill's entries from the ORM.
 */
class ApproveBillJobsTest {

    /**
     * Each test adds its own offset range to this base (11–19, 21–28, 31–39 and so on), so no two
     * tests touch the same rows.
     */
    private static final long BASE = 7_470_000L;

    /**
     * The caltask of every person built by person, and the task the create is run for.
     */
    private static final long TASK = BASE + 1;

    /**
     * This template and TPL_PLAIN differ only in the referreport value of their one scheme row:
     * "3" here, "1" there. The create uses this one and expects one bill entry per pay detail.
     */
    private static final long TPL_DETAIL = BASE + 2;

    private static final long TPL_PLAIN = BASE + 3;

    /**
     * The personhrv value shared by all persons built by person.
     */
    private static final long EMPLOYEE = BASE + 4;

    private static final String BILL = "hsas_approvebill";

    private static final String PERSON = "hsas_calperson";

    /**
     * Runs once before all tests. The task and the two templates it stores are looked up by id in
     * later tests.
     */
    @BeforeAll
    static void seed() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hsas_calpayrolltask");
        task.set("id", TASK);
        DynamicObject detailTpl = BusinessDataServiceHelper.newDynamicObject("hsas_approvebilltpl");
        detailTpl.set("id", TPL_DETAIL);
        detailTpl.getDynamicObjectCollection("schemeentryentity").addNew().set("referreport", "3");
        DynamicObject plainTpl = BusinessDataServiceHelper.newDynamicObject("hsas_approvebilltpl");
        plainTpl.set("id", TPL_PLAIN);
        plainTpl.getDynamicObjectCollection("schemeentryentity").addNew().set("referreport", "1");
        save(task, detailTpl, plainTpl);
    }

    @Test
    void createBuildsOneBillWithEntriesPerPayDetailAndMarksThePersonsWaiting() {
        // The audited person has calstatus 3 and two pay details. notPassed has calstatus 14 and
        // no pay detail. onHold has onholdstatus 2 and must be kept out of the bill.
        long audited = BASE + 11;
        long notPassed = BASE + 12;
        long onHold = BASE + 13;
        save(person(audited, "3", "0"), person(notPassed, "14", "0"), person(onHold, "3", "2"),
            payDetail(BASE + 14, audited, "0"), payDetail(BASE + 15, audited, "0"));
        // Inserts an entry of another bill, BASE+17, for notPassed with audit status '1'. The
        // create must reset it to '0', as the last SQL check shows.
        DB.update(SWCConstants.SWC_ROUETE, "insert into t_hsas_approvebillent (fentryid, fid, fauditstatus, fcalpersonid)"
            + " values (?, ?, '1', ?)", new Object[] {BASE + 16, BASE + 17, notPassed});
        // The create reads template, org, payroll group, org name and task from string option
        // variables. The page id also names the app cache in which it leaves the created bill
        // number.
        OperateOption option = OperateOption.create();
        option.setVariableValue("approveBillTplId", String.valueOf(TPL_DETAIL));
        option.setVariableValue("approveBillTplHisId", String.valueOf(TPL_DETAIL));
        option.setVariableValue("orgId", String.valueOf(BASE + 18));
        option.setVariableValue("payrollgroupId", String.valueOf(BASE + 19));
        option.setVariableValue("orgName", "华南公司");
        option.setVariableValue("taskId", String.valueOf(TASK));
        option.setVariableValue("pageid", "create-" + BASE);

        OperationResult result = OperationServiceHelper.executeOperate("donothing_createapprovebill", PERSON,
            new Object[] {audited, notPassed, onHold}, option);

        // Only the on-hold person is refused. The message cites its salary file number, F followed
        // by its id, as person builds it.
        assertEquals(Collections.singletonList("编号为F" + onHold + "的档案：核算记录的停缓发状态为停或止，不能生成审批单。"),
            messages(result));
        // The bill number sits in the page's cache under the task id followed by approveBillNo,
        // e.g. 7470001approveBillNo.
        String billNo = SWCAppCache.get("create-" + BASE).get(TASK + "approveBillNo", String.class);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(BILL, "id,billno,billname,billstatus,totalpersonnum,"
            + "totalsalaryfilenum,caltasks", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("billno", "=", billNo)});
        assertNotNull(bill);
        // The name starts with the org name and a hyphen. Both counts are 2 because the on-hold
        // person is left out.
        assertTrue(bill.getString("billname").startsWith("华南公司-"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(2, bill.getInt("totalpersonnum"));
        assertEquals(2, bill.getInt("totalsalaryfilenum"));
        assertEquals(Collections.singletonList(TASK), HSASCalApproveBillHelper.getCalTask(bill));
        long billId = bill.getLong("id");
        // audited gives one row per pay detail, two in all. notPassed, having none, gives one row
        // with pay detail id 0.
        assertEquals(Arrays.asList(audited + ":" + (BASE + 14), audited + ":" + (BASE + 15), notPassed + ":0"),
            sqlRows("select fcalpersonid, fpaydetailid from t_hsas_approvebillent where fid = ? order by fcalpersonid,"
                + " fpaydetailid", billId));
        // Both persons placed on the bill must now hold calstatus 11 in the status table.
        assertEquals(Arrays.asList(audited + ":11", notPassed + ":11"),
            sqlRows("select fid, fcalstatus from t_hsas_calperson_s where fid in (?, ?) order by fid", audited, notPassed));
        assertEquals(Collections.singletonList(BASE + 16 + ":0"),
            sqlRows("select fentryid, fauditstatus from t_hsas_approvebillent where fid = ?", BASE + 17));
        // The pay detail must point back at the new bill's id.
        assertEquals(billId, load("hsas_paydetail", BASE + 14).getLong("approvebill"));
    }

    /**
     * A save from the form reads its kept and removed person ids from the page's app cache.
     * entryCalTableIds holds Longs and deleteCalTableIds holds Strings.
     */
    @Test
    void saveFromTheFormMarksKeptPersonsWaitingAndRestoresRemovedOnes() {
        long kept = BASE + 21;
        long removedNotPassed = BASE + 22;
        long removedAudited = BASE + 23;
        save(person(kept, "3", "0"), person(removedNotPassed, "11", "0"), person(removedAudited, "11", "0"),
            payDetail(BASE + 24, kept, "0"));
        // The rejected bill, status E, holds removedNotPassed, while removedAudited is on no bill.
        // The new bill is not saved here, so the save operation is what stores it.
        DynamicObject rejected = bill(BASE + 25, "E", BASE + 28, removedNotPassed);
        DynamicObject bill = bill(BASE + 27, "A", BASE + 28, kept);
        bill.set("approvebilltplv", load("hsas_approvebilltpl", TPL_PLAIN));
        save(rejected);
        ISWCAppCache cache = SWCAppCache.get("save-" + BASE);
        cache.put("entryCalTableIds", new ArrayList<>(Collections.singletonList(kept)));
        cache.put("deleteCalTableIds", new ArrayList<>(Arrays.asList(removedNotPassed + "", removedAudited + "")));
        OperateOption option = OperateOption.create();
        option.setVariableValue("source", "FormBill");
        option.setVariableValue("pageid", "save-" + BASE);
        // The kept person's pay detail is linked to the new bill before the save, and the save
        // must clear that link back to 0.
        DynamicObject detail = load("hsas_paydetail", BASE + 24);
        detail.set("approvebill", BASE + 27);
        save(detail);

        OperationServiceHelper.executeOperate("save", BILL, new DynamicObject[] {bill}, option);

        assertNotNull(load(BILL, BASE + 27));
        // kept moves to 11, the person found on the rejected bill to 14, and the person on no bill
        // to 3.
        assertEquals("11", load(PERSON, kept).getString("calstatus"));
        assertEquals("14", load(PERSON, removedNotPassed).getString("calstatus"));
        assertEquals("3", load(PERSON, removedAudited).getString("calstatus"));
        assertEquals(0L, load("hsas_paydetail", BASE + 24).getLong("approvebill"));
    }

    @Test
    void submitFromTheListDropsStoppedPersonsAndRefusesBillsLeftEmpty() {
        long normal = BASE + 31;
        long stopped = BASE + 32;
        long onHoldOnly = BASE + 33;
        save(person(normal, "11", "0"), person(stopped, "11", "3"), person(onHoldOnly, "11", "2"),
            bill(BASE + 34, "A", BASE + 35, normal, stopped), bill(BASE + 36, "A", BASE + 37, onHoldOnly),
            bill(BASE + 38, "C", BASE + 39, normal));
        OperateOption option = OperateOption.create();
        option.setVariableValue("source", "FormList");

        OperationResult result = OperationServiceHelper.executeOperate("submit", BILL,
            new Object[] {BASE + 34, BASE + 36, BASE + 38}, option);

        // The list is compared in order: the status refusal first, then the drop notice for
        // BASE+34, then the refusal of BASE+36. The drop notice cites the person's name and
        // E-prefixed empnumber.
        assertEquals(Arrays.asList("B" + (BASE + 38) + "：只可对审批状态为暂存或待重新提交的审批单操作提交。",
            "B" + (BASE + 34) + "：张三(E" + stopped + ")核算记录因停缓发状态为停或止，系统已为您自动剔除。",
            "B" + (BASE + 36) + "：单据中所有数据的停缓发状态都是停或止，无法提交审批单。"), messages(result));
        // The dropped entry is removed, so both the entry count and totalpersonnum fall from 2 to
        // 1.
        DynamicObject submitted = load(BILL, BASE + 34);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(1, submitted.getDynamicObjectCollection("calentryentity").size());
        assertEquals(1, submitted.getInt("totalpersonnum"));
        assertEquals("A", load(BILL, BASE + 36).getString("billstatus"));
        // The dropped person returns to calstatus 3, while the person of the refused bill keeps
        // 11.
        assertEquals("3", load(PERSON, stopped).getString("calstatus"));
        assertEquals("11", load(PERSON, onHoldOnly).getString("calstatus"));
    }

    /**
     * The same drop must happen when the source is FormBill: the bill keeps one entry and the
     * stopped person goes back to 3.
     */
    @Test
    void submitFromTheBillFormAlsoReturnsTheStoppedPersonsItDrops() {
        long stopped = BASE + 72;
        save(person(BASE + 71, "11", "0"), person(stopped, "11", "3"), bill(BASE + 73, "A", BASE + 74, BASE + 71, stopped));
        OperateOption option = OperateOption.create();
        option.setVariableValue("source", "FormBill");

        OperationServiceHelper.executeOperate("submit", BILL, new Object[] {BASE + 73}, option);

        assertEquals(1, load(BILL, BASE + 73).getDynamicObjectCollection("calentryentity").size());
        assertEquals("3", load(PERSON, stopped).getString("calstatus"));
    }

    /**
     * The pass event must move bill status D to C, stamp recentapprovedate, set the person to 13
     * and move the pay detail's paystate from "0" to "1". The not-pass event moves the bill to E
     * and the person to 14.
     */
    @Test
    void workflowEventsSetTheBillAndPersonStatesAndReleasePayDetailsOnPass() {
        long passed = BASE + 41;
        long refused = BASE + 42;
        save(person(passed, "12", "0"), person(refused, "12", "0"), payDetail(BASE + 43, passed, "0"),
            bill(BASE + 44, "D", BASE + 45, passed), bill(BASE + 46, "D", BASE + 47, refused));

        OperationServiceHelper.executeOperate("wfauditpass", BILL, new Object[] {BASE + 44}, OperateOption.create());
        OperationServiceHelper.executeOperate("wfauditnotpass", BILL, new Object[] {BASE + 46}, OperateOption.create());

        assertEquals("C", load(BILL, BASE + 44).getString("billstatus"));
        assertNotNull(load(BILL, BASE + 44).getDate("recentapprovedate"));
        assertEquals("13", load(PERSON, passed).getString("calstatus"));
        assertEquals("1", load("hsas_paydetail", BASE + 43).getString("paystate"));
        assertEquals("E", load(BILL, BASE + 46).getString("billstatus"));
        assertEquals("14", load(PERSON, refused).getString("calstatus"));
    }

    /**
     * The person sits on both bills. Deleting the status A bill still returns it to 3, even though
     * the status B bill, which the delete refuses, still lists it.
     */
    @Test
    void deleteRemovesDraftBillsAndReturnsTheirPersonsToAudited() {
        long person = BASE + 51;
        save(person(person, "11", "0"), bill(BASE + 52, "A", BASE + 53, person), bill(BASE + 54, "B", BASE + 55, person));

        OperationResult result = OperationServiceHelper.executeOperate("delete", BILL,
            new Object[] {BASE + 52, BASE + 54}, OperateOption.create());

        assertEquals(Collections.singletonList("B" + (BASE + 54) + "：只能删除暂存的数据。"), messages(result));
        assertNull(load(BILL, BASE + 52));
        assertNotNull(load(BILL, BASE + 54));
        assertEquals("3", load(PERSON, person).getString("calstatus"));
    }

    /**
     * Only the status G bill is abandoned, to F, and only its person goes to 3. The status A bill
     * is refused and its person keeps 11.
     */
    @Test
    void abandonTurnsResubmitBillsToAbandonedAndTheirPersonsToAudited() {
        long person = BASE + 61;
        long other = BASE + 62;
        save(person(person, "11", "0"), person(other, "11", "0"), bill(BASE + 63, "G", BASE + 64, person),
            bill(BASE + 65, "A", BASE + 66, other));

        OperationResult result = OperationServiceHelper.executeOperate("donothing_abandon", BILL,
            new Object[] {BASE + 63, BASE + 65}, OperateOption.create());

        assertEquals(Collections.singletonList("B" + (BASE + 65) + "：只可对审批状态为待重新提交的审批单操作废弃。"),
            messages(result));
        assertEquals("F", load(BILL, BASE + 63).getString("billstatus"));
        assertEquals("3", load(PERSON, person).getString("calstatus"));
        assertEquals("11", load(PERSON, other).getString("calstatus"));
    }

    /**
     * Saves the salary file at once, with id id+100, number F+id and employee id+300. It then
     * returns the person unsaved. The tests' expected messages rely on the F and E prefixes built
     * here.
     */
    private static DynamicObject person(long id, String calStatus, String onHoldStatus) {
        DynamicObject salaryFile = BusinessDataServiceHelper.newDynamicObject("hsas_salaryfile");
        salaryFile.set("id", id + 100);
        salaryFile.set("number", "F" + id);
        salaryFile.set("employee", id + 300);
        save(salaryFile);
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject(PERSON);
        person.set("id", id);
        person.set("name", "张三");
        person.set("empnumber", "E" + id);
        person.set("calstatus", calStatus);
        person.set("onholdstatus", onHoldStatus);
        person.set("salaryfile", id + 100);
        person.set("personhrv", EMPLOYEE);
        person.set("calresultid", id + 200);
        person.set("caltask", TASK);
        return person;
    }

    /**
     * Builds an unsaved pay detail for the person, not abandoned, with the given paystate.
     */
    private static DynamicObject payDetail(long id, long personId, String payState) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("hsas_paydetail");
        detail.set("id", id);
        detail.set("calpersonid", personId);
        detail.set("abandonedstatus", Boolean.FALSE);
        detail.set("paystate", payState);
        return detail;
    }

    /**
     * Saves a task with taskId and sets it as the bill's calculation task through
     * HSASCalApproveBillHelper. It then adds one calentryentity row per person id and returns the
     * bill unsaved, numbered B plus its id.
     */
    private static DynamicObject bill(long id, String status, long taskId, long... personIds) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hsas_calpayrolltask");
        task.set("id", taskId);
        save(task);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("id", id);
        bill.set("billno", "B" + id);
        bill.set("billstatus", status);
        HSASCalApproveBillHelper.setCalTasks(bill, String.valueOf(taskId));
        for (long personId : personIds) {
            bill.getDynamicObjectCollection("calentryentity").addNew().set("calpersonid", personId);
        }
        return bill;
    }

    /**
     * Runs the query on the SWC route and turns each row into its first two columns, trimmed and
     * joined by a colon. For example, person 7470011 with pay detail 7470014 gives
     * "7470011:7470014". The query's order by fixes the list order.
     */
    private static List<String> sqlRows(String sql, Object... params) {
        return DB.query(SWCConstants.SWC_ROUETE, sql, params, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1).trim() + ":" + rs.getString(2).trim());
            }
            return rows;
        });
    }

    /**
     * Saves each object in its own call, in argument order, so objects listed earlier are stored
     * before later ones that refer to them.
     */
    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Collects the operation's error and validation messages in the order the result returns them,
     * so tests can compare whole ordered lists.
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
