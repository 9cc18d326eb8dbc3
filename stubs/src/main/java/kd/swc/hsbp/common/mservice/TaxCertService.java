// Replacement of the social insurance and tax base service (sitbs ISITBSService), in-process.
package kd.swc.hsbp.common.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;

/**
 * 社保个税基础服务（sitbs）：个税的人员许可校验。个税的许可是个税档案（应用 sitbs、实体 itc_taxfile）
 * 所属许可分组的许可，由 {@link SWCCertCommonHelper#verifyCert} 校验：没有许可服务，总是禁止。
 */
public class TaxCertService {

    private static final String APP_ID = "sitbs";

    private static final String TAX_FILE_ENTITY = "itc_taxfile";

    /**
     * 校验一个国家/地区的人员（params：countryid，data 为人员 personindexid 列表）的个税许可；答复的
     * data 为校验结果（isforbidden 与 msg），总是禁止。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> checkCertInSIT(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("data", SWCCertCommonHelper.verifyCert(APP_ID, TAX_FILE_ENTITY, (List<Long>) params.get("data")));
        return result;
    }
}
