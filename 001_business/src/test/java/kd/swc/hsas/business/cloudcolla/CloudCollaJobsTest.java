package kd.swc.hsas.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * Cloud collaboration jobs: a collaboration rule run on the rule engine with the inputs of the
 * external system, and the salary files a collaboration inserts, then relates to work roles and
 * gives pay dates.
 */
class CloudCollaJobsTest {

    private static final long BASE = 7_910_000L;

    /**
     * The rule names one of the scene's two policies; the input is a list of employees, and the
     * policy's condition is met by the second of them.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aCollaborationRuleGetsOnlyTheResultOfItsPolicyFromListInputs() {
        SaveServiceHelper.save(new DynamicObject[] {obj("brm_scene", BASE + 1, "number", "COLLA-S"),
            obj("bos_org", BASE + 2, "number", "COLLA-BU")});
        long named = policy("hsas_employee.empnumber", "E2", "{\"field\":\"payrollgroup\",\"value\":\"" + (BASE + 9) + "\"}");
        policy("hsas_employee.empnumber", "E1", "{\"field\":\"paystartdate\",\"value\":\"2024-03-01\",\"fieldType\":\"date\"}");
        DynamicObject collaRule = obj("hsas_payrollactg", BASE + 3, "scene", obj("brm_scene", BASE + 1, "number", "COLLA-S"));
        collaRule.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("fieldrulesubentryentity")
            .addNew().set("frpolicy", named);
        SaveServiceHelper.save(new DynamicObject[] {collaRule});
        Map<String, List<Object>> inputs = new HashMap<>(2);
        inputs.put("hsas_employee", Arrays.asList(obj("hsas_employee", BASE + 4, "empnumber", "E1"),
            obj("hsas_employee", BASE + 5, "empnumber", "E2")));
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("orgId", BASE + 2);
        paramMap.put("buNumber", "COLLA-BU");
        paramMap.put("flowType", "1");
        Map<String, Object> param = new HashMap<>(4);
        param.put("convertedApiResult", inputs);
        param.put("paramMap", paramMap);
        param.put("collaRuleIds", Collections.singletonList(BASE + 3));

        Map<String, Object> result = HSASCloudCollaHelper.getInstance().callCollaRule(param);

        Map<String, Object> ruleResult = (Map<String, Object>) ((Map<String, Object>) result.get("data"))
            .get(String.valueOf(BASE + 3));
        assertEquals(Boolean.TRUE, ruleResult.get("success"));
        assertEquals(Collections.singletonMap("payrollgroup", String.valueOf(BASE + 9)), ruleResult.get("data"));

        Map<String, Object> task = new HashMap<>(4);
        task.put("payRollActGrpId", BASE + 3);
        task.put("centerEntId", BASE + 6);
        task.put("stopAfterFail", Boolean.TRUE);
        paramMap.put("convertedApiResult", inputs);
        paramMap.put("taskCenterEntryData", Collections.singletonList(task));
        Map<String, Object> executed = HSASCloudCollaExecuteHelper.getInstance().executeCloudCollaTask(paramMap).get(BASE + 6);
        List<Map<String, Object>> policyResults = (List<Map<String, Object>>) ((Map<String, Object>) executed.get("data"))
            .get("policyResults");
        assertEquals(1, policyResults.size());
        assertEquals(String.valueOf(named), policyResults.get(0).get("policyId"));
    }

    /**
     * Two inserted files are found as current audited versions, related to their work roles, and
     * then take their pay dates.
     */
    @Test
    void insertedSalaryFilesTakeTheirPayDates() {
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        List<DynamicObject> files = Arrays.asList(file(1), file(2));
        List<String> errorLog = new ArrayList<>();
        helper.insertSalaryData(files, errorLog);

        List<CollaSalaryFileDataEntity> items = new ArrayList<>(2);
        for (int n = 1; n <= 2; n++) {
            CollaSalaryFileDataEntity item = new CollaSalaryFileDataEntity();
            item.setSalaryFile(files.get(n - 1));
            item.setExistSalaryFile(helper.getSalaryFileByPayRollGroupAndEmployee(BASE + 20, BASE + 20 + n));
            item.setDepEmp(obj("hsas_depemp", BASE + 30 + n));
            item.setDepEmpId(BASE + 30 + n);
            item.setPayStartDate(date(2024, 4, n));
            items.add(item);
        }
        helper.addOrgTeamSalaryData(items, errorLog);
        helper.updatePayDateSalaryData(items, errorLog);

        assertEquals(Collections.emptyList(), errorLog);
        for (int n = 1; n <= 2; n++) {
            DynamicObject relation = SalaryFileEmpPosOrgRelHelper.getEmpPosOrgRelByEmployeeId(
                Collections.singleton(files.get(n - 1).getLong("id")))[0];
            assertEquals(date(2024, 4, n), relation.getDynamicObjectCollection("entryentity").get(0).getDate("paystartdate"));
        }
    }

    private static long policy(String param, String value, String result) {
        Map<String, Object> rule = new HashMap<>(4);
        rule.put("filtercondition", "{\"conditionList\":[{\"name\":\"c1\",\"param\":\"" + param
            + "\",\"operators\":\"==\",\"value\":\"" + value + "\"}]}");
        rule.put("filterresult", "{\"resultList\":[" + result + "]}");
        Map<String, Object> bu = new HashMap<>(2);
        bu.put("entitybu", BASE + 2);
        Map<String, Object> policy = new HashMap<>(8);
        policy.put("scene", BASE + 1);
        policy.put("enable", "1");
        policy.put("entryrulelist", Collections.singletonList(rule));
        policy.put("entrybulist", Collections.singletonList(bu));
        Map<String, Object> added = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService",
            "batchAddPolicy", new Object[] {Collections.singletonList(policy)});
        return (Long) ((List<Map<String, Object>>) added.get("policyResults")).get(0).get("policyId");
    }

    /** A new file of employee BASE+20+n in payroll group BASE+20; insertSalaryData gives it its id. */
    private static DynamicObject file(int n) {
        return obj("hsas_salaryfile", 0L, "employee", BASE + 20 + n, "depemp", BASE + 30 + n,
            "payrollgroup", BASE + 20, "enable", "1", "bsed", date(2024, 3, 1), "status", "A");
    }

    private static DynamicObject obj(String entity, long id, Object... keyValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
