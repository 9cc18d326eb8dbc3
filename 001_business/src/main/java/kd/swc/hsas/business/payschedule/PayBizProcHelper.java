/*
 * Turns pay business process rows, each naming an action and its predecessor actions, into maps
 * that describe a flow graph, and opens a modal flow chart form fed with two of those maps.
 * getEntryNextMap inverts each row's predecessor list into successor lists keyed by the action id
 * as a string. getEntryInfo supplies each node's name and number, and getEntryPreMap gives
 * predecessor lists keyed by Long id. setNodeLengthDoLoop walks the successor map to give each
 * node its longest distance from a starting node.
 */
package kd.swc.hsas.business.payschedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class PayBizProcHelper {

    public static void viewFlowChart(IFormView view, DynamicObjectCollection dyColl, String name) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbs_paybizflowchart");
        String title =
            ResManager.loadKDString("作业流程", "PayBizProcHelper_0", "swc-hsas-business", new Object[0]);
        parameter.setCaption(title + " - " + name);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Both maps are built from the same rows, so every successor id in the next map is also a
        // key of the info map that labels it.
        parameter.setCustomParam("entry_node_next_map", getEntryNextMap(dyColl));
        parameter.setCustomParam("entry_node_info_map", getEntryInfo(dyColl));
        parameter.setClientParam("billId", "hsbs_paybizflowchart");
        parameter.setShowTitle(true);
        parameter.setShowFullScreen(true);
        view.showForm(parameter);
    }

    public static Map<String, List<Long>> getEntryNextMap(DynamicObjectCollection dyColl) {
        // For each row, every row (itself included) is scanned for a predecessor equal to this
        // row's action id, so the cost grows with the square of the row count. Example: rows A (no
        // predecessor), B (after A) and C (after A and B) give A→[B, C], B→[C], C→[].
        Map<String, List<Long>> entryNextMap = new HashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            List<Long> nextPayTasks = new ArrayList<>(10);
            long payTaskId = dyObj.getLong("paybizaction.id");
            for (DynamicObject dyObj2 : dyColl) {
                // 当前行作为下一个节点，寻找对应的上一节点
                DynamicObjectCollection mulBaseData = dyObj2.getDynamicObjectCollection("prepaybizaction");
                for (DynamicObject prepaybizaction : mulBaseData) {
                    // 上一节点为当前节点，则需要加到到下一节点的集合中
                    if (prepaybizaction.getLong("fbasedataid_id") == payTaskId) {
                        nextPayTasks.add(dyObj2.getLong("paybizaction.id"));
                        // Stops at the first match, so a row that lists the same predecessor twice
                        // is added only once.
                        break;
                    }
                }
            }
            // Keys are string ids, so lookups into this map must use String.valueOf. A node with
            // no successors still gets an empty list, and a later row with the same action id
            // replaces an earlier one.
            entryNextMap.put(String.valueOf(payTaskId), nextPayTasks);
        }
        return entryNextMap;
    }

    public static Map<Long, List<Long>> getEntryPreMap(DynamicObjectCollection dyColl) {
        // Copies each row's predecessor ids as they are, keyed by the Long action id. A row with
        // no predecessors maps to an empty list, and duplicate action ids keep only the last row.
        Map<Long, List<Long>> nodeMap = new HashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            List<Long> prePayTasks = new ArrayList<>(10);
            DynamicObjectCollection mulBaseData = dyObj.getDynamicObjectCollection("prepaybizaction");
            for (DynamicObject prepaybizaction : mulBaseData) {
                prePayTasks.add(prepaybizaction.getLong("fbasedataid_id"));
            }
            nodeMap.put(dyObj.getLong("paybizaction.id"), prePayTasks);
        }
        return nodeMap;
    }

    public static Map<Long, Map<String, Object>> getEntryInfo(DynamicObjectCollection dyColl) {
        // Each node id maps to a two-entry map with keys payTaskName and payTaskNumber; rows that
        // share an action id keep the last row's values.
        Map<Long, Map<String, Object>> result = new HashMap<>(dyColl.size());
        for (DynamicObject entry : dyColl) {
            long payTaskId = entry.getLong("paybizaction.id");
            String payTaskName = entry.getString("paybizaction.name");
            String payTaskNumber = entry.getString("paybizaction.number");
            Map<String, Object> value = new HashMap<>(2);
            value.put("payTaskName", payTaskName);
            value.put("payTaskNumber", payTaskNumber);
            result.put(payTaskId, value);
        }
        return result;
    }


    /**
     * 递归算法
     * 
     * @param currentNode 当前节点
     * @param nextPayTasks 当前节点的下一个节点id集合
     * @param entryNextMap map,key->节点id，value->该节点的下一个节点id集合
     * @param nodeLengthMap 最终结果map
     * @param startLength 当前长度
     */
    public static void setNodeLengthDoLoop(Long currentNode, List<Long> nextPayTasks,
        Map<String, List<Long>> entryNextMap, Map<Long, Integer> nodeLengthMap, Integer startLength) {
        // 设置当前节点的长度，已有长度时取较大值
        Integer currNodeLength = nodeLengthMap.get(currentNode);
        // A stored length is only ever raised, so a node reachable by several paths ends with the
        // length of its longest path from the start.
        if (currNodeLength == null) {
            nodeLengthMap.put(currentNode, startLength);
        } else {
            currNodeLength = startLength > currNodeLength ? startLength : currNodeLength;
            nodeLengthMap.put(currentNode, currNodeLength);
        }
        // 对于每个节点遍历该节点的next
        for (Long payTaskId : nextPayTasks) {
            // Next lists are looked up by string id to match the keys that getEntryNextMap writes.
            List<Long> nextNextPayTasks = entryNextMap.get(String.valueOf(payTaskId));
            // Trace with A→[B, C], B→[C], C→[] and a start at A with length 1: A gets 1 and B is
            // visited with 2. C, as B's leaf, gets 3; then C, as A's direct leaf, offers 2 and
            // keeps 3. Result: A=1, B=2, C=3.
            if (!nextNextPayTasks.isEmpty()) {
                // 递归
                setNodeLengthDoLoop(payTaskId, new ArrayList<>(nextNextPayTasks), entryNextMap, nodeLengthMap,
                    startLength + 1);
            } else {
                // 末端节点长度
                Integer endNodeLength = nodeLengthMap.get(payTaskId);
                // A leaf is not recursed into; it just receives the next length, under the same
                // keep-the-larger rule.
                if (endNodeLength == null) {
                    nodeLengthMap.put(payTaskId, startLength + 1);
                } else {
                    // 末端节点长度为当前长度加一，已有长度时取较大值
                    int endLength = startLength + 1;
                    endNodeLength = endLength > endNodeLength ? endLength : endNodeLength;
                    nodeLengthMap.put(payTaskId, endNodeLength);
                }
            }
        }
    }


}
