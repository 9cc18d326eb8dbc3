// Stand-in for the host platform's form view.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * 表单视图：一个页面的打开参数、数据模型、页面缓存、控件与服务，及它被要求向界面做的事
 * （显示消息、打开表单、设可见与可编辑、刷新控件、下载……）。
 */
public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    /**
     * 页面上标识为 key 的控件；没有时为 null。
     */
    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> serviceType);

    /**
     * 页面标识为 pageId 的已打开视图；没有时为 null。
     */
    IFormView getView(String pageId);

    IFormView getParentView();

    IFormView getMainView();

    String getEntityId();

    /**
     * 打开一个表单（或列表），作为本页面的下级页面。
     */
    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    void showFieldTip(FieldTip fieldTip);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /**
     * 设分录字段在某行的可编辑性。
     */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    /**
     * 把控件 key 的当前值送到界面。
     */
    void updateView(String key);

    /**
     * 以新的控件描述替换界面上的控件 key。
     */
    void updateControlMetadata(String key, Map<String, Object> config);

    /**
     * 把视图 view 待送往界面的动作一并送出。
     */
    void sendFormAction(IFormView view);

    void download(String url);

    void invokeOperation(String operateKey);

    void returnDataToParent(Object returnData);

    void close();
}
