// Replacement of the shared payroll base library's calculation person helper.
package kd.swc.hsbp.business.calperson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

/**
 * 核算人员相关的任务信息。
 */
public class CalPersonHelper {

    private static final String TASK_FIELDS = "startdate,enddate,payrollgroup.id,payrollscenev.callistrule.id";

    private CalPersonHelper() {
    }

    /**
     * 薪资核算任务的期间、核算组与名单规则（场景版本上的核算名单规则）。
     *
     * @param calTask 已查出的任务行（带 TASK_FIELDS 各字段），为 null 时按 taskId 查询
     * @return 任务不存在时为 null
     */
    public static CalPayRollTaskVO queryCalPayRollTask(Long taskId, DynamicObject calTask) {
        DynamicObject task = calTask != null ? calTask
            : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne(TASK_FIELDS, taskId);
        if (task == null) {
            return null;
        }
        CalPayRollTaskVO vo = new CalPayRollTaskVO();
        vo.setStartdate(task.getDate("startdate"));
        vo.setEnddate(task.getDate("enddate"));
        vo.setPayrollgroupId(task.getLong("payrollgroup.id"));
        vo.setRuleId(task.getLong("payrollscenev.callistrule.id"));
        return vo;
    }
}
