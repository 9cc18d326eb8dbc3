// Replacement of the shared payroll base library's payroll task value object.
package kd.swc.hsbp.common.vo;

import java.util.Date;

/**
 * 核算任务的期间、核算组、场景与名单规则，供按规则匹配薪资档案。
 */
public class CalPayRollTaskVO {

    private Long id;

    private Date startdate;

    private Date enddate;

    private Long periodId;

    private Long payrollgroupId;

    private Long payrollsceneId;

    private Long payrollsceneVid;

    /** 核算名单规则 id，0 或 null 为没有规则 */
    private Long ruleId;

    private Long trackerId;

    private Date exratedate;

    private Date paydate;

    private Long countryId;

    private int payrollyear;

    private int payrollmonth;

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPayrollgroupId() {
        return payrollgroupId;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public void setPayrollsceneId(Long payrollsceneId) {
        this.payrollsceneId = payrollsceneId;
    }

    public void setPayrollsceneVid(Long payrollsceneVid) {
        this.payrollsceneVid = payrollsceneVid;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public void setTrackerId(Long trackerId) {
        this.trackerId = trackerId;
    }

    public void setExratedate(Date exratedate) {
        this.exratedate = exratedate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public void setPayrollyear(int payrollyear) {
        this.payrollyear = payrollyear;
    }

    public void setPayrollmonth(int payrollmonth) {
        this.payrollmonth = payrollmonth;
    }
}
