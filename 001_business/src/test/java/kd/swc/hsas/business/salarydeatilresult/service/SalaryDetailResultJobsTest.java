/*
 * Tests the salary detail result list and its Excel export against stored data. The first two
 * tests call seed() to store a result template, a payroll task with currency and rule, salary item
 * metadata, an allowance item and two calculated persons. They then ask the list helper for
 * template column info, ask the service for per-person item values and column totals, and use the
 * export helper to write summary rows, a header and content into a streaming sheet. The third test
 * stores its own task with 101 persons and two accumulator details. It checks that the accumulator
 * total counts each of those persons once.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salarydeatilresult.export.SalaryDetailResultExportHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;

class SalaryDetailResultJobsTest {

    /**
     * Payroll task id shared by seed(), person() and the first two tests.
     */
    private static final long TASK = 736_010L;

    /**
     * Result template id stored by seed() and read by the list helper.
     */
    private static final long TPL = 736_001L;

    @Test
    void resultListIsExportedWithTemplateColumnsAndTotals() throws Exception {
        seed();
        FormView view = new FormView(new FormShowParameter(), null);
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        // Maps each template item's unique code to its column attributes, such as istotalsalary
        // and ispayoutitem, which the later calls read.
        Map<String, Map<String, Object>> gridItemInfo = helper.getCalResultTplInfo(TPL, view, TASK);
        Map<String, String> calPersonInfo = helper.getCalPersonListInfo(TPL, view);
        // Keys come back as the fixed person columns, then the template's payrolllist fields, then
        // the template items in the order they were seeded.
        Map<String, String> headers = helper.getExportHeaders(TPL, view.getPageId(), false, gridItemInfo, calPersonInfo);
        assertEquals(Arrays.asList("filenumber", "name", "empnumber", "calstatus", "salaryfilev.adminorg.name",
                "SL_736PAY", "BS_736ALW"),
            new ArrayList<>(headers.keySet()));
        // The alias from the template's resultlist line becomes the header text.
        assertEquals("应发合计", headers.get("SL_736PAY"));
        // The task's rule names salary item 736_020 as totalsalary, and that item's unique code is
        // SL_736PAY.
        assertEquals(Boolean.TRUE, gridItemInfo.get("SL_736PAY").get("istotalsalary"));
        // paid out by the task's rule, though another rule lists the item later without paying it out
        assertEquals(Boolean.TRUE, gridItemInfo.get("SL_736PAY").get("ispayoutitem"));

        DynamicObject taskInfo = helper.getTaskInfo(TASK);
        DynamicObject currency = taskInfo.getDynamicObject("payrollgroupv.currency");
        Map<String, Object> totals = new HashMap<>();
        // The totals map is filled by the call. Row keys are the unique codes lower-cased with the
        // underscore removed, so SL_736PAY becomes sl736pay.
        List<Map<String, Object>> rows = new SalaryDetailResultListService().getExportData(
            new QFilter[] {new QFilter("caltask.id", "=", TASK)}, gridItemInfo, TASK, calPersonInfo, true, currency, 0,
            100, totals, null);
        assertEquals(2, rows.size());
        // The salary amount keeps two decimals, and the currency sign is returned in a separate
        // _sign key.
        assertEquals("1000.50", rows.get(0).get("sl736pay"));
        assertEquals("¥", rows.get(0).get("sl736pay_sign"));
        // The first person has allowance segments 100 (index 0) and 150 (index 1); only 150 is
        // exported, not the sum 250.
        assertEquals("150", rows.get(0).get("bs736alw"));
        // without a salary file version the person's own org is exported
        assertEquals("研发部", rows.get(0).get("salaryfilev.adminorg.name"));
        // Totals are 1000.50 + 2000 = 3000.50 and 150 + 200 = 350, so only each person's last
        // allowance segment is added.
        assertEquals(new BigDecimal("3000.50"), totals.get("sl736pay"));
        assertEquals(new BigDecimal("350"), totals.get("bs736alw"));

        SalaryDetailResultExportHelper export = new SalaryDetailResultExportHelper();
        // The streaming workbook keeps 100 rows in memory by default.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(100)) {
            SXSSFSheet sheet = wb.createSheet("明细");
            // A window of -1 keeps every row in memory, so rows 4, 6 and 7 can still be read back
            // with getRow after later rows are written.
            sheet.setRandomAccessWindowSize(-1);
            Map<Integer, Integer> widths = new HashMap<>();
            // The summary block fills rows 0 to 5, and the call returns 6 as the next free row
            // index.
            int row = export.writeAbstractRows(sheet, taskInfo, widths, 0);
            assertEquals(6, row);
            // Returns the row after the header, which is where the content starts.
            row = export.write2ExportHead(sheet, headers, gridItemInfo, widths, row);
            export.write2ExportContent(sheet, row, "1", "1", rows, headers, gridItemInfo, widths, false);

            // Row 4 shows the currency as its name followed by its number in full-width
            // parentheses.
            assertEquals("人民币（CNY）", sheet.getRow(4).getCell(1).getStringCellValue());
            // The header sits in row 6, right after the summary block.
            Row head = sheet.getRow(6);
            // template columns follow their seq: the allowance (seq 1) before the salary item (seq 2)
            assertEquals(Arrays.asList("档案编号", "姓名", "工号", "状态", "挂靠行政组织", "津贴", "应发合计"),
                Arrays.asList(text(head, 0), text(head, 1), text(head, 2), text(head, 3), text(head, 4), text(head, 5),
                    text(head, 6)));
            // The first content row, holding person F7361.
            Row first = sheet.getRow(7);
            assertEquals("F7361", first.getCell(0).getStringCellValue());
            assertEquals("研发部", first.getCell(4).getStringCellValue());
            // Amounts are written as numeric cells, although getExportData returned them as
            // strings.
            assertEquals(150d, first.getCell(5).getNumericCellValue());
            assertEquals(1000.5d, first.getCell(6).getNumericCellValue());
            // The cell format combines the currency sign with two decimals.
            assertEquals("¥#,##0.00", first.getCell(6).getCellStyle().getDataFormatString());
        }
    }

    @Test
    void resultListRowsGetItemValuesAndColumnTotalsMatchThem() throws Exception {
        seed();
        FormView view = new FormView(new FormShowParameter(), null);
        Map<String, Map<String, Object>> gridItemInfo =
            new SalaryDetailResultListHelper().getCalResultTplInfo(TPL, view, TASK);
        // The object of type hsas_calpersonlist exists only to provide an empty rows collection to
        // fill.
        DynamicObjectCollection rows = new DynamicObject(new DynamicObjectType("hsas_calpersonlist"))
            .getDynamicObjectCollection("rows");
        // Only ids are set; the service looks up each person's result values by these ids.
        rows.addNew().set("id", 736_101L);
        rows.addNew().set("id", 736_102L);

        SalaryDetailResultListService service = new SalaryDetailResultListService();
        service.getCalResultItemData(rows, gridItemInfo, TASK, "calcurrency", true);
        assertEquals(new BigDecimal("1000.50"), rows.get(0).getBigDecimal("sl736pay"));
        // the allowance shows its last proration segment
        assertEquals(new BigDecimal("150"), rows.get(0).getBigDecimal("bs736alw"));
        assertEquals("¥", rows.get(0).getDynamicObject("calcurrency").getString("sign"));

        List<SummaryResult> totals = new ArrayList<>();
        // Appends one SummaryResult per amount column to the given list.
        service.getAmountFieldTotalValue(TASK, gridItemInfo, totals, true);
        Map<String, BigDecimal> totalByColumn = new HashMap<>();
        // Flattens the summaries by field key so each column can be checked on its own.
        totals.forEach(total -> totalByColumn.put(total.getFieldKey(), total.getNumberPrecision().getResult()));
        assertEquals(new BigDecimal("3000.50"), totalByColumn.get("sl736pay"));
        assertEquals(new BigDecimal("350"), totalByColumn.get("bs736alw"));
    }

    @Test
    void accumulatorTotalCountsEachPersonOnceWhenThePersonsSpanTwoPages() {
        // A separate task id keeps this test's persons apart from the seeded task.
        long task = 736_500L;
        DynamicObject taskObj = ref("hsas_calpayrolltask", task, "T736B", "八月工资");
        DynamicObject currency = ref("bd_currency", 736_011L, "CNY", "人民币");
        currency.set("sign", "¥");
        DynamicObject group = ref("hsas_payrollgrp", 736_012L, "G736", "月薪组");
        group.set("currency", currency);
        taskObj.set("payrollgroupv", group);
        new SWCDataServiceHelper("hsas_calpayrolltask").saveOne(taskObj);
        // 101 persons give two pages of 100
        SWCDataServiceHelper persons = new SWCDataServiceHelper("hsas_calperson");
        // Ids 736_600 to 736_700 give 101 persons; only the first and the last of them get
        // accumulator details.
        for (int i = 0; i < 101; i++) {
            DynamicObject person = ref("hsas_calperson", 736_600L + i, "", "");
            person.set("caltask", task);
            person.set("filenumber", String.format("F736B%03d", i));
            persons.saveOne(person);
        }
        // The accumulator's unique code AC_736ACC links it to the column described in accItem.
        DynamicObject acc = ref("hsas_accumulator", 736_520L, "ACC736", "累计应发");
        acc.set("uniquecode", "AC_736ACC");
        SWCDataServiceHelper details = new SWCDataServiceHelper("hsas_accdetails");
        for (long personId : new long[] {736_600L, 736_700L}) {
            // Result ids are the person id plus 1_000 and detail ids plus 2_000, so they cannot
            // collide with the 101 person ids.
            DynamicObject result = ref("hsas_accresult", personId + 1_000L, "", "");
            result.set("acc", acc);
            DynamicObject detail = ref("hsas_accdetails", personId + 2_000L, "", "");
            detail.set("accresult", result);
            detail.set("caltask", task);
            detail.set("calpersonid", personId);
            detail.set("initvalue", BigDecimal.ZERO);
            // Each detail adds 10 on a base of 0, so two persons counted once each give 20.
            detail.set("currentvalue", new BigDecimal("10"));
            details.saveOne(detail);
        }
        // Hand-built column info in the same shape as an entry of getCalResultTplInfo's map,
        // marked as an amount column with scale 2.
        Map<String, Object> accItem = new HashMap<>();
        accItem.put("id", 736_520L);
        accItem.put("uniquecode", "AC_736ACC");
        accItem.put("dataType", "amount");
        accItem.put("scale", 2);

        List<SummaryResult> totals = new ArrayList<>();
        new SalaryDetailResultListService().getAmountFieldTotalValueByCalResult(task,
            Collections.singletonMap("AC_736ACC", accItem), totals, true);

        // One accumulator column yields exactly one summary.
        assertEquals(1, totals.size());
        assertEquals(new BigDecimal("20"), totals.get(0).getNumberPrecision().getResult());
    }

    /**
     * Returns the string value of a header cell; a missing cell makes getCell return null.
     */
    private static String text(Row row, int column) {
        return row.getCell(column).getStringCellValue();
    }

    /**
     * Stores the template, task, salary item metadata, allowance and two persons with fixed ids
     * that the first two tests rely on.
     */
    private static void seed() throws Exception {
        SWCDataServiceHelper tpls = new SWCDataServiceHelper("hsas_calresulttpl");
        DynamicObject tpl = tpls.generateEmptyDynamicObject();
        tpl.set("id", TPL);
        // Each entry is {unique code, alias, seq}. The allowance has no alias, so its header uses
        // the item name, and seq 1 places it before the salary item.
        String[][] items = {{"SL_736PAY", "应发合计", "2"}, {"BS_736ALW", "", "1"}};
        for (String[] item : items) {
            DynamicObject line = tpl.getDynamicObjectCollection("resultlist").addNew();
            line.set("itemunicodeid", item[0]);
            line.set("resultalias", item[1]);
            line.set("seq", Integer.parseInt(item[2]));
        }
        // Extra person list columns. The calstatus alias replaces its field name, while the org
        // column has no alias and keeps its field name.
        DynamicObject listColumn = tpl.getDynamicObjectCollection("payrolllist").addNew();
        listColumn.set("field", "calstatus");
        listColumn.set("fieldname", "核算状态");
        listColumn.set("alias", "状态");
        DynamicObject orgColumn = tpl.getDynamicObjectCollection("payrolllist").addNew();
        orgColumn.set("field", "salaryfilev.adminorg.name");
        orgColumn.set("fieldname", "挂靠行政组织");
        tpls.saveOne(tpl);

        SWCDataServiceHelper tasks = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = tasks.generateEmptyDynamicObject();
        task.set("id", TASK);
        task.set("name", "七月工资");
        DynamicObject currency = ref("bd_currency", 736_011L, "CNY", "人民币");
        currency.set("amtprecision", 2);
        currency.set("sign", "¥");
        DynamicObject group = ref("hsas_payrollgrp", 736_012L, "G736", "月薪组");
        group.set("currency", currency);
        task.set("payrollgroupv", group);
        // The task's rule points at the gross and net salary items; the gross one is what flags
        // SL_736PAY as istotalsalary.
        DynamicObject rule = ref("hsas_calrule", 736_013L, "R736", "规则");
        rule.set("totalsalary", ref("hsbs_salaryitem", 736_020L, "SI736", "应发"));
        rule.set("netsalary", ref("hsbs_salaryitem", 736_021L, "SI737", "实发"));
        task.set("calrulev", rule);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        task.set("STARTDATE", day.parse("2024-07-01"));
        task.set("ENDDATE", day.parse("2024-07-31"));
        task.set("payrolldate", day.parse("2024-07-01"));
        task.set("exratedate", day.parse("2024-07-31"));
        tasks.saveOne(task);

        // MERGE ... KEY inserts or replaces the salary item row with its data type and precision
        // ids, which the next two statements fill in.
        DB.update(SWCConstants.SWC_ROUETE, "MERGE INTO t_hsbs_salaryitem (fid, fnumber, fname, funiquecode, fdatalength, "
            + "fdataroundid, fdatatypeid, fdataprecisionid) KEY (fid) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            new Object[] {736_020L, "SI736", "应发", "SL_736PAY", 13, 1010L, 736_030L, 736_031L});
        DB.update(SWCConstants.SWC_ROUETE, "MERGE INTO t_hsbs_datatype (fid, fstoragetype, fshowtype) KEY (fid) "
            + "VALUES (?, ?, ?)", new Object[] {736_030L, "amount", "amount"});
        DB.update(SWCConstants.SWC_ROUETE, "MERGE INTO t_hsbs_dataprecision (fid, fscale) KEY (fid) VALUES (?, ?)",
            new Object[] {736_031L, 2});
        // Two rule entries for the same salary item: the task's rule 736_013 pays it out ("1"),
        // and another rule 736_099 at seq 2 does not ("0").
        String ruleItem = "MERGE INTO t_hsas_calruleitementry (fentryid, fid, fseq, fsalaryitemid, fispayoutitem) "
            + "KEY (fentryid) VALUES (?, ?, ?, ?, ?)";
        DB.update(SWCConstants.SWC_ROUETE, ruleItem, new Object[] {736_061L, 736_013L, 1, 736_020L, "1"});
        DB.update(SWCConstants.SWC_ROUETE, ruleItem, new Object[] {736_062L, 736_099L, 2, 736_020L, "0"});

        // The allowance's data type reuses id 736_030, which makes it an amount column as well.
        SWCDataServiceHelper bizItems = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObject allowance = ref("hsbs_bizitem", 736_040L, "BS736", "津贴");
        allowance.set("uniquecode", "BS_736ALW");
        DynamicObject type = ref("hsbs_datatype", 736_030L, "amount", "金额");
        type.set("showtype", "amount");
        type.set("storagetype", "amount");
        allowance.set("datatype", type);
        bizItems.saveOne(allowance);

        // Person 1 has pay 1000.50 and allowance segments 100 and 150; person 2 has pay 2000 and a
        // single segment of 200.
        person(736_101L, "F7361", 736_201L, "1000.50", new String[][] {{"0", "100"}, {"1", "150"}});
        person(736_102L, "F7362", 736_202L, "2000", new String[][] {{"0", "200"}});
    }

    /**
     * Saves a calculated person and its result, linked both ways through calresultid and
     * calpersonid.
     */
    private static void person(long id, String fileNumber, long resultId, String pay, String[][] allowances) {
        SWCDataServiceHelper persons = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject person = persons.generateEmptyDynamicObject();
        person.set("id", id);
        person.set("caltask", ref("hsas_calpayrolltask", TASK, "T736", "七月工资"));
        person.set("filenumber", fileNumber);
        person.set("name", "员工" + fileNumber);
        person.set("empnumber", "E" + fileNumber);
        person.set("calstatus", "2");
        person.set("calresultid", resultId);
        // No salary file version is set, so this org is what fills the salaryfilev.adminorg.name
        // column.
        person.set("adminorg", ref("haos_adminorg", 736_050L, "D736", "研发部"));
        persons.saveOne(person);

        SWCDataServiceHelper results = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject result = results.generateEmptyDynamicObject();
        result.set("id", resultId);
        result.set("calpersonid", id);
        // One salary entry at proration index 0.
        DynamicObject salary = result.getDynamicObjectCollection("hsas_caltableentry").addNew();
        DynamicObject salaryItem = ref("hsbs_salaryitem", 736_020L, "SI736", "应发");
        salaryItem.set("uniquecode", "SL_736PAY");
        salary.set("salaryitem", salaryItem);
        salary.set("calamountvalue", new BigDecimal(pay));
        salary.set("isnull", false);
        salary.set("slprorationindex", 0);
        // One hsas_calbsentry line per allowance segment, each with its own proration index and
        // amount.
        for (String[] allowance : allowances) {
            DynamicObject line = result.getDynamicObjectCollection("hsas_calbsentry").addNew();
            DynamicObject bizItem = ref("hsbs_bizitem", 736_040L, "BS736", "津贴");
            bizItem.set("uniquecode", "BS_736ALW");
            line.set("bizitem", bizItem);
            line.set("bsprorationindex", Integer.parseInt(allowance[0]));
            line.set("bscalamountvalue", new BigDecimal(allowance[1]));
        }
        results.saveOne(result);
    }

    /**
     * Builds an unsaved reference object carrying only id, number and name.
     */
    private static DynamicObject ref(String entity, long id, String number, String name) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        obj.set("number", number);
        obj.set("name", name);
        return obj;
    }
}
