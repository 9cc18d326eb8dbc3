/*
 * Turns formula source text into lists of OriginalNode, one line at a time, in two ways.
 * getOriginalNodes passes each line to getOriginalNodeByLine. That method cuts the line into small
 * nodes (words, quoted strings, prefixed bracket items, operators, punctuation, comments) that
 * carry line and column positions, and it puts normalized punctuation and upper-cased keywords
 * into each node's format text. It throws an Exception with a localized message, giving a
 * one-based line and column, for stray or unclosed quotes and brackets.
 * getOriginalNodesWithComment passes each line to addOriginalNodeByLineWithComment, which instead
 * groups the text into statement-sized nodes split around condition keywords, attaches comments to
 * the text before them and leaves positions at zero. Both paths create nodes through
 * addOriginalNode and share the instance fields that remember an unclosed block comment, so lines
 * must be fed in order and that state carries from one call to the next on the same instance.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class FormulaSplitHelper
{

    private boolean isBlockAnnotation = false;

    private int annotationStartLineIndex = 0;

    private int annotationStartColumnIndex = 0;

    /**
     * Non-breaking space, U+00A0. Both scanners treat it exactly like an ordinary space, as a
     * separator.
     */
    private static final String SPECIAL_EMPTY = "\u00A0";

    /**
     * A lone "!" becomes its own node unless it and the next character together equal the UNEQUAL
     * alias.
     */
    private static final String NOT = "!";

    /**
     * Formula keywords, looked up by addOriginalNode with the upper-cased node text. A match gives
     * the node an upper-cased format text, so "if" and "If" both format as the IF code.
     */
    private static final Set<String> keyWordSet = new HashSet<String>();

    /**
     * Filled once when the class loads. After that the set is only read, never changed.
     */
    static
    {
        keyWordSet.add(FormulaKeyEnum.IF.getCode());
        keyWordSet.add(FormulaKeyEnum.ELSEIF.getCode());
        keyWordSet.add(FormulaKeyEnum.ELSE.getCode());
        keyWordSet.add(FormulaKeyEnum.THEN.getCode());
        keyWordSet.add(FormulaKeyEnum.AND.getCode());
        keyWordSet.add(FormulaKeyEnum.OR.getCode());
        keyWordSet.add(FormulaKeyEnum.LIKE.getCode());
        keyWordSet.add(FormulaKeyEnum.RESULT.getCode());
        keyWordSet.add(FormulaKeyEnum.ENDIF.getCode());
        keyWordSet.add(FormulaKeyEnum.DATE.getCode());
        keyWordSet.add(FormulaKeyEnum.TEXT.getCode());
        keyWordSet.add(FormulaKeyEnum.NUM.getCode());
        keyWordSet.add(FormulaKeyEnum.EXIT.getCode());
        keyWordSet.add(FormulaKeyEnum.NULL.getCode());
    }

    /**
     * Splits the text into lines and concatenates the per-line nodes in order. Each node's line
     * index is the zero-based position of its line. Tabs become four spaces first, so each tab
     * counts as four columns in the reported positions.
     */
    public List<OriginalNode> getOriginalNodes(String formulaText) throws Exception
    {
        // 制表符替换为空格
        formulaText = formulaText.replace("\t", "    ");

        // Accepts both "\n" and "\r\n" endings. String.split drops trailing empty strings, so
        // blank lines at the end of the text are never scanned.
        String[] lines = formulaText.split("\r?\n");
        List<OriginalNode> nodes = new ArrayList<OriginalNode>(10);
        String lineText = null;
        int len = lines.length;
        for (int i = 0; i < len; i++)
        {
            // 行内容
            lineText = lines[i];

            // The line index passed here appears in error messages as lineIndex + 1. An open block
            // comment left by the previous line is picked up through isBlockAnnotation.
            List<OriginalNode> lineNodes = getOriginalNodeByLine(lineText, i);

            nodes.addAll(lineNodes);
        }
        return nodes;
    }

    /**
     * Scans one line from left to right. fromIndex marks the start of a pending run of ordinary
     * characters, and i is the current character. When a delimiter is reached, the pending run
     * from fromIndex up to i becomes a node. Then the delimiter is handled and both indexes move
     * past it. Quoted strings, bracket items and comments are read ahead by helper methods, and i
     * jumps to just past their end. Malformed quotes or brackets throw an Exception instead of
     * returning partial results.
     */
    public List<OriginalNode> getOriginalNodeByLine(String formulaText, int lineIndex) throws Exception
    {
        List<OriginalNode> nodes = new ArrayList<OriginalNode>();
        int len = formulaText.length();
        // Start of the text not yet emitted. fromIndex < i means a word is pending, and fromIndex
        // == i means nothing is pending.
        int fromIndex = 0;
        int toIndex = 0;
        int currFromIndex = 0;
        int currToIndex = 0;
        String ch;
        String nodeText = "";
        String tmp = "";
        int i = 0;
        int reducelen = len - 1;
        while (i < len)
        {
            // 判断是否处于块注释
            if (isBlockAnnotation)
            {
                OriginalNode blockAnnotationNode = getBlockAnnotation(i, formulaText, lineIndex);
                nodeText = blockAnnotationNode.getNodeText();
                currFromIndex = blockAnnotationNode.getStartColumnIndex();
                currToIndex = blockAnnotationNode.getEndColumnIndex();

                OriginalNode tempNode = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                if (tempNode != null)
                {
                    // addOriginalNode returns null for empty text, hence the check before flagging
                    // the node.
                    tempNode.setCommontNode(true);
                }

                // Scanning resumes after the comment. fromIndex moves with i so that no comment
                // text is taken as a pending word.
                i = blockAnnotationNode.getEndColumnIndex() + 1;
                fromIndex = i;
                toIndex = i;
                continue;

            } else
            {
                // Each case below checks the ASCII alias and, where one exists, the full-width
                // form, so formulas typed with Chinese punctuation tokenize the same way.
                ch = String.valueOf(formulaText.charAt(i));
                // 处理字符串
                if (ch.equals(OperatorEnum.QUOT.getAlias()) || ch.equals("“"))
                {
                    // Any word touching the opening quote becomes its own node first. Its end
                    // column here is i, one past its last character.
                    if (fromIndex < i)
                    {
                        toIndex = i;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        // 新增节点
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    }
                    // Reads up to the matching closing quote. It throws if the quote is the last
                    // character or is never closed.
                    OriginalNode node = getQuotNode(i, formulaText, lineIndex);
                    nodeText = node.getNodeText();
                    currFromIndex = node.getStartColumnIndex();
                    currToIndex = node.getEndColumnIndex();
                    // Continue just after the closing quote. The quoted text, quotes included,
                    // forms a single node.
                    i = node.getEndColumnIndex() + 1;

                    // 新增节点
                    node = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    // Format text replaces both outer quote characters with the QUOT alias and
                    // keeps the inner text as written. Example: “ab” formats as QUOT + ab + QUOT,
                    // so full-width quotes normalize to the ASCII form.
                    if (node != null)
                    {
                        // 替换字符串
                        node.setFormatNodeText(OperatorEnum.QUOT.getAlias()
                            + nodeText.substring(1, nodeText.length() - 1) + OperatorEnum.QUOT.getAlias());
                    }
                    fromIndex = i;
                    toIndex = i;
                    continue;
                }
                // 处理中括号
                else if (ch.equals(OperatorEnum.LBRACKET.getAlias()) || ch.equals("【"))
                {

                    // A bracket is accepted only when a prefix is attached to it with nothing
                    // between. isItem means the prefix is one of the item codes, and isBsProp
                    // means it is a "." following a BS item.
                    boolean isBsProp = false;
                    boolean isItem = false;
                    // With no pending text (at line start or after a space, operator or
                    // punctuation), the bracket has no prefix and is reported below as an
                    // undefined keyword.
                    if (fromIndex < i)
                    {
                        toIndex = i;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        // Compared case-insensitively and as the whole pending text, so "sl"
                        // matches but "xsl" does not.
                        isItem = isItemPrefix(nodeText);
                        isBsProp = isBsPropItem(nodeText, nodes);
                        // For an item prefix or a BS property dot, fromIndex stays on the prefix,
                        // so the node built below spans prefix and brackets together.
                        if (isItem || isBsProp)
                        {
                        } else
                        {
                            // Any other pending word becomes its own node, and fromIndex moves to
                            // the bracket, so "abc[x]" gives the two nodes "abc" and "[x]".
                            currFromIndex = fromIndex;
                            currToIndex = toIndex;
                            fromIndex = toIndex;
                            // 新增节点
                            addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                        }
                        // Throws for a nested left bracket, for empty brackets (isCheckNull is
                        // true) and for a missing right bracket.
                        OriginalNode node = getBracketNode(i, formulaText, lineIndex, true);
                        currFromIndex = fromIndex;
                        currToIndex = node.getEndColumnIndex();
                        i = node.getEndColumnIndex() + 1;
                        // Text from fromIndex through the closing bracket: prefix plus brackets
                        // for items, the "." plus brackets for a BS property, or only the brackets
                        // otherwise.
                        nodeText = formulaText.substring(fromIndex, node.getEndColumnIndex() + 1);
                        // A BS property is not kept as a separate node. It is merged into the
                        // preceding BS item node, which widens that node's end column and appends
                        // to both its text and its format text.
                        if (isBsProp)
                        {
                            // isBsPropItem has already checked that this list is not empty.
                            OriginalNode preNode = nodes.get(nodes.size() - 1);
                            // 合并对象属性
                            preNode.setNodeText(preNode.getNodeText() + nodeText);
                            preNode.setEndColumnIndex(currToIndex);
                            preNode.setEndLineIndex(lineIndex);

                            // substring(2, length - 1) drops the ".", the opening bracket and the
                            // closing bracket, which can be ASCII or full-width. They are rebuilt
                            // from the FULLSTOP and bracket aliases, so the appended format text
                            // is always normalized.
                            nodeText = OperatorEnum.FULLSTOP.getAlias() + OperatorEnum.LBRACKET.getAlias()
                                + nodeText.substring(2, nodeText.length() - 1) + OperatorEnum.RBRACKET.getAlias();
                            preNode.setFormatNodeText(preNode.getFormatNodeText() + nodeText);
                            preNode.setBsPropItemNode(true);
                        } else
                        {
                            // 新增一个节点
                            node = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);

                            // 如果是项目前缀，则将前缀转为大写
                            if (node != null && isItem)
                            {
                                // Every item prefix has two characters, so substring(0, 2) is the
                                // prefix and substring(3, length - 1) is the inner text. Example:
                                // "fc【ab】" gives "FC" + LBRACKET alias + "ab" + RBRACKET alias. A
                                // BS item built here is what isBsPropItem checks for a following
                                // ".".
                                node.setFormatNodeText(nodeText.substring(0, 2).toUpperCase()
                                    + OperatorEnum.LBRACKET.getAlias() + nodeText.substring(3, nodeText.length() - 1)
                                    + OperatorEnum.RBRACKET.getAlias());
                            }
                        }
                        // Both markers move past the closing bracket, so no pending text remains.
                        fromIndex = i;
                        toIndex = i;
                        continue;
                    }
                    // 中括号前没有前缀，视为未定义的关键字
                    OriginalNode node = getBracketNode(i, formulaText, lineIndex, false);
                    throw new Exception(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字[{2}]。", "FormulaSplitHelper_5",
                            "swc-hsas-business", new Object[0]),
                        lineIndex + 1, i + 1, node.getNodeText()));
                }
                // 处理右中括号
                else if (ch.equals(OperatorEnum.RBRACKET.getAlias()) || ch.equals("】"))
                {
                    // Closing brackets that belong to an item are consumed by getBracketNode. Any
                    // that the main loop reaches has no opener on this line.
                    throw new Exception(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，存在多余的右中括号[{2}]。", "FormulaSplitHelper_4",
                            "swc-hsas-business", new Object[0]),
                        lineIndex + 1, i + 1, ch));
                }
                // 处理圆括号、逗号
                else if (ch.equals(OperatorEnum.LPARENTHESES.getAlias()) || ch.equals("（")
                    || ch.equals(OperatorEnum.RPARENTHESES.getAlias()) || ch.equals("）")
                    || ch.equals(OperatorEnum.COMMA.getAlias()) || ch.equals("，"))
                {
                    // Flushes the word before the punctuation. Unlike the quote and bracket cases,
                    // its end column is the index of its own last character.
                    if (fromIndex < i)
                    {
                        toIndex = i;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex - 1;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    }
                    // Each parenthesis or comma becomes a one-character node. Its start is i and
                    // its end is i + 1.
                    fromIndex = i;
                    toIndex = i + 1;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    OriginalNode tempNode = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    if (tempNode != null)
                    {
                        // Format text swaps the full-width comma and parentheses for their ASCII
                        // aliases. The node text keeps what the user typed.
                        tempNode.setFormatNodeText(replaceEnglishText(tempNode.getNodeText()));
                    }
                    i = i + 1;
                    continue;
                }
                // 处理+ - * / =
                else if (ch.equals(OperatorEnum.PLUS.getAlias()) || ch.equals(OperatorEnum.SUBTRACT.getAlias())
                    || ch.equals(OperatorEnum.MULTIPLY.getAlias()) || ch.equals(OperatorEnum.DIVIDE.getAlias())
                    || ch.equals(OperatorEnum.EQUAL.getAlias()))
                {
                    // 添加之前的节点
                    if (fromIndex < i)
                    {
                        // Flushes the word before the operator, with an inclusive end column.
                        toIndex = i;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex - 1;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    }
                    // Set when "//" is found. The rest of the line then becomes a single comment
                    // node.
                    boolean isRowAnnotation = false;
                    // 处理行注释、块注释
                    if (i < reducelen && ch.equals(OperatorEnum.DIVIDE.getAlias()))
                    {
                        // 取后一位
                        String nextCh = String.valueOf(formulaText.charAt(i + 1));
                        // 行注释
                        if (nextCh.equals(OperatorEnum.DIVIDE.getAlias()))
                        {
                            // A '/' followed by '/' starts a line comment.
                            isRowAnnotation = true;
                        }
                        // 块注释起始符号
                        else if (nextCh.equals(OperatorEnum.MULTIPLY.getAlias()))
                        {
                            annotationStartLineIndex = lineIndex;
                            annotationStartColumnIndex = i + 1;
                            isBlockAnnotation = true;
                        }

                    }

                    // The comment runs from the first '/' to the end of the line. Setting i to len
                    // ends the loop, and the final flush finds nothing left.
                    if (isRowAnnotation)
                    {
                        fromIndex = i;
                        toIndex = len;
                        i = len;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex - 1;
                        OriginalNode tempNode = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                        if (tempNode != null)
                        {
                            tempNode.setCommontNode(true);
                        }
                        fromIndex = i;
                        toIndex = i;
                        continue;
                    }
                    // 块注释起始符号
                    else if (isBlockAnnotation)
                    {
                        // The block comment started on this line. Its text, from the '/' onward,
                        // becomes a comment node. If it does not close on this line,
                        // isBlockAnnotation stays true and the next line continues it.
                        OriginalNode blockAnnotationNode = getBlockAnnotation(i, formulaText, lineIndex);
                        nodeText = blockAnnotationNode.getNodeText();
                        currFromIndex = blockAnnotationNode.getStartColumnIndex();
                        currToIndex = blockAnnotationNode.getEndColumnIndex();
                        OriginalNode tempNode = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                        if (tempNode != null)
                        {
                            tempNode.setCommontNode(true);
                        }
                        i = blockAnnotationNode.getEndColumnIndex() + 1;
                        fromIndex = i;
                        toIndex = i;
                        continue;
                    } else
                    {
                        // A plain + - * / or = becomes a one-character node. This includes a '/'
                        // that is the last character on the line.
                        fromIndex = i;
                        toIndex = i + 1;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    }
                    i = i + 1;
                    continue;
                }
                // 处理>、<
                else if (ch.equals(OperatorEnum.GT.getAlias()) || ch.equals(OperatorEnum.LT.getAlias()))
                {
                    // 添加之前的节点
                    if (fromIndex < i)
                    {
                        // Flushes the pending word. Afterwards fromIndex equals i, so the two
                        // characters peeked at below start at the operator.
                        toIndex = i;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    }
                    // Takes the operator and the character after it, or only the operator at the
                    // end of the line.
                    if (len >= i + 2)
                    {
                        tmp = formulaText.substring(fromIndex, i + 2);
                    } else
                    {
                        tmp = formulaText.substring(fromIndex, len);
                    }

                    // Example: if the two characters match the GTOREQUAL, LTOREQUAL or UNEQUAL
                    // alias, they become one node and scanning skips both.
                    if (tmp.equals(OperatorEnum.GTOREQUAL.getAlias()) || tmp.equals(OperatorEnum.LTOREQUAL.getAlias())
                        || tmp.equals(OperatorEnum.UNEQUAL.getAlias()))
                    {
                        toIndex = i + 2;
                        nodeText = tmp;
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                        i = i + 2;
                        continue;
                    } else
                    {
                        // Otherwise the single > or < becomes a node and the next character is
                        // scanned normally.
                        toIndex = i + 1;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                        i = i + 1;
                        continue;
                    }

                }
                // 处理!
                else if (ch.equals(NOT))
                {
                    // 添加之前的节点
                    if (fromIndex < i)
                    {
                        // Same flushing as for > and <, so fromIndex equals i before the peek.
                        toIndex = i;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    }
                    if (len >= i + 2)
                    {
                        tmp = formulaText.substring(fromIndex, i + 2);
                    } else
                    {
                        tmp = formulaText.substring(fromIndex, len);
                    }

                    // After "!", only the UNEQUAL alias forms a two-character operator. Any other
                    // "!" stands alone.
                    if (tmp.equals(OperatorEnum.UNEQUAL.getAlias()))
                    {
                        toIndex = i + 2;
                        nodeText = tmp;
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                        i = i + 2;
                        continue;
                    } else
                    {
                        toIndex = i + 1;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                        i = i + 1;
                        continue;
                    }

                }
                // 处理空格、不间断空格
                else if (ch.equals(OperatorEnum.EMPTY.getAlias()) || SPECIAL_EMPTY.equals(ch))
                {
                    // A space only ends the pending word. No node is made for the space itself.
                    if (fromIndex < i)
                    {
                        toIndex = i;
                        nodeText = formulaText.substring(fromIndex, toIndex);
                        currFromIndex = fromIndex;
                        currToIndex = toIndex - 1;
                        fromIndex = toIndex + 1;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    } else
                    {
                        // With nothing pending, the marker simply moves past the space, so runs of
                        // spaces and leading spaces produce no nodes.
                        fromIndex = i + 1;
                    }
                    i = i + 1;
                    continue;
                } else
                {
                    // An ordinary character extends the pending word, which is flushed by the next
                    // delimiter or after the loop.
                    i = i + 1;
                    continue;
                }
            }
        }
        // Emits the word that ends the line, for example "b" in "a+b". Its end column is len, one
        // past the last character.
        if (fromIndex < len + 1)
        {
            toIndex = len;
            nodeText = formulaText.substring(fromIndex, toIndex);
            currFromIndex = fromIndex;
            currToIndex = toIndex;
            // A line ending in a space or a delimiter leaves this substring empty, and no node is
            // added.
            if (SWCStringUtils.isNotEmpty(nodeText))
            {
                addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
            }
        }
        return nodes;
    }

    /**
     * Decides whether a bracket starts a BS property. The pending text must be exactly the
     * FULLSTOP alias, and the last node must have format text starting with "BS[". So a property
     * follows a BS item directly, with no spaces, as in BS[a].[b].
     */
    private boolean isBsPropItem(String nodeText, List<OriginalNode> nodeList)
    {
        if (nodeList.size() >= 1 && OperatorEnum.FULLSTOP.getAlias().equals(nodeText))
        {
            OriginalNode node = nodeList.get(nodeList.size() - 1);
            // Only nodes whose format text was set can match: for a BS item, the item-prefix
            // branch sets it, and it grows through earlier property merges.
            if (node.getFormatNodeText().startsWith("BS["))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 将中文标点替换为英文标点
     */
    private String replaceEnglishText(String nodeText)
    {
        String result = null;
        // Only the full-width comma and the two full-width parentheses are mapped. Any other text,
        // ASCII punctuation included, is returned unchanged.
        switch (nodeText)
        {
            case "，":
                result = OperatorEnum.COMMA.getAlias();
                break;
            case "（":
                result = OperatorEnum.LPARENTHESES.getAlias();
                break;
            case "）":
                result = OperatorEnum.RPARENTHESES.getAlias();
                break;
            default:
                result = nodeText;
                break;
        }
        return result;
    }

    /**
     * Uses the same tab expansion and line splitting as getOriginalNodes, but builds coarser
     * statement nodes. Their positions and line indices stay zero, and malformed input does not
     * throw the localized errors.
     */
    public List<OriginalNode> getOriginalNodesWithComment(String formulaText) throws Exception
    {
        // 制表符替换为空格
        formulaText = formulaText.replace("\t", "    ");

        String[] lines = formulaText.split("\r?\n");
        List<OriginalNode> nodes = new ArrayList<OriginalNode>(10);
        String lineText = null;
        int len = lines.length;
        for (int i = 0; i < len; i++)
        {
            // 行内容
            lineText = lines[i];
            // Every line writes into the same list, so a line can extend the last node of an
            // earlier line. This is how a block comment continues across lines.
            addOriginalNodeByLineWithComment(lineText, nodes);
        }
        return nodes;
    }

    /**
     * Groups one line into statement nodes. The line is read as words separated by spaces,
     * parentheses, a "//" start or a ']'. Each word is either a condition keyword, which gets its
     * own node and closes the statement text before it, or statement text. Statement text collects
     * in previousTextBuilder together with the spaces between words. It is then merged into a
     * preceding IF or ELSEIF node, which makes it that node's condition, or emitted as a new node.
     * Comments are appended to the statement before them on the same line.
     */
    private void addOriginalNodeByLineWithComment(String formulaText, List<OriginalNode> nodes)
    {
        int len = formulaText.length();
        String ch;
        int useIndex = 0;
        // Size of the list before this line. count == nodes.size() means this line has not added a
        // node yet.
        int count = nodes.size();
        // Spaces seen since the last word. They are kept between words but dropped at the start of
        // a statement.
        StringBuilder blankPrixBuilder = new StringBuilder();
        // The word being read now.
        StringBuilder currentTextBuilder = new StringBuilder();
        // Statement text read on this line but not yet written to a node.
        StringBuilder previousTextBuilder = new StringBuilder();
        // Case-sensitive, unlike keyWordSet: only the upper-case spellings IF, ELSEIF, THEN, ELSE,
        // ENDIF and EXIT split statements.
        Set<String> conditionKeySet = new HashSet<String>(5)
        {

            private static final long serialVersionUID = -1919574621903371469L;

            {
                this.add("IF");
                this.add("ELSEIF");
                this.add("THEN");
                this.add("ELSE");
                this.add("ENDIF");
                this.add("EXIT");
            }
        };
        String currentText = null;
        // Reused buffers for building node text. setLength(0) clears them before each use.
        StringBuilder tempBuilder = new StringBuilder();
        StringBuilder tempBuilder2 = new StringBuilder();
        for (int index = 0; index < len;)
        {
            // 判断是否处于块注释
            if (isBlockAnnotation)
            {
                // Continues a block comment opened on an earlier line. The text is appended, after
                // a '\n', to the last node, which holds the comment's start.
                int endBlockIndex = formulaText.indexOf("*/", index);
                // The comment's start added a node earlier, so the list is expected to be
                // non-empty here.
                OriginalNode lastNode = nodes.get(nodes.size() - 1);
                if (endBlockIndex == -1)
                {
                    // No close on this line: the whole line joins the comment. useIndex = len
                    // keeps the final step from adding anything more.
                    lastNode.setNodeText(lastNode.getNodeText() + '\n' + formulaText);
                    index = len;
                    useIndex = index;
                    continue;
                } else
                {
                    String subString = formulaText.substring(index, endBlockIndex + 2);
                    lastNode.setNodeText(lastNode.getNodeText() + '\n' + subString);
                    index = endBlockIndex + 2;
                    useIndex = index;
                    isBlockAnnotation = false;
                    continue;
                }
            } else
            {
                // lastNode and lastNodeText are recomputed for each character, because nodes can
                // be added during the loop.
                ch = String.valueOf(formulaText.charAt(index));
                OriginalNode lastNode = null;
                String lastNodeText = null;
                if (nodes.size() > 0)
                {
                    lastNode = nodes.get(nodes.size() - 1);
                    lastNodeText = lastNode.getNodeText();
                }
                // 空格、圆括号或者//的处理
                if (ch.equals(OperatorEnum.EMPTY.getAlias()) || SPECIAL_EMPTY.equals(ch)
                    || OperatorEnum.DIVIDE.getAlias().equals(ch) && currentTextBuilder.length() > 0
                        && !currentTextBuilder.toString().endsWith("/") && formulaText.startsWith("//", index)
                    || ch.equals("(") || ch.equals(")"))
                {
                    // A separator ends the current word, if there is one, and the word is
                    // classified before the separator itself is handled.
                    if (currentTextBuilder.length() > 0)
                    {
                        currentText = currentTextBuilder.toString();
                        // if的处理
                        if (conditionKeySet.contains(currentText))
                        {
                            // A keyword closes the statement before it. If this line's last node
                            // starts with IF or ELSEIF, that statement is the condition and is
                            // appended to it. Otherwise it becomes a new node. Empty text adds
                            // nothing, because addOriginalNode skips it.
                            if (count != nodes.size() && lastNodeText != null
                                && (lastNodeText.startsWith("IF") || lastNodeText.startsWith("ELSEIF")))
                            {
                                nodes.get(nodes.size() - 1).setNodeText(lastNodeText + previousTextBuilder);
                            } else
                            {
                                addOriginalNode(nodes, previousTextBuilder.toString(), 0, 0, 0);
                            }
                            // Example: "IF a > b THEN" first adds "IF". When "THEN" is read, " a >
                            // b" is appended to the IF node, or to what is pending at the end of
                            // the line, and "THEN" becomes its own node.
                            addOriginalNode(nodes, currentText, 0, 0, 0);
                            // Spaces before the keyword are dropped, so the next statement starts
                            // without them.
                            blankPrixBuilder = new StringBuilder();
                            currentTextBuilder = new StringBuilder();
                            previousTextBuilder = new StringBuilder();
                        }
                        // 普通节点处理
                        else
                        {
                            // Drops the leading spaces when this word starts a statement: nothing
                            // is pending, and either the line has no node yet or the last node is
                            // THEN or ELSE, but not ELSEIF. Otherwise the spaces are kept, so "a >
                            // b" keeps its inner spacing.
                            if (previousTextBuilder.length() == 0 && (count == nodes.size()
                                || (lastNodeText != null && (lastNodeText.startsWith("THEN")
                                    || (lastNodeText.startsWith("ELSE") && !lastNodeText.startsWith("ELSEIF"))))))
                            {
                                blankPrixBuilder = new StringBuilder();
                            } else
                            {
                                previousTextBuilder.append(blankPrixBuilder);
                                blankPrixBuilder = new StringBuilder();
                            }
                            previousTextBuilder.append(currentText);
                            currentTextBuilder = new StringBuilder();
                        }
                        // useIndex tracks how far the line has been consumed. The final step runs
                        // only while it is at most len - 1.
                        useIndex = index - 1;
                    }

                    // '(' starts the next word, so "IF(" still splits off "IF" as a keyword.
                    // "SUM(a)" comes back together as "SUM" + "(a" + ")" with no added spaces.
                    if (ch.equals("("))
                    {
                        currentTextBuilder.append(ch);
                        index++;
                        continue;
                    } else if (ch.equals(")"))
                    {
                        // ')' is appended straight to the statement text, after any pending
                        // spaces, instead of starting a word.
                        previousTextBuilder.append(blankPrixBuilder);
                        blankPrixBuilder = new StringBuilder();
                        previousTextBuilder.append(ch);
                        index++;
                        continue;
                    } else if (OperatorEnum.DIVIDE.getAlias().equals(ch))
                    {
                        // Only a word followed by a line comment reaches here with a '/'. The '/'
                        // starts the next word, so the "//" case below handles the comment.
                        currentTextBuilder.append(ch);

                        // 下标往后移
                        index++;
                        continue;
                    } else
                    {
                        // Spaces build up until the next word decides whether they are kept.
                        blankPrixBuilder.append(ch);
                        index++;
                        continue;
                    }
                } else
                {
                    // Everything that is not a separator extends the current word. The checks
                    // below work on that word so far.
                    currentTextBuilder.append(ch);
                    currentText = currentTextBuilder.toString();
                    // 字符串处理
                    if (SWCStringUtils.equals(ch, OperatorEnum.QUOT.getAlias()))
                    {
                        // Reads ahead to the next ASCII quote, so spaces inside a string do not
                        // split it. The whole word, string included, moves into the statement
                        // text.
                        int nextQuoteIndex = formulaText.indexOf(ch, index + 1);
                        currentTextBuilder.append(formulaText.substring(index + 1, nextQuoteIndex + 1));
                        // 下标往后移
                        index = nextQuoteIndex + 1;
                        previousTextBuilder.append(blankPrixBuilder);
                        blankPrixBuilder = new StringBuilder();
                        previousTextBuilder.append(currentTextBuilder);
                        currentTextBuilder = new StringBuilder();
                        continue;
                    }
                    // 块注释起始符号
                    else if (SWCStringUtils.equals("/*", currentText))
                    {
                        if (previousTextBuilder.length() > 0)
                        {
                            // 判断前一个节点是否是以IF或者ELSEIF开头，若是则合并
                            if (count != nodes.size() && lastNodeText != null
                                && (lastNodeText.startsWith("IF") || lastNodeText.startsWith("ELSEIF")))
                            {
                                if (lastNode != null)
                                {
                                    lastNode.setNodeText(lastNodeText + previousTextBuilder);
                                }
                                previousTextBuilder = new StringBuilder();
                            } else
                            {
                                // A non-empty statement always gives a node here. Adding it makes
                                // count differ from the list size, so the comment below is
                                // appended to it.
                                OriginalNode previousNode =
                                    addOriginalNode(nodes, previousTextBuilder.toString(), 0, 0, 0);

                                if (previousNode != null)
                                {
                                    previousTextBuilder = new StringBuilder();
                                }
                            }
                        }
                        String subString = null;
                        // Searches from the '*' onward for the close. index - 1 is the position of
                        // the '/'.
                        int endBlockIndex = formulaText.indexOf("*/", index + 1);
                        if (endBlockIndex == -1)
                        {
                            // Unclosed: the comment runs to the end of the line, and
                            // isBlockAnnotation makes the following lines join it.
                            subString = formulaText.substring(index - 1);
                            isBlockAnnotation = true;
                            // 下标往后移
                            index = len;
                        } else
                        {
                            subString = formulaText.substring(index - 1, endBlockIndex + 2);
                            index = endBlockIndex + 2;
                        }
                        // If this line already added a node, the comment is appended to that node.
                        // A line that starts with a comment gets a comment node of its own.
                        if (count != nodes.size())
                        {
                            lastNode = nodes.get(nodes.size() - 1);
                            lastNode.setNodeText(
                                lastNode.getNodeText() + previousTextBuilder + blankPrixBuilder + subString);
                        } else
                        {
                            tempBuilder.setLength(0);
                            tempBuilder.append(previousTextBuilder);
                            tempBuilder.append(blankPrixBuilder);
                            tempBuilder.append(subString);
                            OriginalNode newNode = addOriginalNode(nodes, tempBuilder.toString(), 0, 0, 0);
                            if (newNode != null)
                            {
                                newNode.setCommontNode(true);
                            }
                        }
                        // Because index - 1 is at most len - 1, the final step can still run and
                        // flush any words that follow the comment.
                        useIndex = index - 1;
                        previousTextBuilder = new StringBuilder();
                        blankPrixBuilder = new StringBuilder();
                        currentTextBuilder = new StringBuilder();
                        continue;
                    }
                    // 判断是否满足//
                    else if (SWCStringUtils.equals("//", currentText))
                    {
                        // 判断前一个节点是否是以IF、ELSEIF开头，若是则合并
                        if (count != nodes.size() && lastNodeText != null
                            && (lastNodeText.startsWith("IF") || lastNodeText.startsWith("ELSEIF")))
                        {
                            // Same merge rule as for a block comment: a condition before the
                            // comment is appended to its IF or ELSEIF node.
                            if (lastNode != null)
                            {
                                lastNode.setNodeText(lastNodeText + previousTextBuilder);
                            }
                            previousTextBuilder = new StringBuilder();
                        } else
                        {
                            // 添加之前的
                            OriginalNode previousNode = addOriginalNode(nodes, previousTextBuilder.toString(), 0, 0, 0);
                            if (previousNode != null)
                            {
                                previousTextBuilder = new StringBuilder();
                            }
                        }
                        // The comment starts at the first '/' and takes the rest of the line.
                        String subString = formulaText.substring(index - 1);
                        // Appended to a node from this line if there is one. Otherwise it becomes
                        // a comment node of its own.
                        if (count != nodes.size())
                        {
                            lastNode = nodes.get(nodes.size() - 1);
                            lastNode.setNodeText(
                                lastNode.getNodeText() + previousTextBuilder + blankPrixBuilder + subString);
                        } else
                        {
                            tempBuilder.setLength(0);
                            tempBuilder.append(previousTextBuilder);
                            tempBuilder.append(blankPrixBuilder);
                            tempBuilder.append(subString);
                            OriginalNode newNode = addOriginalNode(nodes, tempBuilder.toString(), 0, 0, 0);
                            if (newNode != null)
                            {
                                newNode.setCommontNode(true);
                            }
                        }
                        // useIndex = len skips the final step, because nothing follows a line
                        // comment.
                        index = len;
                        useIndex = index;
                        continue;
                    }
                    // 判断满足]
                    else if (SWCStringUtils.equals("]", ch))
                    {
                        // A ']' ends the word even without a following space. It uses the same
                        // leading-space rule as an ordinary word, so a keyword written right after
                        // it, as in "]THEN", still becomes a separate word.
                        if (previousTextBuilder.length() == 0
                            && (count == nodes.size() || (lastNodeText != null && (lastNodeText.startsWith("THEN")
                                || (lastNodeText.startsWith("ELSE") && !lastNodeText.startsWith("ELSEIF"))))))
                        {
                            blankPrixBuilder = new StringBuilder();
                        } else
                        {
                            previousTextBuilder.append(blankPrixBuilder);
                            blankPrixBuilder = new StringBuilder();
                        }
                        previousTextBuilder.append(currentText);
                        currentTextBuilder = new StringBuilder();
                        index++;
                        continue;
                    }
                    // Any other character stays in the current word.
                    index++;
                    continue;
                }
            }

        }
        // Flushes whatever is still pending when the line ends: statement text, spaces and a word
        // that no separator followed.
        if (useIndex <= len - 1)
        {
            OriginalNode lastNode = null;
            String lastNodeText = null;
            currentText = currentTextBuilder.toString();
            // if的处理
            if (conditionKeySet.contains(currentText))
            {
                // A keyword ending the line is held back from the statement text and added as its
                // own node after it.
                currentTextBuilder = new StringBuilder();
            }
            if (nodes.size() > 0)
            {
                lastNode = nodes.get(nodes.size() - 1);
                lastNodeText = lastNode.getNodeText();
            }
            // With no node on this line yet, or after THEN or ELSE, the pending text starts a new
            // node. The spaces between the statement and the last word are kept, and trailing
            // spaces are left out.
            if (count == nodes.size() || (lastNodeText != null && (lastNodeText.startsWith("THEN")
                || (lastNodeText.startsWith("ELSE") && !lastNodeText.startsWith("ELSEIF")))))
            {

                if (previousTextBuilder.length() > 0)
                {
                    previousTextBuilder.append(blankPrixBuilder);
                }

                // 新增一个节点
                tempBuilder2.setLength(0);
                tempBuilder2.append(previousTextBuilder);
                tempBuilder2.append(currentTextBuilder);
                OriginalNode newNode = addOriginalNode(nodes, tempBuilder2.toString(), 0, 0, 0);
                if (newNode != null && (currentText.startsWith("//") || currentText.startsWith("/*")))
                {
                    newNode.setCommontNode(true);
                }
            } else
            {
                // Otherwise the text continues this line's last node, for example the condition of
                // an IF, together with its trailing spaces. "IF a > b THEN" ends as the nodes "IF
                // a > b " and "THEN".
                if (lastNode != null)
                {
                    lastNode.setNodeText(lastNodeText + previousTextBuilder + blankPrixBuilder + currentTextBuilder);
                }
            }
            // The held-back keyword comes after the text it closes.
            if (conditionKeySet.contains(currentText))
            {

                // 新增条件关键字节点
                addOriginalNode(nodes, currentText, 0, 0, 0);
            }

        }
    }

    private OriginalNode getBlockAnnotation(int i, String formulaText, int lineIndex)
    {
        int fromIndex = i;
        int len = formulaText.length();
        String ch;
        String nodeText = "";
        while (i < len)
        {
            ch = String.valueOf(formulaText.charAt(i));
            // A '/' closes the comment when the character before it is '*'. The i >= 1 test keeps
            // charAt(i - 1) inside the string.
            if (i >= 1 && ch.equals(OperatorEnum.DIVIDE.getAlias())
                && String.valueOf(formulaText.charAt(i - 1)).equals(OperatorEnum.MULTIPLY.getAlias()))
            {
                if (lineIndex == annotationStartLineIndex && annotationStartColumnIndex == i - 1)
                {

                } else
                {
                    // i moves past the closing '/', so the node's end column, i - 1, is the '/'.
                    isBlockAnnotation = false;
                    i = i + 1;
                    break;
                }
            }
            i++;
        }
        // With no close, i equals len and the node covers the rest of the line.
        nodeText = formulaText.substring(fromIndex, i);
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(i - 1);
        return node;
    }

    /**
     * Reads a quoted string that starts at fromIndex. It ends at the first ASCII QUOT or
     * full-width closing quote, so the two kinds may be mixed. The returned node includes both
     * quote characters, and its end column is the closing quote.
     */
    private OriginalNode getQuotNode(int fromIndex, String formulaText, int lineIndex) throws Exception
    {
        int i = fromIndex + 1;
        int len = formulaText.length();
        String ch;
        String nodeText = "";
        // A quote as the last character cannot be closed. The column reported is the one after it.
        if (fromIndex + 1 == len)
        {
            throw new Exception(MessageFormat.format(
                ResManager.loadKDString("第{0}行，第{1}列，存在多余的引号[{2}]。", "FormulaSplitHelper_3",
                    "swc-hsas-business", new Object[0]),
                lineIndex + 1, i + 1, OperatorEnum.QUOT.getAlias()));
        }
        while (i < len)
        {
            ch = String.valueOf(formulaText.charAt(i));
            // Only the closing full-width quote ends a string here; the opening one does not.
            if (ch.equals(OperatorEnum.QUOT.getAlias()) || ch.equals("”"))
            {
                nodeText = formulaText.substring(fromIndex, i + 1);
                break;
            }
            i++;
        }

        // nodeText stays empty only when no close was found. An empty literal gives two quote
        // characters, not an empty string.
        if (nodeText.equals(""))
        {
            throw new Exception(MessageFormat.format(
                ResManager.loadKDString("第{0}行，第{1}列，存在多余的引号[{2}]。", "FormulaSplitHelper_3",
                    "swc-hsas-business", new Object[0]),
                lineIndex + 1, fromIndex + 1, OperatorEnum.QUOT.getAlias()));
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(i);
        return node;
    }

    /**
     * Reads a bracket item that starts at fromIndex, closing at the first ASCII or full-width
     * right bracket. The returned node has the text from the left bracket through the right
     * bracket, with the closing bracket as its end column. Brackets cannot nest: a second left
     * bracket before the close throws.
     */
    private OriginalNode getBracketNode(int fromIndex, String formulaText, int lineIndex, boolean isCheckNull)
        throws Exception
    {
        int i = fromIndex + 1;
        int len = formulaText.length();
        String ch;
        String nodeText = "";
        // A left bracket as the last character cannot be closed.
        if (fromIndex + 1 == len)
        {
            throw new Exception(MessageFormat.format(
                ResManager.loadKDString("第{0}行，第{1}列，存在多余的左中括号\"{2}\"。", "FormulaSplitHelper_0",
                    "swc-hsas-business", new Object[0]),
                lineIndex + 1, i + 1, OperatorEnum.LBRACKET.getAlias()));
        }
        boolean isMatchBracket = false;
        while (i < len)
        {
            ch = String.valueOf(formulaText.charAt(i));
            // Both ASCII and full-width left brackets count as nested.
            if (ch.equals(OperatorEnum.LBRACKET.getAlias()) || ch.equals("【"))
            {
                throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，中括号内不能出现左中括号\"{2}\"。", "FormulaSplitHelper_1",
                        "swc-hsas-business", new Object[0]),
                    lineIndex + 1, i + 1, ch));
            } else if (ch.equals(OperatorEnum.RBRACKET.getAlias()) || ch.equals("】"))
            {
                // Inner text only, used for the empty check. The node text with the brackets is
                // taken after the loop.
                nodeText = formulaText.substring(fromIndex + 1, i);
                // Empty brackets are rejected only when the caller asks for it. The
                // undefined-keyword path passes false.
                if (isCheckNull && nodeText.equals(""))
                {
                    throw new Exception(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，中括号内不能为空。", "FormulaSplitHelper_2",
                            "swc-hsas-business", new Object[0]),
                        lineIndex + 1, fromIndex + 1));
                }
                isMatchBracket = true;
                break;
            }
            i++;
        }

        // The column reported is len + 1 in one-based terms, just past the end of the line.
        if (!isMatchBracket)
        {
            throw new Exception(
                MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，缺少右中括号\"]\"。", "FormulaSplitHelper_6",
                    "swc-hsas-business", new Object[0]), lineIndex + 1, len + 1));
        }
        // Node text includes both brackets, so getOriginalNodeByLine can slice prefixes and inner
        // text at fixed offsets.
        nodeText = formulaText.substring(fromIndex, i + 1);
        if (nodeText.equals(""))
        {
            throw new Exception(MessageFormat.format(
                ResManager.loadKDString("第{0}行，第{1}列，存在多余的左中括号\"{2}\"。", "FormulaSplitHelper_0",
                    "swc-hsas-business", new Object[0]),
                lineIndex + 1, fromIndex + 1, OperatorEnum.LBRACKET.getAlias()));
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(i);
        return node;
    }

    /**
     * 添加新的原始节点
     */
    private OriginalNode addOriginalNode(List<OriginalNode> nodes, String nodeText, int fromIndex, int toIndex,
        int lineIndex)
    {
        // Empty text gives no node and returns null. Callers can pass a possibly empty pending run
        // without checking it, but must check the result before setting flags.
        if (SWCStringUtils.isEmpty(nodeText))
        {
            return null;
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setLineIndex(lineIndex);
        // Start and end line are the same at creation. Only the BS property merge widens the end
        // afterwards.
        node.setEndLineIndex(lineIndex);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(toIndex);

        // Keywords are matched case-insensitively. Nodes that are not keywords get no format text
        // here; their callers set it for strings, items and punctuation.
        if (keyWordSet.contains(nodeText.toUpperCase()))
        {
            node.setFormatNodeText(nodeText.toUpperCase());
        }
        nodes.add(node);
        return node;
    }

    /**
     * True when the whole text, upper-cased, is one of the eight two-character item prefixes.
     * getOriginalNodeByLine relies on that two-character length when it slices the item's format
     * text.
     */
    private boolean isItemPrefix(String nodeText)
    {
        boolean flag = false;
        switch (nodeText.toUpperCase())
        {
            case "SL":
            case "BS":
            case "FC":
            case "BR":
            case "SP":
            case "AC":
            case "VR":
            case "FT":
                flag = true;
                break;
            default:
                flag = false;
        }
        return flag;
    }

}
