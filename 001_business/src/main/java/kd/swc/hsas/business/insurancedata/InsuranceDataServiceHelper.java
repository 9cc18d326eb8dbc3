/*
 * Processes insurance calculation messages of two kinds. Type "1" fetches calculated person
 * records from the hcsi ICalResultService. It stores each record not yet present as an
 * hsas_insurancedata record with its entry rows, and only re-stamps the batch on records that
 * already exist. Type "2" deletes the records that no calculation task has used and collects a
 * failure reason for the rest. Both kinds finish by calling updateLog on the same remote service
 * with the type, the handled ids and the log id. For new records, getDepempByEmploeeIds resolves
 * the department employment before the conversion loop, keyed by the month end of each period
 * date.
 */
package kd.swc.hsas.business.insurancedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class InsuranceDataServiceHelper {

    public void dealInsuranceMsg(Map<String, Object> message) {
        // The message must carry ids as a List<Long>, type as a String and logId as a Long; a null
        // type makes the string switch throw a NullPointerException.
        List<Long> ids = (List<Long>) message.get("ids");
        String type = (String) message.get("type");
        Long logId = (Long) message.get("logId");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
        switch (type) {
            case "1":
                // 保存社保信息
                List<Map<String, Object>> resultList =
                        (List<Map<String, Object>>) SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "getCalPersonByIds", new Object[] { ids });
                MainEntityType metatype = EntityMetadataCache.getDataEntityType("hsas_insurancedata");
                EntityType entityType = metatype.getAllEntities().get("entryentity");
                List<DynamicObject> results = new ArrayList<>(ids.size());

                // Built from the full result list in one pass before conversion, so employees of
                // records that turn out to exist are looked up too.
                Map<Date, Map<Long, Long>> dateEmployeeDepempMap = getDepempByEmploeeIds(resultList);
                Map<Long, DynamicObject> existDataMap = new HashMap<>(16);
                // Only id and batchid are loaded, because an existing record only ever gets its
                // batch changed.
                DynamicObject[] existDatas = helper.query("id,batchid", new QFilter[] { new QFilter("id", "in", ids) });

                if (existDatas != null && existDatas.length > 0) {
                    // If the query returned the same id twice, the merge function keeps the first
                    // object.
                    existDataMap = Arrays.stream(existDatas).collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (x, y) -> x));
                }
                // 转换为社保数据实体
                for (Map<String, Object> result : resultList) {

                    Long id = (Long) result.get("id");
                    // 如果重复了，更新批次即可
                    DynamicObject existData = existDataMap.get(id);
                    // The batch change lands on the loaded object and is written by helper.update
                    // further down; no new instance is built for that id.
                    if (existData != null) {
                        existData.set("batchid", result.get("batchid"));
                        continue;
                    }

                    Date perioddate = (Date) result.get("perioddate");
                    if (perioddate != null) {
                        // Normalised to the month's last day so the lookup key matches the keys
                        // built in getDepempByEmploeeIds, which normalises the same way; any date
                        // within a month maps to that month's final day.
                        perioddate = SWCDateTimeUtils.lastDayOfMonth(perioddate);
                    }
                    Long employeeId = (Long) result.get("employee");

                    DynamicObject instance = (DynamicObject) metatype.createInstance();
                    instance.set("id", id);
                    instance.set("filenumber", result.get("filenumber"));
                    instance.set("employee", employeeId);
                    instance.set("sinsurperiodnumber", result.get("sinsurperiodnumber"));
                    instance.set("perioddate", perioddate);
                    instance.set("batchid", result.get("batchid"));
                    // New records start as unused ("0"); the rollback branch refuses to delete
                    // records whose usestatus is "1".
                    instance.set("usestatus", "0");
                    instance.set("id", id);
                    Map<Long, Long> employeeDepempMap = dateEmployeeDepempMap.get(perioddate);
                    // With no primary employment found for the period, depemp is left unset.
                    if (employeeDepempMap != null) {
                        instance.set("depemp", employeeDepempMap.get(employeeId));
                    }

                    DynamicObjectCollection calResults = instance.getDynamicObjectCollection("entryentity");
                    List<Map<String, Object>> entryentity = (List<Map<String, Object>>) result.get("entryentity");
                    // Entry rows are copied field by field into fresh entry instances; a missing
                    // entryentity list leaves the collection empty.
                    if (entryentity != null) {
                        for (Map<String, Object> entity : entryentity) {
                            DynamicObject entityObj = (DynamicObject) entityType.createInstance();
                            entityObj.set("seq", entity.get("seq"));
                            entityObj.set("insuranceitem", entity.get("insuranceitem"));
                            entityObj.set("numvalue", entity.get("numvalue"));
                            entityObj.set("amountvalue", entity.get("amountvalue"));
                            entityObj.set("isnull", entity.get("isnull"));
                            entityObj.set("currency", entity.get("currency"));
                            entityObj.set("storagetype", entity.get("storagetype"));
                            calResults.add(entityObj);
                        }
                    }

                    results.add(instance);
                }

                // New records are saved before existing ones are updated; when every id already
                // existed, an empty array is passed.
                helper.save(results.toArray(new DynamicObject[0]));

                if (existDatas != null && existDatas.length > 0) {
                    helper.update(existDatas);
                }

                //更新提交记录的结果
                SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "updateLog",
                        new Object[] { type, ids, null, logId });
                break;
            case "2":
                // 回滚
                // 1.该数据是否被使用
                // 2.处理失败原因
                // 3.执行删除
                // 4.更新提交记录
                List<Long> successIds = new ArrayList<>(ids);
                // Holds a failure reason for each id kept because it is in use; it is sent to
                // updateLog with the remaining ids.
                Map<Long, String> failReasonMap = new HashMap<>(16);
                //获取已经被使用的数据
                DynamicObjectCollection usedObj = helper.queryOriginalCollection("id", new QFilter("usestatus", "=", "1").and("id", "in", ids).toArray());
                String failReason = ResManager.loadKDString("已被核算任务使用", "InsuranceDataServiceHelper_0", "swc-hsas-business", new Object[0]);
                for (DynamicObject obj : usedObj) {
                    long failId = obj.getLong("id");
                    failReasonMap.put(failId, failReason);
                    // failId is a primitive long, which cannot narrow to an int index, so it is
                    // boxed and the call removes by value.
                    successIds.remove(failId);
                }
                // Only unused ids are deleted; if every id is in use, an empty array is passed.
                helper.delete(successIds.toArray());
                //更新提交记录的结果
                SWCMServiceUtils.invokeSITService("hcsi", "ICalResultService", "updateLog",
                        new Object[] { type, successIds, failReasonMap, logId });
                break;
            // Any other type is ignored and no log is updated.
            default:
                break;
        }
    }

    /*
     * 通过人员id和计薪周期结束日期查询出相关的任职经历
     */
    private Map<Date, Map<Long, Long>> getDepempByEmploeeIds(List<Map<String, Object>> resultList) {
        //按计薪周期进行分组
        Map<Date, List<Long>> dateEmployeesMap = new HashMap<>(16);
        // First pass groups employee ids by period month end; a record with no period date is
        // grouped under a null key, which HashMap allows.
        for (Map<String, Object> result : resultList) {
            Date perioddate = (Date) result.get("perioddate");
            if (perioddate != null) {
                perioddate = SWCDateTimeUtils.lastDayOfMonth(perioddate);
            }

            //该计薪周期下的人员id
            List<Long> employeeIds = dateEmployeesMap.computeIfAbsent(perioddate, o -> new ArrayList<>(10));
            employeeIds.add((Long) result.get("employee"));
        }

        Map<Date, Map<Long, Long>> dateEmployeeDepempMap = new HashMap<>(16);
        for (Map.Entry<Date, List<Long>> entry : dateEmployeesMap.entrySet()) {
            List<Long> employeeIds = entry.getValue();
            Date perioddate = entry.getKey();
            // Matches primary employments in a valid data status and in the current history
            // version. Each must start on or before the period end and have a system end date
            // after it or none. For example, two employees whose periods fall in the same month
            // are resolved by a single query.
            QFilter qFilter = new QFilter("isprimary", "=", Boolean.TRUE);
            qFilter.and("employee.id", "in", employeeIds);
            qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            BaseDataHisHelper.addHisCurrFilter(qFilter);
            qFilter.and("startdate", "<=", perioddate);
            qFilter.and(new QFilter("sysenddate", ">", perioddate).or("sysenddate", "is null", null));

            // One query runs per distinct period month, not per record.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_depemp");
            DynamicObjectCollection dempList = helper.queryOriginalCollection("id,employee.id", qFilter.toArray());
            Map<Long, Long> employeeDepempMap =
                    dempList.stream().collect(Collectors.toMap(o -> o.getLong("employee.id"), o -> o.getLong("id"), (x, y) -> x));
            dateEmployeeDepempMap.put(perioddate, employeeDepempMap);
        }

        return dateEmployeeDepempMap;
    }

}
