// Replacement of the shared payroll base library's licence (certificate) helper.
package kd.swc.hsbp.business.servicehelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;

/**
 * 人员许可。业务对象所属的许可分组见 {@link HRCertCommonHelper}；分组的许可数来自设置（系统属性）
 * hr.cert.count.&lt;分组ID&gt;（未设置为 0）。已占用许可的人员是实体 hbp_certdetail 中的许可明细
 * （groupid 分组、pid 人员 personindexid），由发放许可的一方登记。没有分组或许可不够时禁止，从不
 * 替调用方放行。
 */
public class SWCCertCommonHelper {

    private static final String DETAIL_ENTITY = "hbp_certdetail";

    private SWCCertCommonHelper() {
    }

    /**
     * 人员中已有许可明细的那些人的明细（字段 pid）。
     */
    public static DynamicObject[] queryCertDetail(String appId, String entityNumber, List<Long> pidList) {
        String groupId = HRCertCommonHelper.getGroupIdByBizObjID(appId, entityNumber);
        QFilter filter = new QFilter("groupid", "=", groupId).and("pid", "in", pidList);
        return new SWCDataServiceHelper(DETAIL_ENTITY).queryOriginalArray("id,pid", new QFilter[] {filter});
    }

    /**
     * 校验许可：分组的许可明细人数不超过许可数时通过。结果 isforbidden（Boolean）与 msg（showMessage
     * "true"/"false"、message、showMessageType、infoType：NORMAL、EXCEED、FORBIDDEN）。
     */
    public static Map<String, Object> verifyCert(String appId, String entityNumber, List<Long> pidList) {
        String groupId = HRCertCommonHelper.getGroupIdByBizObjID(appId, entityNumber);
        if (groupId.isEmpty()) {
            return result(true, "FORBIDDEN", ResManager.loadKDString("业务对象没有许可分组，请联系系统管理员确认许可信息。",
                "SWCCertCommonHelper_0", "swc-hsbp-business"));
        }
        long licences = Long.getLong("hr.cert.count." + groupId, 0L);
        int used = new SWCDataServiceHelper(DETAIL_ENTITY).count(new QFilter[] {new QFilter("groupid", "=", groupId)});
        if (used > licences) {
            String message = ResManager.loadKDString("{0}许可数量不足：已使用{1}个，可用{2}个，请联系系统管理员。",
                "SWCCertCommonHelper_1", "swc-hsbp-business");
            return result(true, "EXCEED",
                MessageFormat.format(message, HRCertCommonHelper.getGroupName(groupId), used, licences));
        }
        return result(false, "NORMAL", "");
    }

    private static Map<String, Object> result(boolean forbidden, String infoType, String message) {
        Map<String, Object> msg = new HashMap<>(4);
        msg.put("showMessage", String.valueOf(forbidden));
        msg.put("message", message);
        msg.put("showMessageType", "1");
        msg.put("infoType", infoType);
        Map<String, Object> result = new HashMap<>(2);
        result.put("isforbidden", forbidden);
        result.put("msg", msg);
        return result;
    }
}
