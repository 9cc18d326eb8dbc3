// Stand-in for the host platform's form view.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;

/**
 * 表单视图：持有打开参数、数据模型、页面缓存、控件、插件和服务，创建时登记到 {@link SessionManager}。
 * <p>
 * 它被要求向界面做的事都记下来；调用方可读回其中的消息（按种类 {@link #MESSAGE}、{@link #ERROR}、{@link #TIP}、
 * {@link #SUCCESS}、{@link #CONFIRM}）、打开的表单、可见性和下载地址。
 * 打开的表单成为本页面的下级页面（列表参数得到列表视图），可按页面标识取到。
 * <p>
 * 页面有表单布局上的控件：数据模型实体（含分录）的每个字段一个字段控件（基础资料字段为基础资料控件），
 * 以及表单（未给出表单标识时为模型的实体）的 {@code metadata/<表单标识>.json} 中 "controls" 声明的其他控件，
 * 如 {@code "controls": [{"key": "pageone", "kind": "container"}]}；kind 为 container、treeview、
 * defaultresult。
 */
public class FormView implements IFormView {

    public static final String MESSAGE = "message";

    public static final String ERROR = "error";

    public static final String TIP = "tip";

    public static final String SUCCESS = "success";

    public static final String CONFIRM = "confirm";

    private static final String ROW_SEPARATOR = "#";

    /** 表单标识 -> 布局中声明的控件（key、kind），读取一次后缓存。 */
    private static final Map<String, List<String[]>> LAYOUT_CONTROLS = new ConcurrentHashMap<>();

    private final FormShowParameter formShowParameter;

    private final IDataModel model;

    private final PageCache pageCache;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final List<IFormPlugin> plugins = new ArrayList<>();

    private final Map<Class<?>, Object> services = new HashMap<>();

    private final Map<String, List<String>> messages = new HashMap<>();

    private final List<ConfirmCallBackListener> confirmCallBacks = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<FieldTip> fieldTips = new ArrayList<>();

    private final Map<String, Boolean> visibles = new HashMap<>();

    private final Map<String, Boolean> enables = new HashMap<>();

    private final List<String> updatedKeys = new ArrayList<>();

    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();

    private final List<String> sentActionPageIds = new ArrayList<>();

    private final List<String> downloadUrls = new ArrayList<>();

    private final List<String> invokedOperations = new ArrayList<>();

    private Object returnData;

    private boolean closed;

    /**
     * 以打开参数和数据模型建视图；未给出根页面时，根页面取上级页面的根页面，没有上级时为自己。
     */
    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        if (formShowParameter.getRootPageId() == null) {
            IFormView parent = getParentView();
            formShowParameter.setRootPageId(parent == null ? getPageId() : parent.getFormShowParameter().getRootPageId());
        }
        this.pageCache = new PageCache(getPageId());
        services.put(IPageCache.class, pageCache);
        services.put(IClientViewProxy.class, new ClientViewProxy());
        services.put(IFormController.class, new FormController(this));
        addLayoutControls();
        new SessionManager().addView(this);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * 加入页面上的一个控件（表单元数据的一部分）。
     */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /**
     * 加入表单布局上的控件：模型实体的字段控件，和表单元数据文件所声明的控件。
     */
    private void addLayoutControls() {
        String formId = formShowParameter.getFormId();
        DynamicObjectType type = model == null || model.getDataEntity() == null ? null
            : model.getDataEntity().getDataEntityType();
        if (type instanceof MainEntityType) {
            for (IDataEntityProperty field : ((MainEntityType) type).getAllFields().values()) {
                String key = field.getName();
                addControl(field instanceof BasedataProp ? new BasedataEdit(key) : new FieldEdit(key));
            }
            if (formId == null) {
                formId = type.getName();
            }
        }
        if (formId == null) {
            return;
        }
        for (String[] declared : LAYOUT_CONTROLS.computeIfAbsent(formId, FormView::loadLayoutControls)) {
            addControl(createControl(formId, declared[0], declared[1]));
        }
    }

    private static List<String[]> loadLayoutControls(String formId) {
        List<String[]> declared = new ArrayList<>();
        JSONObject json = EntityMetadataCache.getDefinition(formId);
        JSONArray controls = json == null ? null : json.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            declared.add(new String[] {control.getString("key"), control.getString("kind")});
        }
        return declared;
    }

    private static Control createControl(String formId, String key, String kind) {
        switch (kind == null ? "" : kind) {
            case "container":
                return new Container(key);
            case "treeview":
                return new TreeView(key);
            case "defaultresult":
                return new DefaultResult(key);
            default:
                throw new IllegalArgumentException("metadata/" + formId + ".json: control " + key
                    + " has unknown kind " + kind);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addPlugin(IFormPlugin plugin) {
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public <T> void putService(Class<T> serviceType, T service) {
        services.put(serviceType, service);
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        return serviceType.cast(services.get(serviceType));
    }

    @Override
    public IFormView getView(String pageId) {
        return new SessionManager().getView(pageId);
    }

    @Override
    public IFormView getParentView() {
        return getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        return getView(formShowParameter.getRootPageId());
    }

    /**
     * 页面所编辑的实体：数据模型的实体。
     */
    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    /**
     * 记下并打开表单：以本页面为上级，页面标识已打开时不再新建。
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        if (getView(parameter.getPageId()) != null) {
            return;
        }
        if (parameter instanceof ListShowParameter) {
            // The new view gets no plugins here, so no event of the opened form's plugins runs,
            // unlike the platform, which attaches them.
            new ListView((ListShowParameter) parameter);
        } else {
            new FormView(parameter, new FormDataModel(parameter.getFormId()));
        }
    }

    @Override
    public void showMessage(String message) {
        record(MESSAGE, message);
    }

    @Override
    public void showErrorNotification(String message) {
        record(ERROR, message);
    }

    @Override
    public void showTipNotification(String message) {
        record(TIP, message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record(SUCCESS, message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        // The callback is only stored and never called, unlike the platform, which calls it once
        // the user answers the confirm box.
        showConfirm(message, null, options, ConfirmTypes.Default, callBack, Collections.emptyMap());
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        showConfirm(message, detail, options, confirmType, callBack, Collections.emptyMap());
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        record(CONFIRM, message);
        confirmCallBacks.add(callBack);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibles.put(key, visible);
            Control control = controls.get(key);
            if (control != null) {
                control.setVisible(visible);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enables.put(key, enable);
            Control control = controls.get(key);
            if (control != null) {
                control.setEnable(null, enable);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enables.put(key + ROW_SEPARATOR + rowIndex, enable);
            Control control = controls.get(key);
            if (control != null) {
                control.setEnable(null, enable, rowIndex);
            }
        }
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.put(key, config);
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActionPageIds.add(view.getPageId());
    }

    @Override
    public void download(String url) {
        downloadUrls.add(url);
    }

    @Override
    public void invokeOperation(String operateKey) {
        // The operation is only recorded and never run, so no validation or operation plugin takes
        // place, unlike the platform.
        invokedOperations.add(operateKey);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        // The data is only kept; closing this page hands it to no close callback of the parent,
        // unlike the platform.
        this.returnData = returnData;
    }

    /**
     * 关闭页面：注销视图并丢弃页面缓存。
     */
    @Override
    public void close() {
        closed = true;
        new SessionManager().removeView(getPageId());
        PageCache.clear(getPageId());
    }

    /**
     * 某种消息（如 {@link #ERROR}）按显示顺序。
     */
    public List<String> getMessages(String kind) {
        return messages.getOrDefault(kind, Collections.emptyList());
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /**
     * 控件 key 是否可见（未设置过时可见）。
     */
    public boolean isVisible(String key) {
        return visibles.getOrDefault(key, Boolean.TRUE);
    }

    public List<String> getDownloadUrls() {
        return downloadUrls;
    }

    private void record(String kind, String message) {
        messages.computeIfAbsent(kind, key -> new ArrayList<>()).add(message);
    }
}
