/*
 * Bundles one payment rule with its payment setting rows as a single serializable object. Java
 * serialization succeeds only if the list it holds is itself serializable, as ArrayList is. The
 * list is stored by reference, not copied.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发薪规则中一条规则的设置：规则与其各行支付设置，放在页面缓存中。
 */
public class PaySalAccountConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 规则 */
    private PayRuleDetailDTO payRuleDetailDTO;

    /** 支付设置的各行 */
    private List<PaySalaryDTO> paySalaryDTOArrayList;

    public PayRuleDetailDTO getPayRuleDetailDTO() {
        return payRuleDetailDTO;
    }

    public void setPayRuleDetailDTO(PayRuleDetailDTO payRuleDetailDTO) {
        this.payRuleDetailDTO = payRuleDetailDTO;
    }

    public List<PaySalaryDTO> getPaySalaryDTOArrayList() {
        return paySalaryDTOArrayList;
    }

    public void setPaySalaryDTOArrayList(List<PaySalaryDTO> paySalaryDTOArrayList) {
        this.paySalaryDTOArrayList = paySalaryDTOArrayList;
    }
}
