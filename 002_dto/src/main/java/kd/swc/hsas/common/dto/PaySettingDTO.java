/*
 * Carries one row of a person's payment settings. All ten fields are set in the constructor and
 * only getters follow, so a changed row needs a new instance. Unlike PaySalaryDTO, it holds a
 * concrete bank card id instead of a bank card purpose, and it keeps no currency marker or
 * currency name.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 人员支付设置（薪资档案的支付设置分录）的一行。
 */
public class PaySettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 薪酬项目标记 */
    private String salaryItem;

    /** 薪酬项目 id */
    private Long salaryItemId;

    /** 薪酬项目显示名称 */
    private String salaryItemName;

    /** 币别 id */
    private Long payCurrencyId;

    /** 支付方式 */
    private String paymentWay;

    /** 支付比例 */
    private BigDecimal payScale;

    /** 支付金额 */
    private BigDecimal payAmount;

    /** 支付主体 id */
    private Long paySubjectId;

    /** 支付形式 id */
    private Long payType;

    /** 银行卡 id */
    private Long perBankCardId;

    /**
     * Ten positional arguments, several of one type (Long, BigDecimal, String). Passing payScale
     * and payAmount, or paySubjectId and payType, in swapped order compiles but stores wrong
     * values.
     */
    public PaySettingDTO(String salaryItem, Long salaryItemId, String salaryItemName, Long payCurrencyId,
        String paymentWay, BigDecimal payScale, BigDecimal payAmount, Long paySubjectId, Long payType,
        Long perBankCardId) {
        this.salaryItem = salaryItem;
        this.salaryItemId = salaryItemId;
        this.salaryItemName = salaryItemName;
        this.payCurrencyId = payCurrencyId;
        this.paymentWay = paymentWay;
        this.payScale = payScale;
        this.payAmount = payAmount;
        this.paySubjectId = paySubjectId;
        this.payType = payType;
        this.perBankCardId = perBankCardId;
    }

    public String getSalaryItem() {
        return salaryItem;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public String getSalaryItemName() {
        return salaryItemName;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public String getPaymentWay() {
        return paymentWay;
    }

    public BigDecimal getPayScale() {
        return payScale;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public Long getPaySubjectId() {
        return paySubjectId;
    }

    public Long getPayType() {
        return payType;
    }

    /**
     * Null if the constructor received null; nothing here rejects it.
     */
    public Long getPerBankCardId() {
        return perBankCardId;
    }
}
