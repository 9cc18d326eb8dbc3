package kd.swc.hsas.business.cal.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果查询
 */
public class CalResultQueryHelper {

    /**
     * 按核算人员查询薪酬项目或业务项目的金额结果
     * <p>
     * The persons' result ids come from hsas_calperson.calresultid; persons without a result are
     * left out. Salary items (type "SL") are read from the result's hsas_caltableentry rows
     * (salaryitem, calamountvalue), business items (type "BS") from its hsas_calbsentry rows
     * (bizitem, bscalamountvalue). Rows of the same item, such as proration segments, are added
     * up; an item without any amount is absent from the person's map.
     *
     * @param calPersonIdList 核算人员id
     * @param itemType 项目类型，SL 或 BS
     * @param itemIdList 项目id
     * @return 核算人员id -> 项目id -> 金额
     */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String itemType,
        List<Long> itemIdList) {
        // A null person list throws here. Every early exit below returns this empty map.
        Map<Long, Map<Long, Object>> resultMap = new HashMap<>(calPersonIdList.size());
        boolean isBizItem = SalaryItemTypeEnum.ITEMBS.getCode().equals(itemType);
        // Any item type other than SL or BS gives an empty map.
        if (calPersonIdList.isEmpty() || itemIdList.isEmpty()
            || !isBizItem && !SalaryItemTypeEnum.ITEMSL.getCode().equals(itemType)) {
            return resultMap;
        }
        Map<Long, Long> calResultPersonMap = getCalResultPersonMap(calPersonIdList);
        if (calResultPersonMap.isEmpty()) {
            return resultMap;
        }
        String entryName = isBizItem ? "hsas_calbsentry" : "hsas_caltableentry";
        String itemField = entryName + (isBizItem ? ".bizitem.id" : ".salaryitem.id");
        String amountField = entryName + (isBizItem ? ".bscalamountvalue" : ".calamountvalue");
        // Only results that belong to the given persons are read.
        QFilter filter = new QFilter("id", "in", calResultPersonMap.keySet());
        filter.and(new QFilter(itemField, "in", itemIdList));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // One row per entry row: the result id and that row's item and amount.
        DynamicObject[] rows = helper.queryOriginalArray("id," + itemField + "," + amountField, new QFilter[] {filter});
        Set<Long> itemIds = new HashSet<>(itemIdList);
        for (DynamicObject row : rows) {
            long itemId = row.getLong(itemField);
            // The filter may let through other rows of a matching result, so the item is checked
            // again per row.
            if (row.get(amountField) == null || !itemIds.contains(itemId)) {
                continue;
            }
            Long calPersonId = calResultPersonMap.get(row.getLong("id"));
            Map<Long, Object> itemMap = resultMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16));
            // An item's amounts are summed per person, so segments of 100 and 50 give 150. Only
            // this loop writes the map, so every value is a BigDecimal.
            BigDecimal total = (BigDecimal) itemMap.getOrDefault(itemId, BigDecimal.ZERO);
            itemMap.put(itemId, total.add(row.getBigDecimal(amountField)));
        }
        return resultMap;
    }

    /**
     * 核算结果id -> 核算人员id
     */
    private Map<Long, Long> getCalResultPersonMap(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons =
            helper.query("id,calresultid", new QFilter[] {new QFilter("id", "in", calPersonIdList)});
        Map<Long, Long> calResultPersonMap = new HashMap<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            long calResultId = calPerson.getLong("calresultid");
            // A calresultid of 0 means the person has no result yet, and that person is left out.
            if (calResultId != 0L) {
                // If two persons share a result id, the one read later wins.
                calResultPersonMap.put(calResultId, calPerson.getLong("id"));
            }
        }
        return calResultPersonMap;
    }
}
