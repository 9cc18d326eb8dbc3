/*
 * Tests the salary-file helpers that run without operations against stored rows. A country and an
 * employee of PERSON are seeded once for the whole class. salaryFile and taxFile save current,
 * open-ended rows and return their ids, so a test can relate them and read the relations back
 * through relations. Voided relations stay stored, and the tests expect status "C" on a live
 * relation and "E" on a voided one. The form test also sets a system property and must clear it.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.common.utils.BaseResult;

/**
 * Salary-file services without operations: relating salary files with tax files and pushing tax
 * files, the tax-file panel of the salary-file form, the conversion of imported rows, and the
 * remained-time flags of work roles.
 */
class SalaryFileJobsTest {

    /**
     * Ids here reach BASE + 99, far from the bases of the other test classes.
     */
    private static final long BASE = 7_550_000L;

    /**
     * COUNTRY is the payroll region of every salary file, the tax region of temp tax files, and
     * the property value in the form test.
     */
    private static final long COUNTRY = BASE + 1;

    /**
     * PERSON is the person of employee BASE + 4, the default employee of salaryFile(id).
     * OTHER_PERSON has no employee.
     */
    private static final long PERSON = BASE + 2;

    private static final long OTHER_PERSON = BASE + 3;

    /**
     * System property key that the form test sets to COUNTRY and clears in its finally block.
     */
    private static final String TAX_CAL = "swc.taxcal.countries";

    /**
     * Runs once per class, so every test shares these rows and none may change them.
     */
    @BeforeAll
    static void seed() {
        save(obj("bd_country", COUNTRY, "number", "STF-CN", "name", "中国"),
            obj("hsas_employee", BASE + 4, "person", obj("hrpi_person", PERSON, "name", "李四")));
    }

    @Test
    void relatingChecksThePersonAndKeepsOneRelationPerTaxFileUntilItIsVoided() {
        long file = salaryFile(BASE + 11);
        long taxFile = taxFile(BASE + 21, PERSON, date(2024, 1, 1));
        long otherPersonsTaxFile = taxFile(BASE + 22, OTHER_PERSON, date(2024, 1, 1));

        // Relating the same tax file twice returns the same newRelId instead of adding a row.
        // Another person's tax file is refused with a message that the persons differ.
        BaseResult<?> related = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFile, file, null);
        BaseResult<?> again = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFile, file, null);
        BaseResult<?> otherPerson = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(otherPersonsTaxFile, file, null);
        // Deleting by tax file voids the relation but keeps the row with status "E", which is why
        // one row remains.
        SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRelByTax(Collections.singletonList(taxFile));

        assertTrue(related.isSuccess());
        Object relId = ((Map<?, ?>) related.getData()).get("newRelId");
        assertEquals(relId, ((Map<?, ?>) again.getData()).get("newRelId"));
        assertFalse(otherPerson.isSuccess());
        assertEquals("人员个税档案与人员薪资档案的人员不一致，无法关联。", otherPerson.getMessage());
        DynamicObject[] rels = relations(file);
        assertEquals(1, rels.length);
        assertEquals(taxFile, rels[0].getLong("taxfile"));
        assertEquals("E", rels[0].getString("status"));
    }

    @Test
    void batchRelatingNeedsExactlyOnePaidFileOfThePersonInTheRegion() {
        // Employee 91 belongs to person 92, and employee 93 to person 94.
        save(obj("hsas_employee", BASE + 91, "person", obj("hrpi_person", BASE + 92, "name", "王五")),
            obj("hsas_employee", BASE + 93, "person", obj("hrpi_person", BASE + 94, "name", "赵六")));
        long file = salaryFile(BASE + 95, BASE + 91);
        // Person 94 gets two salary files in the same region, which the batch refuses.
        salaryFile(BASE + 96, BASE + 93);
        salaryFile(BASE + 97, BASE + 93);
        // data maps each person id to a tax file id, and dateMap gives each tax file one
        // start-to-end pair.
        Map<Long, Long> taxFileOfPerson = new HashMap<>(4);
        taxFileOfPerson.put(BASE + 92, BASE + 98);
        taxFileOfPerson.put(BASE + 94, BASE + 99);
        Map<Long, Map<Date, Date>> dateMap = new HashMap<>(4);
        dateMap.put(BASE + 98, Collections.singletonMap(date(2024, 1, 1), date(2999, 12, 31)));
        dateMap.put(BASE + 99, Collections.singletonMap(date(2024, 1, 1), date(2999, 12, 31)));
        Map<String, Object> cond = new HashMap<>(4);
        cond.put("region", COUNTRY);
        cond.put("data", taxFileOfPerson);
        cond.put("dateMap", dateMap);

        Map<String, Object> result = SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile(cond);

        // success is true for the batch as a whole. Refused persons are listed in data with their
        // person id and the message template as stored, {0} included.
        assertEquals(Boolean.TRUE, result.get("success"));
        List<?> failed = (List<?>) result.get("data");
        assertEquals(1, failed.size());
        assertEquals(BASE + 94, ((Map<?, ?>) failed.get(0)).get("person"));
        assertEquals("同一管理属地下，个税人员{0}存在多个人员薪资档案，无法批量关联人员个税档案。",
            ((Map<?, ?>) failed.get(0)).get("message"));
        // Only person 92, who has a single file, is related: file BASE + 95 to tax file BASE + 98.
        DynamicObject[] rels = relations(file);
        assertEquals(1, rels.length);
        assertEquals(BASE + 98, rels[0].getLong("taxfile"));
        assertEquals(BASE + 92, rels[0].getLong("person.id"));
    }

    @Test
    void savingARelationRefusesOverlappingTaxFilesUnlessTheOldRelationIsReplaced() {
        // Both tax files are open-ended from different starts, so their periods overlap.
        long file = salaryFile(BASE + 31);
        long oldTaxFile = taxFile(BASE + 41, PERSON, date(2024, 1, 1));
        long newTaxFile = taxFile(BASE + 42, PERSON, date(2024, 7, 1));
        Object oldRelId = ((Map<?, ?>) SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(oldTaxFile, file, null)
            .getData()).get("newRelId");
        Map<String, Object> cond = new HashMap<>(4);
        cond.put("salaryFile", file);
        cond.put("taxFile", newTaxFile);

        // Without oldRelId the save is refused with a message naming the tax file already related,
        // "TF" plus its id. Adding the old relation's id lets the same request replace it.
        Map<String, Object> refused = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond, false);
        cond.put("oldRelId", oldRelId);
        Map<String, Object> replaced = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond, false);

        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("人员薪资档案在该时间段内已关联正常算税的人员个税档案TF" + (BASE + 41) + "。", refused.get("message"));
        assertEquals(Boolean.TRUE, replaced.get("success"));
        Map<Long, String> statusByTaxFile = new HashMap<>(4);
        for (DynamicObject rel : relations(file)) {
            statusByTaxFile.put(rel.getLong("taxfile"), rel.getString("status"));
        }
        // Replacing voids the old relation ("E") and stores the new one as "C".
        assertEquals("E", statusByTaxFile.get(oldTaxFile));
        assertEquals("C", statusByTaxFile.get(newTaxFile));
    }

    @Test
    void aTaxFileRelatedToTwoSalaryFilesIsFoundForEach() {
        long first = salaryFile(BASE + 43);
        long second = salaryFile(BASE + 44);
        long taxFile = taxFile(BASE + 45, PERSON, date(2024, 1, 1));
        // These relations are saved directly with status "C", without going through the relate
        // checks.
        save(obj("hsas_salarytaxfilerel", BASE + 46, "salaryfile", first, "taxfile", taxFile, "status", "C"),
            obj("hsas_salarytaxfilerel", BASE + 47, "salaryfile", second, "taxfile", taxFile, "status", "C"));

        // The second set names the tax file fields to load. The result is keyed by salary file id,
        // so the shared tax file appears under both files.
        Map<Long, List<DynamicObject>> found = SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(
            new HashSet<>(Arrays.asList(first, second)), new HashSet<>(Arrays.asList("boid", "number")));

        assertEquals("TF" + taxFile, found.get(first).get(0).getString("number"));
        assertEquals("TF" + taxFile, found.get(second).get(0).getString("number"));
    }

    @Test
    void failedTaxFilesAreRePushedFromTheTempTableUntilTheyReachTheLimit() throws InterruptedException {
        long file = salaryFile(BASE + 51);
        // One temp row has been pushed fewer times than the limit, and the other has already
        // reached MAX_PUSH_TIMES.
        DynamicObject retry = tempTaxFile(BASE + 52, file, 3);
        DynamicObject exhausted = tempTaxFile(BASE + 53, file, SalaryTaxFileRelServiceHelper.MAX_PUSH_TIMES);
        save(retry, exhausted);

        // The push finishes asynchronously, so the loop polls up to 100 times at 50 ms, about five
        // seconds, for the retried row to disappear.
        SalaryTaxFileRelServiceHelper.pushTaxFileFormTemp();

        for (int i = 0; i < 100 && load("hsas_taxfiletmp", BASE + 52) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(load("hsas_taxfiletmp", BASE + 52));
        // The row that reached the limit stays in the temp table.
        assertEquals(BASE + 53, load("hsas_taxfiletmp", BASE + 53).getLong("id"));
        DynamicObject[] rels = relations(file);
        assertEquals(1, rels.length);
        // The pushed tax file belongs to PERSON, has salaryfileid set to the file, and is linked
        // to it by the single relation.
        DynamicObject pushed = load("itc_taxfile", rels[0].getLong("taxfile"));
        assertEquals(PERSON, pushed.getLong("person.id"));
        assertEquals(file, pushed.getLong("salaryfileid"));
    }

    @Test
    void taxFilePanelFollowsTheSalaryFileAndSavesTheTaxFileWithItsRelation() {
        long file = salaryFile(BASE + 61);
        DynamicObject salary = load("hsas_salaryfile", file);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addsalaryfile");
        FormView view = new FormView(parameter, new FormDataModel(salary));
        // The add-tax-file checkbox is set on the salary entity before showOrHideTaxFile runs.
        salary.set(SalaryTaxFileRelViewHelper.FIELD_NAME_ADD_TAX_FILE_CHECKBOX, Boolean.TRUE);
        System.setProperty(TAX_CAL, String.valueOf(COUNTRY));
        try {
            SalaryTaxFileRelViewHelper.showOrHideTaxFile(view);
            // The panel's child view is looked up through the page id that showOrHideTaxFile
            // cached under TAX_FILE_PAGE_ID.
            FormView taxView = (FormView) view.getView(view.getPageCache().get(SalaryTaxFileRelViewHelper.TAX_FILE_PAGE_ID));
            // The panel's bsed is set to the old value passed below, so the change is followed and
            // the saved tax file ends up with the new bsed.
            taxView.getModel().getDataEntity().set("bsed", date(2024, 1, 1));
            SalaryTaxFileRelViewHelper.propertyOfSalaryChanged(view, "bsed", date(2024, 2, 1), date(2024, 1, 1));
            // The payrollregion event copies the salary file's region, COUNTRY, into the panel's
            // taxregion.
            SalaryTaxFileRelViewHelper.propertyOfSalaryChanged(view, "payrollregion", salary.get("payrollregion"), null);
            assertEquals(COUNTRY, taxView.getModel().getDataEntity().getLong("taxregion.id"));
            SalaryTaxFileRelViewHelper.initTaxFileBySalaryFile(view, taxView, false);
            // Validation fails while the tax unit is empty and adds one error naming the
            // withholding agent field; it passes once a tax unit is set.
            boolean withoutTaxUnit = SalaryTaxFileRelViewHelper.standardValidate(view);
            taxView.getModel().getDataEntity().set("taxunit", obj("itc_taxunit", BASE + 62));
            boolean withTaxUnit = SalaryTaxFileRelViewHelper.standardValidate(view);

            BaseResult<DynamicObject> saved = SalaryTaxFileRelViewHelper.saveTaxFile(view, file,
                SalaryTaxFileRelViewHelper.TODO_SAVE, false);
            long taxFile = relations(file)[0].getLong("taxfile");
            // Opens an itc_taxfile preview with the tax file id as pkId; the preview is the last
            // form shown.
            SalaryTaxFileRelViewHelper.showTaxFilePreview(taxFile, COUNTRY, 1, view, false);

            assertEquals(COUNTRY, ((DynamicObject) taxView.getFormShowParameter().getCustomParam("taxregion")).getPkValue());
            assertFalse(withoutTaxUnit);
            assertEquals(Collections.singletonList("请按要求填写：“扣缴义务人”"), view.getMessages(FormView.ERROR));
            assertTrue(withTaxUnit);
            assertTrue(saved.isSuccess());
            assertEquals(date(2024, 2, 1), saved.getData().getDate("bsed"));
            assertEquals(1, relations(file).length);
            assertFalse(view.isVisible(SalaryTaxFileRelViewHelper.FIELD_NAME_ADD_TAX_FILE_CHECKBOX));
            assertTrue(view.isVisible(SalaryTaxFileRelViewHelper.BTN_SAVE_TAX_FILE));
            FormShowParameter preview = view.getShownForms().get(view.getShownForms().size() - 1);
            assertEquals("itc_taxfile", preview.getFormId());
            assertEquals(Long.valueOf(taxFile), preview.getCustomParam("pkId"));
        } finally {
            // Clearing the property in finally keeps it out of later tests even when an assertion
            // fails.
            System.clearProperty(TAX_CAL);
        }
    }

    @Test
    void importedRowsGetTheirBaseDataOrARowErrorEach() {
        // STF-O1 has status "C" and is enabled. STF-O2 has status "A", which the import rejects.
        save(obj("bos_org", BASE + 71, "number", "STF-O1", "status", "C", "enable", "1"),
            obj("bos_org", BASE + 72, "number", "STF-O2", "status", "A", "enable", "1"));
        // ImportRowEntity takes the row number and its data. In each base-data field, importprop
        // names the property to match on.
        ImportRowEntity good = new ImportRowEntity(4, JSONObject.parseObject(
            "{number:'STF-IMP',bsed:'2024-03-01',org:{importprop:'number',number:'STF-O1'}}"));
        // This row has three problems at once: a date text that does not parse, an org with the
        // wrong status, and a payroll group number that does not exist.
        ImportRowEntity bad = new ImportRowEntity(5, JSONObject.parseObject(
            "{bsed:'2024年3月',org:{importprop:'number',number:'STF-O2'},"
                + "payrollgroup:{importprop:'number',number:'STF-NONE'}}"));
        ImportLogger logger = new ImportLogger("salaryfile.xlsx");

        SalaryFileImportDataConvert2DyObj.assembleImportData(EntityMetadataCache.getDataEntityType("hsas_salaryfile"),
            Arrays.asList(good, bad), logger);

        // The converted object is read back from the row, and the good row has no log entry under
        // its number 4.
        DynamicObject converted = good.getEntityDyobj("hsas_salaryfile");
        assertEquals(BASE + 71, converted.getLong("org.id"));
        assertEquals(date(2024, 3, 1), converted.getDate("bsed"));
        assertFalse(logger.getLogCache().containsKey(4));
        // All three errors are logged for row 5, not just the first one, and the unresolved
        // payrollgroup stays null.
        assertEquals(new HashSet<>(Arrays.asList("日期转换错误：生效日期",
            "基础资料(算发薪管理组织对应编码是:STF-O2)数据状态≠已审核 或者 使用状态≠可用",
            "基础资料(薪资核算组)数据不存在或者不符合字段筛选条件：编码\"STF-NONE\"")), messages(logger, 5));
        assertNull(bad.getEntityDyobj("hsas_salaryfile").get("payrollgroup"));
    }

    @Test
    void importedRowsResolveOneBaseDataByNumberAndByName() {
        save(obj("bos_org", BASE + 73, "number", "STF-O3", "name", "薪资组织三", "status", "C", "enable", "1"),
            obj("bos_org", BASE + 74, "number", "STF-O4", "name", "薪资组织四", "status", "C", "enable", "1"));
        // importprop chooses the matched field: number for the first row, name for the second.
        ImportRowEntity byNumber = new ImportRowEntity(6, JSONObject.parseObject(
            "{bsed:'2024-03-01',org:{importprop:'number',number:'STF-O3'}}"));
        ImportRowEntity byName = new ImportRowEntity(7, JSONObject.parseObject(
            "{bsed:'2024-03-01',org:{importprop:'name',name:'薪资组织四'}}"));
        ImportLogger logger = new ImportLogger("salaryfile.xlsx");

        SalaryFileImportDataConvert2DyObj.assembleImportData(EntityMetadataCache.getDataEntityType("hsas_salaryfile"),
            Arrays.asList(byNumber, byName), logger);

        assertEquals(BASE + 73, byNumber.getEntityDyobj("hsas_salaryfile").getLong("org.id"));
        assertEquals(BASE + 74, byName.getEntityDyobj("hsas_salaryfile").getLong("org.id"));
        assertTrue(logger.getLogCache().isEmpty());
    }

    @Test
    void remainedTimeFlagsFollowThePayPeriodsOfFilesThatAreNotAbandoned() {
        // Work role 82 has a dated period and is marked remained. Role 83 has no dates and is not
        // remained.
        long employee = BASE + 81;
        save(obj("hsas_employee", employee, "isdepremained", Boolean.FALSE),
            obj("hsas_depemp", BASE + 82, "employee", employee, "startdate", date(2024, 1, 1),
                "enddate", date(2024, 12, 31), "iscurrentversion", "1", "istimeremained", Boolean.TRUE),
            obj("hsas_depemp", BASE + 83, "employee", employee, "iscurrentversion", "1",
                "istimeremained", Boolean.FALSE));
        long file = salaryFile(BASE + 84);
        // The file's relation has one main work role entry for role 82, with a pay period equal to
        // the role's dates.
        DynamicObject rel = obj("hsas_empposorgrel", BASE + 85, "salaryfile", file);
        DynamicObject entry = rel.getDynamicObjectCollection("entryentity").addNew();
        entry.set("workrole", BASE + 82);
        entry.set("ismainworkrole", "1");
        entry.set("paystartdate", date(2024, 1, 1));
        entry.set("payenddate", date(2024, 12, 31));
        save(rel);
        Set<Long> files = Collections.singleton(file);

        // While the file is not abandoned, its pay period still covers role 82, so both the role's
        // and the employee's flags are cleared.
        SalaryFileEmpPosOrgRelHelper.abandonEmpPosOrgRelBySalaryFileIds(files);
        boolean coveredRole = load("hsas_depemp", BASE + 82).getBoolean("istimeremained");
        boolean coveredEmployee = load("hsas_employee", employee).getBoolean("isdepremained");
        DynamicObject abandoned = load("hsas_salaryfile", file);
        // The salary file is stored with status "E" before the relations are deleted.
        abandoned.set("status", "E");
        save(abandoned);
        // With the file abandoned, delete sets both flags back to true and removes the relation
        // row.
        SalaryFileEmpPosOrgRelHelper.deleteEmpPosOrgRelBySalaryFileIds(files);

        assertFalse(coveredRole);
        assertFalse(coveredEmployee);
        assertTrue(load("hsas_depemp", BASE + 82).getBoolean("istimeremained"));
        assertTrue(load("hsas_employee", employee).getBoolean("isdepremained"));
        assertNull(load("hsas_empposorgrel", BASE + 85));
    }

    /**
     * Uses employee BASE + 4, so the file's person is PERSON.
     */
    private static long salaryFile(long id) {
        return salaryFile(id, BASE + 4);
    }

    /**
     * Saves a current, enabled file with paystatus "1", region COUNTRY and an open-ended validity,
     * and returns its id so calls can be nested.
     */
    private static long salaryFile(long id, long employee) {
        save(obj("hsas_salaryfile", id, "number", "STF-" + id, "boid", id, "iscurrentversion", "1", "status", "C",
            "datastatus", "1", "enable", "1", "paystatus", "1", "employee", employee, "payrollregion", COUNTRY,
            "bsed", date(2024, 1, 1), "bsled", date(2999, 12, 31)));
        return id;
    }

    /**
     * The number is "TF" followed by the id, which the expected messages rely on.
     */
    private static long taxFile(long id, long person, Date bsed) {
        save(obj("itc_taxfile", id, "number", "TF" + id, "boid", id, "iscurrentversion", Boolean.TRUE,
            "datastatus", "1", "status", "C", "taxstatus", "1", "person", person, "bsed", bsed,
            "bsled", date(2999, 12, 31)));
        return id;
    }

    /**
     * pushcount is how many pushes the row has already been through.
     */
    private static DynamicObject tempTaxFile(long id, long file, int pushCount) {
        return obj("hsas_taxfiletmp", id, "salaryfile", file, "person", PERSON, "taxregion", COUNTRY,
            "bsed", date(2024, 1, 1), "pushcount", pushCount);
    }

    private static DynamicObject[] relations(long file) {
        return BusinessDataServiceHelper.load("hsas_salarytaxfilerel", "id",
            new QFilter[] {new QFilter("salaryfile.id", "=", file)});
    }

    /**
     * Gathers a row's logged messages into a set, so order and duplicates do not matter; a row
     * with no logs gives an empty set.
     */
    private static Set<String> messages(ImportLogger logger, int row) {
        Set<String> messages = new HashSet<>();
        logger.getLogCache().getOrDefault(row, Collections.emptyList()).forEach(log -> messages.add(log.msg));
        return messages;
    }

    /**
     * Takes field names and values in alternation; each key must be a String.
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

    /**
     * The polling loop and the null assertions rely on this returning null once the row is gone.
     */
    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Subtracts one from the month for GregorianCalendar, giving midnight local time.
     */
    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
