// Replacement of the shared payroll base library's payroll task helper.
package kd.swc.hsbp.business.cal.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * 薪资核算任务：由核算人员得出的任务状态，以及任务上的操作锁（同一条数据同时只有一个操作持有）。
 */
public class PayrollTaskHelper {

    /** 实体与数据 id 到持有锁的操作 */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private PayrollTaskHelper() {
    }

    /**
     * 任务状态：已废弃的保持废弃；没有核算人员（主人员，calmainid 为 0）为新建；全部核算人员已审核
     * （或已进入审批）为已审核；否则为未核算。
     */
    public static String getPayRollTaskState(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("taskstatus", calTaskId);
        if (task != null && CalPayrollTaskStateEnum.DISUSED.getCode().equals(task.getString("taskstatus"))) {
            return CalPayrollTaskStateEnum.DISUSED.getCode();
        }
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter taskFilter = new QFilter("caltask", "=", calTaskId).and("calmainid", "=", 0L);
        int total = calTableHelper.count(new QFilter[] {taskFilter});
        if (total == 0) {
            return CalPayrollTaskStateEnum.CREATE.getCode();
        }
        QFilter auditedFilter = new QFilter("calstate", "in", CalStateEnum.getCalStateCodesAfter(CalStateEnum.AUDIT));
        int audited = calTableHelper.count(new QFilter[] {taskFilter, auditedFilter});
        return audited == total ? CalPayrollTaskStateEnum.AUDIT.getCode() : CalPayrollTaskStateEnum.UNCAL.getCode();
    }

    /**
     * 为操作 operationKey 锁住数据：成功时为 null；数据已被（任一操作）锁住时为持有者。
     */
    public static CalPayRollTaskMutex tryLock(String entityNumber, String dataId, String operationKey) {
        String holder = LOCKS.putIfAbsent(key(entityNumber, dataId), operationKey);
        return holder == null ? null : new CalPayRollTaskMutex(holder);
    }

    /**
     * 释放操作 operationKey 持有的锁；锁由别的操作持有或没有锁时不变。
     */
    public static void release(String entityNumber, String dataId, String operationKey) {
        LOCKS.remove(key(entityNumber, dataId), operationKey);
    }

    private static String key(String entityNumber, String dataId) {
        return entityNumber + '#' + dataId;
    }
}
