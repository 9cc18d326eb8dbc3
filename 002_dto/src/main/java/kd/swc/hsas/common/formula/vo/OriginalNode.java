/*
 * One token of formula text, with its source span and the marks added during parsing. The text
 * fields and positions come from tokenizing, keyType and uniqueKey stay null until they are
 * assigned, and the boolean flags default to false. Every field has a setter, so a node can be
 * changed in place at any step.
 */
package kd.swc.hsas.common.formula.vo;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;

/**
 * 公式文本分词后的一个节点：原文、格式化后的文本、所在行列（从 0 起），以及解析时标记的类型与唯一键。
 */
public class OriginalNode {

    private String nodeText;

    /** 格式化后的文本，如关键字转大写、全角符号转半角；未设置时即原文 */
    private String formatNodeText;

    /**
     * The start and end lines, together with the start and end columns, bound the token; all four
     * are 0 until set, so an unset node looks like one at the very start of the text.
     */
    private int lineIndex;

    private int endLineIndex;

    private int startColumnIndex;

    private int endColumnIndex;

    /** 是否注释 */
    private boolean commontNode;

    /** 是否业务项目的属性，形如 BS[项目].[属性] */
    private boolean bsPropItemNode;

    /**
     * Null until the node is marked; it is not inferred from the text.
     */
    private ExpressionNodeTypeEnum keyType;

    /** 解析后的规范写法，如 SL[唯一编码] */
    private String uniqueKey;

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    /**
     * Returns the node text when no format text was set, so the result is null only when both
     * are.
     */
    public String getFormatNodeText() {
        // Example: a node with text 'if' and no format text returns 'if'; once 'IF' is set it
        // returns 'IF', and setting null restores the fallback.
        return formatNodeText == null ? nodeText : formatNodeText;
    }

    public void setFormatNodeText(String formatNodeText) {
        this.formatNodeText = formatNodeText;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public int getEndLineIndex() {
        return endLineIndex;
    }

    public void setEndLineIndex(int endLineIndex) {
        this.endLineIndex = endLineIndex;
    }

    public int getStartColumnIndex() {
        return startColumnIndex;
    }

    public void setStartColumnIndex(int startColumnIndex) {
        this.startColumnIndex = startColumnIndex;
    }

    public int getEndColumnIndex() {
        return endColumnIndex;
    }

    public void setEndColumnIndex(int endColumnIndex) {
        this.endColumnIndex = endColumnIndex;
    }

    public boolean isCommontNode() {
        return commontNode;
    }

    public void setCommontNode(boolean commontNode) {
        this.commontNode = commontNode;
    }

    public boolean isBsPropItemNode() {
        return bsPropItemNode;
    }

    public void setBsPropItemNode(boolean bsPropItemNode) {
        this.bsPropItemNode = bsPropItemNode;
    }

    public ExpressionNodeTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(ExpressionNodeTypeEnum keyType) {
        this.keyType = keyType;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }
}
