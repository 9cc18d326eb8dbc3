// Stand-in for the host platform's permission service; answers from settings.
package kd.bos.servicehelper.permission;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 权限服务，按系统属性作答：
 * <ul>
 * <li>kd.perm.superusers：超级管理员的用户 id，逗号分隔；未设置时没有超级管理员。</li>
 * <li>kd.perm.orgs："all" 表示全部组织，或有权组织的 id，逗号分隔；未设置时只有当前组织。</li>
 * <li>kd.perm.items："all" 表示全部权限项，或有权的权限项 id，逗号分隔；未设置时取随附的设置文件
 * kd-permission.properties 中的值，都没有时没有权限项。</li>
 * </ul>
 * 超级管理员有全部组织和全部权限项。
 */
public class PermissionServiceHelper {

    private static final String ALL = "all";

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = PermissionServiceHelper.class.getResourceAsStream("/kd-permission.properties")) {
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        return split(System.getProperty("kd.perm.superusers", "")).contains(String.valueOf(userId));
    }

    /**
     * 用户在业务对象的权限项上有权的组织。
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // appId, entityNum and permItemId are ignored, so the same organisations come back for any
        // business object, whereas the platform answers per object and permission item.
        String orgs = System.getProperty("kd.perm.orgs", String.valueOf(RequestContext.get().getOrgId()));
        if (isSuperUser(userId) || ALL.equalsIgnoreCase(orgs.trim())) {
            return new HasPermOrgResult(true, null);
        }
        List<Long> orgIds = new ArrayList<>();
        for (String orgId : split(orgs)) {
            orgIds.add(Long.valueOf(orgId));
        }
        return new HasPermOrgResult(false, orgIds);
    }

    /**
     * 用户在业务对象上是否有权限项。
     */
    public static boolean checkPermission(long userId, String entityNum, String permItemId) {
        // entityNum is ignored, unlike the platform, whose check depends on the business object.
        String items = System.getProperty("kd.perm.items", SETTINGS.getProperty("kd.perm.items", ""));
        return isSuperUser(userId) || ALL.equalsIgnoreCase(items.trim()) || split(items).contains(permItemId);
    }

    private static List<String> split(String value) {
        List<String> parts = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
