// Replacement of the shared payroll base library's permission service helper.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;

/**
 * 薪酬的权限查询，都由主机的权限服务按其设置作答（见 {@link PermissionServiceHelper}）。没有配置数据
 * 规则：用户有权限项时数据规则不加限制（空列表或 null），没有时给出不匹配任何数据的条件（或 null
 * 列表，调用方据此不给数据）。
 */
public class SWCPermissionServiceHelper {

    /** 查询（查看）权限项 */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private SWCPermissionServiceHelper() {
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, entityNumber, permItemId);
    }

    /**
     * 按权限项编号判断；设置中的权限项可写 id 或编号。
     */
    public static boolean hasPermByPermItemNum(long userId, String appId, String entityNumber, String permItemNum) {
        return PermissionServiceHelper.checkPermission(userId, entityNumber, permItemNum);
    }

    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNumber,
            String permItemId) {
        return getPermOrgs(appId, entityNumber, permItemId);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(currentUserId(), appId, entityNumber, permItemId);
    }

    /**
     * 查看权限项上的有权组织。
     */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        return getPermOrgs(appId, entityNumber, VIEW_PERM_ITEM);
    }

    /**
     * 当前用户的数据规则条件；没有权限项时为 null。
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return getAuthorizedDataRuleQFilter(currentUserId(), appId, entityNumber, permItemId);
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entityNumber,
            String permItemId) {
        return hasPerm(userId, appId, entityNumber, permItemId) ? new ArrayList<>(0) : null;
    }

    /**
     * 基础资料字段 propKey 所指资料上的数据规则：有权限项时为 null（不限制），没有时不匹配任何资料。
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey,
            String permItemId) {
        return hasPerm(userId, appId, entityNumber, permItemId) ? null : new QFilter("id", "in", new ArrayList<>(0));
    }

    public static QFilter getDataRuleForBdProp(String appId, String entityNumber, String propKey) {
        return getDataRuleForBdProp(currentUserId(), appId, entityNumber, propKey, VIEW_PERM_ITEM);
    }

    /**
     * 组织 orgId 可用的基础资料：使用组织或创建组织为 orgId 的，以及不属于任何组织的。
     */
    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        QFilter filter = new QFilter("useorg.id", "=", orgId);
        filter.or(new QFilter("createorg.id", "=", orgId));
        filter.or(QFilter.emptyOrNotExists("useorg").and(QFilter.emptyOrNotExists("createorg")));
        return filter;
    }

    /**
     * 用户在权限维度 dimension（实体上的基础资料字段，如 "empgroup"）上有权的值：有权限项时为该维度的
     * 全部资料（维度字段的资料实体按元数据；元数据没有声明时为实体数据上出现过的值），没有时为空。
     */
    public static DimValueResult getDimValueResult(long userId, String appId, String entityNumber,
            String permItemId, String dimension) {
        Set<String> ids = new HashSet<>();
        if (hasPerm(userId, appId, entityNumber, permItemId)) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            Object property = type.getProperty(dimension);
            String baseEntity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
            String field = baseEntity == null ? dimension + ".id" : "id";
            for (DynamicObject row : QueryServiceHelper.query(baseEntity == null ? entityNumber : baseEntity, field,
                null)) {
                if (row.getLong(field) != 0L) {
                    ids.add(row.getString(field));
                }
            }
        }
        return new DimValueResult(ids);
    }

    /**
     * 有权的计薪人员组 id。
     */
    public static Set<Long> getEmpgrpSetByPermItem(long userId, String appId, String entityNumber,
            String permItemId) {
        Set<Long> ids = new HashSet<>();
        for (String id : getDimValueResult(userId, appId, entityNumber, permItemId, "empgroup").getDimValueIds()) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    private static long currentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
