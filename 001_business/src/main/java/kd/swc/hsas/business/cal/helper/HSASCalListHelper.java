/*
 * Reads one calculation task by id with a fixed field list, including names reached through its
 * payroll group, payroll scene and payroll group version.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬核算列表帮助类
 */
public class HSASCalListHelper {

    /**
     * 核算任务的描述信息，供引出文件的任务信息行使用
     */
    private static final String TASK_INFO_FIELDS = "id,name,number,tasktype,payrolldate,calcount,"
        + "payrollgroup.name,payrollscene.name,payrollgroupv.currency.name,payrollgroupv.currency.number";

    /**
     * 查询核算任务信息：名称、编码、任务类型、薪资所属年月、核算次数、薪资核算组、核算场景与核算币别
     *
     * @param calTaskId 核算任务id
     * @return 核算任务，不存在时为 null
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // queryOne looks the task up by primary key and loads only the TASK_INFO_FIELDS
        // properties, so other properties are not filled on the result.
        return helper.queryOne(TASK_INFO_FIELDS, calTaskId);
    }
}
