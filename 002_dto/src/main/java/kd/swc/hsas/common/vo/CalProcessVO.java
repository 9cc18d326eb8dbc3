/*
 * Holds the identifiers and labels of one task row on the calculation progress page: task id and
 * name, calculation record id, type and count. Wrapper types let every field be null until set;
 * there is no validation or logic, and rows are collected in CalPayRollTaskProcessVO.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * 一个核算任务在核算进度页上的一行。
 */
public class CalProcessVO implements Serializable {

    /**
     * Fixed serialization version; changing it breaks deserializing instances written with the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    /** 核算任务 id */
    private Long calTaskId;

    /** 核算任务名称 */
    private String calPayRollTaskName;

    /** 核算记录 id */
    private Long calRecordId;

    /** 核算类型 */
    private String calType;

    /** 核算次数 */
    private Integer calCount;

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getCalPayRollTaskName() {
        return calPayRollTaskName;
    }

    public void setCalPayRollTaskName(String calPayRollTaskName) {
        this.calPayRollTaskName = calPayRollTaskName;
    }

    public Long getCalRecordId() {
        return calRecordId;
    }

    public void setCalRecordId(Long calRecordId) {
        this.calRecordId = calRecordId;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public Integer getCalCount() {
        return calCount;
    }

    public void setCalCount(Integer calCount) {
        this.calCount = calCount;
    }
}
