// Stand-in for the host platform's parameters of a form to show.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/**
 * 打开表单的参数：表单标识、页面标识（创建时即生成）、上级与根页面、打开样式、状态、
 * 自定义参数、关闭回调等。
 */
public class FormShowParameter {

    private String formId;

    private String caption;

    private String appId;

    private String pageId = UUID.randomUUID().toString().replace("-", "");

    private String parentPageId;

    private String rootPageId;

    private OperationStatus status = OperationStatus.ADDNEW;

    private OpenStyle openStyle = new OpenStyle();

    private final Map<String, Object> customParams = new HashMap<>();

    private final Map<String, Object> clientParams = new HashMap<>();

    private CloseCallBack closeCallBack;

    private boolean sendToClient;

    private boolean showTitle = true;

    private boolean showFullScreen;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    /**
     * 自定义参数（可直接修改的映射）。
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * 以给出的参数替换全部自定义参数。
     */
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams.clear();
        this.customParams.putAll(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowFullScreen(boolean showFullScreen) {
        this.showFullScreen = showFullScreen;
    }
}
