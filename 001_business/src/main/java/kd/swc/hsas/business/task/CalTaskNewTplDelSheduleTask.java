package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算任务新建模板保存失败后删除其调度计划
 * <p>
 * Dispatched by the template's save operation when it rolls back, with the parameters scheduleId,
 * calTaskNewTplId and entityId. The schedule was written in its own transaction before the save,
 * so it outlives the rollback. It is deleted, with its job, unless the stored template still
 * refers to it (a template saved earlier keeps its schedule).
 */
public class CalTaskNewTplDelSheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalTaskNewTplDelSheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        String scheduleId = map.get("scheduleId") == null ? null : String.valueOf(map.get("scheduleId"));
        // Without a schedule id there is nothing to delete.
        if (SWCStringUtils.isEmpty(scheduleId)) {
            return;
        }
        Object tplId = map.get("calTaskNewTplId");
        String entityId = (String) map.get("entityId");
        // Without both a template id and an entity id, the schedule is deleted without checking
        // the template.
        if (tplId != null && SWCStringUtils.isNotEmpty(entityId)) {
            DynamicObject tpl = new SWCDataServiceHelper(entityId).queryOriginalOne("id,schedule",
                Long.valueOf(String.valueOf(tplId)));
            // The schedule id is compared as a string with the template's schedule field.
            if (tpl != null && scheduleId.equals(tpl.getString("schedule"))) {
                logger.info("schedule {} is still used by template {}, kept", scheduleId, tplId);
                return;
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        DynamicObject schedule = helper.queryOriginalOne("id,job", scheduleId);
        // A schedule that is already gone ends the run, so a repeated dispatch does nothing.
        if (schedule == null) {
            return;
        }
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // The scheduler is told before each row is deleted. The job is handled only after its
        // schedule.
        scheduleManager.afterDeleteSchedule(scheduleId);
        helper.deleteOne(scheduleId);
        String jobId = schedule.getString("job");
        if (SWCStringUtils.isNotEmpty(jobId)) {
            scheduleManager.afterDeleteJob(jobId);
            new SWCDataServiceHelper("sch_job").deleteOne(jobId);
        }
        logger.info("schedule {} and job {} of template {} deleted", scheduleId, jobId, tplId);
    }
}
