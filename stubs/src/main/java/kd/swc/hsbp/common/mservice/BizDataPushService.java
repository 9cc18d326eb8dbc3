// Replacement of the data integration service (hpdi IHPDIService), in-process.
package kd.swc.hsbp.common.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据集成服务（hpdi）：把业务数据被驳回的消息通知提报它的前端系统。前端系统不在本进程；
 * 这里记下每条被驳回的识别号与原因，并答复接收成功。
 */
public class BizDataPushService {

    private static final Log LOGGER = LogFactory.getLog(BizDataPushService.class);

    /**
     * 每项含 bizdatacode、userid、errormsg；答复 success 与收到的条数 count。
     */
    public Map<String, Object> rejectBizData(List<Map<String, String>> rejects) {
        for (Map<String, String> reject : rejects) {
            LOGGER.info("hpdi IHPDIService.rejectBizData: {} rejected by {}: {}", reject.get("bizdatacode"),
                reject.get("userid"), reject.get("errormsg"));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("count", rejects.size());
        return result;
    }
}
