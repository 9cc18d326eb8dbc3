/*
 * Covers the salary-file dataport jobs against data saved by the seed method: the import of
 * tax-file rows, the download of the salary-file import template, and the export of salary files.
 * The tax-file test saves an import plug-in record and sets a system property that names the tax
 * country. It then runs the parse and import tasks on a shared PersonImportConfig and reads the
 * per-row messages back from that config's logger. The export test builds an all-rows config and a
 * selected-rows config on one list view, whose page cache holds the selected ids. Ids are offsets
 * from BASE so that every record can be found and asserted by id.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.dataport.ExportHelper;
import kd.swc.hsas.business.dataport.PersonImportConfig;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsas.business.dataport.SalaryFileImportDataTask;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Salary-file dataport jobs: the tax-file (hsas_taxfiletmp) import with its import plug-in, the
 * salary-file import template, and the salary-file export.
 */
class SalaryFileDataportJobsTest {

    private static final long BASE = 7_570_000L;

    /**
     * The country used as the payroll region, the tax region and the country of the tax combos.
     */
    private static final long COUNTRY = BASE + 1;

    /**
     * System property read for the countries whose tax calculation applies; the tax-file test sets
     * it to COUNTRY only while the import runs.
     */
    private static final String TAX_CAL = "swc.taxcal.countries";

    @BeforeAll
    static void seed() {
        // Saves the country, the tax unit, the combo choices for both the temp and the final
        // tax-file fields, and the person.
        save(obj("bd_country", COUNTRY, "number", "SDJ-CN", "name", "中国"),
            obj("itc_taxunit", BASE + 2, "number", "SDJ-TU", "name", "扣缴单位"),
            combo(BASE + 6, "taxpayertypetmp", "居民个人"), combo(BASE + 7, "emptypetmp", "雇员"),
            combo(BASE + 8, "taxpayertype", "居民个人"), combo(BASE + 9, "emptype", "雇员"),
            obj("hrpi_person", BASE + 4, "name", "钱七", "number", "SDJ-P"));
        // The employee is saved in a second call because it references the person loaded back from
        // storage, so the person has to be saved first.
        save(obj("hsas_employee", BASE + 5, "empnumber", "SDJ-E", "person", load("hrpi_person", BASE + 4)));
    }

    @Test
    void taxFileImportKeepsOneRowPerSalaryFileAndRefusesOverlapsWithRelatedTaxFiles() throws Exception {
        salaryFile(BASE + 11, "SDJ-SF1");
        salaryFile(BASE + 12, "SDJ-SF2");
        // SDJ-SF2 is already linked to a current tax file valid from 2024-01-01 to 2999-12-31, so
        // any new tax row for it overlaps.
        save(obj("itc_taxfile", BASE + 13, "number", "SDJ-TF2", "boid", BASE + 13, "iscurrentversion", Boolean.TRUE,
                "datastatus", "1", "status", "C", "taxstatus", "1", "bsed", date(2024, 1, 1),
                "bsled", date(2999, 12, 31)),
            obj("hsas_salarytaxfilerel", BASE + 14, "salaryfile", BASE + 12, "taxfile", BASE + 13, "status", "C"));
        // The plug-in record binds TaxFileImportPlugin to the hsas_taxfiletmp business object
        // through one enabled entry row.
        DynamicObject plugin = obj("hsbs_importplugin", BASE + 15, "bizobject",
            obj("bos_entityobject", BASE + 16, "number", "hsas_taxfiletmp"));
        DynamicObject pluginRow = plugin.getDynamicObjectCollection("entryentity").addNew();
        pluginRow.set("enabled", Boolean.TRUE);
        pluginRow.set("classname", TaxFileImportPlugin.class.getName());
        save(plugin);
        System.setProperty(TAX_CAL, String.valueOf(COUNTRY));
        try {
            // Sheet rows 3, 4 and 5 hold SF1 from 2024-03-01, SF2 from 2024-06-01 and SF1 again
            // from 2024-04-01.
            String url = upload(ExportHelper.getImportTemplate(PersonImportHelper.getTaxTempImportEntityRel()),
                taxRow("SDJ-SF1", "2024-03-01"), taxRow("SDJ-SF2", "2024-06-01"), taxRow("SDJ-SF1", "2024-04-01"));
            PersonImportConfig conf = new PersonImportConfig(new FormView(new FormShowParameter(), null), BASE + 17,
                url, "hsas_taxfiletmp");
            SWCAppCache.get("hsasimport").put(RequestContext.get().getUserId(), new HashSet<>(
                Collections.singleton("hsas_taxfiletmp_" + PersonImportHelper.getImportFileName(url))));
            RequestContext ctx = RequestContext.get();
            new SalaryFileImportDataTask(ctx, conf, "resolveExcel").call();
            new SalaryFileImportDataTask(ctx, conf, "importData").call();

            // Row 4 (SF2) is refused because its period overlaps the active TF2 link; row 5 is
            // refused because SF1 already appears in an earlier row.
            assertEquals(Collections.singleton("在同一时间段内已关联正常算税的个税档案SDJ-TF2，请重新选择。"),
                errors(conf, url, 4));
            assertEquals(Collections.singleton("Excel中已存在发薪档案编码为“SDJ-SF1”的数据，请勿重复使用。"),
                errors(conf, url, 5));
        } finally {
            // Cleared in finally so that a failing assertion does not leave the country set for
            // the tests that follow.
            System.clearProperty(TAX_CAL);
        }
        DynamicObject[] imported = BusinessDataServiceHelper.load("hsas_taxfiletmp", "id",
            new QFilter[] {new QFilter("salaryfile.number", "in", Arrays.asList("SDJ-SF1", "SDJ-SF2"))});
        // Only row 3 is saved; "1" is the value of the 居民个人 combo, and the tax unit number SDJ-TU
        // resolves to BASE + 2.
        assertEquals(1, imported.length);
        assertEquals(BASE + 11, imported[0].getLong("salaryfile.id"));
        assertEquals("1", imported[0].getString("taxpayertypetmp"));
        assertEquals(BASE + 2, imported[0].getLong("taxunit.id"));
        assertEquals(date(2024, 3, 1), imported[0].getDate("bsed"));
    }

    @Test
    void salaryFileTemplateDropsTheStarOfDefaultedColumnsAndOffersTheChoices() throws IOException {
        String url = SalaryFileImportHelper.getImportTemplate(PersonImportHelper.getSalaryAndTaxTempImportEntityRel());

        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 holds "<entity name> # <entity>", row 1 holds column hints, and row 2 holds
            // captions of the form "label # field code".
            assertEquals("人员薪资档案 # hsas_salaryfile", sheet.getRow(0).getCell(0).getStringCellValue());
            Map<String, Integer> columns = new HashMap<>(32);
            Row title = sheet.getRow(2);
            for (int c = 0; c < title.getLastCellNum(); c++) {
                columns.put(title.getCell(c).getStringCellValue(), c);
            }
            // A leading "*" marks a required column; depemp and bsed appear without it, as the
            // test name says of defaulted columns.
            assertTrue(columns.containsKey("*算发薪管理组织.编码 # hsas_salaryfile.org.number"));
            assertTrue(columns.containsKey("主要岗位.编码 # hsas_salaryfile.depemp.number"));
            assertTrue(columns.containsKey("生效日期 # hsas_salaryfile.bsed"));
            int numberColumn = columns.get("档案编号 # hsas_salaryfile.number");
            assertEquals("添加新数据时，档案编号非必填；更新已有薪资档案时，档案编号必填。",
                sheet.getRow(1).getCell(numberColumn).getStringCellValue());
            Map<Integer, List<String>> choices = new HashMap<>(4);
            // Maps each validation's first column to its list of choices, so a choice list can be
            // looked up by column index.
            for (DataValidation validation : sheet.getDataValidations()) {
                choices.put(validation.getRegions().getCellRangeAddress(0).getFirstColumn(),
                    Arrays.asList(validation.getValidationConstraint().getExplicitListValues()));
            }
            assertEquals(Arrays.asList("是", "否"),
                choices.get(columns.get("同时创建人员个税档案 # hsas_salaryfile.addtaxfilecheckbox")));
            // The taxpayer-type choices come from the itc_taxcombo names saved in the seed.
            assertTrue(choices.get(columns.get("纳税人类型 # hsas_taxfiletmp.taxpayertypetmp")).contains("居民个人"));
        }
    }

    @Test
    void exportGivesTheSelectedOrListedFilesWithTheirMatchingTaxFile() {
        salaryFile(BASE + 21, "SDJ-X1");
        // 选中行的主键在页面缓存中以 JSON 存放；平台主键超出 int 范围，读回仍是 Long
        long second = 75_700_000_000_022L;
        salaryFile(second, "SDJ-X2");
        save(obj("itc_taxfile", BASE + 23, "number", "SDJ-TFX", "boid", BASE + 23, "iscurrentversion", Boolean.TRUE,
                "datastatus", "1", "status", "C", "taxstatus", "1", "bsed", date(2024, 1, 1)),
            obj("hsas_salarytaxfilerel", BASE + 24, "salaryfile", BASE + 21, "taxfile", BASE + 23, "status", "C"));
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("hsas_salaryfile");
        // Lists salary files whose number starts with "SDJ-X", ordered by number, so X1 comes
        // before X2.
        list.setListFilterParameter(new ListFilterParameter(
            new ArrayList<>(Collections.singletonList(new QFilter("number", "like", "SDJ-X%"))), "number"));
        ListView listView = new ListView(list);
        // Marks only SDJ-X2 as selected; the selected-rows config reads these ids through the page
        // id it is given.
        new SWCPageCache(listView).put("selectIds", Collections.singletonList(second));
        Map<String, Object> params = new HashMap<>(4);
        params.put("targetpageid", listView.getPageId());
        // With tax-file permission the export also carries the itc_taxfile columns.
        params.put("hastaxfileperm", Boolean.TRUE);
        params.put("isexportall", Boolean.TRUE);
        SalaryFileExportConfig all = new SalaryFileExportConfig(params);
        Map<String, Object> selectedParams = new HashMap<>(params);
        selectedParams.put("isexportall", Boolean.FALSE);
        SalaryFileExportConfig selected = new SalaryFileExportConfig(selectedParams);

        List<Map<String, Object>> header = all.getHeader();
        // The selected config also gets its header built before its data is read, though only the
        // first header is checked.
        selected.getHeader();
        List<Map<String, Object>> allRows = all.getData(0, 10);
        List<Map<String, Object>> selectedRows = selected.getData(0, 10);

        Map<String, Map<String, Object>> columns = new HashMap<>(32);
        header.forEach(column -> columns.put((String) column.get("code"), column));
        // Required columns keep the "*" and the " # code" suffix in their display name, as in the
        // import template.
        assertEquals("*计薪人员.姓名 # hsas_salaryfile.employee.person.name",
            columns.get("hsas_salaryfile.employee.person.name").get("displayName"));
        assertEquals("yyyy-MM-dd", columns.get("hsas_salaryfile.bsed").get("format"));
        assertTrue(columns.containsKey("itc_taxfile.taxunit.number"));
        assertEquals(2, allRows.size());
        assertEquals("SDJ-X1", allRows.get(0).get("hsas_salaryfile.number"));
        assertEquals("钱七", allRows.get(0).get("hsas_salaryfile.employee.person.name"));
        assertEquals("SDJ-TFX", allRows.get(0).get("itc_taxfile.number"));
        // The key is absent rather than null when a salary file has no linked tax file.
        assertFalse(allRows.get(1).containsKey("itc_taxfile.number"));
        assertEquals(1, selectedRows.size());
        assertEquals("SDJ-X2", selectedRows.get(0).get("hsas_salaryfile.number"));
        assertTrue(all.getFileName(false).startsWith("引出数据_人员薪资档案_"));
    }

    /** A choice the tax service offers for a combo field of the tax file in the country. */
    private static DynamicObject combo(long id, String prop, String name) {
        return obj("itc_taxcombo", id, "country", COUNTRY, "prop", prop, "value", "1", "name", name);
    }

    /**
     * Saves a current, enabled salary file for the seeded employee, valid from 2024-01-01 to
     * 2999-12-31, with its boid equal to its id.
     */
    private static void salaryFile(long id, String number) {
        save(obj("hsas_salaryfile", id, "number", number, "boid", id, "iscurrentversion", "1", "status", "C",
            "enable", "1", "datastatus", "1", "paystatus", "1", "employee", BASE + 5, "payrollregion", COUNTRY,
            "bsed", date(2024, 1, 1), "bsled", date(2999, 12, 31)));
    }

    /**
     * Keys are the field codes that follow " # " in the template captions, which is how upload
     * places each value in its column.
     */
    private static Map<String, String> taxRow(String salaryFile, String bsed) {
        Map<String, String> row = new HashMap<>(8);
        row.put("hsas_taxfiletmp.salaryfile.number", salaryFile);
        row.put("hsas_taxfiletmp.taxunit.number", "SDJ-TU");
        row.put("hsas_taxfiletmp.taxregion.number", "SDJ-CN");
        row.put("hsas_taxfiletmp.taxpayertypetmp", "居民个人");
        row.put("hsas_taxfiletmp.bsed", bsed);
        return row;
    }

    /**
     * Fills the downloaded template's data rows under the title row, by the field code after " # ".
     */
    @SafeVarargs
    private static String upload(String template, Map<String, String>... rows) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(template);
            XSSFWorkbook book = new XSSFWorkbook(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.getSheetAt(0);
            Row title = sheet.getRow(2);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < title.getLastCellNum(); c++) {
                    String caption = title.getCell(c).getStringCellValue();
                    // Takes the code after " # " from the caption; columns whose code has no entry
                    // in the row map are left without a cell.
                    String value = rows[r].get(caption.substring(caption.indexOf(" # ") + 3));
                    if (value != null) {
                        row.createCell(c).setCellValue(value);
                    }
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("taxfile.xlsx", out.toByteArray(),
                600);
        }
    }

    /**
     * The log cache is keyed by sheet row index; a row without messages gives an empty set.
     */
    private static Set<String> errors(PersonImportConfig conf, String url, int sheetRow) {
        Set<String> errors = new HashSet<>();
        conf.getUrlLoggers().get(url).getLogCache().getOrDefault(sheetRow, Collections.emptyList())
            .forEach(log -> errors.add(log.msg));
        return errors;
    }

    /**
     * keyValues are alternating property names and values, so an odd count fails on the last name.
     */
    private static DynamicObject obj(String entity, long id, Object... keyValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * month is 1-based here and GregorianCalendar's is 0-based; date(2024, 3, 1) becomes
     * GregorianCalendar(2024, 2, 1), midnight on 1 March in the default time zone.
     */
    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
