/*
 * Exercises the on-hold bill operations through the operation pipeline. Each test seeds a bill and
 * the rows it holds with SaveServiceHelper, runs one operation key on bill ids, then reads rows
 * back from EntityStore. A bill finds its calculation person through caltableid, and pay and
 * allotment details point at that calculation person id. In these tests, bill status 2 goes with
 * records at "2" and status 3 with "3". Release leaves bill and records at 1 and "1", and a
 * submitted bill whose release date has passed reaches 4 while its records stand at "2". Stop pay
 * sends its message on another thread, so that test polls for it.
 */
package kd.swc.hsas.opplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The on-hold bill operations as operations.txt registers them (entity hsas_onholdbill), run through
 * the operation pipeline: each moves the bill and the records it holds (calculation persons, pay and
 * allotment details, on-hold files) to its status.
 */
class OnHoldBillJobsTest {

    /**
     * Every seeded id is this base plus an offset unique to its test.
     */
    private static final long BASE = 7_810_000L;

    private static final String BILL = "hsas_onholdbill";

    @Test
    void submitHoldsTheCalPersonOrTheSalaryFilesPersonsFromTheStartDate() {
        // The task's period ends on 2024-06-30, the date the submit test measures hold start dates
        // against.
        DynamicObject task = save(obj("hsas_calpayrolltask", BASE + 1, "ENDDATE", date(2024, 6, 30)));
        // Two calculation persons in one task, on salary files BASE + 21 and BASE + 22, each with
        // a pay detail. Only the first also has an allotment detail.
        save(calPerson(BASE + 11, task, BASE + 21), calPerson(BASE + 12, task, BASE + 22));
        save(payDetail(BASE + 31, BASE + 11), payDetail(BASE + 32, BASE + 12));
        save(obj("pcs_allotdetail", BASE + 41, "caltableid", BASE + 11));
        // This bill names calculation person BASE + 11 directly, and its release date of
        // 2024-01-31 has already passed.
        DynamicObject byCalPerson = bill(BASE + 51, BASE + 21, 0, BASE + 11);
        byCalPerson.set("releasedate", date(2024, 1, 31));
        // With calPersonId 0 this bill holds by salary file alone; its start date of 2024-07-15
        // falls after the task's 2024-06-30 end.
        DynamicObject bySalaryFile = bill(BASE + 52, BASE + 22, 0, 0L);
        bySalaryFile.set("startdate", date(2024, 7, 15));
        bySalaryFile.set("remark", "调岗");
        save(byCalPerson, bySalaryFile);

        OperationResult result = run("submit", BASE + 51, BASE + 52);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // The release date has passed: to release; the other bill is on hold.
        assertEquals(4, stored(BILL, BASE + 51).getInt("status"));
        assertEquals(2, stored(BILL, BASE + 52).getInt("status"));
        assertEquals("2", stored("hsas_calperson", BASE + 11).getString("onholdstatus"));
        assertEquals("2", stored("hsas_paydetail", BASE + 31).getString("onholdstatus"));
        assertEquals("2", stored("pcs_allotdetail", BASE + 41).getString("onholdstatus"));
        // The salary-file hold starts after the task's period, so its calculation person is not held.
        assertEquals(" ", stored("hsas_calperson", BASE + 12).getString("onholdstatus"));
        assertEquals(" ", stored("hsas_paydetail", BASE + 32).getString("onholdstatus"));
        // The salary-file bill yields exactly one on-hold file for salary file BASE + 22, carrying
        // the bill's status, remark and start date.
        DynamicObject[] files = BusinessDataServiceHelper.load("hsas_onholdfile", "id",
            new QFilter[] {new QFilter("salaryfile", "=", BASE + 22)});
        assertEquals(1, files.length);
        assertEquals(2, files[0].getInt("status"));
        assertEquals("调岗", files[0].getString("description"));
        assertEquals(date(2024, 7, 15), files[0].getDate("startdate"));
    }

    @Test
    void releaseTakesTheNetPayOfTheCalculationResultAndReleasesTheRecords() {
        // The rule's net-salary item is this item. The task reaches the rule through calrulev and
        // the group, with its currency, through payrollgroupv.
        DynamicObject netPay = obj("hsbs_salaryitem", BASE + 101, "name", "实发工资");
        DynamicObject rule = save(obj("hsas_calrule", BASE + 102, "netsalary", netPay));
        DynamicObject currency = obj("bd_currency", BASE + 103, "sign", "¥");
        DynamicObject group = save(obj("hsas_payrollgrp", BASE + 104, "currency", currency));
        DynamicObject task = obj("hsas_calpayrolltask", BASE + 105, "calrulev", rule);
        task.set("payrollgroupv", group);
        task.set("ENDDATE", date(2024, 6, 30));
        save(task);
        // The result table's header amount is null; its entry row pays 8000.00 against the net-pay
        // item, and calresultid ties the calculation person to this table.
        DynamicObject calTable = obj("hsas_caltable", BASE + 106, "calamountvalue", null);
        DynamicObject row = calTable.getDynamicObjectCollection("hsas_caltableentry").addNew();
        row.set("salaryitem", netPay);
        row.set("calamountvalue", new BigDecimal("8000.00"));
        save(calTable);
        DynamicObject calPerson = calPerson(BASE + 107, task, BASE + 108);
        calPerson.set("calresultid", BASE + 106);
        calPerson.set("onholdstatus", "2");
        save(calPerson, payDetail(BASE + 109, BASE + 107));
        // An on-hold bill (status 2) for calculation person BASE + 107, with caltask set so
        // release can reach the rule and the group.
        DynamicObject onHold = bill(BASE + 110, BASE + 108, 2, BASE + 107);
        onHold.set("caltask", task);
        save(onHold);

        OperationResult result = run("donothing_release", BASE + 110);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject released = stored(BILL, BASE + 110);
        assertEquals(1, released.getInt("status"));
        // The released amount is the net-pay entry's 8000.00, and the currency is the group's
        // currency id, BASE + 103.
        assertEquals("8000.00", released.getString("releasecalamount"));
        assertEquals(String.valueOf(BASE + 103), released.getString("calcurrency"));
        assertEquals("1", stored("hsas_calperson", BASE + 107).getString("onholdstatus"));
        assertEquals("1", stored("hsas_paydetail", BASE + 109).getString("onholdstatus"));
    }

    @Test
    void stopPayStopsTheSalaryFilesHoldAndSendsTheMessage() throws InterruptedException {
        DynamicObject task = save(obj("hsas_calpayrolltask", BASE + 201, "ENDDATE", date(2024, 6, 30)));
        // The bill is built with calPersonId 0, yet this calculation person on the same salary
        // file BASE + 203 is expected to move to "3".
        DynamicObject calPerson = calPerson(BASE + 202, task, BASE + 203);
        calPerson.set("onholdstatus", "2");
        save(calPerson, payDetail(BASE + 204, BASE + 202));
        // An on-hold file for salary file BASE + 203 at status 2, which stop pay moves to 3.
        DynamicObject file = obj("hsas_onholdfile", BASE + 205, "salaryfile", BASE + 203);
        file.set("status", 2);
        file.set("startdate", date(2024, 6, 1));
        file.set("createtime", date(2024, 6, 1));
        save(file);
        // bill always gives the salary file the person BASE + 206, so saving that person with user
        // BASE + 207 gives the message a receiver.
        save(obj("hrpi_person", BASE + 206, "user", BASE + 207));
        save(bill(BASE + 208, BASE + 203, 2, 0L));

        OperationResult result = run("donothing_stoppay", BASE + 208);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals(3, stored(BILL, BASE + 208).getInt("status"));
        assertEquals(3, stored("hsas_onholdfile", BASE + 205).getInt("status"));
        assertEquals("3", stored("hsas_calperson", BASE + 202).getString("onholdstatus"));
        assertEquals("3", stored("hsas_paydetail", BASE + 204).getString("onholdstatus"));
        // The message goes out after the operation, on another thread, to the person's user.
        assertEquals("1", awaitMsgStatus(BASE + 208));
    }

    @Test
    void undoPutsTheStoppedCalPersonBackOnHold() {
        DynamicObject task = save(obj("hsas_calpayrolltask", BASE + 301, "ENDDATE", date(2024, 6, 30)));
        // Starts from the stopped state: calculation person at "3", bill at 3, with an allotment
        // detail tied to the calculation person.
        DynamicObject calPerson = calPerson(BASE + 302, task, BASE + 303);
        calPerson.set("onholdstatus", "3");
        save(calPerson, obj("pcs_allotdetail", BASE + 304, "caltableid", BASE + 302));
        save(bill(BASE + 305, BASE + 303, 3, BASE + 302));

        OperationResult result = run("donothing_undo", BASE + 305);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals(2, stored(BILL, BASE + 305).getInt("status"));
        assertEquals("2", stored("hsas_calperson", BASE + 302).getString("onholdstatus"));
        assertEquals("2", stored("pcs_allotdetail", BASE + 304).getString("onholdstatus"));
        // Undo sends no message.
        assertEquals("0", stored(BILL, BASE + 305).getString("msgstatus"));
    }

    @Test
    void resendSendsTheFailedMessageAgainOnceThePersonHasAUser() {
        save(obj("hrpi_person", BASE + 401, "user", BASE + 402));
        // A stopped bill whose earlier message failed (msgstatus "2").
        DynamicObject failed = bill(BASE + 403, BASE + 404, 3, 0L);
        // The person embedded in the bill has no user, while the stored person BASE + 401 has user
        // BASE + 402; the resend is expected to reach "1".
        failed.set("salaryfile", obj("hsas_salaryfile", BASE + 404, "person", obj("hrpi_person", BASE + 401, "user", null)));
        failed.set("msgstatus", "2");
        save(failed);

        OperationResult result = run("donothing_resendmsg", BASE + 403);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("1", stored(BILL, BASE + 403).getString("msgstatus"));
    }

    @Test
    void deleteGivesBackTheBillNumbersCachedForThePage() {
        save(bill(BASE + 501, BASE + 502, 0, 0L));
        // The page id is specific to this test class, so the cache entry it names is not shared
        // with other tests.
        String pageId = "OnHoldBillJobsTest-" + BASE;
        // The cache maps the bill id, as a Long, to bill number TFD-0001.
        SWCAppCache.get(pageId).put("billNoMap", Collections.singletonMap(BASE + 501, "TFD-0001"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("pageId", pageId);

        // Called directly rather than through run because delete needs the pageId option, and run
        // always passes a fresh empty option.
        OperationResult result = OperationServiceHelper.executeOperate("delete", BILL, new Object[] {BASE + 501},
            option);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertNull(EntityStore.find(BILL, BASE + 501));
        Map<Object, String> billNos = result.getBillNos();
        // getBillNos is keyed by the id's string form, while the cache was keyed by the Long id.
        assertEquals("TFD-0001", billNos.get(String.valueOf(BASE + 501)));
        // Delete also clears the page's billNoMap entry.
        assertNull(SWCAppCache.get(pageId).get("billNoMap", Map.class));
    }

    @Test
    void downloadPassesTheBillsAndLeavesThemAsStored() {
        save(bill(BASE + 601, BASE + 602, 3, 0L));

        OperationResult result = run("donothing_download", BASE + 601);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // The single success id is BASE + 601 as a Long, matching the boxed long put in by run.
        assertEquals(Collections.singletonList(BASE + 601), result.getSuccessPkIds());
        assertEquals(3, stored(BILL, BASE + 601).getInt("status"));
    }

    /**
     * Ids arrive as varargs, so long arguments are boxed to Long; every call gets its own empty
     * option.
     */
    private static OperationResult run(String operationKey, Object... billIds) {
        return OperationServiceHelper.executeOperate(operationKey, BILL, billIds, OperateOption.create());
    }

    /**
     * A bill of one salary file, and of one calculation person when calPersonId is not 0. The
     * salary file's person (the message receiver) is BASE + 206 unless the test sets another.
     */
    private static DynamicObject bill(long id, long salaryFileId, int status, long calPersonId) {
        // The employee and the employee's person get ids id + 1000 and id + 2000; for bill BASE +
        // 51 these are BASE + 1051 and BASE + 2051.
        DynamicObject employee = obj("hsas_personhr", id + 1_000, "empnumber", "E" + id);
        employee.set("person", obj("hrpi_person", id + 2_000, "name", "张三"));
        DynamicObject salaryFile = obj("hsas_salaryfile", salaryFileId, "number", "SF" + salaryFileId);
        salaryFile.set("person", obj("hrpi_person", BASE + 206, "name", "张三"));
        DynamicObject bill = obj(BILL, id, "status", status);
        bill.set("person", employee);
        bill.set("salaryfile", salaryFile);
        // caltableid holds the calculation person id; 0 leaves the bill tied only to its salary
        // file.
        bill.set("caltableid", calPersonId);
        bill.set("startdate", date(2024, 6, 1));
        // msgstatus starts at "0", the value awaitMsgStatus treats as not yet sent.
        bill.set("msgstatus", "0");
        return bill;
    }

    private static DynamicObject calPerson(long id, DynamicObject task, long salaryFileId) {
        DynamicObject calPerson = obj("hsas_calperson", id, "caltask", task);
        calPerson.set("salaryfile", obj("hsas_salaryfile", salaryFileId, "number", "SF" + salaryFileId));
        // A single space is the un-held value that the submit test expects untouched persons and
        // details to keep.
        calPerson.set("onholdstatus", " ");
        return calPerson;
    }

    private static DynamicObject payDetail(long id, long calPersonId) {
        DynamicObject payDetail = obj("hsas_paydetail", id, "calpersonid", calPersonId);
        payDetail.set("onholdstatus", " ");
        return payDetail;
    }

    /**
     * Typed from entity metadata, with the id and one extra field set; value may be null, as for
     * the result table header.
     */
    private static DynamicObject obj(String entity, long id, String field, Object value) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        obj.set(field, value);
        return obj;
    }

    /**
     * Saves every row in one call and returns the first, so one expression can both store rows and
     * keep the first of them.
     */
    private static DynamicObject save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
        return objects[0];
    }

    /**
     * Reads the row straight from EntityStore rather than through an operation.
     */
    private static DynamicObject stored(String entity, long id) {
        return EntityStore.find(entity, id);
    }

    private static String awaitMsgStatus(long billId) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about 5 seconds), while msgstatus is still "0". On
        // timeout it returns "0", so the assertion fails with that value.
        for (int i = 0; i < 100 && "0".equals(stored(BILL, billId).getString("msgstatus")); i++) {
            Thread.sleep(50);
        }
        return stored(BILL, billId).getString("msgstatus");
    }

    private static Date date(int year, int month, int day) {
        // Callers pass a 1-based month and GregorianCalendar wants a 0-based one, so date(2024, 6,
        // 30) becomes month 5, June 30, at local midnight.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
