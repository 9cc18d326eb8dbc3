// Replacement of the shared payroll base library's code rule helper.
package kd.swc.hsbp.business.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 按对象所属实体的编码规则取编号（主机的编码规则服务）。实体没有编码规则时抛出编码规则错误。
 */
public class CodeRuleHelper {

    /** 编码规则错误的错误码 */
    public static final String CODE_RULE_ERROR = "swc.hsbp.coderule.notfound";

    private CodeRuleHelper() {
    }

    /**
     * 一个新编号。
     *
     * @param dataEntity 要编号的对象
     * @param orgId 组织 id，可为 null
     */
    public static String getNumber(DynamicObject dataEntity, String orgId) {
        return CodeRuleServiceHelper.getNumber(getCodeRule(dataEntity, orgId), dataEntity);
    }

    /**
     * count 个新编号。
     */
    public static String[] getBatchNumber(DynamicObject dataEntity, String orgId, int count) {
        CodeRuleInfo codeRule = getCodeRule(dataEntity, orgId);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
        }
        return numbers;
    }

    /**
     * 异常是编码规则错误时为其信息，否则为 null。
     */
    public static String getCodeRuleExceptionInfo(Exception exception) {
        if (exception instanceof KDException) {
            ErrorCode errorCode = ((KDException) exception).getErrorCode();
            if (errorCode != null && CODE_RULE_ERROR.equals(errorCode.getCode())) {
                return errorCode.getMessage();
            }
        }
        return null;
    }

    private static CodeRuleInfo getCodeRule(DynamicObject dataEntity, String orgId) {
        String entityName = dataEntity.getDataEntityType().getName();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entityName, dataEntity, orgId);
        if (codeRule == null) {
            String message = ResManager.loadKDString("“%s”没有可用的编码规则，请检查编码规则配置。", "CodeRuleHelper_0",
                "swc-hsbp-business");
            throw new KDException(new ErrorCode(CODE_RULE_ERROR, String.format(message, entityName)));
        }
        return codeRule;
    }
}
