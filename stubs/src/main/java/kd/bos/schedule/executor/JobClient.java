// Stand-in for the host platform's job dispatcher: runs a dispatched job in this process.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

/**
 * 作业派发：按类名创建作业的任务类，在调用线程上以作业的参数执行它。
 * 与平台一样，任务的失败不抛给派发方，只记入日志。
 */
public class JobClient {

    private static final Log LOGGER = LogFactory.getLog(JobClient.class);

    private JobClient() {
    }

    /**
     * 派发作业并执行。
     *
     * @return 作业是否执行成功
     */
    public static boolean dispatch(JobInfo job) {
        LOGGER.info("dispatch job {} ({}), task {}", job.getId(), job.getName(), job.getTaskClassname());
        Map<String, Object> params = job.getParams() == null ? new HashMap<>(0) : new HashMap<>(job.getParams());
        try {
            // The task runs at once on the calling thread and the call waits for it, unlike the
            // platform, which hands the job to the schedule service and does not run it inside the
            // dispatch call.
            Object task = Class.forName(job.getTaskClassname()).newInstance();
            if (task instanceof AbstractTask) {
                ((AbstractTask) task).execute(RequestContext.get(), params);
            } else if (task instanceof Runnable) {
                ((Runnable) task).run();
            } else {
                throw new IllegalArgumentException(job.getTaskClassname() + " is not a task class");
            }
            LOGGER.info("job {} finished", job.getId());
            return true;
        } catch (Exception | LinkageError e) {
            LOGGER.error("job " + job.getId() + " failed", e);
            return false;
        }
    }
}
