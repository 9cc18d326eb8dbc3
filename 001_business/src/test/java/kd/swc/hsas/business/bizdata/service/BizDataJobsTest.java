/*
 * Calls BizDataServiceHelper through its map-based API. Each request carries operate, opsystem and
 * a data list. Each response holds a result list with one row per bizdatacode, giving a status
 * and, for a failed row, an errorcode. Base data seeded once gives three salary files, three
 * business items and one work-role relation. Each test also saves its own rows under ids offset
 * from BASE and reads outcomes back through statusByCode, valueOf or a load. Failing rows get
 * status 0 and a code while the other rows of the same request still succeed.
 */
package kd.swc.hsas.business.bizdata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The business data service API, called as the micro-service facade calls it: a request map in,
 * a response map with one status row per business data code out.
 */
class BizDataJobsTest {

    /**
     * Base of every seeded id. The constants below are fixed offsets, e.g. SF is 7320011 and
     * ITEM_NUM is 7320021.
     */
    private static final long BASE = 7_320_000L;

    private static final long ORG = BASE + 1;

    private static final long SF = BASE + 11;

    /**
     * Saved with status A. Syncing to this file fails, though rows stored directly against it are
     * still used.
     */
    private static final long SF_DRAFT = BASE + 12;

    /**
     * No work-role relation points at this file; it only holds stored rows.
     */
    private static final long SF_OTHER = BASE + 13;

    private static final long ITEM_NUM = BASE + 21;

    /**
     * Saved with cycle 1; the other two items use cycle 0.
     */
    private static final long ITEM_RECUR = BASE + 22;

    /** Usable only by another org. */
    private static final long ITEM_FOREIGN = BASE + 23;

    /**
     * The seeded relation ties this work role to SF.
     */
    private static final long DEP_EMP = BASE + 31;

    private static final String NONRECUR = "hsas_nonrecurbizdata";

    private static final String RECUR = "hsas_recurbizdata";

    private final BizDataServiceHelper service = new BizDataServiceHelper();

    /**
     * Runs once before all tests of the class, so every test sees these rows.
     */
    @BeforeAll
    static void seedBaseData() {
        DynamicObject file = salaryFile(SF, "C");
        save(file, salaryFile(SF_DRAFT, "A"), salaryFile(SF_OTHER, "C"));
        save(bizItem(ITEM_NUM, 1010L, "0"), bizItem(ITEM_RECUR, 1010L, "1"), bizItem(ITEM_FOREIGN, 1010L, "0"));
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("hsas_empposorgrel");
        rel.set("id", BASE + 41);
        // The relation takes the loaded file, so the files are saved first.
        rel.set("salaryfile", BusinessDataServiceHelper.loadSingle(SF, "hsas_salaryfile"));
        DynamicObject role = rel.getDynamicObjectCollection("entryentity").addNew();
        role.set("workrole", DEP_EMP);
        role.set("paystartdate", date(2023, 1, 1));
        save(rel);
        // Use-org rows are inserted by SQL: ITEM_NUM for ORG and ITEM_FOREIGN only for ORG+1.
        // ITEM_RECUR gets none.
        DB.execute(DBRoute.of("swc"), "insert into t_hsbs_bizitem_u (fdataid, fuseorgid) values (?, ?)",
            new Object[] {ITEM_NUM, ORG});
        DB.execute(DBRoute.of("swc"), "insert into t_hsbs_bizitem_u (fdataid, fuseorgid) values (?, ?)",
            new Object[] {ITEM_FOREIGN, ORG + 1});
    }

    @Test
    void synBySalaryFileSavesRowsAndRecordsAndEndsTheOpenRecurringRow() {
        // An audited recurring row on the same file and item, left open with no end.
        save(stored(RECUR, BASE + 101, SF, ITEM_RECUR, "S-OLD", "C"));
        // The start carries a time of day, but the saved row is expected to keep only the date.
        Map<String, Object> nonRecur = row("S-N", ITEM_NUM, "10.5", new GregorianCalendar(2024, 2, 15, 10, 30).getTime());
        nonRecur.put("salaryfileid", SF);
        // Links the row to the record id given in data_record below.
        nonRecur.put("bizdatarecord", BASE + 102);
        Map<String, Object> recur = row("S-R", ITEM_RECUR, "7", date(2024, 4, 1));
        recur.put("salaryfileid", SF);
        // A non-numeric value for an item on data type 1010 is expected to fail with 1091.
        Map<String, Object> badValue = row("S-BAD", ITEM_NUM, "abc", date(2024, 3, 1));
        badValue.put("salaryfileid", SF);
        Map<String, Object> draftFile = row("S-DRAFT", ITEM_NUM, "1", date(2024, 3, 1));
        draftFile.put("salaryfileid", SF_DRAFT);
        Map<String, Object> record = new HashMap<>();
        record.put("bizdatacode", "S-N");
        record.put("bizdatarecord", BASE + 102);
        record.put("batchcode", "B1");
        // Uses operate 1. data_record lists the records, matched to rows by bizdatacode.
        Map<String, Object> params = request("1", Arrays.asList(nonRecur, recur, badValue, draftFile));
        params.put("data_record", Collections.singletonList(record));

        Map<String, Object> response = service.synBizDataBySalaryFile(params);

        // success stays true although two rows fail; failures show only in the per-code status.
        assertEquals(Boolean.TRUE, response.get("success"));
        Map<String, String> codes = statusByCode(response);
        assertEquals("1", codes.get("S-N"));
        assertEquals("1", codes.get("S-R"));
        assertEquals("0/1091", codes.get("S-BAD"));
        assertEquals("0/3010", codes.get("S-DRAFT"));
        DynamicObject saved = findByCode(NONRECUR, "S-N");
        assertEquals("10.5", saved.getString("datavalue"));
        assertEquals(ORG, saved.getLong("org"));
        assertEquals(date(2024, 3, 15), saved.getDate("bsed"));
        // The unique code is the code, an underscore and the item id: S-N_7320021.
        assertEquals("S-N_" + ITEM_NUM, saved.getString("bizuniquecode"));
        assertEquals(BASE + 102, saved.getLong("bizdatarecord"));
        DynamicObject savedRecord = BusinessDataServiceHelper.loadSingle(BASE + 102, "hsas_bizdatarecord");
        // The record is saved with the row's salary file and audit status C.
        assertEquals(SF, savedRecord.getLong("salaryfile"));
        assertEquals("C", savedRecord.getString("auditstatus"));
        assertEquals("C", findByCode(RECUR, "S-R").getString("auditstatus"));
        // The row that was open now ends on the day before S-R's start.
        assertEquals(date(2024, 3, 31), BusinessDataServiceHelper.loadSingle(BASE + 101, RECUR).getDate("bsled"));
    }

    @Test
    void synByOrgPersonMatchesTheSalaryFileAndChecksTheItemsUseOrgs() {
        // These rows carry depempid and employeeid instead of salaryfileid, so the file is found
        // through the work-role relation.
        Map<String, Object> matched = row("P-1", ITEM_NUM, "3", date(2024, 5, 1));
        matched.put("depempid", DEP_EMP);
        matched.put("employeeid", BASE + 32);
        Map<String, Object> noFile = row("P-2", ITEM_NUM, "3", date(2024, 5, 1));
        // DEP_EMP+1 appears in no relation, so the row is expected to fail with 1032.
        noFile.put("depempid", DEP_EMP + 1);
        noFile.put("employeeid", BASE + 32);
        // ITEM_FOREIGN is usable only by ORG+1, while the file belongs to ORG, so the row is
        // expected to fail with 1034.
        Map<String, Object> foreignItem = row("P-3", ITEM_FOREIGN, "3", date(2024, 5, 1));
        foreignItem.put("depempid", DEP_EMP);
        foreignItem.put("employeeid", BASE + 32);

        Map<String, Object> response = service.synBizData(request("1", Arrays.asList(matched, noFile, foreignItem)));

        Map<String, String> codes = statusByCode(response);
        assertEquals("1", codes.get("P-1"));
        assertEquals("0/1032", codes.get("P-2"));
        assertEquals("0/1034", codes.get("P-3"));
        assertEquals(SF, findByCode(NONRECUR, "P-1").getLong("salaryfile"));
    }

    @Test
    void updateBlsedChecksEachCodeAgainstTheOtherRowsOfItsFileAndItem() {
        // U-1 and U-2 share SF_OTHER and ITEM_RECUR; U-3 is the only row on SF.
        DynamicObject first = stored(RECUR, BASE + 201, SF_OTHER, ITEM_RECUR, "U-1", "C");
        DynamicObject second = stored(RECUR, BASE + 202, SF_OTHER, ITEM_RECUR, "U-2", "C");
        // U-2 starts later than U-1's default start.
        second.set("bsed", date(2024, 6, 1));
        DynamicObject alone = stored(RECUR, BASE + 203, SF, ITEM_RECUR, "U-3", "C");
        alone.set("bsed", date(2020, 1, 1));
        save(first, second, alone);
        // U-1 ends after U-2 starts, U-2 ends before its own start, and U-3 ends after its start.
        // U-NONE has no stored row. U-N names ITEM_NUM with no stored row.
        List<Map<String, Object>> rows = Arrays.asList(end("U-1", ITEM_RECUR, date(2024, 7, 31)),
            end("U-2", ITEM_RECUR, date(2024, 5, 1)), end("U-3", ITEM_RECUR, date(2020, 3, 31)),
            end("U-NONE", ITEM_RECUR, date(2024, 1, 31)), end("U-N", ITEM_NUM, date(2024, 1, 31)));

        // This call passes operate as null.
        Map<String, Object> response = service.updateBlsed(request(null, rows));

        Map<String, String> codes = statusByCode(response);
        assertEquals("0/1075", codes.get("U-1"));
        assertEquals("0/1060", codes.get("U-2"));
        assertEquals("1", codes.get("U-3"));
        assertEquals("0/1020", codes.get("U-NONE"));
        assertEquals("0/1099", codes.get("U-N"));
        assertEquals(date(2020, 3, 31), BusinessDataServiceHelper.loadSingle(BASE + 203, RECUR).getDate("bsled"));
        // A failed row keeps its stored end empty.
        assertNull(BusinessDataServiceHelper.loadSingle(BASE + 201, RECUR).getDate("bsled"));
    }

    @Test
    void updateBlsedFailsOnlyTheRowOfAnUnknownItem() {
        // SF_DRAFT has status A, yet ending a row stored on it still succeeds.
        save(stored(RECUR, BASE + 211, SF_DRAFT, ITEM_RECUR, "U-K", "C"));

        // BASE+29 is not a seeded item, and only that row fails; U-K in the same request succeeds.
        Map<String, Object> response = service.updateBlsed(request(null, Arrays.asList(
            end("U-K", ITEM_RECUR, date(2024, 1, 31)), end("U-X", BASE + 29, date(2024, 1, 31)))));

        Map<String, String> codes = statusByCode(response);
        assertEquals("1", codes.get("U-K"));
        assertEquals("0/1099", codes.get("U-X"));
    }

    @Test
    void delBizDataAbandonsOrDeletesOnlyAuditedUnusedData() {
        DynamicObject abandon = stored(NONRECUR, BASE + 301, SF, ITEM_NUM, "D-1", "C");
        // Status B instead of C, so abandoning it fails with 1041.
        DynamicObject submitted = stored(NONRECUR, BASE + 302, SF, ITEM_NUM, "D-2", "B");
        DynamicObject used = stored(NONRECUR, BASE + 303, SF, ITEM_NUM, "D-3", "C");
        // Used once, so deleting it fails with 1050.
        used.set("usagecount", 1);
        DynamicObject delete = stored(NONRECUR, BASE + 304, SF, ITEM_NUM, "D-4", "C");
        // A record with the same identify number as D-1; abandoning D-1 also moves it to status F.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hsas_bizdatarecord");
        record.set("id", BASE + 305);
        record.set("identifynumber", "D-1");
        record.set("auditstatus", "C");
        save(abandon, submitted, used, delete, record);

        // Operate E abandons rows and LD deletes them.
        Map<String, Object> abandoned = service.delBizData(
            request("E", Arrays.asList(code("D-1", ITEM_NUM), code("D-2", ITEM_NUM))));
        Map<String, Object> deleted = service.delBizData(
            request("LD", Arrays.asList(code("D-3", ITEM_NUM), code("D-4", ITEM_NUM))));

        assertEquals("1", statusByCode(abandoned).get("D-1"));
        assertEquals("0/1041", statusByCode(abandoned).get("D-2"));
        assertEquals("F", BusinessDataServiceHelper.loadSingle(BASE + 301, NONRECUR).getString("auditstatus"));
        assertEquals("F", BusinessDataServiceHelper.loadSingle(BASE + 305, "hsas_bizdatarecord").getString("auditstatus"));
        assertEquals("0/1050", statusByCode(deleted).get("D-3"));
        assertEquals("1", statusByCode(deleted).get("D-4"));
        // The deleted unused row is gone, so loadSingle returns null.
        assertNull(BusinessDataServiceHelper.loadSingle(BASE + 304, NONRECUR));
    }

    @Test
    void usageQueriesGiveTheCountTheLatestPeriodAndTheUnusedItems() {
        // Usage count 2, with the two period relations below.
        DynamicObject data = stored(NONRECUR, BASE + 401, SF_DRAFT, ITEM_NUM, "Q-1", "C");
        data.set("usagecount", 2);
        DynamicObject unused = stored(NONRECUR, BASE + 402, SF_DRAFT, ITEM_NUM, "Q-2", "C");
        // BASE+401 is used in periods BASE+404 and BASE+406; the second starts later.
        save(data, unused, periodRel(BASE + 403, BASE + 401, BASE + 404, "2024-01", date(2024, 1, 1)),
            periodRel(BASE + 405, BASE + 401, BASE + 406, "2024-02", date(2024, 2, 1)));
        List<Map<String, Object>> codes = Arrays.asList(code("Q-1", ITEM_NUM), code("Q-NONE", ITEM_NUM));

        Map<String, Object> counts = service.queryUsageCount(request(null, codes));
        Map<String, Object> periods = service.queryUsagePeriod(request(null, codes));
        // validateBizDataNotUse fills this map in place rather than returning a result.
        Map<String, Object> notUse = new HashMap<>();
        notUse.put("fileId", SF_DRAFT);
        notUse.put("bsled", date(2024, 12, 31));
        service.validateBizDataNotUse(notUse);

        assertEquals(2, valueOf(counts, "Q-1", "usagecount"));
        // An unknown code gets -1 for its count and, below, for its period.
        assertEquals(-1, valueOf(counts, "Q-NONE", "usagecount"));
        // The latest period by start is BASE+406.
        assertEquals(BASE + 406, valueOf(periods, "Q-1", "usageperiod"));
        assertEquals("2024-02", valueOf(periods, "Q-1", "periodname"));
        assertEquals(-1, valueOf(periods, "Q-NONE", "usageperiod"));
        assertEquals(Boolean.TRUE, notUse.get("isHasNotUseBizData"));
        // Unused rows on SF_DRAFT, such as Q-2, are reported by item name. bizItem gives every
        // item this same name.
        assertEquals("计件", notUse.get("notUseBizData"));
    }

    @Test
    void validateDataValueGivesOneCodePerBrokenRule() {
        // None of these items has a use-org row. Each one varies a single limit: data length 3,
        // maximum 100, a last date, or one currency of precision 2.
        DynamicObject text = bizItem(BASE + 501, 1030L, "0");
        text.set("datalength", 3);
        DynamicObject ranged = bizItem(BASE + 502, 1010L, "0");
        ranged.set("ismaxvalnull", false);
        ranged.set("maxvalue", 100);
        DynamicObject dated = bizItem(BASE + 503, 1050L, "0");
        dated.set("lastdate", date(2024, 12, 31));
        DynamicObject amount = bizItem(BASE + 504, 1020L, "0");
        amount.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency(BASE + 505, 2));
        // BASE+506 is saved but never attached to the amount item.
        save(text, ranged, dated, amount, currency(BASE + 505, 2), currency(BASE + 506, 2));
        // Rows by code: "long" has 4 characters against a length of 3, and "scale" has 11 decimals
        // against 2. "max" exceeds 100 and "late" falls after the last date. "badDate" has month
        // 13 and "noCur" gives no currency. "otherCur" gives an unattached currency, "precision"
        // has 3 decimals against 2, "curOnNum" gives a currency on an item without one, and
        // "noItem" names no item.
        List<Map<String, Object>> params = Arrays.asList(check("long", BASE + 501, "abcd", null),
            check("fine", BASE + 502, "99.5", null), check("scale", BASE + 502, "1.12345678901", null),
            check("max", BASE + 502, "100.01", null), check("late", BASE + 503, "2025-01-01", null),
            check("badDate", BASE + 503, "2024-13-01", null), check("noCur", BASE + 504, "1", null),
            check("otherCur", BASE + 504, "1", BASE + 506), check("precision", BASE + 504, "1.234", BASE + 505),
            check("curOnNum", BASE + 502, "1", BASE + 505), check("noItem", BASE + 599, "1", null));

        // The second argument is an empty map.
        Map<String, Object> result = service.validateDataValue(params, new HashMap<>());

        Map<String, String> codes = statusByCode(result);
        assertEquals("1", codes.get("fine"));
        assertEquals("0/1090", codes.get("long"));
        assertEquals("0/1096", codes.get("scale"));
        assertEquals("0/1092", codes.get("max"));
        assertEquals("0/1093", codes.get("late"));
        assertEquals("0/1091", codes.get("badDate"));
        assertEquals("0/1094", codes.get("noCur"));
        assertEquals("0/1095", codes.get("otherCur"));
        assertEquals("0/1097", codes.get("precision"));
        assertEquals("0/1088", codes.get("curOnNum"));
        assertEquals("0/1021", codes.get("noItem"));
    }

    /**
     * Builds a request. opsystem is fixed to SYS, the same as stored rows, and data is copied into
     * a new ArrayList.
     */
    private static Map<String, Object> request(String operate, List<Map<String, Object>> data) {
        Map<String, Object> params = new HashMap<>();
        params.put("operate", operate);
        params.put("opsystem", "SYS");
        params.put("data", new ArrayList<>(data));
        return params;
    }

    /**
     * Builds a row for the sync calls; callers add salaryfileid or depempid and employeeid.
     */
    private static Map<String, Object> row(String code, long bizItemId, String value, Date bsed) {
        Map<String, Object> row = code(code, bizItemId);
        row.put("batchcode", "B1");
        row.put("value", value);
        row.put("bsed", bsed);
        row.put("datasources", "3");
        row.put("srcsystem", "X");
        return row;
    }

    private static Map<String, Object> end(String code, long bizItemId, Date bsled) {
        Map<String, Object> row = code(code, bizItemId);
        row.put("bsled", bsled);
        return row;
    }

    private static Map<String, Object> code(String code, long bizItemId) {
        Map<String, Object> row = new HashMap<>();
        row.put("bizdatacode", code);
        row.put("bizitemid", bizItemId);
        return row;
    }

    /**
     * currencyId may be null and is put as given.
     */
    private static Map<String, Object> check(String code, long bizItemId, String value, Long currencyId) {
        Map<String, Object> row = code(code, bizItemId);
        row.put("value", value);
        row.put("currencyid", currencyId);
        return row;
    }

    /** Code to "status" or "status/errorcode". */
    @SuppressWarnings("unchecked")
    private static Map<String, String> statusByCode(Map<String, Object> response) {
        Map<String, String> codes = new HashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) response.get("result")) {
            Object error = row.get("errorcode");
            codes.put((String) row.get("bizdatacode"), row.get("status") + (error == null ? "" : "/" + error));
        }
        return codes;
    }

    @SuppressWarnings("unchecked")
    private static Object valueOf(Map<String, Object> response, String code, String key) {
        for (Map<String, Object> row : (List<Map<String, Object>>) response.get("result")) {
            if (code.equals(row.get("bizdatacode"))) {
                return row.get(key);
            }
        }
        throw new AssertionError("no result for " + code);
    }

    /**
     * Fails unless exactly one row with that identify number exists.
     */
    private static DynamicObject findByCode(String entity, String code) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("identifynumber", "=", code)});
        assertEquals(1, found.length, code);
        return found[0];
    }

    /**
     * Builds an unsaved row with opsystem SYS, usage count 0 and a fixed start; callers adjust it
     * before saving.
     */
    private static DynamicObject stored(String entity, long id, long salaryFileId, long bizItemId, String code,
            String status) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("id", id);
        data.set("salaryfile", salaryFileId);
        data.set("bizitem", bizItemId);
        data.set("identifynumber", code);
        data.set("opsystem", "SYS");
        data.set("auditstatus", status);
        data.set("usagecount", 0);
        data.set("bsed", date(2024, 1, 1));
        return data;
    }

    /**
     * Builds a period with its name and start and a relation that ties the business data id to
     * that period.
     */
    private static DynamicObject periodRel(long id, long bizDataId, long periodId, String name, Date start) {
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("hsbs_calperiod");
        period.set("id", periodId);
        period.set("name", name);
        period.set("startdate", start);
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("hsas_calbizdatarel");
        rel.set("id", id);
        rel.set("bizdataid", bizDataId);
        rel.set("calperiod", period);
        return rel;
    }

    /**
     * Every file belongs to ORG with payroll group ORG+100 and the same start; only the status
     * varies.
     */
    private static DynamicObject salaryFile(long id, String status) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("hsas_salaryfile");
        file.set("id", id);
        file.set("boid", id);
        file.set("datastatus", "1");
        file.set("status", status);
        file.set("enable", "1");
        file.set("firstbsed", date(2023, 1, 1));
        file.set("bsed", date(2023, 1, 1));
        file.set("org", ORG);
        file.set("payrollgroup", ORG + 100);
        return file;
    }

    /**
     * Every item shares one name, enable 1, status C, control strategy 1, scale limit 2 and no
     * minimum or maximum. Only the id, data type and cycle vary.
     */
    private static DynamicObject bizItem(long id, long dataTypeId, String cycle) {
        DynamicObject dataType = BusinessDataServiceHelper.newDynamicObject("hsbs_datatype");
        dataType.set("id", dataTypeId);
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_bizitem");
        item.set("id", id);
        item.set("name", "计件");
        item.set("enable", "1");
        item.set("status", "C");
        item.set("cycle", cycle);
        item.set("ctrlstrategy", "1");
        item.set("datatype", dataType);
        item.set("scalelimit", 2);
        item.set("isminvalnull", true);
        item.set("ismaxvalnull", true);
        return item;
    }

    private static DynamicObject currency(long id, int precision) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", id);
        currency.set("amtprecision", precision);
        return currency;
    }

    /**
     * Saves one object per call.
     */
    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    private static Date date(int year, int month, int day) {
        // Calendar months start at 0, hence month - 1.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
