// Replacement of the shared payroll base library's cloud collaboration rule execution context.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一条协作规则的执行上下文：外部系统传来的数据、组织、生效时间、流程类型、各协作动作，以及执行的结果。
 */
public class CollaRuleExecuteContext {

    private Map<String, List<Object>> convertedApiDatas = new HashMap<>();

    private Long orgId;

    private String orgNumber;

    private Date effectTime;

    private String flowType;

    private final List<CollaActContext> collaActContext = new ArrayList<>();

    private Map<String, Object> exeResult = new HashMap<>();

    public Map<String, List<Object>> getConvertedApiDatas() {
        return convertedApiDatas;
    }

    public void setConvertedApiDatas(Map<String, List<Object>> convertedApiDatas) {
        this.convertedApiDatas = convertedApiDatas;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Date getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Date effectTime) {
        this.effectTime = effectTime;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    /**
     * 各协作动作；调用方直接向其中添加。
     */
    public List<CollaActContext> getCollaActContext() {
        return collaActContext;
    }

    public Map<String, Object> getExeResult() {
        return exeResult;
    }

    public void setExeResult(Map<String, Object> exeResult) {
        this.exeResult = exeResult;
    }
}
