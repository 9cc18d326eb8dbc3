/*
 * Serializable value object for one failed file. The three identity fields are fixed by the
 * constructor, while the reason text and error enum are filled in afterwards through setters.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;

/**
 * 一个人员薪资档案更新发放设置失败的记录
 */
public class UpdateErrorResult implements Serializable {

    private static final long serialVersionUID = 4637203120587735116L;

    // 档案编号
    private String number;

    // 人员姓名
    private String personName;

    // 人员编号
    private String personNumber;

    // 失败原因
    private String errorReason;

    /**
     * Error category, independent of errorReason; it stays null until setErrorEnum is called.
     */
    private UpdatePaySettingErrorEnum errorEnum;

    public UpdateErrorResult() {
    }

    /**
     * The identity fields have no setters, so an object built with the no-arg constructor keeps
     * them null.
     */
    public UpdateErrorResult(String number, String personName, String personNumber) {
        this.number = number;
        this.personName = personName;
        this.personNumber = personNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getPersonName() {
        return personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public UpdatePaySettingErrorEnum getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(UpdatePaySettingErrorEnum errorEnum) {
        this.errorEnum = errorEnum;
    }
}
