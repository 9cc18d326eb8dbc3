/*
 * Runs AttIntegrateManager.dispatchTask synchronously over one seeded attendance batch and checks
 * everything it writes. That covers one non-recurring business data row per passing record, one
 * file log per attendance file, an item log for the failing record and the counters on the summary
 * log. The seed helpers build the mapping scheme, the period type, the business item and one
 * salary file with its work-role relation. attRecord builds the pushed records under the shared
 * batch version.
 */
package kd.swc.hsas.business.attintegrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Attendance integration: a pushed attendance batch becomes non-recurring business data, with logs
 * per batch file, person and item, and the result is written back to the attendance side.
 */
class AttIntegrateJobsTest {

    /**
     * Base for every seeded id. The constants below take fixed offsets from it, e.g. ORG is
     * 7340001 and ITEM is 7340005.
     */
    private static final long BASE = 7_340_000L;

    /**
     * The batch version tags the records, the summary log and the queries alike; here it is
     * V7340000.
     */
    private static final String VERSION = "V" + BASE;

    private static final long ORG = BASE + 1;

    private static final long REGION = BASE + 2;

    private static final long ATT_PERIOD = BASE + 3;

    private static final long PERIOD_TYPE = BASE + 4;

    private static final long ITEM = BASE + 5;

    private static final long ATT_ITEM = BASE + 6;

    /**
     * No scheme entry pairs this item, and its record is expected to produce neither a business
     * data row nor an item log.
     */
    private static final long UNMAPPED_ATT_ITEM = BASE + 7;

    private static final long FILE = BASE + 8;

    private static final long SUMMARY = BASE + 9;

    /**
     * DEP_EMP is the work role that the salary file's relation lists; NO_FILE_DEP_EMP appears in
     * no relation.
     */
    private static final long DEP_EMP = BASE + 10;

    private static final long NO_FILE_DEP_EMP = BASE + 11;

    @Test
    void dispatchTurnsPassingFilesIntoBizDataAndLogsTheFailedOnes() {
        // The records point at the scheme's attendance period and items and at the work role on
        // the file, so both seeds run before dispatch.
        seedSchemeAndPeriods();
        seedSalaryFile();
        Date start = date(2024, 3, 1);
        Date end = date(2024, 3, 31);
        // File 1: a mapped item and an unmapped one; file 2: a person without salary file.
        save(attRecord(BASE + 101, 1L, DEP_EMP, ATT_ITEM, "T-1", new BigDecimal("8.5"), start, end),
            attRecord(BASE + 102, 1L, DEP_EMP, UNMAPPED_ATT_ITEM, "T-2", BigDecimal.ONE, start, end),
            attRecord(BASE + 103, 2L, NO_FILE_DEP_EMP, ATT_ITEM, "T-3", BigDecimal.ONE, start, end));
        // Summary log of the batch. Item logs refer back to its id, and its counters are read back
        // by SQL at the end.
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("hsas_attintegsumlog");
        summary.set("id", SUMMARY);
        summary.set("batchversionid", VERSION);
        summary.set("operationtype", "1");
        summary.set("filequantity", 2);
        summary.set("createtime", new Date());
        save(summary);

        AttIntegrateManager manager = new AttIntegrateManager();
        // Turned off, so the results can be read as soon as dispatchTask returns.
        manager.setAsyncModel(false);
        manager.dispatchTask(VERSION, 2, 1L);

        DynamicObject[] bizData = BusinessDataServiceHelper.load("hsas_nonrecurbizdata", "id",
            new QFilter[] {new QFilter("batchnumber", "=", VERSION)});
        // Only T-1 passes. T-2's item has no mapping, and T-3's person has no salary file.
        assertEquals(1, bizData.length);
        DynamicObject data = bizData[0];
        assertEquals("T-1", data.getString("identifynumber"));
        // The value keeps its text form 8.5, which fits the item's scale limit of 2.
        assertEquals("8.5", data.getString("datavalue"));
        assertEquals(ITEM, data.getLong("bizitem"));
        assertEquals(FILE, data.getLong("salaryfile"));
        assertEquals(ORG, data.getLong("org"));
        // Start and end come from the record's epoch milliseconds and must equal the Date values
        // that were seeded.
        assertEquals(start, data.getDate("bsed"));
        assertEquals(end, data.getDate("bsled"));
        // The unique code joins the tag and the business item id with an underscore: T-1_7340005.
        assertEquals("T-1_" + ITEM, data.getString("bizuniquecode"));

        // Sorted by attfileid, so files[0] is the log for BASE+41 and files[1] the log for
        // BASE+42.
        DynamicObject[] files = BusinessDataServiceHelper.load("hsas_attintegfilelog", "id",
            new QFilter[] {new QFilter("batchversionid", "=", VERSION)}, "attfileid");
        // Both logs share process state 2, ignored state 0 and write-back state 1. They differ in
        // process result: 1 for file 1 and 2 for file 2, whose only record failed.
        assertEquals(Arrays.asList("2/1/0/1", "2/2/0/1"), Arrays.asList(states(files[0]), states(files[1])));
        DynamicObject[] itemLogs = BusinessDataServiceHelper.load("hsas_attintegitemlog", "id",
            new QFilter[] {new QFilter("attintegsumlog", "=", SUMMARY)});
        assertEquals(1, itemLogs.length);
        assertEquals("T-3", itemLogs[0].getString("tagnumber"));
        // The failing record is logged by its tag with reason 3010 and state 2.
        assertEquals("3010", itemLogs[0].getString("reason"));
        assertEquals("2", itemLogs[0].getString("state"));

        // Reads the counters straight from the table. The process state column is trimmed before
        // the comparison.
        List<Object> counters = DB.query(DBRoute.of("swc"),
            "select fintegrationquantity, fsuccessquantity, ffailquantity, fprocessstate, fwritebackfilequantity"
                + " from t_hsas_attintegsumlog where fid = ?", new Object[] {SUMMARY}, rs -> {
                    rs.next();
                    return Arrays.<Object>asList(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4).trim(),
                        rs.getInt(5));
                });
        // Expected: integration count 2, success 1, fail 1, process state 2 and two files written
        // back.
        assertEquals(Arrays.<Object>asList(2, 1, 1, "2", 2), counters);
    }

    /** processstate/processresult/ignoredstate/writebackstate of a file log. */
    private static String states(DynamicObject fileLog) {
        // Example result: 2/1/0/1.
        return fileLog.getString("processstate") + "/" + fileLog.getString("processresult") + "/"
            + fileLog.getString("ignoredstate") + "/" + fileLog.getString("writebackstate");
    }

    private static void seedSchemeAndPeriods() {
        // Enabled scheme for ORG and REGION. Its single entry pairs ATT_ITEM with ITEM and leaves
        // UNMAPPED_ATT_ITEM out.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("hsbs_attintegmapscm");
        scheme.set("id", BASE + 21);
        scheme.set("enable", "1");
        scheme.set("org", ORG);
        scheme.set("country", REGION);
        scheme.set("attperiod", ATT_PERIOD);
        scheme.set("calperiodtype", PERIOD_TYPE);
        scheme.set("matchtype", "1");
        DynamicObject pair = scheme.getDynamicObjectCollection("entryentity").addNew();
        pair.set("attitem", ATT_ITEM);
        pair.set("bizitem", ITEM);
        DynamicObject periodType = BusinessDataServiceHelper.newDynamicObject("hsbs_calperiodtype");
        periodType.set("id", PERIOD_TYPE);
        DynamicObjectCollection periods = periodType.getDynamicObjectCollection("entryentity");
        // The period entries are not in date order; the records' dates fall within the second
        // entry.
        DynamicObject april = periods.addNew();
        april.set("startdate", date(2024, 4, 1));
        april.set("enddate", date(2024, 4, 30));
        DynamicObject march = periods.addNew();
        march.set("startdate", date(2024, 3, 1));
        march.set("enddate", date(2024, 3, 31));
        DynamicObject dataType = BusinessDataServiceHelper.newDynamicObject("hsbs_datatype");
        dataType.set("id", 1010L);
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_bizitem");
        item.set("id", ITEM);
        item.set("enable", "1");
        item.set("status", "C");
        item.set("datatype", dataType);
        // Two decimals are allowed, and neither a minimum nor a maximum is set.
        item.set("scalelimit", 2);
        item.set("isminvalnull", true);
        item.set("ismaxvalnull", true);
        save(scheme, periodType, item);
    }

    private static void seedSalaryFile() {
        // Active file for ORG and REGION. Its employee is DEP_EMP+1000, the same employee id that
        // attRecord derives from DEP_EMP.
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("hsas_salaryfile");
        file.set("id", FILE);
        file.set("boid", FILE);
        file.set("datastatus", "1");
        file.set("status", "C");
        file.set("enable", "1");
        file.set("bsed", date(2023, 1, 1));
        file.set("employee", DEP_EMP + 1000);
        file.set("org", ORG);
        file.set("payrollregion", REGION);
        save(file);
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("hsas_empposorgrel");
        rel.set("id", BASE + 31);
        // The relation takes the file as loaded after it was saved, so the save must come first.
        rel.set("salaryfile", BusinessDataServiceHelper.loadSingle(FILE, "hsas_salaryfile"));
        DynamicObject role = rel.getDynamicObjectCollection("entryentity").addNew();
        // This entry links DEP_EMP to the file from its pay start date on.
        role.set("workrole", DEP_EMP);
        role.set("paystartdate", date(2023, 1, 1));
        save(rel);
    }

    /**
     * Builds one unsaved record of the batch. attfileid is BASE+40 plus fileNo, so file numbers 1
     * and 2 give BASE+41 and BASE+42.
     */
    private static DynamicObject attRecord(long id, long fileNo, long depEmpId, long attItemId, String tag,
            BigDecimal value, Date start, Date end) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("wtis_attrecord");
        record.set("id", id);
        record.set("version", VERSION);
        record.set("attfileid", BASE + 40 + fileNo);
        record.set("depempid", depEmpId);
        record.set("employeeid", depEmpId + 1000);
        record.set("attitemid", attItemId);
        record.set("attperiodid", ATT_PERIOD);
        // Start and end are stored as epoch milliseconds, not as Date.
        record.set("startdate", start.getTime());
        record.set("enddate", end.getTime());
        record.set("value", value);
        record.set("tagnumber", tag);
        return record;
    }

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
