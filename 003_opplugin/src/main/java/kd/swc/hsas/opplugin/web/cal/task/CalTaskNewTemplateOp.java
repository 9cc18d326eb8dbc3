/*
 * Keeps a template's schedule and job in step with the template on save and confirm-change. For a
 * single entity called without the "islist" variable, the before-transaction step rebuilds a
 * schedule from the serialized "cache_sch" option variable, creates a job the first time, and
 * stores the schedule id on the entity. The after-transaction step writes the template's boid into
 * the job parameters. Both steps use requiresNew transactions, so their writes commit apart from
 * the main operation. For that reason, a rollback dispatches a realtime background job that
 * carries the schedule id to a delete task.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskNewTplOpValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class CalTaskNewTemplateOp extends SWCDataBaseOp {

    private static Log logger = LogFactory.getLog(CalTaskNewTemplateOp.class);

    /**
     * Bound to the sch_schedule type and reused by saveSchInfo to turn the cached string back into
     * a schedule object.
     */
    private final DcJsonSerializer schDcSerializer =
        new DcJsonSerializer(new DynamicObjectSerializationBinder(new DynamicObjectType("sch_schedule")));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("payrollgrp");
        fieldKeys.add("payrollscene");
        fieldKeys.add("number");
        fieldKeys.add("nameprefix");
        fieldKeys.add("namebody");
        fieldKeys.add("namesuffix");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalTaskNewTplOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Batch calls and list calls skip schedule syncing entirely; only one entity edited
        // outside a list gets here.
        if (e.getDataEntities().length == 1 && !operateOption.containsVariable("islist")) {
            // RequiresNew事务
            TXHandle txHandle = TX.requiresNew();
            try {
                saveSchInfo(e);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // 标记回滚
                txHandle.markRollback();
                // The operation is cancelled and the exception rethrown, so the template is not
                // saved without its schedule.
                e.setCancel(true);
                throw ex;
            } finally {
                txHandle.close();
            }
        }

    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // This matches the single-entity case of the before step, which is where the schedule id
        // was set.
        if (e.getDataEntitys().length == 1) {
            DynamicObject dataEntity = e.getDataEntitys()[0];
            Object scheduleId = dataEntity.get("schedule");
            if (StringUtils.isNotBlank(scheduleId)) {
                Long id = dataEntity.getLong("id");
                // The deletion is sent to a realtime job instead of being done here, because this
                // code runs while the operation is rolling back. The job gets the schedule id, the
                // template id and the entity name.
                JobInfo job = new JobInfo();
                job.setJobType(JobType.REALTIME);
                job.setName("delete_schedule_job");
                job.setId(UUID.randomUUID().toString());
                // The job runs as the current user; a user id that is not numeric makes parseLong
                // throw.
                job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
                job.setTaskClassname("kd.swc.hsas.business.task.CalTaskNewTplDelSheduleTask");
                Map<String, Object> params = new HashMap<>(1);
                params.put("scheduleId", scheduleId);
                params.put("calTaskNewTplId", id);
                params.put("entityId", dataEntity.getDataEntityType().getName());
                job.setParams(params);
                JobClient.dispatch(job);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // This only delegates to the base class and adds nothing.
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The operation key tells confirm-change ("donothing_confirmchange") apart from a plain
        // save.
        String operationKey = e.getOperationKey();
        // 向调度加上计算任务参数
        if (e.getDataEntities().length == 1 && !operateOption.containsVariable("islist")) {
            TXHandle txHandle = TX.requiresNew();
            try {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
                DynamicObject dataEntity = e.getDataEntities()[0];
                String scheduleId = dataEntity.getString("schedule");
                // An entity without a schedule id leaves the schedule and the job untouched.
                if (!SWCStringUtils.isEmpty(scheduleId)) {
                    DynamicObject schInfoCp = helper.queryOne(scheduleId);
                    // On confirm-change the status is forced to "1" and saved before the job is
                    // touched. For example, a schedule at "0" becomes "1", so the notification
                    // check further down passes.
                    if ("donothing_confirmchange".equals(operationKey) && !"1".equals(schInfoCp.get("status"))) {
                        // 确认变更时强制状态为启用
                        schInfoCp.set("status", "1");
                        helper.saveOne(schInfoCp);
                    }
                    // The job reference is reloaded through a helper for its own entity, so that
                    // the full row and its entry collection can be edited and saved.
                    DynamicObject schJob = schInfoCp.getDynamicObject("job");
                    if (schJob != null) {
                        schJob = new SWCDataServiceHelper(schJob.getDataEntityType().getName())
                                .queryOne(schJob.getPkValue());
                        // The boid is written as a bare JSON number. For example, boid 123 gives
                        // {"calTaskTplId":123 }.
                        schJob.set("params", "{\"calTaskTplId\":" + dataEntity.getString("boid") + " }");
                        DynamicObjectCollection entrys = schJob.getDynamicObjectCollection("entryentity");
                        // The first entry row is overwritten whatever name it held; with no rows,
                        // one is added with seq 0+1 = 1.
                        if (entrys.size() > 0) {
                            DynamicObject row = entrys.get(0);
                            row.set("paramname", "calTaskTplId");
                            row.set("paramvalue", dataEntity.getString("boid"));
                        } else {
                            DynamicObject row = (DynamicObject)entrys.getDynamicObjectType().createInstance();
                            row.set("paramname", "calTaskTplId");
                            row.set("paramvalue", dataEntity.getString("boid"));
                            row.set("seq", entrys.size() + 1);
                            entrys.add(row);
                        }
                        helper.saveOne(schJob);
                        // After the forcing above, this holds for every confirm-change that
                        // reaches this point.
                        if ("donothing_confirmchange".equals(operationKey) && "1".equals(schInfoCp.get("status"))) {
                            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                            scheduleManager.afterUpdateSchedule((String)schInfoCp.getPkValue());
                        }
                    }
                }
            } catch (Exception ex) {
                // 标记回滚
                txHandle.markRollback();
                logger.error(ex.getMessage(), ex);
                throw ex;
            } finally {
                txHandle.close();
            }
        }

    }

    private void saveSchInfo(BeforeOperationArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        // With no cached schedule variable, the method returns and the entity is saved without any
        // schedule changes.
        if (!operateOption.tryGetVariableValue("cache_sch", new RefObject<>())) {
            logger.info("no schPlanStr before changeConfirm !");
            return;
        }
        String schPlanStr = operateOption.getVariableValue("cache_sch");
        // The cached string is read into a new empty schedule object and serves as the source of
        // the copy below.
        DynamicObject schInfo =
            (DynamicObject)schDcSerializer.deserializeFromString(schPlanStr, helper.generateEmptyDynamicObject());
        // A present but empty string cancels the operation.
        if (SWCStringUtils.isEmpty(schPlanStr)) {
            e.setCancel(true);
            logger.error("schPlanStr lost before save !");
        } else {
            DynamicObject dataEntity = e.getDataEntities()[0];
            String scheduleId = dataEntity.getString("schedule");
            DynamicObject schInfoCp;
            // An existing schedule is reused. An id whose row no longer exists gets a new empty
            // schedule, just as a missing id does.
            if (!SWCStringUtils.isEmpty(scheduleId) && helper.isExists(scheduleId)) {
                schInfoCp = helper.queryOne(scheduleId);
            } else {
                schInfoCp = helper.generateEmptyDynamicObject();
            }
            DynamicObject schJob = schInfoCp.getDynamicObject("job");
            // A job is created only when the schedule has none, and a new schedule starts with
            // status "0". An existing schedule keeps its status here.
            if (schJob == null) {
                DynamicObject jobInfo =
                    saveJobInfo(schInfo.getString("number"), String.valueOf(dataEntity.getLong("boid")));
                schInfoCp.set("job", jobInfo);
                schInfoCp.set("status", "0");
            }
            // 复制调度保存至引用
            for (IDataEntityProperty property : schInfo.getDataEntityType().getProperties()) {
                // Every field except id, the job fields, status and multilanguagetext is copied,
                // so the stored row keeps its own identity, its job link and its status.
                if (!"id".equals(property.getName()) && !property.getName().startsWith("job")
                    && !"status".equals(property.getName()) && !"multilanguagetext".equals(property.getName())) {
                    schInfoCp.set(property.getName(), schInfo.get(property.getName()));
                }
            }
            helper.saveOne(schInfoCp);
            // The entity is pointed at the schedule only when the schedule is new. This runs
            // before the main transaction, so the template saves with the link.
            if (SWCStringUtils.isEmpty(scheduleId) || !helper.isExists(scheduleId)) {
                dataEntity.set("schedule", String.valueOf(schInfoCp.get("id")));
            }
        }
    }

    /**
     * Builds and saves the job the schedule runs. Its number is the schedule number plus "JOB",
     * for example "SCH01" becomes "SCH01JOB", and it has one entry holding the template boid under
     * calTaskTplId.
     */
    private DynamicObject saveJobInfo(String number, String calTaskTplId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_job");
        DynamicObject jobInfo = helper.generateEmptyDynamicObject();
        String jobName =
            ResManager.loadKDString("核算任务后台自动创建调度作业", "CalTaskTemplatesOp_0", "swc-hsas-opplugin", new Object[] {1000});
        jobInfo.set("name", jobName);
        jobInfo.set("number", number + "JOB");
        jobInfo.set("jobtype", "BIZ");
        jobInfo.set("classname", "kd.swc.hsas.business.task.CalTaskNewSheduleTask");
        jobInfo.set("taskclassname", "14LR9XJKMU38");
        DynamicObjectCollection entrys = jobInfo.getDynamicObjectCollection("entryentity");
        DynamicObject row = (DynamicObject)entrys.getDynamicObjectType().createInstance();
        row.set("paramname", "calTaskTplId");
        row.set("paramvalue", calTaskTplId);
        // seq is the entry count plus one, so it is 1 when the new job has no rows yet.
        row.set("seq", entrys.size() + 1);
        entrys.add(row);
        jobInfo.set("status", "1");
        jobInfo.set("runbyuser", "100");

        // The job is saved before it is returned, so the schedule's job field refers to a stored
        // row.
        helper.saveOne(jobInfo);
        return jobInfo;
    }

}
