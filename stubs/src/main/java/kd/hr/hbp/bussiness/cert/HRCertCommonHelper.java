// Replacement of the HR base library's licence (certificate) helper.
package kd.hr.hbp.bussiness.cert;

/**
 * 许可分组查询。没有许可服务：业务对象所属的许可分组只来自设置（系统属性）
 * {@code hr.cert.group.<应用ID>.<实体编码>}，分组名称来自 {@code hr.cert.groupname.<分组ID>}；
 * 没有设置时报告没有许可分组，从不替调用方放行。
 */
public class HRCertCommonHelper {

    private HRCertCommonHelper() {
    }

    /**
     * 业务对象所属的许可分组
     *
     * @param appId 应用ID
     * @param entityNumber 实体编码
     * @return 分组ID；没有许可分组时为空字符串
     */
    public static String getGroupIdByBizObjID(String appId, String entityNumber) {
        return System.getProperty("hr.cert.group." + appId + "." + entityNumber, "");
    }

    /**
     * 许可分组名称
     *
     * @param groupId 分组ID
     * @return 设置的名称；没有设置时为分组ID本身（没有分组时为空字符串）
     */
    public static String getGroupName(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return "";
        }
        return System.getProperty("hr.cert.groupname." + groupId, groupId);
    }
}
