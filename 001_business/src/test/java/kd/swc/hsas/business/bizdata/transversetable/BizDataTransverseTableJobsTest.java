/*
 * Tests the business data record list and its Excel export against saved records. The first test
 * saves three records, builds a list control for the record entity with two shown columns, and
 * selects two rows. It checks that only those rows come back, in selection order, with the shown
 * columns and without a requested field outside them. The second test saves one record with a
 * salary file, a currency and one item value, plus a newer bare record. It pages through the
 * export one row at a time, then writes a header row and two content rows into a streaming sheet
 * and checks cell types and formats.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The business data record list ("transverse table"): its list control and its Excel export.
 */
class BizDataTransverseTableJobsTest {

    /**
     * Offset added to every id the tests save; each test adds its own small number to it.
     */
    private static final long BASE = 7_330_000L;

    private static final String RECORD = "hsas_bizdatarecord";

    /**
     * The field "opreason" is requested on purpose. The rows are expected to carry only the list's
     * shown columns, so that field must be absent. Rows 1 and 3 are selected and row 2 is not, so
     * getting exactly L-1 and L-3 shows the result follows the selection rather than all saved
     * data.
     */
    @Test
    void listGivesTheSelectedRowsWithItsShownColumns() {
        save(record(BASE + 1, "L-1"), record(BASE + 2, "L-2"), record(BASE + 3, "L-3"));
        BizDataEntityTypeBillList list = new BizDataEntityTypeBillList(EntityMetadataCache.getDataEntityType(RECORD));
        list.setEntityId(RECORD);
        list.getShowListColumns().add(column("identifynumber"));
        list.getShowListColumns().add(column("auditstatus"));
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(BASE + 1));
        selected.add(new ListSelectedRow(BASE + 3));

        QueryResult result = list.getSelectedRowDatas(Collections.singletonList(new ListField("opreason")), selected);

        DynamicObjectCollection rows = result.getCollection();
        assertEquals(Arrays.asList("L-1", "L-3"),
            Arrays.asList(rows.get(0).getString("identifynumber"), rows.get(1).getString("identifynumber")));
        // "C" is the audit status record() gives every record.
        assertEquals("C", rows.get(0).getString("auditstatus"));
        assertEquals(false, rows.get(0).containsProperty("opreason"));
    }

    /**
     * E-1 (BASE+14) gets a salary file, currency, data source "3", a start date and one item
     * value; E-2 (BASE+15) only gets a usage count of 2. The assertions expect the higher id
     * first: page (0,1) yields E-2, page (1,1) yields E-1 with fseq 2.
     */
    @Test
    void exportPagesRecordsWithTheirItemValuesAndWritesTypedCells() throws Exception {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_bizitem");
        item.set("id", BASE + 11);
        item.set("number", "JJ01");
        item.set("name", "计件工资");
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", BASE + 12);
        currency.set("name", "人民币");
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("hsas_salaryfile");
        file.set("id", BASE + 13);
        file.set("name", "张三");
        file.set("number", "SF-001");
        DynamicObject older = record(BASE + 14, "E-1");
        older.set("salaryfile", BASE + 13);
        older.set("currency", BASE + 12);
        older.set("datasources", "3");
        older.set("bsed", new GregorianCalendar(2024, 2, 1).getTime());
        DynamicObject newer = record(BASE + 15, "E-2");
        newer.set("usagecount", 2);
        // The value row ties item BASE+11 to record BASE+14 with the text "10.5"; the export is
        // expected to place it under the lower-case item number "jj01".
        save(item, currency, file, older, newer, value(BASE + 16, BASE + 14, BASE + 11, "10.5"));
        QFilter[] filters = {new QFilter("identifynumber", "in", Arrays.asList("E-1", "E-2"))};
        BizDataRecordListExportService service = new BizDataRecordListExportService();

        // The two calls differ only in the third argument. Assuming it is the start row and the
        // fourth is the page size, each call returns one record: the first and the second in
        // export order.
        List<Map<String, Object>> first = service.getExportData(filters, 0L, 0, 1);
        List<Map<String, Object>> second = service.getExportData(filters, 0L, 1, 1);

        assertEquals(BASE + 15, first.get(0).get("id"));
        assertEquals(2, second.get(0).get("fseq"));
        Map<String, Object> row = second.get(0);
        assertEquals("张三", row.get("salaryfile.name"));
        assertEquals("人民币", row.get("currency.name"));
        // GregorianCalendar counts months from zero, so month argument 2 comes out as "03" in the
        // exported text.
        assertEquals("2024-03-01", row.get("bsed"));
        // Codes are exported as display labels: audit status "C" and data source "3" are expected
        // as the texts asserted here.
        assertEquals("已审核", row.get("auditstatus"));
        assertEquals("外部系统推送", row.get("datasources"));
        assertEquals("10.5", row.get("jj01"));

        // Headers are built from an entry collection whose rows hold the business item. The item
        // column is expected at index 4 of the header key order.
        DynamicObjectCollection items = new DynamicObjectCollection(new DynamicObjectType("entryentity"), null);
        items.addNew().set("bizitem", item);
        Map<String, String> headers = service.getExportHeaders(items);
        // itemInfo is keyed by the upper-case item number "JJ01", while the row and header key is
        // "jj01". Data type "num" with scale 2 is expected to give a numeric cell formatted
        // "#,##0.00".
        Map<String, Map<String, Object>> itemInfo = new HashMap<>();
        Map<String, Object> numeric = new HashMap<>();
        numeric.put("dataType", "num");
        numeric.put("scale", 2);
        itemInfo.put("JJ01", numeric);
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            SXSSFSheet sheet = wb.createSheet();
            service.write2ExportHead(sheet, headers);
            // Content starts at sheet row 1 so row 0 keeps the header. Row 1 holds E-2 and row 2
            // holds E-1.
            service.write2ExportContent(sheet, 1, Arrays.asList(first.get(0), row), headers, itemInfo);

            List<String> keys = Arrays.asList(headers.keySet().toArray(new String[0]));
            int itemCol = keys.indexOf("jj01");
            int usageCol = keys.indexOf("usagecount");
            assertEquals(4, itemCol);
            assertEquals("计件工资", sheet.getRow(0).getCell(itemCol).getStringCellValue());
            assertEquals(CellType.NUMERIC, sheet.getRow(2).getCell(itemCol).getCellType());
            assertEquals(10.5, sheet.getRow(2).getCell(itemCol).getNumericCellValue());
            assertEquals("#,##0.00", sheet.getRow(2).getCell(itemCol).getCellStyle().getDataFormatString());
            // E-2's usage count is written as the text "2". E-1's usage cell is expected blank
            // even though record() saved 0 for it.
            assertEquals("2", sheet.getRow(1).getCell(usageCol).getStringCellValue());
            assertEquals(CellType.BLANK, sheet.getRow(2).getCell(usageCol).getCellType());
            // E-2 has no item value, so its map carries no "jj01" entry.
            assertNull(first.get(0).get("jj01"));
        }
    }

    /**
     * Builds a list column whose key and list field key are both the field name.
     */
    private static ListColumn column(String field) {
        ListColumn column = new ListColumn();
        column.setKey(field);
        column.setListFieldKey(field);
        return column;
    }

    /**
     * Every record made here has audit status "C" and usage count 0; callers overwrite fields
     * afterwards as needed.
     */
    private static DynamicObject record(long id, String code) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("id", id);
        record.set("identifynumber", code);
        record.set("auditstatus", "C");
        record.set("usagecount", 0);
        return record;
    }

    /**
     * Builds one non-recurring business data row that links a record id and an item id to a text
     * value.
     */
    private static DynamicObject value(long id, long recordId, long bizItemId, String value) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("hsas_nonrecurbizdata");
        data.set("id", id);
        data.set("bizdatarecord", recordId);
        data.set("bizitem", bizItemId);
        data.set("datavalue", value);
        return data;
    }

    /**
     * Saves one object per call, in the order given.
     */
    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }
}
