package kd.swc.hsas.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 按核算任务新建模板定时新建薪资核算任务
 * <p>
 * The job of a template's schedule runs this task with the parameter calTaskTplId (the template's
 * boid). An audited ("C") and enabled template gets one new payroll task for the period of its
 * scene's period type that contains the run date: the payroll group version and the group-scene
 * settings current on that date, the scene's calculation rule version for the period end, and the
 * name nameprefix + namebody + namesuffix (the default "group-scene-period" name stands for an
 * empty namebody). The task is created and checked by {@link PayRollTaskService#addPayrollTask};
 * persons are added when the template asks for it. Anything missing ends the run with a log entry
 * and no task.
 */
public class CalTaskNewSheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalTaskNewSheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Object tplIdObj = map.get("calTaskTplId");
        // A missing or blank id ends the run. A non-numeric id makes the parse below throw.
        if (tplIdObj == null || SWCStringUtils.isEmpty(String.valueOf(tplIdObj).trim())) {
            logger.error("CalTaskNewSheduleTask: no calTaskTplId");
            return;
        }
        long tplId = Long.parseLong(String.valueOf(tplIdObj).trim());
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(tplId);
        // Only an audited, enabled template creates a task. Otherwise the run only logs.
        if (tpl == null || !"C".equals(tpl.getString("status")) || !"1".equals(tpl.getString("enable"))) {
            logger.info("CalTaskNewSheduleTask: template {} is missing, not audited or disabled", tplId);
            return;
        }
        // The run time is the reference date for the group version, the settings and the period.
        DynamicObject srcTask = buildSourceTask(tpl, new Date());
        if (srcTask == null) {
            return;
        }
        PayRollTaskService service = PayRollTaskService.createInstance();
        Map<String, String> result = service.addPayrollTask(srcTask);
        String taskId = result.get("id");
        // addPayrollTask reports failure by returning no "id". Its whole result is logged so the
        // reason is kept.
        if (taskId == null) {
            logger.error("CalTaskNewSheduleTask: task of template {} not created: {}", tplId, result);
            return;
        }
        logger.info("CalTaskNewSheduleTask: template {} created task {} {}", tplId, taskId, result.get("name"));
        // Persons can be added only once the task exists, so this step comes after creation.
        if (srcTask.getBoolean("isautoaddperson")) {
            service.autoAddCalPerson(Long.valueOf(taskId));
        }
    }

    /**
     * 按模板与日期组装新任务的来源数据；缺少核算组版本、核算组方案、期间或计算规则版本时为 null
     */
    private DynamicObject buildSourceTask(DynamicObject tpl, Date date) {
        long tplId = tpl.getLong("id");
        long groupId = tpl.getLong("payrollgrp.id");
        long sceneId = tpl.getLong("payrollscene.id");
        Long groupVId = PayRollTaskHelper.queryCurrentTimePayRollGrpVId(groupId, date);
        if (groupVId == null) {
            logger.info("CalTaskNewSheduleTask: template {} has no payroll group version on {}", tplId, date);
            return null;
        }
        QFilter grpScFilter = new QFilter("payrollgroupv", "=", groupVId);
        grpScFilter.and("payrollscene", "=", sceneId);
        DynamicObject grpSc = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOne("id", new QFilter[] {grpScFilter});
        Map<String, Long> detail =
            grpSc == null ? null : PayRollTaskHelper.querySceneAndGroupDetailInfoMap(grpSc.getLong("id"));
        // The scene id is only in the map when the whole setting is usable and the scene enabled.
        if (detail == null || detail.get("payrollscene") == null) {
            logger.info("CalTaskNewSheduleTask: template {} has no usable payroll scene setting", tplId);
            return null;
        }
        QFilter periodFilter = new QFilter("periodtypeid", "=", detail.get("periodtype"));
        periodFilter.and("startdate", "<=", date);
        periodFilter.and("enddate", ">=", date);
        periodFilter.and("status", "=", "C");
        periodFilter.and("enable", "=", "1");
        DynamicObject[] periods = new SWCDataServiceHelper("hsbs_calperiod").query(new QFilter[] {periodFilter});
        if (periods.length == 0) {
            logger.info("CalTaskNewSheduleTask: template {} has no period on {}", tplId, date);
            return null;
        }
        // The first period the query returns is used.
        DynamicObject period = periods[0];
        Long calRuleId = detail.get("calrule");
        DynamicObject[] calRuleVs = calRuleId == null ? new DynamicObject[0]
            : PayRollTaskHelper.queryCalRuleVersionArr(calRuleId, period.getDate("enddate"));
        if (calRuleVs.length == 0) {
            logger.info("CalTaskNewSheduleTask: template {} has no calculation rule version", tplId);
            return null;
        }

        DynamicObject srcTask = new SWCDataServiceHelper("hsas_calpayrolltask").generateEmptyDynamicObject();
        srcTask.set("payrollgroup", load("hsas_payrollgrp", groupId));
        // The group version is a row of the same entity as the group, loaded by its version id.
        srcTask.set("payrollgroupv", load("hsas_payrollgrp", groupVId));
        srcTask.set("payrollscene", load("hsas_payrollscene", sceneId));
        srcTask.set("payrollscenev", load("hsas_payrollscene", detail.get("payrollscenev")));
        Long calListViewVId = detail.get("callistviewv");
        // A missing or zero list-view version leaves the field empty.
        srcTask.set("callistviewv", calListViewVId == null || calListViewVId == 0L ? null
            : load("hsas_callistview", calListViewVId));
        srcTask.set("period", period);
        srcTask.set("calrulev", load("hsas_calrule", calRuleVs[0].getLong("id")));
        String taskType = tpl.getString("tasktype");
        // An empty task type defaults to "1".
        srcTask.set("tasktype", SWCStringUtils.isEmpty(taskType) ? "1" : taskType);
        srcTask.set("isautoaddperson", tpl.getBoolean("isautoaddperson"));
        srcTask.set("description", tpl.getString("description"));
        String nameBody = tpl.getString("namebody");
        if (SWCStringUtils.isEmpty(nameBody)) {
            // The default name is built from srcTask, so all other fields must be set before this
            // line.
            nameBody = PayRollTaskService.createInstance().getCalPayRollTaskDefaultName(srcTask);
        }
        // Missing prefix or suffix counts as empty. For example, prefix "A-", body "B" and no
        // suffix give "A-B".
        srcTask.set("name", nullToEmpty(tpl.getString("nameprefix")) + nameBody
            + nullToEmpty(tpl.getString("namesuffix")));
        return srcTask;
    }

    private static DynamicObject load(String entityName, Long id) {
        return new SWCDataServiceHelper(entityName).queryOne(id);
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
