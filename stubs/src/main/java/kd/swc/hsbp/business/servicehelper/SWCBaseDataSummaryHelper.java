// Replacement of the shared payroll base library's base data summary helper.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料的显示名称。
 */
public class SWCBaseDataSummaryHelper {

    private SWCBaseDataSummaryHelper() {
    }

    /**
     * 支付方式（hsbs_paymethod）id 的名称；不是已有的支付方式时原样返回。
     */
    public static String getPaymethod(String payMethodId) {
        if (payMethodId == null || !payMethodId.trim().matches("\\d+")) {
            return payMethodId;
        }
        DynamicObject payMethod = new SWCDataServiceHelper("hsbs_paymethod").queryOriginalOne("name",
            new QFilter[] {new QFilter("id", "=", Long.valueOf(payMethodId.trim()))});
        return payMethod == null ? payMethodId : payMethod.getString("name");
    }
}
