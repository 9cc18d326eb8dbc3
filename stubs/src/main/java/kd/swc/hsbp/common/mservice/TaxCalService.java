// Replacement of the tax calculation service (sitcs IndividualTaxCalService), in-process.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 个税计算服务（sitcs）：核算人员在个税侧的申报状态，以及终止计算前的回滚校验。个税计算属于另一个应用；
 * 本进程中没有向个税申报过任何数据，所以每个人员的状态为未申报（dataStatus "20"），回滚校验都通过。
 */
public class TaxCalService {

    private static final Log LOGGER = LogFactory.getLog(TaxCalService.class);

    /** 未申报 */
    private static final String NOT_DECLARED = "20";

    /**
     * request 的 data 为核算人员主键；答复 data 为主键文本到 {srcDataKey, dataStatus, success}。
     */
    public Map<String, Object> getDataStatus(Map<String, Object> request) {
        Map<String, Object> data = new HashMap<>(16);
        for (Object calPersonId : (Collection<?>) request.get("data")) {
            Map<String, Object> status = new HashMap<>(4);
            status.put("srcDataKey", String.valueOf(calPersonId));
            status.put("dataStatus", NOT_DECLARED);
            status.put("success", Boolean.TRUE);
            data.put(String.valueOf(calPersonId), status);
        }
        return success(data);
    }

    /**
     * request 的 data 为 {srcDataKey} 列表；答复 data 为各项的 {srcDataKey, success}。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> cancelCalculate(Map<String, Object> request) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> item : (Collection<Map<String, Object>>) request.get("data")) {
            Map<String, Object> checked = new HashMap<>(4);
            checked.put("srcDataKey", item.get("srcDataKey"));
            checked.put("success", Boolean.TRUE);
            data.add(checked);
        }
        return success(data);
    }

    /**
     * 释放一次操作在个税侧占用的资源。
     */
    public Map<String, Object> releaseOpResource(Map<String, Object> request) {
        LOGGER.info("sitcs IndividualTaxCalService.releaseOpResource: {}", request);
        return success(null);
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
