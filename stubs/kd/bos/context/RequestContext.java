// Stand-in for the host platform: the request's context, bound to the thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;

    public RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Binds a copy of ctx to this thread; the host calls it too when a request starts. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx == null ? null : new RequestContext(ctx.currUserId);
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
