/*
 * Tests the payroll calculation helpers against an entity store and the application cache. It
 * covers the calculation version and its prompt for new formula versions, and starting and
 * cancelling a run. It also covers the licence check, the person filters and dialogs for
 * calculation, the cal-person list page and the name-list view columns. Each test saves its own
 * tasks, persons and configuration as plain objects, calls a helper, then reads back the stored
 * rows or cache entries the helper wrote. Some behaviour is switched through system properties,
 * each cleared in a finally block.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.vo.CalNameListViewEntryInfo;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * Running a payroll calculation: the calculation version (created once, new formula versions ask
 * for confirmation), the licence check of the persons, the calculation run and its cancel; the
 * calculation dialogs, the cal-person list page and the name-list view.
 */
class PayrollCalcJobsTest {

    /**
     * Offset added to the ids these tests save, apart from the cal persons built on PERSON_BASE.
     */
    private static final long BASE = 719_000L;

    /** Calculation persons whose ids the application cache keeps: ids as large as the host's. */
    private static final long PERSON_BASE = 719_000_000_000_000L;

    /**
     * Rule version BASE+2 has one item on formula BASE+3. Formula version BASE+4 depends on grade
     * "G"+BASE, and grade version BASE+5 carries that unique code. The first call is expected to
     * return null, meaning no prompt. It stores the formula and grade version ids under
     * "formula_grade_verion" and saves version rows of data type "1" and "2" under one version
     * number.
     */
    @Test
    void calculationVersionIsCreatedOnceAndNewFormulaVersionsAskForConfirmation() {
        long taskId = BASE + 1;
        long ruleV = BASE + 2;
        EntityStore.save(obj("hsas_calpayrolltask", taskId));
        DynamicObject rule = obj("hsas_calrule", ruleV);
        DynamicObject item = rule.getDynamicObjectCollection("calruleitementry").addNew();
        item.set("formula", obj("hsas_formula", BASE + 3));
        item.set("seq", 1);
        EntityStore.save(rule);
        EntityStore.save(formulaVersion(BASE + 4, BASE + 3, "Formula A", new Date(1672531200000L)));
        DynamicObject grade = version("hsas_datagrade", BASE + 5, new Date(1672531200000L));
        grade.set("uniquecode", "G" + BASE);
        grade.set("name", "Grade A");
        EntityStore.save(grade);
        CalPayRollTask task = task(taskId, ruleV, Collections.<Long>emptyList());

        Map<String, Object> versionData = new HashMap<>();
        assertNull(CalHelper.initCalFormulaGradeInfo(task, versionData));

        @SuppressWarnings("unchecked")
        Map<String, Object> cached = (Map<String, Object>) versionData.get("formula_grade_verion");
        String versionNo = (String) cached.get("calVersionNo");
        assertEquals(Collections.singletonList(BASE + 4), cached.get("formulaVidList"));
        assertEquals(Collections.singletonList(BASE + 5), cached.get("dataGradeVidList"));
        assertEquals(Arrays.asList("1", "2"), versionTypes(versionNo));

        // Once the task stores that version number, a second call returns null again. Saving
        // formula version BASE+6 of the same boid then makes the third call return a prompt that
        // names "Formula A2".
        DynamicObject stored = EntityStore.copy(EntityStore.find("hsas_calpayrolltask", taskId), false);
        stored.set("calversionno", versionNo);
        EntityStore.save(stored);
        assertNull(CalHelper.initCalFormulaGradeInfo(task, new HashMap<>()));
        // A newer version of the formula inside the period.
        EntityStore.save(formulaVersion(BASE + 6, BASE + 3, "Formula A2", new Date(1704153600000L)));
        assertEquals("有如下计算元素产生新版本，是否应用新版本参与计算。计算公式：Formula A2",
            CalHelper.initCalFormulaGradeInfo(task, new HashMap<>()));
    }

    /**
     * The three persons are uncalculated, fully calculated and audited. The audited person is
     * expected to drop out of the task's person list and keep its state. The other two move to
     * calculating, and the calc record gets status "1" with total count 2. The task stores the
     * version number from versionData.
     */
    @Test
    void calculationMovesSelectedPersonsToCalculatingAndCanBeCancelledOnce() throws Exception {
        long taskId = BASE + 20;
        DynamicObject taskObj = obj("hsas_calpayrolltask", taskId);
        taskObj.set("calrulev", obj("hsas_calrule", BASE + 21));
        EntityStore.save(taskObj);
        long uncal = person(PERSON_BASE + 22, taskId, CalStateEnum.UNCAL);
        long caled = person(PERSON_BASE + 23, taskId, CalStateEnum.ALL_CALED);
        long audited = person(PERSON_BASE + 24, taskId, CalStateEnum.AUDIT);
        CalPayRollTask task = task(taskId, BASE + 21, new ArrayList<>(Arrays.asList(uncal, caled, audited)));
        Map<String, String> calModeMap = new HashMap<>();
        calModeMap.put("uncalstate", "4");
        calModeMap.put("caledstate", "1");
        Map<String, Object> versionData = new HashMap<>();
        versionData.put("calVersionNo", "V" + BASE);

        Map<String, Object> result = CalHelper.startCal(task, versionData, calModeMap, false, "B1", null);

        long recordId = (Long) result.get("calRecordId");
        assertEquals(Arrays.asList(uncal, caled), task.getCalPersons());
        assertEquals(CalStateEnum.CALING.getCode(), EntityStore.find("hsas_calperson", uncal).getString("calstatus"));
        assertEquals(CalStateEnum.CALING.getCode(), EntityStore.find("hsas_calperson", caled).getString("calstatus"));
        assertEquals(CalStateEnum.AUDIT.getCode(), EntityStore.find("hsas_calperson", audited).getString("calstatus"));
        DynamicObject record = EntityStore.find("hsas_calrecord", recordId);
        assertEquals("1", record.getString("calstatus"));
        assertEquals(2, record.getInt("totalcount"));
        assertEquals("V" + BASE, EntityStore.find("hsas_calpayrolltask", taskId).getString("calversionno"));

        CalTableCalService service = new CalTableCalService();
        // The first cancel is expected to return an empty map, set an isCancel flag in the
        // record's cache region and put every request of the record in status "4". A second cancel
        // of the same record is refused with the once-per-5-minutes message.
        assertTrue(service.cancelCal(recordId, taskId).isEmpty());
        assertTrue(SWCAppCache.get("SWC_CAL_" + recordId).get("isCancel_" + recordId, Boolean.class));
        for (DynamicObject request : EntityStore.list("hsbp_calrequest")) {
            if (request.getLong("calrecord") == recordId) {
                assertEquals("4", request.getString("status"));
            }
        }
        assertEquals("终止失败，对于同一个计算请求5分钟内仅允许终止一次。", service.cancelCal(recordId, taskId).get("msg"));

        // Persons move to cancel-calculating. Their previous state, calculating, is cached under
        // RECOVER_CALSTATUS_ and keyed by the person id as a string.
        CalHelper.cacheAndUpdateCalPersonStatus(Arrays.asList(uncal, caled), recordId);
        assertEquals(CalStateEnum.CANCELCALING.getCode(),
            EntityStore.find("hsas_calperson", uncal).getString("calstatus"));
        Map<?, ?> recover = SWCAppCache.get("SWC_CAL_" + recordId).get("RECOVER_CALSTATUS_" + recordId, Map.class);
        assertEquals(CalStateEnum.CALING.getCode(), recover.get(String.valueOf(uncal)));
    }

    /**
     * Pay status "1" and "0" go on the persons' salary files. With no licence detail saved, the
     * refusal is expected to name the paid person by show name and employee number, both built in
     * certPerson.
     */
    @Test
    void calculationIsRefusedForUnlicensedPersonsAndThenByTheLicenceBeforeTaxFiles() {
        long paid = certPerson(BASE + 30, "1");
        long stopped = certPerson(BASE + 31, "0");
        // Nobody holds a licence detail: a paid person is refused by name before the licence service.
        Map<String, Object> refused = CalHelper.checkCert(Arrays.asList(paid, stopped),
            Collections.singletonList(task(BASE + 33, BASE + 34, Arrays.asList(paid, stopped))));
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("Emp" + paid + "（E" + paid + "）：许可校验异常，无法计算，请联系系统管理员确认许可信息。",
            refused.get("msg"));

        // Stopped persons are not named; the licence itself then refuses, before the tax files are looked at.
        CalPayRollTask taxTask = task(BASE + 33, BASE + 34, Collections.singletonList(stopped));
        taxTask.setOpenTaxCal("1");
        taxTask.setCountryId(BASE + 35);
        Map<String, Object> forbidden = CalHelper.checkCert(Collections.singletonList(stopped),
            Collections.singletonList(taxTask));
        assertEquals(Boolean.FALSE, forbidden.get("success"));
        assertEquals("没有可用的许可：许可在此无法校验，请联系系统管理员确认许可信息。", forbidden.get("msg"));
        assertNull(SWCAppCache.get("caltask_notaxfile_" + (BASE + 33)).get("noTaxFileList", List.class));
    }

    /**
     * Five persons are saved: uncalculated; pull-tax error; uncalculated with on-hold status "3";
     * uncalculated with main id BASE+41; fully calculated. Only the first, second and last are
     * expected in any filter result.
     */
    @Test
    void calculationDialogsTakeTheTasksCalculablePersonsAndCarryTheProgress() {
        long taskId = BASE + 40;
        long uncal = listPerson(BASE + 41, taskId, CalStateEnum.UNCAL, 0L, null);
        long pullTaxError = listPerson(BASE + 42, taskId, CalStateEnum.PULLTAX_ERROR, 0L, null);
        listPerson(BASE + 43, taskId, CalStateEnum.UNCAL, 0L, "3");
        listPerson(BASE + 44, taskId, CalStateEnum.UNCAL, BASE + 41, null);
        long caled = listPerson(BASE + 45, taskId, CalStateEnum.ALL_CALED, 0L, null);

        // Stopped pay and dependent rows are left out; tax error states only with tax calculation.
        assertEquals(Arrays.asList(uncal, caled),
            CalPayRollTaskCalHelper.filterCalData(taskId, CalPersonOperationEnum.OP_CAL, "0"));
        assertEquals(Arrays.asList(uncal, pullTaxError, caled),
            CalPayRollTaskCalHelper.filterCalData(taskId, CalPersonOperationEnum.OP_CAL, "1"));
        // For cancel, the uncalculated person is left out; with tax calculation on, the pull-tax
        // error and fully calculated persons remain.
        assertEquals(Arrays.asList(pullTaxError, caled),
            CalPayRollTaskCalHelper.filterCalData(taskId, CalPersonOperationEnum.CANCEL_CAL, "1"));
        // Setting kd.perm.items to "none" is expected to leave no person the filter may return.
        System.setProperty("kd.perm.items", "none");
        try {
            assertEquals(Collections.emptyList(),
                CalPayRollTaskCalHelper.filterCalData(taskId, CalPersonOperationEnum.OP_CAL, "0"));
        } finally {
            System.clearProperty("kd.perm.items");
        }

        // Calculation type 1 opens the calculation mode confirm form; type 2 opens the task
        // confirm form.
        assertEquals("hsas_calmodeconfirm",
            CalPayRollTaskCalHelper.getCalTaskConfirmFormShowParamter(null, 1L).getFormId());
        assertEquals("hsas_caltaskconfirm",
            CalPayRollTaskCalHelper.getCalTaskConfirmFormShowParamter(null, 2L).getFormId());
        // The progress page carries the data list serialised as JSON under "params", which parses
        // back into a process VO with the record id and start time. The number of tasks goes under
        // "calTaskCount".
        Map<String, Object> data = new HashMap<>();
        data.put("calType", "1");
        data.put("calCount", 2);
        data.put("calRecordId", BASE + 46);
        data.put("calTaskId", taskId);
        data.put("calTaskName", "Task A");
        data.put("starttime", new Date(1704103200000L));
        FormShowParameter page = CalPayRollTaskCalHelper.getCalProcessPage("hsas_calprocess",
            Collections.singletonList(data), "trace1", "root1");
        CalPayRollTaskProcessVO process = JSON.parseObject((String) page.getCustomParam("params"),
            CalPayRollTaskProcessVO.class);
        assertEquals(Long.valueOf(BASE + 46), process.getCalProcessVOs().get(0).getCalRecordId());
        assertEquals(new Date(1704103200000L), process.getStartTime());
        assertEquals(1, (int) page.getCustomParam("calTaskCount"));

        // The progress cache key is "process" + trace id + task id, here "processtrace1" + taskId.
        // Clearing with a context of trace1 that holds this task is expected to remove it.
        SWCAppCache.get("SWC_PAYROLL_TASK").put("processtrace1" + taskId, "50");
        CalPayRollTask calTask = task(taskId, BASE + 47, Collections.<Long>emptyList());
        CalPayRollTaskCalHelper.clearProcessCache(new CalPayRollTaskContext("trace1",
            Collections.singletonList(calTask), Collections.<CalPayRollTask>emptyList()));
        assertNull(SWCAppCache.get("SWC_PAYROLL_TASK").get("processtrace1" + taskId, String.class));
    }

    /**
     * Task B has two uncalculated persons, and only the second is selected in the "billlistap"
     * list. The refresh progress form is expected to carry the task name and a client job JSON
     * with caption and task class name. The person count is then expected to be 2, which counts
     * every person of the task, not just the selected one.
     */
    @Test
    void calPersonListRefreshesTheSelectedPersonsAndCountsByDataRule() {
        long taskId = BASE + 50;
        DynamicObject taskObj = obj("hsas_calpayrolltask", taskId);
        taskObj.set("name", "Task B");
        EntityStore.save(taskObj);
        long first = listPerson(BASE + 51, taskId, CalStateEnum.UNCAL, 0L, null);
        long second = listPerson(BASE + 52, taskId, CalStateEnum.UNCAL, 0L, null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("payrolltaskdataid", taskId);
        FormView view = new FormView(parameter, null);
        BillList list = new BillList("billlistap");
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(second));
        list.setSelectedRows(selected);
        view.addControl(list);

        CalPersonListHelper.showGetRefreshProgress("1", view);

        FormShowParameter progress = view.getShownForms().get(0);
        assertEquals("hsas_calgetrefreshprog", progress.getFormId());
        assertEquals("Task B", progress.getCustomParam("calTaskName"));
        JSONObject jobForm = JSON.parseObject((String) progress.getCustomParam("sch_clientjobinfo"));
        assertEquals("获取更新内容_Task B", jobForm.getString("caption"));
        assertEquals("kd.swc.hsas.formplugin.task.CalGetRefreshListBallTask",
            jobForm.getJSONObject("jobInfo").getString("taskClassname"));

        CalPersonListHelper.updatePersonCount(taskId);
        assertEquals(2, EntityStore.find("hsas_calpayrolltask", taskId).getInt("calpersoncount"));
        // The data rule property allows only the first id; the second id and the unsaved BASE+59
        // are expected to be dropped.
        System.setProperty("swc.datarule.hsas_calperson", "id:" + first);
        try {
            assertEquals(Collections.singleton(first), CalPersonListHelper.getFitDataRuleIds(1L, "hsas",
                "hsas_calperson", "47150e89000000ac", Arrays.asList(first, second, BASE + 59)));
        } finally {
            System.clearProperty("swc.datarule.hsas_calperson");
        }
    }

    /**
     * Colour BASE+60 is saved and passed to synEntryForListOp as its last argument. The four field
     * configs are expected to lead the entry list as salary file number (sort 1), person name,
     * employee number, then cal status, each with sort 0.
     */
    @Test
    void nameListViewStartsWithTheFixedColumnsAndFollowsTheFieldConfig() {
        DynamicObject black = obj("hsas_calcolor", BASE + 60);
        black.set("number", "#333333");
        EntityStore.save(black);
        fieldCfg(BASE + 61, "hsas_employee", "empnumber");
        fieldCfg(BASE + 62, "hsas_calperson", "calstatus");
        fieldCfg(BASE + 63, "hsas_salaryfile", "number");
        fieldCfg(BASE + 64, "hsas_personhr", "name");
        CalNameListViewHelper helper = new CalNameListViewHelper();

        List<String> keys = new ArrayList<>();
        for (CalNameListViewEntryInfo info : helper.getEntryList()) {
            keys.add(info.getSourceKey() + "." + info.getFieldKey() + ":" + info.getSort());
        }
        // The fixed columns first, the first of them sorted; then the cal person's own fields.
        assertEquals(Arrays.asList("hsas_salaryfile.number:1", "hsas_personhr.name:0", "hsas_employee.empnumber:0",
            "hsas_calperson.calstatus:0"), keys.subList(0, 4));

        // The entry holds a calstatus row, whose config BASE+62 exists, and a "removed" row with
        // no config. The change is expected to report the "removed" row under "del" while it stays
        // in the collection. It appends the number config as the third row with seq 3.
        DynamicObjectCollection entry = new DynamicObjectCollection();
        DynamicObject kept = entry.addNew();
        kept.set("sourcekey", "hsas_calperson");
        kept.set("fieldkey", "calstatus");
        DynamicObject gone = entry.addNew();
        gone.set("sourcekey", "hsas_calperson");
        gone.set("fieldkey", "removed");
        DynamicObject[] cfgs = new SWCDataServiceHelper("hsbs_callistfieldcfg").query("name,number,perruleobj.number",
            new QFilter[] {new QFilter("id", "in", Arrays.asList(BASE + 62, BASE + 63))});
        Map<String, List<DynamicObject>> changes = helper.synEntryForListOp("change", entry, cfgs, BASE + 60);
        assertEquals(Collections.singletonList(gone), changes.get("del"));
        assertEquals(3, entry.size());
        assertEquals("number", entry.get(2).getString("fieldkey"));
        assertEquals(3, entry.get(2).getInt("seq"));
    }

    /**
     * Saves a field config marked "1" for use by view schemes. Its source object uses id+100 and
     * takes the source entity key as number and name.
     */
    private static void fieldCfg(long id, String source, String number) {
        DynamicObject sourceObj = obj("hsbs_perruleobj", id + 100);
        sourceObj.set("number", source);
        sourceObj.set("name", source);
        DynamicObject cfg = obj("hsbs_callistfieldcfg", id);
        cfg.set("isusedbyviewsch", "1");
        cfg.set("perruleobj", sourceObj);
        cfg.set("number", number);
        cfg.set("name", source + "." + number);
        EntityStore.save(cfg);
    }

    /**
     * Saves a list person with the given state code, main id and on-hold status; the filter test
     * varies the last two.
     */
    private static long listPerson(long id, long taskId, CalStateEnum state, long mainId, String onHoldStatus) {
        DynamicObject person = obj("hsas_calperson", id);
        person.set("caltask", obj("hsas_calpayrolltask", taskId));
        person.set("calstatus", state.getCode());
        person.set("calmainid", mainId);
        person.set("onholdstatus", onHoldStatus);
        EntityStore.save(person);
        return id;
    }

    /**
     * Builds a cal person whose salary file holds the pay status, an employee numbered "E"+id and
     * named "Emp"+id, and HR person id+300. That HR person is saved on its own with personindexid
     * id+400.
     */
    private static long certPerson(long id, String payStatus) {
        DynamicObject employee = obj("hsas_employee", id + 100);
        employee.set("empnumber", "E" + id);
        employee.set("showname", "Emp" + id);
        DynamicObject file = obj("hsas_salaryfile", id + 200);
        file.set("person", obj("hsas_personhr", id + 300));
        file.set("paystatus", payStatus);
        file.set("employee", employee);
        DynamicObject person = obj("hsas_calperson", id);
        person.set("salaryfile", file);
        EntityStore.save(person);
        DynamicObject personHr = obj("hsas_personhr", id + 300);
        personHr.set("personindexid", id + 400);
        EntityStore.save(personHr);
        return id;
    }

    /**
     * Saves a person in the given state with its own salary file id+100.
     */
    private static long person(long id, long taskId, CalStateEnum state) {
        DynamicObject person = obj("hsas_calperson", id);
        person.set("caltask", obj("hsas_calpayrolltask", taskId));
        person.set("calstatus", state.getCode());
        person.set("salaryfile", obj("hsas_salaryfile", id + 100));
        EntityStore.save(person);
        return id;
    }

    /**
     * Builds an unsaved task. Its operation parameters carry the rule version id, calculation type
     * "1", the period bounds and an item count of 3.
     */
    private static CalPayRollTask task(long taskId, long ruleV, List<Long> persons) {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(taskId);
        task.setName("Task " + taskId);
        task.setCalPersons(persons);
        Map<String, String> param = new HashMap<>();
        param.put("calRuleHisId", String.valueOf(ruleV));
        param.put("calType", "1");
        param.put("startdate", "2024-01-01");
        param.put("enddate", "2024-01-31");
        param.put("salaryItemCount", "3");
        task.setOperationParam(param);
        return task;
    }

    /**
     * Collects the data type of every stored version row that has this version number, sorted so
     * the comparison does not depend on store order.
     */
    private static List<String> versionTypes(String versionNo) {
        List<String> types = new ArrayList<>();
        for (DynamicObject row : EntityStore.list("hsas_calversion")) {
            if (versionNo.equals(row.getString("calversionno"))) {
                types.add(row.getString("datatype"));
            }
        }
        Collections.sort(types);
        return types;
    }

    /**
     * Makes a formula version of formula boid, numbered "F"+boid. It depends on grade "G"+BASE,
     * the unique code the first test gives the grade.
     */
    private static DynamicObject formulaVersion(long id, long boid, String name, Date bsed) {
        DynamicObject formula = version("hsas_formula", id, bsed);
        formula.set("boid", boid);
        formula.set("number", "F" + boid);
        formula.set("name", name);
        formula.set("dependondatagrade", "G" + BASE);
        return formula;
    }

    /**
     * Fills the fields shared by formula and grade versions: the given start date, a fixed end
     * date, data status "1" and iscurrentversion "0".
     */
    private static DynamicObject version(String entity, long id, Date bsed) {
        DynamicObject version = obj(entity, id);
        version.set("bsed", bsed);
        version.set("bsled", new Date(4102444800000L));
        version.set("datastatus", "1");
        version.set("iscurrentversion", "0");
        return version;
    }

    /**
     * Builds an unsaved object of the entity carrying only its id.
     */
    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
