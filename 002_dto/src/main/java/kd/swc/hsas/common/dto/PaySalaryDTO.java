/*
 * Holds one payment setting row of a payroll payment rule. For salary item, currency, bank card
 * purpose and account relation it keeps three values each: a marker string, an id and a display
 * name. The 13-argument constructor fills markers, ids and payment values, but leaves all four
 * display names and payCategoryId null, so code that shows the row must set them afterwards.
 * Instances are mutable and unchecked: nothing ties an id to its marker or checks scale and amount
 * against the payment way.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 发薪规则中的一行支付设置。标记为 "0"（全部）、"2"（其他）时不指向基础数据，id 为 0，显示名称即标记。
 */
public class PaySalaryDTO implements Serializable {

    /**
     * Fixed serial version, so page-cache data written before compatible changes, such as added
     * fields, still deserializes.
     */
    private static final long serialVersionUID = 1L;

    /** 薪酬项目标记："1" 指定项目，"0" 全部，"2" 其他 */
    private String salaryItem;

    /** 薪酬项目 id */
    private Long salaryItemId;

    /** 薪酬项目显示名称 */
    private String salaryName;

    /** 币别标记 */
    private String payCurrency;

    /** 币别 id */
    private Long payCurrencyId;

    /** 币别显示名称 */
    private String payCurrencyName;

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

    /** 支付类别 id */
    private Long payCategoryId;

    /** 银行卡用途标记 */
    private String bankPurpose;

    /** 银行卡用途 id */
    private Long bankPurposeId;

    /** 银行卡用途显示名称 */
    private String bankPurposeName;

    /** 账户关系标记 */
    private String payrollacRelation;

    /** 账户关系 id */
    private Long payrollacRelationId;

    /** 账户关系显示名称 */
    private String payrollacRelationName;

    /**
     * Leaves every field null; setters then fill the row field by field.
     */
    public PaySalaryDTO() {
    }

    /**
     * Several parameters share a type (Long, String, BigDecimal), so swapping two of them, for
     * example payScale and payAmount, still compiles but stores wrong values.
     */
    public PaySalaryDTO(String salaryItem, Long salaryItemId, String payCurrency, Long payCurrencyId,
        String paymentWay, BigDecimal payScale, BigDecimal payAmount, Long paySubjectId, Long payType,
        String bankPurpose, Long bankPurposeId, String payrollacRelation, Long payrollacRelationId) {
        this.salaryItem = salaryItem;
        this.salaryItemId = salaryItemId;
        this.payCurrency = payCurrency;
        this.payCurrencyId = payCurrencyId;
        this.paymentWay = paymentWay;
        this.payScale = payScale;
        this.payAmount = payAmount;
        this.paySubjectId = paySubjectId;
        this.payType = payType;
        this.bankPurpose = bankPurpose;
        this.bankPurposeId = bankPurposeId;
        this.payrollacRelation = payrollacRelation;
        this.payrollacRelationId = payrollacRelationId;
    }

    public String getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(String salaryItem) {
        this.salaryItem = salaryItem;
    }

    /**
     * Returns the stored id unchanged: zero for the "0" and "2" markers under the class rule, or
     * null if never set.
     */
    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getSalaryName() {
        return salaryName;
    }

    public void setSalaryName(String salaryName) {
        this.salaryName = salaryName;
    }

    /**
     * Currency marker, set independently of payCurrencyId and payCurrencyName; nothing keeps the
     * three consistent.
     */
    public String getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public String getPayCurrencyName() {
        return payCurrencyName;
    }

    public void setPayCurrencyName(String payCurrencyName) {
        this.payCurrencyName = payCurrencyName;
    }

    public String getPaymentWay() {
        return paymentWay;
    }

    public void setPaymentWay(String paymentWay) {
        this.paymentWay = paymentWay;
    }

    /**
     * BigDecimal keeps the scale it was set with. Compare values with compareTo, since equals
     * treats 1.0 and 1.00 as different.
     */
    public BigDecimal getPayScale() {
        return payScale;
    }

    public void setPayScale(BigDecimal payScale) {
        this.payScale = payScale;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public Long getPaySubjectId() {
        return paySubjectId;
    }

    public void setPaySubjectId(Long paySubjectId) {
        this.paySubjectId = paySubjectId;
    }

    /**
     * Holds the payment form id as a Long. Unlike salary item, currency, bank purpose and account
     * relation, it has no marker or display name field.
     */
    public Long getPayType() {
        return payType;
    }

    public void setPayType(Long payType) {
        this.payType = payType;
    }

    /**
     * Not set by the 13-argument constructor, so it stays null unless setPayCategoryId is called.
     */
    public Long getPayCategoryId() {
        return payCategoryId;
    }

    public void setPayCategoryId(Long payCategoryId) {
        this.payCategoryId = payCategoryId;
    }

    public String getBankPurpose() {
        return bankPurpose;
    }

    public void setBankPurpose(String bankPurpose) {
        this.bankPurpose = bankPurpose;
    }

    public Long getBankPurposeId() {
        return bankPurposeId;
    }

    public void setBankPurposeId(Long bankPurposeId) {
        this.bankPurposeId = bankPurposeId;
    }

    public String getBankPurposeName() {
        return bankPurposeName;
    }

    public void setBankPurposeName(String bankPurposeName) {
        this.bankPurposeName = bankPurposeName;
    }

    public String getPayrollacRelation() {
        return payrollacRelation;
    }

    public void setPayrollacRelation(String payrollacRelation) {
        this.payrollacRelation = payrollacRelation;
    }

    public Long getPayrollacRelationId() {
        return payrollacRelationId;
    }

    public void setPayrollacRelationId(Long payrollacRelationId) {
        this.payrollacRelationId = payrollacRelationId;
    }

    /**
     * Display name only; neither constructor fills it.
     */
    public String getPayrollacRelationName() {
        return payrollacRelationName;
    }

    public void setPayrollacRelationName(String payrollacRelationName) {
        this.payrollacRelationName = payrollacRelationName;
    }
}
