/*
 * Provides two read-only lookup tables that turn the operator and logic codes of filter rows into
 * localized text. Each call builds a new LinkedHashMap, loads every label from the swc-hsas-common
 * resource under its own key, and wraps the map as unmodifiable. Entries therefore come back in
 * insertion order, and any put on the result throws UnsupportedOperationException.
 */
package kd.swc.hsas.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 过滤条件行（SimpleFilterRow）的比较符与行间逻辑关系，以及它们在条件说明中的文字。比较符的编码与
 * QFilter 的比较符一致（=、!=、&gt;、like、in、is null ...），逻辑关系的编码为 and、or。
 */
public final class HSASCompareType {

    private static final String RESOURCE = "swc-hsas-common";

    /**
     * Only static access is possible, because no instances can be created.
     */
    private HSASCompareType() {
    }

    /**
     * 比较符编码到文字，如 "=" 为 "等于"。
     */
    public static Map<String, String> getCompareTypeMap() {
        // Capacity 16 with the default load factor 0.75 gives a resize threshold of 12, exactly
        // the number of entries put below, so the map never resizes.
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("=", ResManager.loadKDString("等于", "HSASCompareType_0", RESOURCE));
        map.put("!=", ResManager.loadKDString("不等于", "HSASCompareType_1", RESOURCE));
        map.put(">", ResManager.loadKDString("大于", "HSASCompareType_2", RESOURCE));
        map.put(">=", ResManager.loadKDString("大于或等于", "HSASCompareType_3", RESOURCE));
        map.put("<", ResManager.loadKDString("小于", "HSASCompareType_4", RESOURCE));
        map.put("<=", ResManager.loadKDString("小于或等于", "HSASCompareType_5", RESOURCE));
        map.put("like", ResManager.loadKDString("包含", "HSASCompareType_6", RESOURCE));
        map.put("not like", ResManager.loadKDString("不包含", "HSASCompareType_7", RESOURCE));
        map.put("in", ResManager.loadKDString("在其中", "HSASCompareType_8", RESOURCE));
        map.put("not in", ResManager.loadKDString("不在其中", "HSASCompareType_9", RESOURCE));
        map.put("is null", ResManager.loadKDString("为空", "HSASCompareType_10", RESOURCE));
        map.put("is not null", ResManager.loadKDString("不为空", "HSASCompareType_11", RESOURCE));
        return Collections.unmodifiableMap(map);
    }

    /**
     * 逻辑关系编码到文字：and 为 "并且"，or 为 "或者"。
     */
    public static Map<String, String> getLogicTypeMap() {
        // Capacity 4 holds the two entries without resizing.
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("and", ResManager.loadKDString("并且", "HSASCompareType_12", RESOURCE));
        map.put("or", ResManager.loadKDString("或者", "HSASCompareType_13", RESOURCE));
        return Collections.unmodifiableMap(map);
    }
}
