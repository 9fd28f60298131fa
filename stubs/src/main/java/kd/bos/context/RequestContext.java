// Stand-in for the platform class kd.bos.context.RequestContext: the current user, org and language of the request.
package kd.bos.context;

import java.util.Locale;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Locale getLang() {
        return Locale.SIMPLIFIED_CHINESE;
    }
}
