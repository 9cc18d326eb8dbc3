/*
 * Saves result-cover operation log objects to hsas_resultcoveroplog from a worker thread, under
 * the request context of the thread that built the task. The context is read in a field
 * initialiser, which runs inside the constructor, so it is the creator's context and not the pool
 * thread's.
 */
package kd.swc.hsas.business.cal.thread;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 保存结果覆盖的操作日志（hsas_resultcoveroplog）
 */
public class CalResultCoverOperateLogSaveTask implements Runnable {

    private static final Log logger = LogFactory.getLog(CalResultCoverOperateLogSaveTask.class);

    /**
     * May be null or empty, and run then saves nothing.
     */
    private final List<DynamicObject> coverLogDataList;

    /**
     * 创建任务的请求上下文，在线程中装入
     */
    private final RequestContext requestContext = RequestContext.get();

    /**
     * @param coverLogDataList 操作日志
     */
    public CalResultCoverOperateLogSaveTask(List<DynamicObject> coverLogDataList) {
        this.coverLogDataList = coverLogDataList;
    }

    @Override
    public void run() {
        // Installs the creator's context on this thread before the list is checked or any platform
        // call is made.
        RequestContext.copyAndSet(requestContext);
        if (coverLogDataList == null || coverLogDataList.isEmpty()) {
            return;
        }
        long start = System.currentTimeMillis();
        // Saves all logs in one call as an array, and the elapsed time logged below covers only
        // this save.
        new SWCDataServiceHelper("hsas_resultcoveroplog").save(coverLogDataList.toArray(new DynamicObject[0]));
        logger.info("CalResultCoverOperateLogSaveTask saved {} logs, cost {} ms", coverLogDataList.size(),
            System.currentTimeMillis() - start);
    }
}
