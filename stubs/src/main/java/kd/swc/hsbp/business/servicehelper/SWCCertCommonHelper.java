// Replacement of the shared payroll base library's licence (certificate) helper.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 人员许可。这里没有许可服务，许可无从校验：没有人持有许可明细，许可校验总是禁止；任何设置或存储的
 * 数据都改变不了这一点。
 */
public class SWCCertCommonHelper {

    private SWCCertCommonHelper() {
    }

    /**
     * 人员中已有许可明细的那些人的明细（字段 pid）。没有许可服务，没有人持有许可：总是没有明细。
     */
    public static DynamicObject[] queryCertDetail(String appId, String entityNumber, List<Long> pidList) {
        return new DynamicObject[0];
    }

    /**
     * 校验许可：没有许可服务，许可无法校验，总是禁止。结果 isforbidden（Boolean）与 msg（showMessage
     * "true"、message、showMessageType、infoType FORBIDDEN）。
     */
    public static Map<String, Object> verifyCert(String appId, String entityNumber, List<Long> pidList) {
        Map<String, Object> msg = new HashMap<>(4);
        msg.put("showMessage", "true");
        msg.put("message", ResManager.loadKDString("没有可用的许可：许可在此无法校验，请联系系统管理员确认许可信息。",
            "SWCCertCommonHelper_0", "swc-hsbp-business"));
        msg.put("showMessageType", "1");
        msg.put("infoType", "FORBIDDEN");
        Map<String, Object> result = new HashMap<>(2);
        result.put("isforbidden", Boolean.TRUE);
        result.put("msg", msg);
        return result;
    }
}
