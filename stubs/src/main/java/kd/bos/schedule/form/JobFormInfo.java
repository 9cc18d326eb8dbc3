// Stand-in for the host platform's job progress-form information.
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * 带进度界面的作业：作业本身和进度界面的标题、所在页面、关闭回调等。
 */
public class JobFormInfo {

    private final JobInfo jobInfo;
    private String caption;
    private String rootPageId;
    private String parentPageId;
    private String clickClassName;
    private boolean canBackground;
    private CloseCallBack closeCallBack;
    private Map<String, Object> params;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
