/*
 * Turns a pay status code into its localized display name.
 */
package kd.swc.hsas.business.cal.service;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 核算人员发放状态服务
 */
public class PayStateService {

    /**
     * 发放状态的名称，如 "3" 为 "已支付"；未知的编码为空串
     *
     * @param code 发放状态编码（paystatus）
     * @return 发放状态名称
     */
    public String getDescByCode(String code) {
        // Each branch calls equals on the enum code with the argument, so a null or unknown code
        // falls through every branch to the empty string.
        if (PayStateEnum.UNCREATE.getCode().equals(code)) {
            // Each name is read through ResManager by its own resource key, so the returned text
            // follows the user's language.
            return ResManager.loadKDString("未生成发放明细", "PayStateService_0", "swc-hsas-business");
        } else if (PayStateEnum.UNPAY.getCode().equals(code)) {
            return ResManager.loadKDString("未支付", "PayStateService_1", "swc-hsas-business");
        } else if (PayStateEnum.PAYING.getCode().equals(code)) {
            return ResManager.loadKDString("支付中", "PayStateService_2", "swc-hsas-business");
        } else if (PayStateEnum.PAID.getCode().equals(code)) {
            return ResManager.loadKDString("已支付", "PayStateService_3", "swc-hsas-business");
        }
        return "";
    }
}
