/*
 * An item-reference node whose prefix and info map start null and are filled in after the item is
 * resolved; only the node itself is fixed at construction.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 取值的项目：SL 薪酬项目、BS 业务项目、FT 取数项目、SP 支持项目、AC 累加器、VR 临时变量。
 */
public class ItemExpression extends Expression {

    private final OriginalNode item;

    /** 项目前缀，如 SL */
    private String itemType;

    /** 项目信息：uniquecode、datatype（SL 为 showtype）等 */
    private Map<String, Object> itemInfoMap;

    public ItemExpression(OriginalNode item) {
        this.item = item;
    }

    public OriginalNode getItem() {
        return item;
    }

    /**
     * Holds only the prefix, such as SL, not the full reference text kept in the node.
     */
    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Map<String, Object> getItemInfoMap() {
        return itemInfoMap;
    }

    public void setItemInfoMap(Map<String, Object> itemInfoMap) {
        this.itemInfoMap = itemInfoMap;
    }
}
