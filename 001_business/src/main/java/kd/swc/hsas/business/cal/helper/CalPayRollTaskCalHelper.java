/*
 * Builds what the payroll-calculation screens need: modal form parameters for a confirmation or
 * progress page, CalPayRollTask objects keyed by task id, and query filters that pick
 * calculation-person rows of a task by status and data permission. Tasks come either from selected
 * list rows, with their types read in one query, or from a single task id with a set of person
 * ids. getCalProcessPage serialises per-task calculation records into JSON and stores it as a
 * custom form parameter. The cache-clearing methods remove per-task progress entries from the
 * shared SWC_PAYROLL_TASK app cache, with keys built from a batch or trace id and the task id.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsas.common.vo.CalProcessVO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalPayRollTaskCalHelper {

    /**
     * One static logger for all methods; it records parse and permission-service failures, which
     * are not rethrown.
     */
    private static Log log = LogFactory.getLog(CalPayRollTaskCalHelper.class);

    /**
     * Custom-parameter key under which getCalProcessPage stores the serialised progress object;
     * the page that reads it must use the same key.
     */
    public static final String CAL_PAY_ROLL_TASK_PROCESS_PARAMS = "params";


    /**
     * A count of exactly 1 opens the calculation-mode confirmation form; any other count,
     * including 0, opens the multi-task confirmation form.
     */
    public static FormShowParameter getCalTaskConfirmFormShowParamter(List<CalPayRollTask> validDatas, long calPayRollTaskCounts) {
        FormShowParameter formShowParameter;
        if (calPayRollTaskCounts == 1L) {
            String caption = ResManager.loadKDString("计算方式确认", "CalPayRollTaskCalHelper_0", "swc-hsas-business", new Object[0]);
            formShowParameter = getModalFormShowParameter("hsas_calmodeconfirm", caption);
        } else {
            //多个薪酬核算任务
            String caption = ResManager.loadKDString("计算确认", "CalPayRollTaskCalHelper_1", "swc-hsas-business", new Object[0]);
            formShowParameter = getModalFormShowParameter("hsas_caltaskconfirm", caption);
        }
        return formShowParameter;
    }


    /**
     * The map holds one entry, so it is sized 1; the person ids are copied into a new list whose
     * order follows the set's iteration order.
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(long taskId, Set<Long> ids) {

        Map<Long, CalPayRollTask> selectCalPayRollTaskMap = new HashMap<>(1);
        // Only id, name, number and tasktype are loaded, because only these are copied into the
        // task object.
        DynamicObject calTaskInfo = getCalTaskInfo(taskId, "id,name,number,tasktype");
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(calTaskInfo.getLong("id"));
        calPayRollTask.setName(calTaskInfo.getString("name"));
        calPayRollTask.setNumber(calTaskInfo.getString("number"));
        calPayRollTask.setTaskType(calTaskInfo.getString("tasktype"));
        selectCalPayRollTaskMap.put(taskId, calPayRollTask);
        calPayRollTask.setCalPersons(new ArrayList<>(ids));

        return selectCalPayRollTaskMap;

    }


    public static DynamicObject getCalTaskInfo(long taskId, String selectProperties) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne(selectProperties, taskId);
    }


    /**
     * Builds one task object per selected row; name and number come from the list row, and only
     * the task type is read from the database.
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(ListSelectedRowCollection listSelectedData) {
        Map<Long, CalPayRollTask> selectCalPayRollTaskMap = new HashMap<>(listSelectedData.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // A single IN query over all selected keys avoids one lookup per row.
        DynamicObjectCollection calTasks = helper.queryOriginalCollection("id,tasktype", new QFilter[]{
                new QFilter("id", "in", listSelectedData.getPrimaryKeyValues())
        });
        Map<Long, String> calTaskTypeMap = calTasks.stream().collect(
                Collectors.toMap(calTask -> calTask.getLong("id"), calTask -> calTask.getString("tasktype"))
        );
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            CalPayRollTask calPayRollTask = new CalPayRollTask();
            calPayRollTask.setCalPayRollTaskId((Long) listSelectedDatum.getPrimaryKeyValue());
            calPayRollTask.setName(listSelectedDatum.getName());
            calPayRollTask.setNumber(listSelectedDatum.getNumber());
            // A selected id with no matching task row gets a null task type.
            calPayRollTask.setTaskType(calTaskTypeMap.get(listSelectedDatum.getPrimaryKeyValue()));
            selectCalPayRollTaskMap.put((Long) listSelectedDatum.getPrimaryKeyValue(), calPayRollTask);
        }

        return selectCalPayRollTaskMap;
    }


    /**
     * A null or empty caption is skipped, so the form keeps its own default caption.
     */
    public static FormShowParameter getModalFormShowParameter(String formId, String caption) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        if (SWCStringUtils.isNotEmpty(caption)) {
            formShowParameter.setCaption(caption);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        return formShowParameter;
    }

    /**
     * Passes an empty caption, so no caption is set.
     */
    public static FormShowParameter getModalFormShowParameter(String formId) {
        return getModalFormShowParameter(formId, "");
    }


    /**
     * Each map in datas must hold calType as String, calCount as Integer, calRecordId and
     * calTaskId as Long and calTaskName as String, or the casts throw ClassCastException.
     */
    public static FormShowParameter getCalProcessPage(String formId, List<Map<String, Object>> datas, String traceId, String rootPageId) {
        FormShowParameter showParameter = getModalFormShowParameter(formId);
        CalPayRollTaskProcessVO calPayRollTaskProcessVO = new CalPayRollTaskProcessVO();
        calPayRollTaskProcessVO.setTraceId(traceId);
        List<CalProcessVO> calProcessVOS = new ArrayList<>(datas.size());
        for (Map<String, Object> datum : datas) {
            CalProcessVO calProcessVO = new CalProcessVO();
            calProcessVO.setCalType((String) datum.get("calType"));
            calProcessVO.setCalCount((Integer) datum.get("calCount"));
            calProcessVO.setCalRecordId((Long) datum.get("calRecordId"));
            calProcessVO.setCalTaskId((Long) datum.get("calTaskId"));
            calProcessVO.setCalPayRollTaskName((String) datum.get("calTaskName"));
            calProcessVOS.add(calProcessVO);
        }
        calPayRollTaskProcessVO.setCalProcessVOs(calProcessVOS);
        try {
            // The start time is read from the first entry only, so datas must not be empty; a
            // value that fails to parse is only logged and leaves the start time unset.
            calPayRollTaskProcessVO.setStartTime(SWCDateTimeUtils.parseDate(datas.get(0).get("starttime") + ""));
        } catch (ParseException exception) {
            log.error("date parse error", exception);
        }
        calPayRollTaskProcessVO.setRootPageId(rootPageId);
        showParameter.setCustomParam(CAL_PAY_ROLL_TASK_PROCESS_PARAMS, SerializationUtils.toJsonString(calPayRollTaskProcessVO));
        // calTaskCount equals the number of entries, e.g. three records give 3.
        showParameter.setCustomParam("calTaskCount", datas.size());
        return showParameter;
    }


    /**
     * 按操作类型筛选薪资核算人员数据
     */
    public static List<Long> filterCalData(Long calPayRollTaskId, CalPersonOperationEnum calPersonOperationEnum, String openTaxCal) {
        // Returns ids of calculation-person rows of the task whose calmainid is 0, narrowed by
        // operation status and by data-permission rules.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        //组装单据查询条件
        QFilter condition = new QFilter("calmainid", "=", 0L);
        QFilter calPayRollTaskFilter = new QFilter("caltask", "=", calPayRollTaskId);
        calPayRollTaskFilter.and(condition);
        QFilter filter;
        // Only OP_CAL and CANCEL_CAL add a status filter; any other operation keeps just the task,
        // calmainid and permission conditions.
        switch (calPersonOperationEnum) {
            case OP_CAL:
                filter = filterCalDataForCal(openTaxCal);
                break;
            case CANCEL_CAL:
                filter = filterCancelCalData(openTaxCal);
                break;
            default:
                filter = null;
                break;
        }
        if (filter != null) {
            calPayRollTaskFilter.and(filter);
        }
        //权限过滤
        try {
            // Every permission rule is ANDed onto the filter; a null result or any exception adds
            // the always-false 1 != 1, so the query returns no rows rather than unfiltered data.
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
            if (authorizedDataRuleQFilter != null) {
                for (QFilter authFilter : authorizedDataRuleQFilter) {
                    calPayRollTaskFilter.and(authFilter);
                }
            } else {
                //未取到权限条件时不返回任何数据
                calPayRollTaskFilter.and(new QFilter("1", "!=", 1));
            }
        } catch (Exception exception) {
            log.error("invoke hrcs IHRCSDataPermissionService error", exception);
            //未取到权限条件时不返回任何数据
            calPayRollTaskFilter.and(new QFilter("1", "!=", 1));
        }
        List<Long> calPersonIds = new ArrayList<>(10);
        DynamicObject[] query = calPersonHelper.queryOriginalArray("id", new QFilter[]{calPayRollTaskFilter});
        // An empty result gives an empty list, never null.
        if (query == null || query.length == 0) {
            return calPersonIds;
        }
        for (DynamicObject dynamicObject : query) {
            calPersonIds.add(dynamicObject.getLong("id"));
        }
        return calPersonIds;
    }

    /**
     * 反算时人员状态过滤
     */
    private static QFilter filterCancelCalData(String openTaxCal) {
        // Per the openTaxCal flag, "0" allows five states; any other value, including null, allows
        // eight, adding the PULLTAX_ERROR, PUSHTAX_ERROR and TAXCAL_ERROR states.
        if ("0".equals(openTaxCal)) {
            return new QFilter("calstatus", "in", new String[]{
                    CalStateEnum.AFTERCAL_ERROR.getCode(),
                    CalStateEnum.ALL_CALED.getCode(),
                    CalStateEnum.CANCELCAL_ERROR.getCode(),
                    CalStateEnum.PRECAL_ERROR.getCode(),
                    CalStateEnum.PARTIAL_CALED.getCode()});
        } else {
            return new QFilter("calstatus", "in", new String[]{
                    CalStateEnum.PULLTAX_ERROR.getCode(),
                    CalStateEnum.AFTERCAL_ERROR.getCode(),
                    CalStateEnum.ALL_CALED.getCode(),
                    CalStateEnum.CANCELCAL_ERROR.getCode(),
                    CalStateEnum.PRECAL_ERROR.getCode(),
                    CalStateEnum.PARTIAL_CALED.getCode(),
                    CalStateEnum.PUSHTAX_ERROR.getCode(),
                    CalStateEnum.TAXCAL_ERROR.getCode()
            });
        }
    }

    /**
     * 计算时的薪资核算人员过滤
     *
     * @param openTaxCal 是否启用个税
     * @return 查询条件
     */
    public static QFilter filterCalDataForCal(String openTaxCal) {
        // Unlike the cancel filter, UNCAL is included, and ALL_CALED stays in so that already
        // calculated people can be calculated again.
        QFilter qFilter = null;
        if ("0".equals(openTaxCal)) {
            qFilter = new QFilter("calstatus", "in", new String[]{
                    CalStateEnum.UNCAL.getCode(),
                    CalStateEnum.PRECAL_ERROR.getCode(),
                    CalStateEnum.PARTIAL_CALED.getCode(),
                    CalStateEnum.AFTERCAL_ERROR.getCode(),
                    CalStateEnum.ALL_CALED.getCode()});
        } else {
            // Any openTaxCal value other than "0", including null, selects this list with the
            // three tax-related error states.
            qFilter = new QFilter("calstatus", "in", new String[]{
                    CalStateEnum.UNCAL.getCode(),
                    CalStateEnum.PRECAL_ERROR.getCode(),
                    CalStateEnum.PARTIAL_CALED.getCode(),
                    CalStateEnum.PUSHTAX_ERROR.getCode(),
                    CalStateEnum.TAXCAL_ERROR.getCode(),
                    CalStateEnum.PULLTAX_ERROR.getCode(),
                    CalStateEnum.AFTERCAL_ERROR.getCode(),
                    CalStateEnum.ALL_CALED.getCode()});
        }

        //排除停发的人员
        qFilter.and(new QFilter("onholdstatus", "!=", OnHoldStatusEnum.STATUS_STOPPAY.getCode() + ""));

        return qFilter;
    }

    /**
     * 清除有效和无效核算任务的计算进度缓存
     */
    public static void clearProcessCache(String batchId, List<CalPayRollTask> validDatas, List<CalPayRollTask> invalidDatas) {
        // Both lists must be non-null; valid and invalid tasks are merged so that every task of
        // the batch loses its progress entry.
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        List<CalPayRollTask> calPayRollTasks = new ArrayList<>(validDatas.size() + invalidDatas.size());
        calPayRollTasks.addAll(validDatas);
        calPayRollTasks.addAll(invalidDatas);
        for (CalPayRollTask validData : calPayRollTasks) {
            // The key joins "process", batchId and task id with no separator, e.g. batch "b1" and
            // task 12 give "processb112", which must match the key used when the entry was
            // written.
            appCache.remove("process" + batchId + validData.getCalPayRollTaskId());
        }
    }


    /**
     * Uses the context's trace id as the batch id, so it removes entries written under that trace
     * id.
     */
    public static void clearProcessCache(CalPayRollTaskContext calPayRollTaskContext) {
        String batchId = calPayRollTaskContext.getTraceId();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        clearProcessCache(batchId, validDatas, invalidDatas);
    }


    /**
     * Counts all rows of the task whose calmainid is 0, with no status or permission filter, so
     * the count can be larger than the size of the filterCalData result.
     */
    public static int getCalPersonCount(Long calPayRollTaskId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", calPayRollTaskId);
        filter.and(new QFilter("calmainid", "=", 0L));
        return calPersonHelper.count(new QFilter[]{filter});
    }
}
