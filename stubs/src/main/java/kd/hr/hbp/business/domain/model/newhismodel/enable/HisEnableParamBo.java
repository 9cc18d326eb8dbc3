// Replacement of the HR base library's enable/disable request of the history model.
package kd.hr.hbp.business.domain.model.newhismodel.enable;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;

/**
 * 启用/禁用参数
 */
public class HisEnableParamBo {

    private HisBaseBo hisBaseBo;

    /** true 禁用，false 启用 */
    private boolean disabled;

    public HisBaseBo getHisBaseBo() {
        return hisBaseBo;
    }

    public void setHisBaseBo(HisBaseBo hisBaseBo) {
        this.hisBaseBo = hisBaseBo;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
