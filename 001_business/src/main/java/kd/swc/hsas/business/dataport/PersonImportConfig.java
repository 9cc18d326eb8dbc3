/*
 * Holds the shared state of one person import run. It keeps the form view and log id, and for each
 * url a bounded row queue and a progress logger. It also keeps the set of finished urls, the
 * entity relation picked from the main entity id, and the business plugins enabled for that
 * entity. The constructor must set formView before it resolves the relation, because the salary
 * file case reads a custom parameter from the view. feedbackProgress is synchronized, so parallel
 * workers merge their progress into one JSON value in the page cache one at a time.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员导入配置信息
 */
public class PersonImportConfig implements Serializable {

    private static final long serialVersionUID = -5794864523728826409L;
    private static Log log = LogFactory.getLog(PersonImportConfig.class);

    // 批量导入大小
    public static final int BATCH_IMPORT_SIZE = 5000;
    // 数据队列容量倍数
    private static final int IMPORT_MULTIPLY_SIZE = 3;
    // 进度缓存 KEY
    public static final String IMPORT_CACHE_KEY = "Cached_Import_Logger";

    // 引入的视图对象
    private IFormView formView;

    // 日志ID
    private Object logId;

    // 数据队列
    private Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new HashMap<>(16);

    // Url日志
    private Map<String, PersonImportLogger> urlLoggers = new HashMap<>(16);

    // 完成的Url
    private Set<String> completeUrls = new HashSet<>(16);

    // 实体关系对象
    private ImportEntityRel importEntityRel;

    // 导入插件
    private List<IPersonImportPlugin> importPlugins = new ArrayList<>(10);

    public PersonImportConfig(IFormView formView, Object logId, String url, String mainEntityId) {
        this.formView = formView;
        this.logId = logId;

        // Runs after formView is assigned; the "hsas_salaryfile" branch would otherwise read the
        // show parameter from a null view.
        this.importEntityRel = getImportEntityRelByMainEntityId(mainEntityId);
        // Only the url passed here gets a logger and a queue; other urls must be added through the
        // maps that the getters and setters expose.
        urlLoggers.put(url, new PersonImportLogger(url));
        // The queue is bounded at 5000 * 3 = 15000 rows, so a producer blocks on put once three
        // batches are waiting.
        dataQueues.put(url, new LinkedBlockingQueue<>(
                BATCH_IMPORT_SIZE * IMPORT_MULTIPLY_SIZE));

        //加载业务插件
        loadImportPlugins(mainEntityId);
    }

    private void loadImportPlugins(String mainEntityId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_importplugin");
        QFilter qFilter = new QFilter("bizobject.number", "=", mainEntityId);
        // Reads the plugin entries configured for the business object whose number equals
        // mainEntityId; if there is no configuration row, no plugins are loaded.
        DynamicObject dyobj = serviceHelper.queryOne("entryentity.enabled, entryentity.classname", new QFilter[] {qFilter});
        if(null != dyobj) {
            DynamicObjectCollection entryentities = dyobj.getDynamicObjectCollection("entryentity");
            for(DynamicObject entryentity : entryentities) {
                // Disabled entries are skipped; enabled ones are instantiated in entry order,
                // which is also the order of the plugin list.
                if(entryentity.getBoolean("enabled")) {
                    addImportPlugin(entryentity);
                }
            }
        }
    }

    /**
     * 加载导入业务插件
     * @param entryentity 插件分录行
     */
    private void addImportPlugin(DynamicObject entryentity) {
        String className = entryentity.getString("classname");
        try {
            // The class must have a public no-argument constructor and implement
            // IPersonImportPlugin; otherwise the error (for example a ClassCastException) reaches
            // the Throwable branch.
            IPersonImportPlugin plugin = (IPersonImportPlugin) Class.forName(className).newInstance();
            importPlugins.add(plugin);
        } catch (KDBizException e){
            // A business exception keeps its own message in the rethrown error, while any other
            // throwable is formatted through ImportLogger.formatException.
            log.error(e);
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("引入插件{0}无法实例化：{1}", "PersonImportConfig_0", "swc-hsas-business", new Object[]{className, e.getMessage()})));
        } catch (Throwable e) {
            log.error(e);
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("引入插件{0}无法实例化：{1}", "PersonImportConfig_0", "swc-hsas-business", new Object[]{className, ImportLogger.formatException(e)})));
        }
    }

    private ImportEntityRel getImportEntityRelByMainEntityId(String mainEntityId) {
        // A switch on a String throws NullPointerException for a null id; an id not listed below
        // falls to default and yields null.
        ImportEntityRel importEntityRelResult = null;
        // 导入对象
        switch (mainEntityId) {
            // 人员导入
            case "hsas_person":
                importEntityRelResult = PersonImportHelper.getPersonImportEntityRel();
                break;
            case "hsas_salaryfile":
                // 根据人员工资档案权限，导入扣缴人员或人员工资档案
                boolean hasTaxFilePerm = (boolean) this.formView.getFormShowParameter()
                    .getCustomParam("hastaxfileperm");
                if (hasTaxFilePerm) {
                    importEntityRelResult = PersonImportHelper.getSalaryAndTaxTempImportEntityRel();
                } else {
                    importEntityRelResult = PersonImportHelper.getSalaryFileImportEntityRel();
                }
                break;
            // 扣缴人员导入
            case "hsas_taxfiletmp":
                importEntityRelResult = PersonImportHelper.getTaxTempImportEntityRel();
                break;
            default:
        }
        return importEntityRelResult;
    }

    public void addCompleteUrl(String completeUrl) {
        // Null or empty urls are not recorded, so isComplete stays false for them.
        if (!StringUtils.isEmpty(completeUrl)) {
            this.completeUrls.add(completeUrl);
        }
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public Map<String, LinkedBlockingQueue<ImportBillData>> getDataQueues() {
        return dataQueues;
    }

    public void setDataQueues(Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues) {
        this.dataQueues = dataQueues;
    }

    public Map<String, PersonImportLogger> getUrlLoggers() {
        return urlLoggers;
    }

    public void setUrlLoggers(Map<String, PersonImportLogger> urlLoggers) {
        this.urlLoggers = urlLoggers;
    }

    public Set<String> getCompleteUrls() {
        // Callers get a read-only view; new urls must go through addCompleteUrl.
        return Collections.unmodifiableSet(completeUrls);
    }

    public void setCompleteUrls(Set<String> completeUrls) {
        // Once this setter runs, the field holds an unmodifiable wrapper, so a later
        // addCompleteUrl with a non-empty url throws UnsupportedOperationException.
        this.completeUrls = Collections.unmodifiableSet(completeUrls);
    }

    public boolean isComplete(String key) {
        return completeUrls.contains(key);
    }

    public ImportEntityRel getImportEntityRel() {
        return importEntityRel;
    }

    public List<IPersonImportPlugin> getImportPlugins() {
        return Collections.unmodifiableList(importPlugins);
    }

    public void setImportPlugins(List<IPersonImportPlugin> importPlugins) {
        // As with completeUrls, the stored list becomes read-only after this call.
        this.importPlugins = Collections.unmodifiableList(importPlugins);
    }

    /**
     * 缓存日志
     *
     * @param progress 进度值
     * @param importLogger 单表日志
     * @param errMsg 错误信息
     */
    public synchronized void feedbackProgress(int progress, PersonImportLogger importLogger,
        String errMsg) {
        // The cached value is read, merged and written back under the method lock, so concurrent
        // callers do not overwrite each other's counts.
        IPageCache cache = formView.getService(IPageCache.class);
        String cachedLogStr = cache.get(IMPORT_CACHE_KEY);
        JSONObject map =
            SWCStringUtils.isEmpty(cachedLogStr) ? new JSONObject() : JSON.parseObject(cachedLogStr);
        // Progress only moves forward. With 40 cached, a call with 30 keeps 40, and a call with 55
        // stores 55.
        if (progress > map.getIntValue("progress")) {
            map.put("progress", progress);
        }
        // The row and count fields are replaced by the latest logger given, and are left as they
        // were when the logger is null.
        if (importLogger != null) {
            map.put("rowindex", importLogger.getRowIndex());
            map.put("lastrowindex", importLogger.getLastRowIndex());
            map.put("total", importLogger.getTotal());
            map.put("succeed", importLogger.getSuccess());
            map.put("failed", importLogger.getFailed());
        }
        // An error is written only when the message is non-empty, so an earlier "err" stays in the
        // cache through later calls without one.
        if (!SWCStringUtils.isEmpty(errMsg)) {
            map.put("err", errMsg);
        }
        cachedLogStr = JSON.toJSONString(map);
        log.info(IMPORT_CACHE_KEY + "---->" + cachedLogStr);
        cache.put(IMPORT_CACHE_KEY, cachedLogStr);
        try {
            // saveChanges is looked up on the runtime cache class, so a cache without that method
            // still keeps the value put above.
            Method method = cache.getClass().getMethod("saveChanges");
            method.invoke(cache);
        } catch (Exception ex) {
        }
    }
}
