/*
 * Describes one overview row; every field is set once by the constructor and read only through
 * getters, since the class has no setters.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 交付确认单模板概览分录（overviewentryentity）的一行。
 */
public class ApproveSettingViewDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 数据来源，"1" 为核算结果 */
    private String datasource;

    /** 名称 */
    private String displayname;

    /** 字段值（显示） */
    private String fieldvalue;

    /** 数据格式："1" 计数，"2" 合计，"3" 平均 */
    private String valuetype;

    /** 备注 */
    private String remark;

    /** 是否启用 */
    private Boolean isenable;

    /** 字段类型，如 int、amount */
    private String fieldtype;

    /** 取值的字段 */
    private String selectfield;

    /**
     * Arguments must follow the field order. Six of them are Strings, so swapping two still
     * compiles and silently puts values in the wrong fields.
     */
    public ApproveSettingViewDTO(String datasource, String displayname, String fieldvalue, String valuetype,
        String remark, Boolean isenable, String fieldtype, String selectfield) {
        this.datasource = datasource;
        this.displayname = displayname;
        this.fieldvalue = fieldvalue;
        this.valuetype = valuetype;
        this.remark = remark;
        this.isenable = isenable;
        this.fieldtype = fieldtype;
        this.selectfield = selectfield;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getFieldvalue() {
        return fieldvalue;
    }

    public String getValuetype() {
        return valuetype;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Returns a Boolean that may be null, and unboxing a null into a boolean, for example in an
     * if, throws NullPointerException.
     */
    public Boolean getIsenable() {
        return isenable;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public String getSelectfield() {
        return selectfield;
    }
}
