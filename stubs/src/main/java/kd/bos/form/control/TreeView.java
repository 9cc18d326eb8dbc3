// Stand-in for the host platform's tree view control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * 树控件：加入的节点（按节点标识）、展开的节点，以及界面状态（勾选、焦点、点击）。
 */
public class TreeView extends Control {

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();

    private final Set<String> shownNodeIds = new LinkedHashSet<>();

    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public void addNodes(List<TreeNode> treeNodes) {
        for (TreeNode node : treeNodes) {
            nodes.put(node.getId(), node);
        }
    }

    /**
     * 清空节点及其界面状态。
     */
    public void deleteAllNodes() {
        nodes.clear();
        shownNodeIds.clear();
        treeState.checkedNodeIds.clear();
        treeState.focusNodeId = null;
    }

    /**
     * 以同一标识的新节点替换旧节点（如改了颜色）。
     */
    public void updateNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    /**
     * 展开到该节点，使其可见。
     */
    public void showNode(String nodeId) {
        shownNodeIds.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    public void checkNode(TreeNode node) {
        treeState.checkedNodeIds.add(node.getId());
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(nodeIds);
    }

    /**
     * 点击节点：该节点成为焦点，并记下被点击的节点。
     */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        treeState.clickedNodeIds.add(nodeId);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /**
     * 树在界面上的状态。
     */
    public class TreeState {

        private final Set<String> checkedNodeIds = new LinkedHashSet<>();

        private final List<String> clickedNodeIds = new ArrayList<>();

        private String focusNodeId;

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        /**
         * 选中（勾选）的节点，每个为 id、text、parentid。
         */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> selected = new ArrayList<>();
            for (String id : checkedNodeIds) {
                TreeNode node = nodes.get(id);
                Map<String, Object> map = new HashMap<>(4);
                map.put("id", id);
                map.put("text", node == null ? null : node.getText());
                map.put("parentid", node == null ? null : node.getParentid());
                selected.add(map);
            }
            return selected;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
