// Replacement of the shared payroll base library's salary slip message settings.
package kd.swc.hsbp.common.dto.salary;

/**
 * 工资条发布时的一种通知：通知渠道与消息模板的场景。
 */
public class CalSalarySlipMSGDTO {

    private String notifyType;

    private String tplScenel;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTplScenel() {
        return tplScenel;
    }

    public void setTplScenel(String tplScenel) {
        this.tplScenel = tplScenel;
    }
}
