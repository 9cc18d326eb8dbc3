// Replacement of the person information service's sync service (hrpi IHRPIPersonSyncService), in-process over the store.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 人员信息服务（hrpi）：某员工在一个人员信息实体（如 hrpi_laborrelrecord）中的各条数据，取自存储，
 * 每条为字段名到值的 Map（引用的实体给主键）。
 */
public class PersonSyncService {

    /**
     * @param entityNumber 人员信息实体
     * @param personIds 人员（可为 null，不限）
     * @param fields 字段（可为 null，全部字段）
     * @param employeeId 员工
     */
    public List<Map<String, Object>> listInfo(String entityNumber, Object personIds, Object fields, Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        if (personIds != null) {
            filter.and("person.id", "in", personIds);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[] {filter})) {
            result.add(StoreRecords.toMap(object));
        }
        return result;
    }
}
