package kd.bos.context;

/** Stand-in for the host platform: the request's identity, a fixed host user taken from the setting kd.host.userid. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getUserId() {
        return Long.getLong("kd.host.userid", 1L);
    }
}
