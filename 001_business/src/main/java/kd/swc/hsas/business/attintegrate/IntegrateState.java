/*
 * Mutable flags for one validated batch, person or item, read and written through plain accessors
 * with no checks between the flags.
 */
package kd.swc.hsas.business.attintegrate;

/**
 * 考勤集成时一个批次件、人员或项目的校验状态：默认校验通过、未忽略、没有原因码。
 * 校验不通过或被忽略时记下原因码（BizDataFailStatusEnum 的编码）。
 */
public class IntegrateState {

    /**
     * Starts true, so a state that is never marked failed counts as passing.
     */
    private boolean checkPass = true;

    private boolean ignored;

    private String reasonCode;

    public boolean isCheckPass() {
        return checkPass;
    }

    public void setCheckPass(boolean checkPass) {
        this.checkPass = checkPass;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }
}
