/*
 * Publishes export progress: it fills in a progress object and stores it in the shared application
 * cache under the task id, where any reader of that region can fetch it.
 */
package kd.swc.hsas.common.utils;

import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 后台引出任务的进度：写在应用缓存的 {@link #TASK_CACHE_REGION} 区域中，键为任务标识，供查看进度的页面读取。
 */
public final class TaskUtil {

    /** 引出任务进度所在的缓存区域 */
    public static final String TASK_CACHE_REGION = "hsas_exporttask";

    private TaskUtil() {
    }

    /**
     * 记下任务的总条数、完成百分比与已完成条数，并把进度（含已有的文件地址）写入缓存。
     */
    public static void addTaskInfoToCache(CalTableExportProgressInfo progressInfo, int total, double progress,
        int complete, String taskId) {
        progressInfo.setTaskId(taskId);
        progressInfo.setTotal(total);
        progressInfo.setProgress(progress);
        progressInfo.setComplete(complete);
        // Putting under the same taskId replaces the earlier entry, so the cache holds only the
        // latest progress per task.
        SWCAppCache.get(TASK_CACHE_REGION).put(taskId, progressInfo);
    }
}
