/*
 * Carries one export task's progress between the export code and whoever reads the cache region.
 * TaskUtil.addTaskInfoToCache sets taskId, total, complete and progress and then stores the
 * object, leaving url as it already was. Primitive counters default to 0.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * 一次引出任务的进度，放在应用缓存中：总条数、已完成条数、完成百分比与文件地址（完成后才有）。
 */
public class CalTableExportProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 引出任务 */
    private String taskId;

    /** 总条数 */
    private int total;

    /** 已完成条数 */
    private int complete;

    /** 完成百分比，保留两位小数 */
    private double progress;

    /** 文件地址 */
    private String url;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Stored as given; no rounding to two decimals happens here.
     */
    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Stays null until set; TaskUtil leaves it untouched.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
