// Replacement of the HR rule engine's validation result.
package kd.bos.ext.hr.ruleengine.infos;

/**
 * 规则校验结果：是否通过，不通过时的提示。
 */
public class RuleValidateInfo {

    private final boolean success;

    private final String message;

    public RuleValidateInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 不通过的原因，通过时为 null
     */
    public String getMessage() {
        return message;
    }
}
