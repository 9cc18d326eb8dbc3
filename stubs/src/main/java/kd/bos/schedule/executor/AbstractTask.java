// Stand-in for the host platform's schedule task base class.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 作业的任务类：作业派发后以作业的参数执行。
 */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);
}
