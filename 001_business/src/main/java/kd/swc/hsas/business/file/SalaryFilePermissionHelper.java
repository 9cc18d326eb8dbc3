/*
 * Answers salary-file permission questions for one app id through SWCPermissionServiceHelper. One
 * call checks whether the current user holds a permission item, and another returns the orgs that
 * item grants. The methods are static and keep no state, so each answer is fetched afresh on every
 * call.
 */
package kd.swc.hsas.business.file;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 人员薪资档案的数据权限。
 * <p>
 * 各维度返回有权的数据ID集合：null 表示该维度不限制，空集合表示该维度上没有任何权限。
 * 用户没有权限项时所有维度都为空集合；有权限项时组织维度按有权组织限制（全部组织时不限制），
 * 其他维度不限制。
 */
public class SalaryFilePermissionHelper {

    // 薪资核算应用
    private static final String APP_ID = "/UHMBBGZQ65X";

    private static final String ENTITY_SALARY_FILE = "hsas_salaryfile";

    // 引入权限项
    private static final String PERM_ITEM_IMPORT = "47156aff000000ac";

    private SalaryFilePermissionHelper() {
    }

    /**
     * 引入人员薪资档案时有权的算发薪管理组织
     *
     * @return 有权组织；有全部组织的权限时为 null
     */
    public static HasPermOrgResult getBusinessUnitPermissionResult() {
        HasPermOrgResult result = SWCPermissionServiceHelper.getPermOrgs(APP_ID, ENTITY_SALARY_FILE, PERM_ITEM_IMPORT);
        // Returns the whole result object, not just its org ids, so callers read the granted orgs
        // from it. Null alone means every org is allowed.
        return result.hasAllOrgPerm() ? null : result;
    }

    /**
     * 权限项上有权的行政组织
     *
     * @param permItemId 权限项ID
     * @return 行政组织ID；null 表示不限制
     */
    public static Set<Long> getOrgIdsByPermissionId(String permItemId) {
        // Without the item, the answer is an empty set and no org query is made.
        if (!hasPermItem(permItemId)) {
            return new HashSet<>(0);
        }
        HasPermOrgResult result = SWCPermissionServiceHelper.getPermOrgs(APP_ID, ENTITY_SALARY_FILE, permItemId);
        // The granted orgs are copied into a new HashSet rather than returning the result's own
        // collection.
        return result.hasAllOrgPerm() ? null : new HashSet<>(result.getHasPermOrgs());
    }

    /**
     * 权限项上有权的计薪人员组
     *
     * @param permItemId 权限项ID
     * @return 计薪人员组ID；null 表示不限制
     */
    public static Set<Long> getEmpGroupIdsByPermissionId(String permItemId) {
        return unlimitedIfPermitted(permItemId);
    }

    /**
     * 权限项上有权的薪资核算组
     *
     * @param permItemId 权限项ID
     * @return 薪资核算组ID；null 表示不限制
     */
    public static Set<Long> getPayRollGroupIdsByPermissionId(String permItemId) {
        return unlimitedIfPermitted(permItemId);
    }

    /**
     * 权限项上有权的发薪管理属地（国家/地区）
     *
     * @param permItemId 权限项ID
     * @return 国家/地区ID；null 表示不限制
     */
    public static Set<Long> getCountrySetByPermItem(String permItemId) {
        return unlimitedIfPermitted(permItemId);
    }

    private static Set<Long> unlimitedIfPermitted(String permItemId) {
        // For these dimensions only holding the item matters: holding it gives null (no limit),
        // lacking it gives an empty set (nothing permitted).
        return hasPermItem(permItemId) ? null : new HashSet<>(0);
    }

    private static boolean hasPermItem(String permItemId) {
        // The user is the one of the current request context, so this must run where that context
        // is set.
        long userId = RequestContext.get().getCurrUserId();
        return SWCPermissionServiceHelper.hasPerm(userId, APP_ID, ENTITY_SALARY_FILE, permItemId);
    }
}
