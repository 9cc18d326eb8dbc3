// Replacement of the person information service (hrpi IHRPIPersonService), in-process over the store.
package kd.swc.hsbp.common.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 人员信息服务（hrpi）：人员绑定的用户为存储中 hrpi_person 对象的 user 字段。
 */
public class PersonService {

    /**
     * 人员绑定的用户
     *
     * @param idMaps "person" -> 人员ID
     * @return success 与 data：人员ID -> {"user": 用户ID}，未绑定用户的人员不在 data 中
     */
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        Map<Long, Map<String, Long>> data = new HashMap<>(16);
        List<Long> personIds = idMaps == null ? null : idMaps.get("person");
        if (personIds != null && !personIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("hrpi_person", "id,user",
                new QFilter[] {new QFilter("id", "in", personIds)})) {
                long userId = row.getLong("user");
                if (userId != 0L) {
                    Map<String, Long> userInfo = new HashMap<>(2);
                    userInfo.put("user", userId);
                    data.put(row.getLong("id"), userInfo);
                }
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
