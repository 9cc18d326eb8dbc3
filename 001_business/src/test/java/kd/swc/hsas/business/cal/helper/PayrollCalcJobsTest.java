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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * Running a payroll calculation: the calculation version (created once, new formula versions ask
 * for confirmation), the licence check of the persons, and the calculation run and its cancel.
 */
class PayrollCalcJobsTest {

    private static final long BASE = 719_000L;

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

        DynamicObject stored = EntityStore.copy(EntityStore.find("hsas_calpayrolltask", taskId), false);
        stored.set("calversionno", versionNo);
        EntityStore.save(stored);
        assertNull(CalHelper.initCalFormulaGradeInfo(task, new HashMap<>()));
        // A newer version of the formula inside the period.
        EntityStore.save(formulaVersion(BASE + 6, BASE + 3, "Formula A2", new Date(1704153600000L)));
        assertEquals("有如下计算元素产生新版本，是否应用新版本参与计算。计算公式：Formula A2",
            CalHelper.initCalFormulaGradeInfo(task, new HashMap<>()));
    }

    @Test
    void calculationMovesSelectedPersonsToCalculatingAndCanBeCancelledOnce() throws Exception {
        long taskId = BASE + 20;
        DynamicObject taskObj = obj("hsas_calpayrolltask", taskId);
        taskObj.set("calrulev", obj("hsas_calrule", BASE + 21));
        EntityStore.save(taskObj);
        long uncal = person(BASE + 22, taskId, CalStateEnum.UNCAL);
        long caled = person(BASE + 23, taskId, CalStateEnum.ALL_CALED);
        long audited = person(BASE + 24, taskId, CalStateEnum.AUDIT);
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
        assertTrue(service.cancelCal(recordId, taskId).isEmpty());
        assertTrue(SWCAppCache.get("SWC_CAL_" + recordId).get("isCancel_" + recordId, Boolean.class));
        for (DynamicObject request : EntityStore.list("hsbp_calrequest")) {
            if (request.getLong("calrecord") == recordId) {
                assertEquals("4", request.getString("status"));
            }
        }
        assertEquals("终止失败，对于同一个计算请求5分钟内仅允许终止一次。", service.cancelCal(recordId, taskId).get("msg"));

        CalHelper.cacheAndUpdateCalPersonStatus(Arrays.asList(uncal, caled), recordId);
        assertEquals(CalStateEnum.CANCELCALING.getCode(),
            EntityStore.find("hsas_calperson", uncal).getString("calstatus"));
        Map<?, ?> recover = SWCAppCache.get("SWC_CAL_" + recordId).get("RECOVER_CALSTATUS_" + recordId, Map.class);
        assertEquals(CalStateEnum.CALING.getCode(), recover.get(uncal));
    }

    @Test
    void personsWithoutLicenceAreRefusedUnlessTheirPayIsStopped() {
        String groupKey = "hr.cert.group./UHMBBGZQ65X.hsas_calpayrolltask";
        System.setProperty(groupKey, "G" + BASE);
        System.setProperty("hr.cert.count.G" + BASE, "5");
        try {
            long licensed = certPerson(BASE + 30, "1", true);
            long unlicensed = certPerson(BASE + 31, "1", false);
            long stopped = certPerson(BASE + 32, "0", false);
            CalPayRollTask taxTask = task(BASE + 33, BASE + 34, Arrays.asList(licensed, stopped));
            taxTask.setOpenTaxCal("1");
            taxTask.setCountryId(BASE + 35);

            Map<String, Object> refused = CalHelper.checkCert(Arrays.asList(licensed, unlicensed),
                Collections.singletonList(task(BASE + 33, BASE + 34, Arrays.asList(licensed, unlicensed))));
            assertEquals(Boolean.FALSE, refused.get("success"));
            assertEquals("Emp" + (BASE + 31) + "（E" + (BASE + 31) + "）：G" + BASE
                + "许可校验异常，无法计算，请联系系统管理员确认许可信息。", refused.get("msg"));

            Map<String, Object> passed = CalHelper.checkCert(Arrays.asList(licensed, stopped),
                Collections.singletonList(taxTask));
            assertEquals(Boolean.TRUE, passed.get("success"));
            // Persons without a tax file are left for the calculation's pre-check.
            assertEquals(Arrays.asList(licensed, stopped), SWCAppCache.get("caltask_notaxfile_" + (BASE + 33))
                .get("noTaxFileList", List.class));
        } finally {
            System.clearProperty(groupKey);
            System.clearProperty("hr.cert.count.G" + BASE);
        }
    }

    private static long certPerson(long id, String payStatus, boolean licensed) {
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
        if (licensed) {
            DynamicObject detail = obj("hbp_certdetail", id + 500);
            detail.set("groupid", "G" + BASE);
            detail.set("pid", id + 400);
            EntityStore.save(detail);
        }
        return id;
    }

    private static long person(long id, long taskId, CalStateEnum state) {
        DynamicObject person = obj("hsas_calperson", id);
        person.set("caltask", obj("hsas_calpayrolltask", taskId));
        person.set("calstatus", state.getCode());
        person.set("salaryfile", obj("hsas_salaryfile", id + 100));
        EntityStore.save(person);
        return id;
    }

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

    private static DynamicObject formulaVersion(long id, long boid, String name, Date bsed) {
        DynamicObject formula = version("hsas_formula", id, bsed);
        formula.set("boid", boid);
        formula.set("number", "F" + boid);
        formula.set("name", name);
        formula.set("dependondatagrade", "G" + BASE);
        return formula;
    }

    private static DynamicObject version(String entity, long id, Date bsed) {
        DynamicObject version = obj(entity, id);
        version.set("bsed", bsed);
        version.set("bsled", new Date(4102444800000L));
        version.set("datastatus", "1");
        version.set("iscurrentversion", "0");
        return version;
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
