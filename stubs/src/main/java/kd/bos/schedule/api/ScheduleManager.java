// Stand-in for the host platform's schedule manager; schedules are sch_schedule objects in the store.
package kd.bos.schedule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.EntityStore;

/**
 * 调度管理：调度计划是 sch_schedule 的对象（status 为 "1" 时启用，job 为所执行的作业）。
 * 管理器记下它所调度的计划（计划 id 到作业 id）；计划或作业改动、删除后由调用方通知它。
 */
public class ScheduleManager {

    private static final Log LOGGER = LogFactory.getLog(ScheduleManager.class);

    private static final String ENTITY = "sch_schedule";

    /**
     * Plans here are only recorded in this map, and nothing runs a job at its planned times,
     * unlike the platform's scheduler, which fires the job of each enabled plan on its schedule.
     */
    private static final Map<String, String> SCHEDULED = new ConcurrentHashMap<>();

    /**
     * 启用计划：存储中的计划置为启用并纳入调度。
     */
    public void enableSchedule(String scheduleId) {
        DynamicObject stored = EntityStore.find(ENTITY, scheduleId);
        if (stored != null) {
            DynamicObject schedule = EntityStore.copy(stored, false);
            schedule.set("status", "1");
            EntityStore.save(schedule);
        }
        afterUpdateSchedule(scheduleId);
    }

    /**
     * 计划改动后按存储中的计划重新调度：启用的计划纳入调度，其他的（或已不在存储中的）移出。
     */
    public void afterUpdateSchedule(String scheduleId) {
        DynamicObject stored = EntityStore.find(ENTITY, scheduleId);
        if (stored != null && "1".equals(stored.getString("status"))) {
            Object job = stored.get("job");
            SCHEDULED.put(scheduleId, String.valueOf(job instanceof DynamicObject ? ((DynamicObject) job).getPkValue() : job));
            LOGGER.info("schedule {} scheduled, job {}", scheduleId, SCHEDULED.get(scheduleId));
        } else {
            afterDeleteSchedule(scheduleId);
        }
    }

    /**
     * 计划删除后移出调度。
     */
    public void afterDeleteSchedule(String scheduleId) {
        if (SCHEDULED.remove(scheduleId) != null) {
            LOGGER.info("schedule {} unscheduled", scheduleId);
        }
    }

    /**
     * 作业删除后，执行它的计划都移出调度。
     */
    public void afterDeleteJob(String jobId) {
        SCHEDULED.entrySet().removeIf(plan -> plan.getValue().equals(jobId));
        LOGGER.info("job {} deleted", jobId);
    }
}
