/*
 * Carries the pay-node time settings as plain bean properties with no defaults, checks or logic.
 * The codes in the string fields are only stored here; interpreting them is up to the code that
 * reads the object. Wrapper types mean every field, including the two flags, can be null, and
 * unboxing a null Boolean in a caller throws NullPointerException rather than reading as false.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 发薪节点的时间设置：是否自动生成节点时间、按哪种规则（period 核算周期、paydate 支付日期、workcalendar 工作日历）
 * 计算，以及各规则的参数。
 */
public class PayNodeTimeConfig implements Serializable {

    /**
     * Fixed serialization version; changing it breaks reading previously serialized settings.
     */
    private static final long serialVersionUID = 1L;

    /** 是否自动生成节点时间 */
    private Boolean autoCreateEnable;

    /** 时间规则：period、paydate、workcalendar */
    private String payNodeRule;

    /** 锚点字段：startdate、enddate（不区分大小写） */
    private String calPeriodField;

    /** 偏移方向：before、after */
    private String calPeriodWay;

    /** 偏移天数 */
    private BigDecimal calPeriodDays;

    /** 偏移的日期类型：work 工作日、natural 自然日 */
    private String dateType;

    /** 工作日历规则的期间：currentperiod、nextperiod */
    private String workRule;

    /** 工作日历规则中每月的日 */
    private Integer workCalDay;

    /** 是否启用非工作日规则 */
    private Boolean holidayEnable;

    /** 遇非工作日时的方向：before、after */
    private String holidayWay;

    /** 节点的时刻，为当天的秒数 */
    private Integer specificTime;

    public Boolean getAutoCreateEnable() {
        return autoCreateEnable;
    }

    public void setAutoCreateEnable(Boolean autoCreateEnable) {
        this.autoCreateEnable = autoCreateEnable;
    }

    public String getPayNodeRule() {
        return payNodeRule;
    }

    public void setPayNodeRule(String payNodeRule) {
        this.payNodeRule = payNodeRule;
    }

    public String getCalPeriodField() {
        return calPeriodField;
    }

    public void setCalPeriodField(String calPeriodField) {
        this.calPeriodField = calPeriodField;
    }

    public String getCalPeriodWay() {
        return calPeriodWay;
    }

    public void setCalPeriodWay(String calPeriodWay) {
        this.calPeriodWay = calPeriodWay;
    }

    /**
     * A BigDecimal, so a count such as 1.5 can be stored; nothing here rounds it to whole days.
     */
    public BigDecimal getCalPeriodDays() {
        return calPeriodDays;
    }

    public void setCalPeriodDays(BigDecimal calPeriodDays) {
        this.calPeriodDays = calPeriodDays;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public String getWorkRule() {
        return workRule;
    }

    public void setWorkRule(String workRule) {
        this.workRule = workRule;
    }

    public Integer getWorkCalDay() {
        return workCalDay;
    }

    /**
     * Not range-checked here; a value such as 31 is stored as given, whatever the month length.
     */
    public void setWorkCalDay(Integer workCalDay) {
        this.workCalDay = workCalDay;
    }

    public Boolean getHolidayEnable() {
        return holidayEnable;
    }

    public void setHolidayEnable(Boolean holidayEnable) {
        this.holidayEnable = holidayEnable;
    }

    public String getHolidayWay() {
        return holidayWay;
    }

    public void setHolidayWay(String holidayWay) {
        this.holidayWay = holidayWay;
    }

    /**
     * Seconds since midnight: 09:30 is 9 × 3600 + 30 × 60 = 34200, and any time of day falls
     * between 0 and 86399, which the setter does not enforce.
     */
    public Integer getSpecificTime() {
        return specificTime;
    }

    public void setSpecificTime(Integer specificTime) {
        this.specificTime = specificTime;
    }
}
