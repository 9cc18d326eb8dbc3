// Replacement of the attendance integration service (wtc wtis ISalaryIntegrationService), in-process over the store.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 考勤集成服务（wtc）：推送给薪酬的考勤记录为存储中的 wtis_attrecord 对象，每条一行：version 为批次版本，
 * attfileid 为考勤档案，其余字段为记录的内容（如 tagnumber）。
 */
public class AttIntegrationService {

    private static final String ENTITY = "wtis_attrecord";

    private static final Log LOGGER = LogFactory.getLog(AttIntegrationService.class);

    /**
     * 批次中按主键排序的考勤档案，取第 start 到第 end 个（从 0 起，含两端）。
     */
    public List<Long> pullAttfile(Map<String, Object> param) {
        TreeSet<Long> fileIds = new TreeSet<>();
        for (DynamicObject record : load(param.get("version"), null)) {
            fileIds.add(record.getLong("attfileid"));
        }
        List<Long> sorted = new ArrayList<>(fileIds);
        int start = ((Number) param.get("start")).intValue();
        int end = Math.min(((Number) param.get("end")).intValue() + 1, sorted.size());
        return start >= end ? new ArrayList<>() : new ArrayList<>(sorted.subList(start, end));
    }

    /**
     * 批次中给定考勤档案（successfileid）的记录：dataindex 为字段名，data 为每条记录按 dataindex 顺序的值。
     */
    public Map<String, Object> pullAttRecord(Map<String, Object> param) {
        List<Map<String, Object>> records = new ArrayList<>();
        TreeSet<String> names = new TreeSet<>();
        for (DynamicObject record : load(param.get("version"), (Collection<?>) param.get("successfileid"))) {
            Map<String, Object> values = StoreRecords.toMap(record);
            names.addAll(values.keySet());
            records.add(values);
        }
        List<String> dataIndex = new ArrayList<>(names);
        List<List<Object>> data = new ArrayList<>(records.size());
        for (Map<String, Object> values : records) {
            List<Object> row = new ArrayList<>(dataIndex.size());
            for (String name : dataIndex) {
                row.add(values.get(name));
            }
            data.add(row);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("dataindex", dataIndex);
        result.put("data", data);
        return result;
    }

    /**
     * 记下批次的回写结果：成功、忽略的考勤档案与失败信息。
     */
    public Map<String, Object> setAttRecordState(Map<String, Object> states) {
        LOGGER.info("wtis ISalaryIntegrationService.setAttRecordState: version {}, succeeded {}, ignored {}, errors {}",
            states.get("version"), states.get("successfileid"), states.get("ignoredfileid"), states.get("errorinfo"));
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        return result;
    }

    private static DynamicObject[] load(Object version, Collection<?> fileIds) {
        QFilter filter = new QFilter("version", "=", version);
        if (fileIds != null) {
            filter.and("attfileid", "in", fileIds);
        }
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {filter});
    }
}
