/*
 * Shared helpers for proration events. A composite key of salary file, generation rule, change
 * reason and proration date identifies duplicate events, and getProrationEventMap indexes queried
 * events by that key. getProrationEventRelMap finds which calculation persons in unfinished tasks
 * reference given events through proration records, and getCalTaskName turns those references into
 * a task name list for messages.
 */
package kd.swc.hsas.business.prorationevent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 人员分段事件的公共方法
 */
public class ProrationEventUtils {

    private static final String PRORATION_EVENT = "hsas_prorationevent";

    // 事件唯一键各部分的分隔符，与 ProrationEventService 生成事件时所用的相同
    private static final String KEY_SEPARATOR = "@;@";

    private static final String PRORATION_ITEM = "prorationitem";

    private static final String BASEDATA_ID = "fbasedataid";

    private ProrationEventUtils() {
    }

    /**
     * 事件的唯一键：档案、分段事件生成规则、变动原因和分段日期（yyyy-MM-dd），
     * 例如 "1001@;@2002@;@3003@;@2023-05-01"
     *
     * @param prorationEvent 人员分段事件（对象或查询行）
     * @return 唯一键
     */
    public static String getMapKey(DynamicObject prorationEvent) {
        // The key must be built identically here and wherever events are created, or duplicate
        // checks miss. Both objects and query rows work because only dotted field paths are read.
        return prorationEvent.getLong("salaryfile.id") + KEY_SEPARATOR
            + prorationEvent.getLong("prorationgenrule.id") + KEY_SEPARATOR
            + prorationEvent.getLong("changereason.id") + KEY_SEPARATOR
            + SWCDateTimeUtils.format(prorationEvent.getDate("prorationdate"), "yyyy-MM-dd");
    }

    /**
     * 满足条件的人员分段事件，按唯一键存放；同一键有多条时保留先查到的
     *
     * @param filter 查询条件
     * @return 唯一键--事件
     */
    public static Map<String, DynamicObject> getProrationEventMap(QFilter filter) {
        // Only the key fields and id are queried, so the map values are query rows, not full event
        // objects.
        DynamicObjectCollection events = getProrationEventData(filter,
            "id,salaryfile.id,prorationgenrule.id,changereason.id,prorationdate");
        Map<String, DynamicObject> eventMap = new HashMap<>(events.size());
        for (DynamicObject event : events) {
            // Query order decides which duplicate is kept.
            eventMap.putIfAbsent(getMapKey(event), event);
        }
        return eventMap;
    }

    /**
     * 查询人员分段事件
     *
     * @param filter 查询条件
     * @param fields 查询字段
     * @return 查询行，字段名同 fields
     */
    public static DynamicObjectCollection getProrationEventData(QFilter filter, String fields) {
        return new SWCDataServiceHelper(PRORATION_EVENT).queryOriginalCollection(fields, new QFilter[] {filter});
    }

    /**
     * 把分段项目（多选基础资料）复制到事件上，替换事件原有的分段项目
     *
     * @param prorationItems 来源的分段项目行
     * @param prorationEvent 人员分段事件
     */
    public static void setMulBaseDataFieldValue(DynamicObjectCollection prorationItems, DynamicObject prorationEvent) {
        DynamicObjectCollection eventItems = prorationEvent.getDynamicObjectCollection(PRORATION_ITEM);
        // Clearing first means a null source leaves the event with no proration items.
        eventItems.clear();
        if (prorationItems == null) {
            return;
        }
        for (DynamicObject prorationItem : prorationItems) {
            DynamicObject eventItem = eventItems.addNew();
            // Both the base data object and its _id column are copied so the multi-select row is
            // complete either way it is read.
            eventItem.set(BASEDATA_ID, prorationItem.get(BASEDATA_ID));
            eventItem.set(BASEDATA_ID + "_id", prorationItem.getLong(BASEDATA_ID + "_id"));
        }
    }

    /**
     * 仍在处理中（未审核、未废弃）的核算任务对人员分段事件的引用：分段计算记录
     * （hsas_slprorationrecord）用到事件的核算人员，其核算任务尚未处理完
     *
     * @param eventIds 事件ID
     * @return 事件ID--引用它的核算人员（带 caltask.name）
     */
    public static Map<Long, List<DynamicObject>> getProrationEventRelMap(Set<Long> eventIds) {
        Map<Long, List<DynamicObject>> relMap = new HashMap<>(eventIds.size());
        // Loads every proration record referencing any of the given events.
        DynamicObject[] records = new SWCDataServiceHelper("hsas_slprorationrecord")
            .query(new QFilter[] {new QFilter("prorationevent.fbasedataid.id", "in", eventIds)});
        // Maps calpersonid to the requested events it references. A record can list other events
        // too, and those are dropped by the check below.
        Map<Long, Set<Long>> calPersonEventMap = new HashMap<>(records.length);
        for (DynamicObject record : records) {
            // Several records of the same calculation person merge into one set.
            Set<Long> recordEventIds = calPersonEventMap.computeIfAbsent(record.getLong("calpersonid"),
                k -> new HashSet<>(4));
            for (DynamicObject row : record.getDynamicObjectCollection("prorationevent")) {
                long eventId = row.getLong(BASEDATA_ID + "_id");
                if (eventIds.contains(eventId)) {
                    recordEventIds.add(eventId);
                }
            }
        }
        // Returns early so the calculation person query is never run with an empty in list.
        if (calPersonEventMap.isEmpty()) {
            return relMap;
        }
        // Keeps only persons whose task is neither audited nor disused, so references from
        // finished tasks do not count.
        QFilter filter = new QFilter("id", "in", calPersonEventMap.keySet()).and("caltask.taskstatus", "not in",
            Arrays.asList(CalPayrollTaskStateEnum.AUDIT.getCode(), CalPayrollTaskStateEnum.DISUSED.getCode()));
        DynamicObjectCollection calPersons = new SWCDataServiceHelper("hsas_calperson")
            .queryOriginalCollection("id,caltask.id,caltask.name", new QFilter[] {filter});
        for (DynamicObject calPerson : calPersons) {
            // The get never returns null because the queried IDs come from this map's keys.
            for (Long eventId : calPersonEventMap.get(calPerson.getLong("id"))) {
                // One calculation person can appear under several events when its records
                // reference more than one of them.
                relMap.computeIfAbsent(eventId, k -> new ArrayList<>(4)).add(calPerson);
            }
        }
        return relMap;
    }

    /**
     * 引用中的核算任务名称，去重后以"、"连接
     *
     * @param relList 引用，带 caltask.name
     * @return 核算任务名称
     */
    public static String getCalTaskName(List<DynamicObject> relList) {
        // Duplicates collapse in first-seen order, so tasks A, B, A give "A、B".
        Set<String> names = new LinkedHashSet<>(relList.size());
        for (DynamicObject rel : relList) {
            names.add(rel.getString("caltask.name"));
        }
        return String.join("、", names);
    }
}
