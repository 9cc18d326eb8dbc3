// Replacement of the shared payroll base library's salary slip view settings.
package kd.swc.hsbp.common.dto.salary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;

/**
 * 发布工资条所用的工资条视图：视图及其版本、标题、说明、失效时间、通知，以及加密设置。
 */
public class CalSalarySlipViewDTO {

    private Long salaryViewId;

    private Long salaryViewVid;

    private String caption;

    private String remark;

    private Date invalidDate;

    private List<CalSalarySlipMSGDTO> msgDTOs = new ArrayList<>();

    private EncryptLevelEnum encryptLevel;

    private EncryptTypeEnum encryptType;

    public CalSalarySlipViewDTO() {
    }

    public CalSalarySlipViewDTO(Long salaryViewId, Long salaryViewVid, String caption, String remark, Date invalidDate,
        List<CalSalarySlipMSGDTO> msgDTOs) {
        this.salaryViewId = salaryViewId;
        this.salaryViewVid = salaryViewVid;
        this.caption = caption;
        this.remark = remark;
        this.invalidDate = invalidDate;
        this.msgDTOs = msgDTOs;
    }

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public void setSalaryViewId(Long salaryViewId) {
        this.salaryViewId = salaryViewId;
    }

    public Long getSalaryViewVid() {
        return salaryViewVid;
    }

    public void setSalaryViewVid(Long salaryViewVid) {
        this.salaryViewVid = salaryViewVid;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public List<CalSalarySlipMSGDTO> getMsgDTOs() {
        return msgDTOs;
    }

    public void setMsgDTOs(List<CalSalarySlipMSGDTO> msgDTOs) {
        this.msgDTOs = msgDTOs;
    }

    public EncryptLevelEnum getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(EncryptLevelEnum encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public EncryptTypeEnum getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(EncryptTypeEnum encryptType) {
        this.encryptType = encryptType;
    }
}
