// Stand-in for the host platform's code rule.
package kd.bos.coderule.api;

/**
 * 编码规则：编号为前缀加定长流水号。
 */
public class CodeRuleInfo {

    private final String bizObjectId;
    private final String prefix;
    private final int serialLength;

    public CodeRuleInfo(String bizObjectId, String prefix, int serialLength) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }
}
