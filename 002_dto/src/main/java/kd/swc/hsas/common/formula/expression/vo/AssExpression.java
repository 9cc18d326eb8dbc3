/*
 * Holds the target of an assignment node and, once it is resolved, the target's prefix and info
 * map. The one-argument constructor fixes the node type to ASS, while the two-argument one takes
 * any type; the type is final either way. itemType and itemInfoMap stay null until they are set.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.Map;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 赋值的目标：支持项目（SP）或临时变量（VR）。
 */
public class AssExpression extends Expression {

    private final ExpressionNodeTypeEnum type;

    private final OriginalNode item;

    private String itemType;

    private Map<String, Object> itemInfoMap;

    public AssExpression(OriginalNode item) {
        this(ExpressionNodeTypeEnum.ASS, item);
    }

    public AssExpression(ExpressionNodeTypeEnum type, OriginalNode item) {
        this.type = type;
        this.item = item;
    }

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    public OriginalNode getItem() {
        return item;
    }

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
