package kd.swc.hsas.business.cal.thread;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 保存引入的结果覆盖数据
 * <p>
 * Task type "2" is the calculation result cover (hsas_calresultcoverdata); any other type is the
 * proration cover (hsas_proratecoverdata), the same split that the cover helpers use.
 */
public class CalResultCoverDataSaveTask implements Runnable {

    private static final Log logger = LogFactory.getLog(CalResultCoverDataSaveTask.class);

    private final List<DynamicObject> coverDataList;

    /**
     * 创建任务的请求上下文，在线程中装入
     */
    private final RequestContext requestContext = RequestContext.get();

    private final String taskType;

    /**
     * @param coverDataList 覆盖数据
     * @param taskType 覆盖类型："2" 计算结果覆盖，其余为分段结果覆盖
     */
    public CalResultCoverDataSaveTask(List<DynamicObject> coverDataList, String taskType) {
        this.coverDataList = coverDataList;
        this.taskType = taskType;
    }

    @Override
    public void run() {
        // Installed before the empty check, so the thread carries the creator's context even when
        // nothing is saved.
        RequestContext.copyAndSet(requestContext);
        // A null or empty list saves nothing and writes no log line.
        if (coverDataList == null || coverDataList.isEmpty()) {
            return;
        }
        long start = System.currentTimeMillis();
        // Only an exact "2" picks the result cover. A null or any other type saves into the
        // proration entity.
        String entityName = SWCStringUtils.equals("2", taskType) ? "hsas_calresultcoverdata" : "hsas_proratecoverdata";
        new SWCDataServiceHelper(entityName).save(coverDataList.toArray(new DynamicObject[0]));
        logger.info("CalResultCoverDataSaveTask saved {} rows of {}, cost {} ms", coverDataList.size(), entityName,
            System.currentTimeMillis() - start);
    }
}
