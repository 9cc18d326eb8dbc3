// Replacement of the shared payroll base library's calculation request helper.
package kd.swc.hsbp.business.calrequest;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算请求。请求由外部的计算服务器排队执行，这里不重建那个服务器：请求只登记在实体
 * hsbp_calrequest 中（任务、人数、类型、状态、计算记录、批次），状态随调用方更新，让项目照常运行。
 */
public class CalRequestHelper {

    private static final String ENTITY = "hsbp_calrequest";

    private CalRequestHelper() {
    }

    /**
     * 登记一个计算请求，返回其 id。
     *
     * @param requestType 请求类型，如 "cal" 计算、"uncal" 取消计算
     * @param status CalRequestStatusEnum 的编码
     */
    public static long saveCalRequest(Long calTaskId, int dataSize, String requestType, String status,
            Long calRecordId, String batchNum) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject request = helper.generateEmptyDynamicObject();
        request.set("caltask", calTaskId);
        request.set("datasize", dataSize);
        request.set("requesttype", requestType);
        request.set("status", status);
        request.set("calrecord", calRecordId);
        request.set("batchnum", batchNum);
        request.set("createtime", new Date());
        return ((Number) helper.saveOne(request).getPkValue()).longValue();
    }

    /**
     * 把计算记录 calRecordId 的各请求改为状态 status，返回改动的个数。
     */
    public static int updateCalRequest(Long calRecordId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        QFilter filter = new QFilter("calrecord", "=", calRecordId);
        DynamicObject[] requests = helper.query("id,status", new QFilter[] {filter});
        for (DynamicObject request : requests) {
            request.set("status", status);
            request.set("modifytime", new Date());
        }
        helper.update(requests);
        return requests.length;
    }
}
