// Stand-in of the host platform, written from how this project calls it.
package kd.bos.context;

/** The current user, set by the start (host.RunOperation) or by a test. */
public class RequestContext {

    private static RequestContext current = new RequestContext("0", 0L, "");

    private final String userId;
    private final long orgId;
    private final String userName;

    public RequestContext(String userId, long orgId, String userName) {
        this.userId = userId;
        this.orgId = orgId;
        this.userName = userName;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }
}
