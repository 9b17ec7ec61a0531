/*
 * Stand-in for the host platform's RequestContext: the current request, held per thread.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;

    public RequestContext(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * 当前线程的请求上下文，没有时为null
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getTenantId() {
        return tenantId;
    }
}
