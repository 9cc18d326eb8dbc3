// Replacement of the shared payroll base library's rule conditions.
package kd.swc.hsbp.common.vo;

import java.util.List;

/**
 * 规则内容（JSON）：各条件，以及按顺序把条件连接起来的表达式。
 */
public class RuleConditionInfo {

    private List<ConditionInfo> conditionList;

    private List<ConditionExpressInfo> conditionExpressList;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public List<ConditionExpressInfo> getConditionExpressList() {
        return conditionExpressList;
    }

    public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
        this.conditionExpressList = conditionExpressList;
    }
}
