// Stand-in for the host platform's tree view node.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 树节点：上级标识、标识、文本、子节点，以及展开、打开、颜色和附带数据。可按 JSON 或 Java 序列化保存。
 */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parentid;

    private String id;

    private String text;

    private List<TreeNode> children;

    private boolean expend;

    private boolean isOpened;

    private String color;

    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /**
     * 加一个子节点。
     */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 在本节点及其下（先本节点、再依次各子树）找文本含 searchText 的节点（不分大小写），加入 result，
     * 至多加到 result 有 maxCount 个为止。
     *
     * @return result
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String searchText, int maxCount) {
        if (result.size() >= maxCount) {
            return result;
        }
        if (text != null && text.toLowerCase().contains(searchText.toLowerCase())) {
            result.add(this);
        }
        if (children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(result, searchText, maxCount);
            }
        }
        return result;
    }

    /**
     * 从本节点到标识为 nodeId 的节点的路径（含两端）；不在本节点之下时为空列表。
     */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (id != null && id.equals(nodeId)) {
            path.add(this);
            return path;
        }
        if (children != null) {
            for (TreeNode child : children) {
                List<TreeNode> childPath = child.getChildPathNodes(nodeId);
                if (!childPath.isEmpty()) {
                    path.add(this);
                    path.addAll(childPath);
                    return path;
                }
            }
        }
        return path;
    }
}
