/*
 * Mutable carrier for one payroll task in a calculation: its id, name, number, type, the persons
 * to calculate, a string map of calculation parameters, the tax-calculation switch and the
 * country. Every field starts as null and is filled through setters. CalPayRollTaskContext groups
 * these objects into lists of tasks that passed and failed checking.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.List;
import java.util.Map;

/**
 * 参与计算的核算任务：任务信息、核算人员与计算参数
 */
public class CalPayRollTask {

    /**
     * 核算任务id
     */
    private Long calPayRollTaskId;

    private String name;

    private String number;

    /**
     * 任务类型
     */
    private String taskType;

    /**
     * 核算人员id
     */
    private List<Long> calPersons;

    /**
     * 计算参数，如 calRuleHisId、calType、startdate、enddate、salaryItemCount、TAXITEMSCHEMEVID
     */
    private Map<String, String> operationParam;

    /**
     * 是否开启个税核算，"1" 为开启
     */
    private String openTaxCal;

    /**
     * 国家/地区id
     */
    private Long countryId;

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * Returns the stored list itself, so changes made through it change this task.
     */
    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        this.calPersons = calPersons;
    }

    /**
     * Every parameter value is a string, so numeric and date entries must be parsed by the reader.
     * The map returned is the stored one.
     */
    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(Map<String, String> operationParam) {
        this.operationParam = operationParam;
    }

    /**
     * Kept as a string rather than a boolean. Compare it with "1", and expect null when it was
     * never set.
     */
    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }
}
