// Replacement of the HR base library's licence (certificate) helper.
package kd.hr.hbp.bussiness.cert;

/**
 * 许可分组查询。这里没有许可服务，分组无从得知：总是报告没有许可分组，任何设置都改变不了这一点。
 */
public class HRCertCommonHelper {

    private HRCertCommonHelper() {
    }

    /**
     * 业务对象所属的许可分组
     *
     * @param appId 应用ID
     * @param entityNumber 实体编码
     * @return 空字符串：没有许可服务，没有许可分组
     */
    public static String getGroupIdByBizObjID(String appId, String entityNumber) {
        return "";
    }

    /**
     * 许可分组名称
     *
     * @param groupId 分组ID
     * @return 分组ID本身（没有许可服务，不知道名称；没有分组时为空字符串）
     */
    public static String getGroupName(String groupId) {
        return groupId == null ? "" : groupId;
    }
}
