// Stand-in for the host platform's request context (the current user, org, account and language).
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * 请求上下文：当前线程的用户、组织、账套、租户、语言和追踪号。
 * <p>
 * 值取自系统属性 kd.context.userId / orgId / accountId / tenantId / lang，未设置时取默认值；
 * 线程池线程不带上下文，调用方在线程内用 copyAndSet 装入调用线程的上下文。
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private long orgId;
    private String accountId;
    private String tenantId;
    private Lang lang;
    private String traceId;

    private RequestContext() {
    }

    /**
     * 当前线程的上下文；线程还没有上下文时按设置新建一个。
     */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = fromSettings();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /**
     * 设置当前线程的上下文；null 清除，下次 get 时重新按设置新建。
     */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public static RequestContext copy(RequestContext src) {
        RequestContext ctx = new RequestContext();
        ctx.userId = src.userId;
        ctx.orgId = src.orgId;
        ctx.accountId = src.accountId;
        ctx.tenantId = src.tenantId;
        ctx.lang = src.lang;
        ctx.traceId = src.traceId;
        return ctx;
    }

    /**
     * 复制给定上下文并设为当前线程的上下文。
     */
    public static RequestContext copyAndSet(RequestContext src) {
        RequestContext ctx = copy(src);
        CURRENT.set(ctx);
        return ctx;
    }

    private static RequestContext fromSettings() {
        RequestContext ctx = new RequestContext();
        ctx.userId = System.getProperty("kd.context.userId", "1");
        ctx.orgId = Long.parseLong(System.getProperty("kd.context.orgId", "100000"));
        ctx.accountId = System.getProperty("kd.context.accountId", "local");
        ctx.tenantId = System.getProperty("kd.context.tenantId", "local");
        ctx.lang = Lang.valueOf(System.getProperty("kd.context.lang", Lang.zh_CN.name()));
        ctx.traceId = UUID.randomUUID().toString().replace("-", "");
        return ctx;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public String toString() {
        return "RequestContext{userId=" + userId + ", orgId=" + orgId + ", accountId=" + accountId
                + ", tenantId=" + tenantId + ", lang=" + lang + ", traceId=" + traceId + '}';
    }
}
