// Stand-in of the host platform API: the request context of the current thread (numeric user id).
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static final String DEFAULT_USER_ID = "1000000000001";
    private final String userId;

    private RequestContext(String userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext(DEFAULT_USER_ID);
            CURRENT.set(context);
        }
        return context;
    }

    /** Installs a copy of the context on the current thread. */
    public static void copyAndSet(RequestContext context) {
        CURRENT.set(new RequestContext(context.userId));
    }

    /** A context for the given user, not yet installed on any thread. */
    public static RequestContext create(long userId) {
        return new RequestContext(String.valueOf(userId));
    }

    public String getUserId() {
        return userId;
    }
}
