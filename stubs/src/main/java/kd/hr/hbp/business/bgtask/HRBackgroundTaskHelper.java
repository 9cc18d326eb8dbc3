// Replacement of the HR base library's background-task helper.
package kd.hr.hbp.business.bgtask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台任务：登记任务，接收任务进度反馈。进程内保存任务和最新进度，并写日志。
 */
public class HRBackgroundTaskHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBackgroundTaskHelper.class);

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    /** 任务ID -> 最新进度（0~100） */
    private final Map<String, Integer> progressOfTask = new ConcurrentHashMap<>(16);

    private HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 创建后台任务
     *
     * @param taskType 任务类型编码
     * @param name 任务名称
     * @param showProgress 是否显示进度
     * @param pageId 发起任务的页面ID
     * @param params 任务参数
     * @return 任务ID
     */
    public String createBaskgroundTask(String taskType, String name, boolean showProgress, String pageId,
            Map<String, Object> params) {
        String taskId = UUID.randomUUID().toString();
        progressOfTask.put(taskId, 0);
        LOGGER.info("background task {} created: type={}, name={}, page={}, showProgress={}, params={}", taskId,
            taskType, name, pageId, showProgress, params);
        return taskId;
    }

    /**
     * 反馈任务进度。进度限制在 0~100；未登记的任务（含 null）不记录，只写日志。
     *
     * @param taskId 任务ID
     * @param percent 进度百分比
     * @param desc 进度说明
     * @param customData 附加数据
     */
    public void feedbackProgress(String taskId, int percent, String desc, Map<String, Object> customData) {
        if (taskId == null || !progressOfTask.containsKey(taskId)) {
            LOGGER.info("progress {} of unknown background task {} ignored", percent, taskId);
            return;
        }
        int progress = Math.max(0, Math.min(100, percent));
        progressOfTask.put(taskId, progress);
        LOGGER.info("background task {} progress {}% {} {}", taskId, progress, desc, customData);
    }
}
