/*
 * Mutable bean carrying one failed payment detail and the columns shown for it, with a getter and
 * a setter per field, none of which checks or converts values. Every field is a reference or
 * wrapper type and starts as null, so a column that was never set stays null rather than zero or
 * empty. Getters and setters pass the objects themselves, so the Date is shared with whoever
 * supplied it.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 报盘引出失败的一条发放明细。除 id 外每个字段是失败详情表的一列（列名见报盘帮助类的字段名称表），按字段名反射取值。
 */
public class BankOfferExportErrorDTO implements Serializable {

    /**
     * Fixed at 1, so serialized forms stay compatible when fields are added.
     */
    private static final long serialVersionUID = 1L;

    /** 发放明细 id，不作为引出列 */
    private Long id;

    /** 姓名 */
    private String personName;

    /** 工号 */
    private String empNumber;

    /** 薪资档案编号 */
    private String salaryFileNumber;

    /** 算发薪管理组织 */
    private String orgName;

    /** 挂靠行政组织 */
    private String adminorgName;

    /** 计薪人员组 */
    private String empgroupName;

    /** 公司 */
    private String companyName;

    /** 部门 */
    private String departmentName;

    /** 岗位 */
    private String positionName;

    /** 职位 */
    private String jobName;

    /** 用工关系类型 */
    private String laborreltypeName;

    /** 用工关系状态 */
    private String laborrelstatusName;

    /** 薪资核算任务 */
    private String calTaskNumber;

    /** 薪资核算组 */
    private String payrollGroupName;

    /** 薪资所属年月 */
    private Date payrollDate;

    /** 核算次数 */
    private Integer calCount;

    /** 实发项目 */
    private String salaryItemName;

    /** 收款币别 */
    private String payCurrencyName;

    /** 收款金额 */
    private String payAmount;

    /** 占比(%) */
    private BigDecimal payRate;

    /** 支付形式 */
    private String payType;

    /** 支付主体 */
    private String paySubjectHisName;

    /** 账户名 */
    private String receiverName;

    /** 账户关系 */
    private String payrollacrelName;

    /** 银行账号 */
    private String bankAccount;

    /** 收款银行 */
    private String bebankName;

    /** 错误信息 */
    private String errorMsg;

    public Long getId() {
        return id;
    }

    /**
     * Stored as a Long, so null is accepted, and callers that unbox it must check first.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public void setSalaryFileNumber(String salaryFileNumber) {
        this.salaryFileNumber = salaryFileNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getAdminorgName() {
        return adminorgName;
    }

    public void setAdminorgName(String adminorgName) {
        this.adminorgName = adminorgName;
    }

    public String getEmpgroupName() {
        return empgroupName;
    }

    public void setEmpgroupName(String empgroupName) {
        this.empgroupName = empgroupName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getLaborreltypeName() {
        return laborreltypeName;
    }

    public void setLaborreltypeName(String laborreltypeName) {
        this.laborreltypeName = laborreltypeName;
    }

    public String getLaborrelstatusName() {
        return laborrelstatusName;
    }

    public void setLaborrelstatusName(String laborrelstatusName) {
        this.laborrelstatusName = laborrelstatusName;
    }

    public String getCalTaskNumber() {
        return calTaskNumber;
    }

    public void setCalTaskNumber(String calTaskNumber) {
        this.calTaskNumber = calTaskNumber;
    }

    public String getPayrollGroupName() {
        return payrollGroupName;
    }

    public void setPayrollGroupName(String payrollGroupName) {
        this.payrollGroupName = payrollGroupName;
    }

    /**
     * Returns the stored Date itself, so changing the returned object changes this DTO too.
     */
    public Date getPayrollDate() {
        return payrollDate;
    }

    /**
     * Keeps the caller's Date reference rather than a copy.
     */
    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    /**
     * Declared as Integer, not int, so an unset count is null and unboxing it throws
     * NullPointerException.
     */
    public Integer getCalCount() {
        return calCount;
    }

    public void setCalCount(Integer calCount) {
        this.calCount = calCount;
    }

    public String getSalaryItemName() {
        return salaryItemName;
    }

    public void setSalaryItemName(String salaryItemName) {
        this.salaryItemName = salaryItemName;
    }

    public String getPayCurrencyName() {
        return payCurrencyName;
    }

    public void setPayCurrencyName(String payCurrencyName) {
        this.payCurrencyName = payCurrencyName;
    }

    /**
     * The amount is held as text, so any formatting or rounding happens before it is set; nothing
     * here parses or checks it.
     */
    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    /**
     * Unlike the amount, the rate is a BigDecimal and keeps its exact scale, so 12.50 stays 12.50
     * with no binary rounding.
     */
    public BigDecimal getPayRate() {
        return payRate;
    }

    public void setPayRate(BigDecimal payRate) {
        this.payRate = payRate;
    }

    public String getPayType() {
        return payType;
    }

    /**
     * The payment type is plain text, and no check limits it to known values.
     */
    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPaySubjectHisName() {
        return paySubjectHisName;
    }

    public void setPaySubjectHisName(String paySubjectHisName) {
        this.paySubjectHisName = paySubjectHisName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getPayrollacrelName() {
        return payrollacrelName;
    }

    public void setPayrollacrelName(String payrollacrelName) {
        this.payrollacrelName = payrollacrelName;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    /**
     * Stored exactly as given; this class masks or trims nothing.
     */
    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBebankName() {
        return bebankName;
    }

    public void setBebankName(String bebankName) {
        this.bebankName = bebankName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Any text is accepted, including null or empty, because the setter does not check it.
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
