/*
 * Groups one collaboration-pushed record: the employment record as an object and as an id, the
 * incoming salary file, any existing salary file, and the pay period bounds. It is a mutable
 * holder with no checks, so any field may be null until it is set.
 */
package kd.swc.hsas.common.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 协作推送的一条薪资档案数据：任职经历、新的与已有的薪资档案，以及算薪的开始、结束日期。
 */
public class CollaSalaryFileDataEntity {

    /** 任职经历 */
    private DynamicObject depEmp;

    /** 任职经历 id */
    private Long depEmpId;

    /** 推送来的薪资档案 */
    private DynamicObject salaryFile;

    /** 系统中已有的薪资档案 */
    private DynamicObject existSalaryFile;

    /** 算薪开始日期 */
    private Date payStartDate;

    /** 算薪结束日期 */
    private Date payEndDate;

    public DynamicObject getDepEmp() {
        return depEmp;
    }

    public void setDepEmp(DynamicObject depEmp) {
        this.depEmp = depEmp;
    }

    /**
     * Stored apart from depEmp, and setting one does not update the other. A caller that changes
     * the employment record must set both.
     */
    public Long getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(Long depEmpId) {
        this.depEmpId = depEmpId;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public void setSalaryFile(DynamicObject salaryFile) {
        this.salaryFile = salaryFile;
    }

    public DynamicObject getExistSalaryFile() {
        return existSalaryFile;
    }

    public void setExistSalaryFile(DynamicObject existSalaryFile) {
        this.existSalaryFile = existSalaryFile;
    }

    public Date getPayStartDate() {
        return payStartDate;
    }

    public void setPayStartDate(Date payStartDate) {
        this.payStartDate = payStartDate;
    }

    public Date getPayEndDate() {
        return payEndDate;
    }

    public void setPayEndDate(Date payEndDate) {
        this.payEndDate = payEndDate;
    }
}
