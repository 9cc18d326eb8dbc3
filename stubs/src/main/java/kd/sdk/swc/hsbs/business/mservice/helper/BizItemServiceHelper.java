// Replacement of the payroll SDK's business-item service helper.
package kd.sdk.swc.hsbs.business.mservice.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务项目服务
 */
public class BizItemServiceHelper {

    private BizItemServiceHelper() {
    }

    /**
     * 查询业务项目的扩展属性定义（已审核、已启用的属性），按属性分录顺序。
     *
     * @param bizItemIdList 业务项目ID
     * @return 业务项目ID -> 属性列表，每个属性含 bizItemPropId、bizItemPropName、dataType（数据类型的存储类型）；
     *         没有属性的业务项目不在结果中
     */
    public static Map<Long, List<Map<String, Object>>> getBizItemPropInfo(List<Long> bizItemIdList) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        if (bizItemIdList == null || bizItemIdList.isEmpty()) {
            return result;
        }
        DynamicObjectCollection itemRows = QueryServiceHelper.query("hsbs_bizitem",
            "id,bizitempropentry.bizitemprop", new QFilter[] {new QFilter("id", "in", bizItemIdList)});
        Map<Long, Set<Long>> propIdsOfItem = new LinkedHashMap<>(16);
        Set<Long> allPropIds = new LinkedHashSet<>(16);
        for (DynamicObject row : itemRows) {
            long propId = row.getLong("bizitempropentry.bizitemprop");
            if (propId == 0L) {
                continue;
            }
            propIdsOfItem.computeIfAbsent(row.getLong("id"), key -> new LinkedHashSet<>()).add(propId);
            allPropIds.add(propId);
        }
        if (allPropIds.isEmpty()) {
            return result;
        }
        QFilter propFilter = new QFilter("id", "in", allPropIds);
        propFilter.and("enable", "=", "1");
        propFilter.and("status", "=", "C");
        DynamicObjectCollection propRows = QueryServiceHelper.query("hsbs_bizitemprop",
            "id,name,datatype.storagetype", new QFilter[] {propFilter});
        Map<Long, DynamicObject> propMap = new HashMap<>(propRows.size());
        for (DynamicObject prop : propRows) {
            propMap.put(prop.getLong("id"), prop);
        }
        for (Map.Entry<Long, Set<Long>> entry : propIdsOfItem.entrySet()) {
            List<Map<String, Object>> propList = new ArrayList<>(entry.getValue().size());
            for (Long propId : entry.getValue()) {
                DynamicObject prop = propMap.get(propId);
                if (prop == null) {
                    continue;
                }
                Map<String, Object> propInfo = new HashMap<>(4);
                propInfo.put("bizItemPropId", propId);
                propInfo.put("bizItemPropName", prop.getString("name"));
                propInfo.put("dataType", prop.getString("datatype.storagetype"));
                propList.add(propInfo);
            }
            if (!propList.isEmpty()) {
                result.put(entry.getKey(), propList);
            }
        }
        return result;
    }
}
