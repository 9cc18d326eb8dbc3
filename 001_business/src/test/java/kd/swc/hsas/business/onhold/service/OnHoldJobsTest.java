/*
 * Tests the two on-hold pages against stored calculation persons. The entry-page test caches two
 * persons per employee id under the view's page id, then calls `saveOrSubmitOnHoldInfo`. It
 * expects submitted bills, held calculation persons and pay detail, the new bill id written back
 * into the cache, and notification status set by whether a user exists. The detail-page test
 * builds entry rows directly. On save it expects a paid row to be refused, an open row to get a
 * status-0 bill and an unchecked row's bill to be deleted; submitting the same rows should then
 * advance that bill to status 2.
 */
package kd.swc.hsas.business.onhold.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The on-hold pages: the entry page saves or submits the persons cached for it
 * (OnHoldBillHelper.saveOrSubmitOnHoldInfo with OnHoldBillService), the detail page its calculation
 * rows (OnHoldDetailService).
 */
class OnHoldJobsTest {

    /**
     * The entry-page test uses offsets 1 to 9 and 105; the detail-page test uses 101 to 105 and 3
     * 100 or more.
     */
    private static final long BASE = 7_880_000L;

    private static final String BILL = "hsas_onholdbill";

    @Test
    void entryPageSubmitCreatesTheBillsOfTheCachedPersonsAndHoldsTheirCalPersons() {
        // The bills are expected to take their start and end dates from this task.
        DynamicObject task = obj("hsas_calpayrolltask", BASE + 1, "number", "T01");
        task.set("startdate", date(2024, 5, 1));
        task.set("enddate", date(2024, 5, 31));
        // The calculation persons are `BASE + 2` and `BASE + 6`; their employees, `BASE + 5` and
        // `BASE + 7`, are the keys the page cache and the call use.
        DynamicObject first = entryCalPerson(BASE + 2, BASE + 5, task);
        DynamicObject second = entryCalPerson(BASE + 6, BASE + 7, task);
        // The pay detail points at the first calculation person and is expected to become held as
        // well.
        DynamicObject payDetail = obj("hsas_paydetail", BASE + 3, "calpersonid", BASE + 2);
        // Only the first person has a user to notify.
        DynamicObject user = obj("hrpi_person", BASE + 105, "user", BASE + 9);
        SaveServiceHelper.save(new DynamicObject[] {task, first, second, payDetail, user});
        // A new page's id keys both the app-cache entry and the messages read back below.
        FormView view = new FormView(new FormShowParameter(), new FormDataModel(BILL));
        // The entry page caches the persons it shows, then the chosen ones are submitted.
        JSONObject pageCache = new JSONObject();
        // The cache gets one JSON object per employee id, and the remark is added to the first
        // employee's object only.
        OnHoldBillHelper.saveCaltableCache(new HashSet<>(Arrays.asList(BASE + 5, BASE + 7)), pageCache);
        pageCache.getJSONObject(String.valueOf(BASE + 5)).put("remark", "离职结算");
        SWCAppCache.get("personinfo_appcache").put(view.getPageId(), pageCache);

        // With `false`, the test expects submitted bills (status 2) and the single success
        // message.
        OnHoldBillHelper.saveOrSubmitOnHoldInfo(view,
            Arrays.asList(String.valueOf(BASE + 5), String.valueOf(BASE + 7)), false);

        assertEquals(Collections.singletonList("生效成功"), view.getMessages(FormView.SUCCESS));
        // Ordering by `caltableid` puts the bill for `BASE + 2` first.
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id",
            new QFilter[] {new QFilter("caltableid", "in", Arrays.asList(BASE + 2, BASE + 6))}, "caltableid");
        assertEquals(2, bills.length);
        assertEquals(2, bills[0].getInt("status"));
        assertEquals(2, bills[1].getInt("status"));
        assertEquals("离职结算", bills[0].getString("remark"));
        assertEquals(date(2024, 5, 1), bills[0].getDate("startdate"));
        assertEquals(date(2024, 5, 31), bills[0].getDate("enddate"));
        assertEquals("2", EntityStore.find("hsas_calperson", BASE + 2).getString("onholdstatus"));
        assertEquals("2", EntityStore.find("hsas_calperson", BASE + 6).getString("onholdstatus"));
        assertEquals("2", EntityStore.find("hsas_paydetail", BASE + 3).getString("onholdstatus"));
        JSONObject cached = SWCAppCache.get("personinfo_appcache").get(view.getPageId(), JSONObject.class);
        // The cache entry for employee `BASE + 5` has its first `caltableList` row updated with
        // the new bill's id.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) cached.get(String.valueOf(BASE + 5))).get("caltableList")).get(0);
        assertEquals(bills[0].getString("id"), row.get("caltableOnHoldId"));
        // The bill's references lead to the person's user: notified, or failed without a user.
        assertEquals("1", bills[0].getString("msgstatus"));
        // No user record was saved for the second person, so its notification status is "2".
        assertEquals("2", bills[1].getString("msgstatus"));
    }

    /**
     * Entry-page persons also get the current org and `paystatus` "1".
     */
    private static DynamicObject entryCalPerson(long id, long personId, DynamicObject task) {
        DynamicObject calPerson = personCalPerson(id, personId, task);
        calPerson.set("org", RequestContext.get().getOrgId());
        calPerson.set("paystatus", "1");
        return calPerson;
    }

    @Test
    void detailPageSaveRefusesPaidRowsAndDeletesTheSavedBillOfAnUncheckedRow() {
        DynamicObject task = obj("hsas_calpayrolltask", BASE + 101, "number", "T02");
        // "1" is the pay status that can be held; the row with "3" is expected to be refused as
        // paid.
        DynamicObject open = calPerson(BASE + 102, task, "1");
        DynamicObject paid = calPerson(BASE + 103, task, "3");
        DynamicObject unchecked = calPerson(BASE + 104, task, "1");
        // This existing status-0 bill belongs to the unchecked person through `caltableid`.
        DynamicObject savedBill = obj(BILL, BASE + 105, "status", 0);
        savedBill.set("caltableid", BASE + 104);
        SaveServiceHelper.save(new DynamicObject[] {task, open, paid, unchecked, savedBill});
        // Rows are built in a detached collection of the bill's `caltableentry` type, the same
        // collection the page would pass.
        DynamicObjectCollection calRows = new DynamicObjectCollection(
            EntityMetadataCache.getDataEntityType(BILL).getEntryType("caltableentry"), null);
        // A bill id of "0" marks a row with no bill yet; the unchecked row carries the existing
        // bill's id.
        addRow(calRows, open, "0", true);
        addRow(calRows, paid, "0", true);
        addRow(calRows, unchecked, String.valueOf(BASE + 105), false);
        Map<String, DynamicObjectCollection> pageRows = new HashMap<>(2);
        pageRows.put("caltableList", calRows);
        pageRows.put("salaryfileList", new DynamicObjectCollection(
            EntityMetadataCache.getDataEntityType(BILL).getEntryType("salaryentry"), null));
        Map<String, Object> publicFields = new HashMap<>(2);
        publicFields.put("remark", "待核实");
        // The same page id goes to the constructor and to each call.
        String pageId = "OnHoldJobsTest-" + BASE;

        Map<String, Object> result = new OnHoldDetailService(pageId).saveOnHold(pageRows, publicFields, pageId);

        // The message names salary file "SF" plus the calculation person's id (`SF7880103`) and
        // the task number T02.
        assertEquals(Collections.singleton("人员薪资档案编号：SF7880103，核算任务编码：T02已支付，无法保存。"),
            (Set<?>) result.get("errorMsgSet"));
        // Only the open row counts: the paid row is refused and the unchecked row is not checked.
        assertEquals(1, result.get("successCount"));
        assertNull(EntityStore.find(BILL, BASE + 105));
        // Saving writes the new bill's id into the row, as text.
        String billId = calRows.get(0).getString("caltableonhold");
        DynamicObject saved = EntityStore.find(BILL, Long.valueOf(billId));
        assertEquals(0, saved.getInt("status"));
        assertEquals("待核实", saved.getString("remark"));
        // The bill stores the calculation person's id as text in `caltableid`.
        assertEquals(String.valueOf(BASE + 102), saved.getString("caltableid"));
        // Saving does not hold the calculation person yet.
        assertEquals(" ", EntityStore.find("hsas_calperson", BASE + 102).getString("onholdstatus"));
        // Once its bill is deleted, the unchecked row is reset to "0".
        assertEquals("0", calRows.get(2).getString("caltableonhold"));

        // Submitting the same rows after the save reads every row's bill id as a number.
        Map<String, Object> submitted = new OnHoldDetailService(pageId).submitOnHold(pageRows, publicFields, pageId);
        // Only the open row is submitted again.
        assertEquals(1, submitted.get("successCount"));
        assertEquals(2, EntityStore.find(BILL, Long.valueOf(billId)).getInt("status"));
        // Its person has a user, so notification succeeds with "1".
        assertEquals("1", EntityStore.find(BILL, Long.valueOf(billId)).getString("msgstatus"));
    }

    private static DynamicObject calPerson(long id, DynamicObject task, String payStatus) {
        // Employee id is `id + 3000`, so the person id is `id + 3100` (for example 7880102 gives
        // 7883202). The user record saved here has that same id, so every detail-page person has a
        // user.
        DynamicObject calPerson = personCalPerson(id, id + 3_000, task);
        SaveServiceHelper.save(new DynamicObject[] {obj("hrpi_person", id + 3_100, "user", id)});
        calPerson.set("paystatus", payStatus);
        // A single space marks "not held", and the save step is expected to leave it unchanged.
        calPerson.set("onholdstatus", " ");
        return calPerson;
    }

    /**
     * A calculation person of the task; its employee and salary file are stored and lead to the
     * same person (id employeeId + 100).
     */
    private static DynamicObject personCalPerson(long id, long employeeId, DynamicObject task) {
        // The person id is `employeeId + 100`, shared by the employee and the salary file. The
        // salary file is `id + 1000`, numbered "SF" plus the calculation person's id.
        DynamicObject person = obj("hsas_personhr", employeeId + 100, "name", "P" + employeeId);
        DynamicObject employee = obj("hsas_employee", employeeId, "empnumber", "E" + employeeId);
        employee.set("person", person);
        DynamicObject file = obj("hsas_salaryfile", id + 1_000, "number", "SF" + id);
        file.set("person", person);
        SaveServiceHelper.save(new DynamicObject[] {person, employee, file});
        DynamicObject calPerson = obj("hsas_calperson", id, "caltask", task);
        calPerson.set("employee", employee);
        calPerson.set("salaryfile", file);
        return calPerson;
    }

    /**
     * Each row holds the calculation person, its bill id, a checked flag, June dates and the
     * person's salary file and task.
     */
    private static void addRow(DynamicObjectCollection rows, DynamicObject calPerson, String onHoldId, boolean checked) {
        DynamicObject row = rows.addNew();
        row.set("caltableinfo", calPerson);
        row.set("caltableonhold", onHoldId);
        row.set("caltableonholdstatus", checked);
        row.set("caltablestatus", "0");
        row.set("caltablestartdate", date(2024, 6, 1));
        row.set("caltableenddate", date(2024, 6, 30));
        row.set("salaryfileent", calPerson.getDynamicObject("salaryfile"));
        row.set("caltaskent", calPerson.getDynamicObject("caltask"));
    }

    /**
     * Unlike the other files' helpers, this one sets exactly one field besides the id.
     */
    private static DynamicObject obj(String entity, long id, String field, Object value) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        obj.set(field, value);
        return obj;
    }

    private static Date date(int year, int month, int day) {
        // `Calendar` months are zero-based, so `month - 1` gives the named month at local
        // midnight.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
