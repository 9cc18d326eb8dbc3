// Replacement of the business rule policy service (brm IBRMPolicyService), in-process over the store.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 规则策略服务（brm）：策略存为存储中的 brm_policy_edit 对象，策略的规则与适用业务单元为分录
 * （entryrulelist、entrybulist）。修改时按各分录行的 modifystatus（new、modify、delete）增、改、删行。
 * 答复 resultCode（"200" 为成功）、errorMsg，以及 policyResults：各策略的 policyNumber 与 policyId。
 */
public class PolicyService {

    private static final String ENTITY = "brm_policy_edit";

    private static final String MODIFY_STATUS = "modifystatus";

    /**
     * 删除策略，给回删除的个数。
     */
    public Integer deletePolicy(List<Long> ids) {
        return DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 新增策略（主键为空或 0 时由存储分配）。
     */
    public Map<String, Object> batchAddPolicy(List<Map<String, Object>> policies) {
        List<DynamicObject> objects = new ArrayList<>(policies.size());
        for (Map<String, Object> policy : policies) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            apply(object, policy);
            objects.add(object);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        return success(objects);
    }

    /**
     * 修改已有的策略；有一个策略不存在时什么也不改，答复失败。
     */
    public Map<String, Object> batchModifyPolicy(List<Map<String, Object>> policies) {
        List<DynamicObject> objects = new ArrayList<>(policies.size());
        for (Map<String, Object> policy : policies) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(policy.get("id"), ENTITY);
            if (object == null) {
                Map<String, Object> result = new HashMap<>(4);
                result.put("resultCode", "404");
                result.put("errorMsg", ResManager.loadKDString("策略 {0} 不存在。", "PolicyService_0",
                    "swc-hsbp-common", policy.get("number")));
                return result;
            }
            apply(object, policy);
            objects.add(object);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        return success(objects);
    }

    @SuppressWarnings("unchecked")
    private static void apply(DynamicObject object, Map<String, Object> policy) {
        setFields(object, policy);
        for (Map.Entry<String, Object> field : policy.entrySet()) {
            if (isRows(field.getValue())) {
                modifyRows(object.getDynamicObjectCollection(field.getKey()),
                    (Collection<Map<String, Object>>) field.getValue());
            }
        }
    }

    private static void modifyRows(DynamicObjectCollection rows, Collection<Map<String, Object>> changes) {
        for (Map<String, Object> change : changes) {
            String status = String.valueOf(change.get(MODIFY_STATUS));
            Object rowId = change.get("id");
            DynamicObject row = findRow(rows, rowId);
            if ("delete".equals(status)) {
                if (row != null) {
                    rows.remove(row);
                }
            } else if (row != null && !"new".equals(status)) {
                setFields(row, change);
            } else {
                setFields(rows.addNew(), change);
            }
        }
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, Object rowId) {
        if (rowId == null) {
            return null;
        }
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(rowId))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 写入各个值字段；跳过分录、modifystatus 与空的主键。
     */
    private static void setFields(DynamicObject row, Map<String, Object> values) {
        for (Map.Entry<String, Object> field : values.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            boolean emptyId = "id".equals(name) && (value == null || "0".equals(String.valueOf(value)));
            if (!MODIFY_STATUS.equals(name) && !emptyId && !isRows(value)) {
                row.set(name, value);
            }
        }
    }

    private static boolean isRows(Object value) {
        return value instanceof Collection && ((Collection<?>) value).stream().allMatch(row -> row instanceof Map);
    }

    private static Map<String, Object> success(List<DynamicObject> objects) {
        List<Map<String, Object>> policyResults = new ArrayList<>(objects.size());
        for (DynamicObject object : objects) {
            Map<String, Object> policyResult = new HashMap<>(4);
            policyResult.put("policyNumber", object.getString("number"));
            policyResult.put("policyId", object.getLong("id"));
            policyResults.add(policyResult);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("resultCode", "200");
        result.put("errorMsg", null);
        result.put("policyResults", policyResults);
        return result;
    }
}
