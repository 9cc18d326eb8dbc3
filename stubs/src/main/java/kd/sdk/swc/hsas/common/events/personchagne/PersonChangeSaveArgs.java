// Replacement of the payroll SDK's person-change save arguments.
package kd.sdk.swc.hsas.common.events.personchagne;

import java.util.List;
import java.util.Map;

/**
 * 人员变动保存参数：入参和继续生成人员变动的返回参数。
 */
public class PersonChangeSaveArgs {

    private List<Map<String, Object>> inputParams;

    private List<Map<String, Object>> returnParams;

    public List<Map<String, Object>> getInputParams() {
        return inputParams;
    }

    public void setInputParams(List<Map<String, Object>> inputParams) {
        this.inputParams = inputParams;
    }

    public List<Map<String, Object>> getReturnParams() {
        return returnParams;
    }

    public void setReturnParams(List<Map<String, Object>> returnParams) {
        this.returnParams = returnParams;
    }
}
