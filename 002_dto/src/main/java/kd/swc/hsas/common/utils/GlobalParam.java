/*
 * Keeps a key-value map per thread, tied to the current user id from RequestContext. Each get or
 * set first calls current(), which installs an empty map when the thread has none or its user id
 * differs. Values set for one user are dropped once the same thread serves another user; for an
 * unchanged user they persist until then.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 当前线程上、当前用户的参数，用于一批校验之间缓存查询结果（如权限过滤条件）。当前用户变了，之前的参数
 * 即不再可见，故别的用户不会取到为某个用户查出的权限。
 */
public final class GlobalParam {

    private static final ThreadLocal<UserParams> PARAMS = new ThreadLocal<>();

    private GlobalParam() {
    }

    public static Object get(String key) {
        return current().values.get(key);
    }

    public static void set(String key, Object value) {
        current().values.put(key, value);
    }

    private static UserParams current() {
        long userId = RequestContext.get().getCurrUserId();
        UserParams params = PARAMS.get();
        if (params == null || params.userId != userId) {
            params = new UserParams(userId);
            PARAMS.set(params);
        }
        return params;
    }

    private static final class UserParams {

        private final long userId;

        private final Map<String, Object> values = new HashMap<>(16);

        private UserParams(long userId) {
            this.userId = userId;
        }
    }
}
