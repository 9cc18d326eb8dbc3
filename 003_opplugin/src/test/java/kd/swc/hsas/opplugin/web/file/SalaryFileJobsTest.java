/*
 * Runs salary-file operations end to end against stored master data: the save operation with its
 * org and duplicate checks, the batch save service, the Excel import and the saving of work-role
 * relations. seed() runs once before all tests. It stores orgs, a country, an admin org, a calc
 * style, an employee group, two payroll groups of the context org and persons 1 to 7. Tests build
 * files with newFile(), row() or importRow() from a person number, so every id is an offset of
 * BASE. Imports first fill the downloaded template in fillTemplate(), then run the resolve and
 * import phases in runImport(). messages() and rowErrors() read the errors back.
 */
package kd.swc.hsas.opplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.dataport.PersonImportConfig;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsas.business.dataport.SalaryFileImportDataTask;
import kd.swc.hsas.business.dataport.SalaryFileImportPlugin;
import kd.swc.hsas.business.dataport.salaryfile.SalaryFileImportHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileSaveServiceHelper;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Salary-file jobs that run the salary-file operations registered in operations.txt: the save op,
 * the batch save service (new, modify, saveafteraudit), the Excel import of salary files and the
 * save of actual work-role relations.
 */
class SalaryFileJobsTest {

    /**
     * Base of all ids; person n takes BASE + n*10 + 1 to + 6, and each test uses its own hundred
     * block, such as BASE + 101.
     */
    private static final long BASE = 7_540_000L;

    private static final String FILE = "hsas_salaryfile";

    /**
     * Read from the request context when the class loads; ADMIN_ORG reuses this id, so the context
     * org and the admin org share an id.
     */
    private static final long CTX_ORG = RequestContext.get().getOrgId();

    private static final long ORG2 = BASE + 2;

    private static final long COUNTRY = BASE + 3;

    private static final long GROUP = BASE + 4;

    private static final long STYLE = BASE + 5;

    private static final long EMP_GROUP = BASE + 6;

    private static final long ADMIN_ORG = CTX_ORG;

    private static final long GROUP2 = BASE + 7;

    @BeforeAll
    static void seed() {
        // The context org itself is stored as a bos_org so loads of it succeed.
        save(obj("bos_org", CTX_ORG, "number", "SFJ-O1", "name", "本组织"),
            obj("bos_org", ORG2, "number", "SFJ-O2", "name", "其他组织"),
            obj("bd_country", COUNTRY, "number", "SFJ-CN", "name", "中国"),
            obj("haos_adminorghr", ADMIN_ORG, "number", "SFJ-A1", "name", "行政组织", "enable", "1",
                "iscurrentversion", "1"),
            obj("hsas_salarycalcstyle", STYLE, "number", "SFJ-S", "countrytype", "0", "country", COUNTRY,
                "ctrlstrategy", "5", "salarycalstyle", "1"),
            obj("hbss_empgroup", EMP_GROUP, "number", "SFJ-EG", "bussinessfield", 107010L));
        // Stored after the first batch because both groups load the country saved there; both
        // belong to CTX_ORG.
        save(obj("hsas_payrollgrp", GROUP, "number", "SFJ-G", "country", load("bd_country", COUNTRY),
            "iscurrentversion", "1", "org", CTX_ORG),
            obj("hsas_payrollgrp", GROUP2, "number", "SFJ-G2", "country", load("bd_country", COUNTRY),
                "iscurrentversion", "1", "org", CTX_ORG));
        // Persons 1 to 7 are shared; person 8 is created by the test that needs it.
        for (int n = 1; n <= 7; n++) {
            person(n);
        }
    }

    @Test
    void saveTakesOrgDerivedDataAndRefusesAGroupOfAnotherOrgEvenInValidateMode() {
        // Both files are for person 1 in GROUP, whose org is CTX_ORG, so the ORG2 file fails the
        // org match.
        DynamicObject file = newFile(BASE + 101, 1, CTX_ORG);
        DynamicObject otherOrg = newFile(BASE + 102, 1, ORG2);
        OperateOption validate = OperateOption.create();
        // With op set to validate the same mismatch message is still expected, as in the plain
        // save below.
        validate.setVariableValue("op", "validate");

        OperationResult checked = OperationServiceHelper.executeOperate("save", FILE,
            new DynamicObject[] {file, otherOrg}, validate);
        // New objects are built for the real save rather than reusing the ones passed to the
        // validate run.
        OperationResult saved = OperationServiceHelper.executeOperate("save", FILE,
            new DynamicObject[] {newFile(BASE + 101, 1, CTX_ORG), newFile(BASE + 102, 1, ORG2)},
            OperateOption.create());

        String mismatch = "薪资核算组上的算发薪管理组织为本组织，与您录入的算发薪管理组织其他组织不匹配。";
        assertEquals(Collections.singletonList(mismatch), messages(checked));
        assertEquals(Collections.singletonList(mismatch), messages(saved));
        // Only the file whose org matches its payroll group is saved.
        assertEquals(Collections.singletonList(BASE + 101), saved.getSuccessPkIds());
        assertNull(load(FILE, BASE + 102));
        DynamicObject stored = load(FILE, BASE + 101);
        // A new file's salaryfile field holds its own id.
        assertEquals(BASE + 101, stored.getLong("salaryfile"));
        // BASE + 11 is person 1's hsas_personhr (BASE + 1*10 + 1), found from the employee;
        // empposinfo is that person's relation at +5 and managingscope its scope at +6.
        assertEquals(BASE + 11, stored.getLong("person.id"));
        assertEquals("员工1", stored.getString("name"));
        assertEquals("1", stored.getString("enable"));
        assertEquals(BASE + 15, stored.getLong("empposinfo.id"));
        assertEquals(BASE + 16, stored.getLong("managingscope.id"));
        // The save also writes one managing-scope row and one position relation row for the file.
        DynamicObject[] scopes = BusinessDataServiceHelper.load("hsas_filemanagingscope", "id",
            new QFilter[] {new QFilter("salaryfile", "=", BASE + 101)});
        assertEquals(1, scopes.length);
        assertEquals(BASE + 16, scopes[0].getLong("managingscope"));
        DynamicObject[] rels = BusinessDataServiceHelper.load("hsas_empposorgrel", "id",
            new QFilter[] {new QFilter("salaryfile", "=", BASE + 101)});
        assertEquals(BASE + 15, rels[0].getLong("empposinfo"));

        // Every new file that repeats a stored file's person, payroll group, org and region is refused.
        // The stand-in's save leaves the current-version flag unset, so the stored files are marked here.
        stored.set("iscurrentversion", "1");
        save(stored);
        // Stored as a current version in GROUP2, so a later file for person 1 in GROUP2 counts as
        // a repeat.
        DynamicObject inGroup2 = newFile(BASE + 103, 1, CTX_ORG);
        inGroup2.set("payrollgroup", load("hsas_payrollgrp", GROUP2));
        inGroup2.set("iscurrentversion", "1");
        OperationServiceHelper.executeOperate("save", FILE, new DynamicObject[] {inGroup2}, OperateOption.create());
        DynamicObject againInGroup2 = newFile(BASE + 105, 1, CTX_ORG);
        againInGroup2.set("payrollgroup", load("hsas_payrollgrp", GROUP2));
        // BASE + 104 repeats stored file BASE + 101 in GROUP, and againInGroup2 repeats inGroup2,
        // so both fail with the same message.
        OperationResult repeated = OperationServiceHelper.executeOperate("save", FILE,
            new DynamicObject[] {newFile(BASE + 104, 1, CTX_ORG), againInGroup2}, OperateOption.create());
        String duplicate = "已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。";
        assertEquals(Arrays.asList(duplicate, duplicate), messages(repeated));
        assertNull(load(FILE, BASE + 105));
    }

    @Test
    void saveServiceAddsNewFilesRefusesTheSaveAfterAuditForWantOfALicence() {
        // An audited (status C) current file of person 2 whose boid is its own id; its number is
        // what the second service row refers to.
        DynamicObject audited = newFile(BASE + 201, 2, CTX_ORG);
        audited.set("number", "SFJ-C2");
        audited.set("status", "C");
        audited.set("enable", "1");
        audited.set("boid", BASE + 201);
        audited.set("iscurrentversion", "1");
        save(audited);
        // Three rows: person 3 as a new file, person 2 naming the audited file's number with an
        // expiry date, and person 4 with payroll group BASE + 999, which does not exist.
        Map<String, Object> newRow = row(3);
        Map<String, Object> auditedRow = row(2);
        auditedRow.put("number", "SFJ-C2");
        auditedRow.put("bsled", "2024-12-31");
        Map<String, Object> unknownGroup = row(4);
        unknownGroup.put("payrollgroup", BASE + 999);
        Map<String, Object> result = new SalaryFileSaveServiceHelper().saveSalaryFile(
            new ArrayList<>(Arrays.asList(newRow, auditedRow, unknownGroup)));

        // Overall success is false once any row fails, with per-row counts reported; each input
        // map also gets its own success and message keys.
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals(1, result.get("successRows"));
        assertEquals(2, result.get("failRows"));
        assertEquals(Boolean.FALSE, unknownGroup.get("success"));
        assertEquals("“薪资核算组”不存在或不是有效状态。", unknownGroup.get("message"));
        assertEquals(Boolean.TRUE, newRow.get("success"));
        DynamicObject[] added = BusinessDataServiceHelper.load(FILE, "id",
            new QFilter[] {new QFilter("employee.id", "=", BASE + 33)});
        assertEquals(1, added.length);
        assertEquals("A", added[0].getString("status"));
        // The generated number starts with the 16-character prefix HSAS_SALARYFILE-.
        assertEquals("HSAS_SALARYFILE-", added[0].getString("number").substring(0, 16));
        // The save after audit is refused by the licence check; the audited file stays as it was.
        assertEquals(Boolean.FALSE, auditedRow.get("success"));
        assertEquals("没有可用的许可：许可在此无法校验，请联系系统管理员确认许可信息。", auditedRow.get("message"));
        DynamicObject kept = load(FILE, BASE + 201);
        assertEquals("C", kept.getString("status"));
        // The expiry date from the refused row was not written to the stored file.
        assertNull(kept.getDate("bsled"));
    }

    @Test
    void importSavesNewFilesVersionsAuditedOnesAndLogsRowsWithoutPermission() throws Exception {
        // Person 6 gets an audited current file plus an older stored version BASE + 305 under the
        // same boid, so the import's new version can be told apart from it.
        DynamicObject audited = newFile(BASE + 301, 6, CTX_ORG);
        audited.set("number", "SFJ-C6");
        audited.set("status", "C");
        audited.set("enable", "1");
        audited.set("boid", BASE + 301);
        audited.set("iscurrentversion", "1");
        audited.set("paystatus", "1");
        DynamicObject auditedVersion = newFile(BASE + 305, 6, CTX_ORG);
        auditedVersion.set("number", "SFJ-C6");
        auditedVersion.set("status", "C");
        auditedVersion.set("boid", BASE + 301);
        auditedVersion.set("iscurrentversion", "0");
        auditedVersion.set("datastatus", "1");
        auditedVersion.set("salaryfile", BASE + 301);
        save(audited, auditedVersion);
        // A new file of person 6 in another payroll group on the work role that SFJ-C6 pays.
        Map<String, String> sameRole = importRow("", 6, "SFJ-O1", "2024-03-01");
        sameRole.put("hsas_salaryfile.payrollgroup.number", "SFJ-G2");
        saveImportPlugin();
        // The data rows land on Excel rows 4 to 7. Row 4 adds person 5, row 5 versions SFJ-C6, row
        // 6 uses org SFJ-O2 and lacks permission, and row 7 reuses the work role SFJ-C6 pays.
        String url = fillTemplate(
            importRow("", 5, "SFJ-O1", "2024-03-01"),
            importRow("SFJ-C6", 6, "SFJ-O1", "2024-06-01"),
            importRow("", 7, "SFJ-O2", "2024-03-01"),
            sameRole);

        PersonImportConfig conf = runImport(url, BASE + 304);

        DynamicObject log = load("bos_importlog", BASE + 304);
        // All four rows are counted, and rows 6 and 7 are the two failures.
        assertEquals(4, log.getInt("total"));
        assertEquals(2, log.getInt("failed"));
        assertEquals(Collections.singletonList(
            "您没有“算发薪管理组织”的权限,不能引入档案,请联系管理员"), rowErrors(conf, url, 6));
        assertEquals(Collections.singletonList("该关联任职经历已用于创建薪资档案“SFJ-C6”，不可再创建"), rowErrors(conf, url, 7));
        // The refused row 7 leaves no file of person 6 in GROUP2.
        assertEquals(0, BusinessDataServiceHelper.load(FILE, "id", new QFilter[] {
            new QFilter("employee.id", "=", BASE + 63), new QFilter("payrollgroup.id", "=", GROUP2)}).length);
        DynamicObject[] added = BusinessDataServiceHelper.load(FILE, "id",
            new QFilter[] {new QFilter("employee.id", "=", BASE + 53)});
        assertEquals(1, added.length);
        assertEquals("A", added[0].getString("status"));
        assertEquals(BASE + 51, added[0].getLong("person.id"));
        assertEquals(date(2024, 3, 1), added[0].getDate("bsed"));
        // Excluding the older version BASE + 305, exactly one non-current version exists: the one
        // created by the import, dated from row 5.
        DynamicObject[] versions = BusinessDataServiceHelper.load(FILE, "id", new QFilter[] {
            new QFilter("boid", "=", BASE + 301), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("id", "!=", BASE + 305)});
        assertEquals(1, versions.length);
        assertEquals(date(2024, 6, 1), versions[0].getDate("bsed"));
        // SFJ-C6 keeps one relation, whose work role is person 6's assignment BASE + 63.
        DynamicObject[] rels = BusinessDataServiceHelper.load("hsas_empposorgrel", "id",
            new QFilter[] {new QFilter("salaryfile.id", "=", BASE + 301)});
        assertEquals(1, rels.length);
        assertEquals(BASE + 63, rels[0].getDynamicObjectCollection("entryentity").get(0).getLong("workrole.id"));
    }

    /**
     * Registers SalaryFileImportPlugin, enabled, for the salary file entity so the import runs it.
     */
    private static void saveImportPlugin() {
        DynamicObject plugin = obj("hsbs_importplugin", BASE + 302, "bizobject",
            obj("bos_entityobject", BASE + 303, "number", FILE));
        DynamicObject pluginRow = plugin.getDynamicObjectCollection("entryentity").addNew();
        pluginRow.set("enabled", Boolean.TRUE);
        pluginRow.set("classname", SalaryFileImportPlugin.class.getName());
        save(plugin);
    }

    /**
     * Runs a full import of the uploaded URL with logId as the import log id, then returns the
     * config whose loggers hold the per-row errors.
     */
    private static PersonImportConfig runImport(String url, long logId) throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        // The hastaxfileperm custom parameter is false for this run.
        parameter.setCustomParam("hastaxfileperm", Boolean.FALSE);
        PersonImportConfig conf = new PersonImportConfig(new FormView(parameter, null), logId, url, FILE);
        // Records entity plus file name in the current user's hsasimport cache entry before the
        // tasks run.
        SWCAppCache.get("hsasimport").put(RequestContext.get().getUserId(), new HashSet<>(Collections.singleton(
            FILE + "_" + PersonImportHelper.getImportFileName(url))));
        RequestContext ctx = RequestContext.get();
        // The two phases run in this order on the same config: resolveExcel first, then
        // importData.
        new SalaryFileImportDataTask(ctx, conf, "resolveExcel").call();
        new SalaryFileImportDataTask(ctx, conf, "importData").call();
        return conf;
    }

    @Test
    void importRefusesANewFileWhoseEffectiveDateIsNotBeforeItsExpiryDate() throws Exception {
        // Person 8 is created here because this test alone uses it.
        person(8);
        saveImportPlugin();
        Map<String, String> row = importRow("", 8, "SFJ-O1", "2024-06-01");
        // The expiry date lies before the effective date, so the only data row, Excel row 4, is
        // refused.
        row.put("hsas_salaryfile.bsled", "2024-03-01");
        String url = fillTemplate(row);

        PersonImportConfig conf = runImport(url, BASE + 504);

        assertEquals(Collections.singletonList("生效日期必须早于失效日期"), rowErrors(conf, url, 4));
        assertEquals(0, BusinessDataServiceHelper.load(FILE, "id",
            new QFilter[] {new QFilter("employee.id", "=", BASE + 83)}).length);
    }

    @Test
    void workRoleRelationsAreSavedPerFileAndRefusedWhenTheRoleIsPaidByAnotherFile() {
        // Two current, enabled files of person 4 whose boid is their own id, so either can be
        // linked to the person's work role.
        DynamicObject first = newFile(BASE + 401, 4, CTX_ORG);
        first.set("number", "SFJ-R1");
        DynamicObject second = newFile(BASE + 402, 4, CTX_ORG);
        second.set("number", "SFJ-R2");
        for (DynamicObject file : Arrays.asList(first, second)) {
            file.set("boid", file.getPkValue());
            file.set("iscurrentversion", "1");
            file.set("datastatus", "1");
            file.set("enable", "1");
        }
        save(first, second);
        DynamicObject role = load("hsas_depemp", BASE + 43);

        // The first relation is stored for SFJ-R1.
        OperationResult saved = SalaryFileEmpPosOrgRelHelper.saveEmpPosOrgRel(Collections.singletonList(
            relation(BASE + 401, role, date(2024, 1, 1), date(2024, 6, 30))));
        // The second relation's range overlaps the first on the same role, so it is refused for
        // SFJ-R2, and the message names the role number SFJ-D4.
        OperationResult refused = SalaryFileEmpPosOrgRelHelper.saveEmpPosOrgRel(Collections.singletonList(
            relation(BASE + 402, role, date(2024, 6, 1), date(2024, 12, 31))));

        assertTrue(saved.isSuccess());
        assertEquals(Collections.singletonList("SFJ-D4: 所选择的岗位在 2024-01-01 至 2024-06-30 已被关联到薪资档案 SFJ-R1，"
            + "不允许日期重复，请调整后再试。"), messages(refused));
        List<DynamicObject> rels = SalaryFileEmpPosOrgRelHelper.getEmpPosOrgRelByDepEmpId(
            Collections.singleton(BASE + 43));
        assertEquals(1, rels.size());
        assertEquals(BASE + 401, rels.get(0).getLong("salaryfile.id"));

        // a collaboration pay start date after the pay end date is refused by the save, and not stored
        CollaSalaryFileDataEntity late = new CollaSalaryFileDataEntity();
        // The pay start date falls after the stored pay end date of SFJ-R1's relation.
        late.setExistSalaryFile(first);
        late.setDepEmpId(BASE + 43);
        late.setPayStartDate(date(2024, 7, 1));
        assertThrows(KDBizException.class, () -> CloudSalaryFileDataHelper.getInstance()
            .updatePayDateSalaryData(Collections.singletonList(late), new ArrayList<>()));
        // After the exception the stored relation keeps its original pay start date.
        rels = SalaryFileEmpPosOrgRelHelper.getEmpPosOrgRelByDepEmpId(Collections.singleton(BASE + 43));
        assertEquals(date(2024, 1, 1), rels.get(0).getDynamicObjectCollection("entryentity").get(0)
            .getDate("paystartdate"));
    }

    /**
     * Builds the input map that saveEmpPosOrgRel reads: a file id and a list holding one work role
     * marked as main.
     */
    private static Map<String, Object> relation(long fileId, DynamicObject role, Date start, Date end) {
        Map<String, Object> workRole = new HashMap<>(8);
        workRole.put("workRoleId", role.getLong("id"));
        workRole.put("workRole", role);
        workRole.put("payStartDate", start);
        workRole.put("payEndDate", end);
        workRole.put("isMainWorkRole", "1");
        Map<String, Object> data = new HashMap<>(4);
        data.put("salaryFileId", fileId);
        data.put("workRoles", Collections.singletonList(workRole));
        return data;
    }

    /** Person n: hsas_personhr BASE+n*10+1, employee +3, assignment +3 (number SFJ-Dn), +5 its version, +6 scope. */
    private static void person(int n) {
        // The employee and the assignment share the id +3; personindexid takes +2.
        long id = BASE + n * 10L;
        DynamicObject person = obj("hsas_personhr", id + 1, "name", "员工" + n, "personindexid", id + 2);
        save(person);
        DynamicObject employee = obj("hsas_employee", id + 3, "empnumber", "SFJ-E" + n, "person", person,
            "iscurrentversion", "1");
        save(employee);
        // A primary assignment in the admin org with number SFJ-Dn; the tests use it as the work
        // role.
        save(obj("hsas_depemp", id + 3, "number", "SFJ-D" + n, "employee", id + 3,
            "orgteam", load("haos_adminorghr", ADMIN_ORG), "startdate", date(2024, 1, 1), "isprimary", Boolean.TRUE,
            "iscurrentversion", "1"));
        save(obj("hsas_empposorgrelhr", id + 5, "depemp", id + 3, "iscurrentversion", "1", "datastatus", "1"),
            obj("hsas_managingscope", id + 6, "person", id + 1, "name", "范围" + n));
    }

    /**
     * Loads every reference from stored data; the person number picks the employee and assignment
     * at BASE + person*10 + 3, and every file starts with status A.
     */
    private static DynamicObject newFile(long id, int person, long org) {
        long personBase = BASE + person * 10L;
        DynamicObject file = obj(FILE, id, "employee", load("hsas_employee", personBase + 3),
            "depemp", load("hsas_depemp", personBase + 3), "org", load("bos_org", org),
            "adminorg", load("haos_adminorghr", ADMIN_ORG), "payrollregion", load("bd_country", COUNTRY),
            "payrollgroup", load("hsas_payrollgrp", GROUP), "salarycalcstyle", load("hsas_salarycalcstyle", STYLE),
            "empgroup", load("hbss_empgroup", EMP_GROUP), "bsed", date(2024, 1, 1), "status", "A");
        return file;
    }

    /**
     * The service's row form: plain ids, the employee as a string and the effective date as text.
     */
    private static Map<String, Object> row(int person) {
        long personBase = BASE + person * 10L;
        Map<String, Object> row = new HashMap<>(16);
        row.put("employee", String.valueOf(personBase + 3));
        row.put("depemp", personBase + 3);
        row.put("org", CTX_ORG);
        row.put("adminorg", ADMIN_ORG);
        row.put("payrollregion", COUNTRY);
        row.put("payrollgroup", GROUP);
        row.put("salarycalcstyle", STYLE);
        row.put("empgroup", EMP_GROUP);
        row.put("bsed", "2024-01-01");
        return row;
    }

    /**
     * Keys are the field part of the template captions that fillTemplate matches; an empty number
     * means a new file.
     */
    private static Map<String, String> importRow(String number, int person, String org, String bsed) {
        Map<String, String> row = new HashMap<>(16);
        row.put("hsas_salaryfile.number", number);
        row.put("hsas_salaryfile.employee.empnumber", "SFJ-E" + person);
        row.put("hsas_salaryfile.depemp.number", "SFJ-D" + person);
        row.put("hsas_salaryfile.adminorg.number", "SFJ-A1");
        row.put("hsas_salaryfile.org.number", org);
        row.put("hsas_salaryfile.payrollregion.number", "SFJ-CN");
        row.put("hsas_salaryfile.payrollgroup.number", "SFJ-G");
        row.put("hsas_salaryfile.salarycalcstyle.number", "SFJ-S");
        row.put("hsas_salaryfile.empgroup.number", "SFJ-EG");
        row.put("hsas_salaryfile.bsed", bsed);
        return row;
    }

    /**
     * The user's way: download the import template, fill data rows under the title row, upload.
     */
    @SafeVarargs
    private static String fillTemplate(Map<String, String>... rows) throws IOException {
        // The template is generated for the salary-file import entities and then read back through
        // the attachment file service.
        String template = SalaryFileImportHelper.getImportTemplate(PersonImportHelper.getSalaryFileImportEntityRel());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(template);
            XSSFWorkbook book = new XSSFWorkbook(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.getSheetAt(0);
            // Row index 2 holds the captions, so data rows start at index 3, which is Excel row 4.
            Row title = sheet.getRow(2);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < title.getLastCellNum(); c++) {
                    String caption = title.getCell(c).getStringCellValue();
                    // The value key is the caption text after " # ", so a caption "X #
                    // hsas_salaryfile.bsed" looks up hsas_salaryfile.bsed.
                    String value = rows[r].get(caption.substring(caption.indexOf(" # ") + 3));
                    // Null or empty values leave the cell out, which the import reads as blank.
                    if (value != null && !value.isEmpty()) {
                        row.createCell(c).setCellValue(value);
                    }
                }
            }
            book.write(out);
            // Stores the filled workbook in the temp file cache and returns its URL for runImport.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("salaryfile.xlsx",
                out.toByteArray(), 600);
        }
    }

    private static List<String> rowErrors(PersonImportConfig conf, String url, int excelRow) {
        List<String> errors = new ArrayList<>();
        // The log cache is keyed by zero-based row index, hence excelRow - 1; a row with no errors
        // yields an empty list.
        conf.getUrlLoggers().get(url).getLogCache().getOrDefault(excelRow - 1, Collections.emptyList())
            .forEach(log -> errors.add(log.msg));
        return errors;
    }

    /**
     * keyValues alternate a String field name and its value; an odd count throws at keyValues[i +
     * 1].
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

    private static Date date(int year, int month, int day) {
        // GregorianCalendar months count from zero, hence month - 1.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // Collects every error and validation message in the order the result lists them.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
