// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper: the current user (RequestContext) and their bos_user row.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's bos_user row with id and the selected properties; null if it is not stored. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return new HRBaseServiceHelper("bos_user").queryOne(selectProperties, getCurrentUserId());
    }
}
