/*
 * Builds and saves one bos_log row per call, using the given view, the request context of the
 * current thread and the current time.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算的业务操作日志：记下在某个页面上做了什么操作、结果如何（日志实体 bos_log）
 */
public class HSASLogServiceHelper {

    private static final String LOG_ENTITY = "bos_log";

    private HSASLogServiceHelper() {
    }

    /**
     * 为页面记一条操作日志
     *
     * @param view 做操作的页面
     * @param operateName 操作名称，如“提交”
     * @param msg 操作结果的描述
     */
    public static void addLog(IFormView view, String operateName, String msg) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(LOG_ENTITY);
        DynamicObject log = helper.generateEmptyDynamicObject();
        FormShowParameter parameter = view.getFormShowParameter();
        RequestContext context = RequestContext.get();
        // A view opened without show parameters stores a null app id instead of throwing.
        log.set("bizappid", parameter == null ? null : parameter.getAppId());
        // The logged business object is the view's entity id, not a data row id.
        log.set("bizobj", view.getEntityId());
        log.set("opname", operateName);
        log.set("opdescription", msg);
        // The user and organization are those of the current request, not of the data being
        // operated on.
        log.set("user", context.getCurrUserId());
        log.set("org", context.getOrgId());
        log.set("opdate", new Date());
        helper.saveOne(log);
    }
}
