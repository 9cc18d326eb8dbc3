/*
 * Removes each deleted record's schedule and the job that schedule references, after the delete
 * transaction has run. The work for each record runs in its own new transaction. The schedule
 * manager is notified before each row is deleted, and a failure is logged, rolled back and
 * rethrown.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class CalTaskNewTemplateDeleteOp extends SWCDataBaseOp {

    /**
     * Shared by all instances and used only to log failures inside deleteSchedule.
     */
    private static Log logger = LogFactory.getLog(CalTaskNewTemplateDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only the schedule id is needed to find what must be removed.
        fieldKeys.add("schedule");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // A null schedule id reaches deleteSchedule and is skipped there.
            deleteSchedule(dataEntity.getString("schedule"));
        }
    }

    private void deleteSchedule(String schplanid) {
        // Only null is filtered here; any other id goes on to the manager and the helper.
        if (schplanid != null) {
            // RequiresNew事务
            TXHandle txHandle = TX.requiresNew();
            try {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
                // 通知调度计划删除
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                // The manager is told before the row is deleted.
                scheduleManager.afterDeleteSchedule(schplanid);
                // 删除调度计划
                DynamicObject sch = helper.queryOriginalOne("job", schplanid);
                helper.deleteOne(schplanid);

                if (sch != null && sch.getString("job") != null) {
                    // The same helper is rebound to sch_job. This happens only when the schedule
                    // pointed at a job.
                    helper.setEntityName("sch_job");
                    // 删除任务
                    scheduleManager.afterDeleteJob(sch.getString("job"));
                    helper.deleteOne(sch.getString("job"));
                }

            } catch (Exception ex) {
                // Logging, marking the rollback and rethrowing make the whole cleanup undo and
                // fail the operation. The finally block closes the handle on both paths.
                logger.error(ex.getMessage(), ex);
                // 标记回滚
                txHandle.markRollback();
                throw ex;
            } finally {
                txHandle.close();
            }
        }
    }

}
