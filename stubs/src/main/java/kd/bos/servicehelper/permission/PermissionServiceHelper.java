// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: grants
// are stored rows of entity perm_grant (user, app, entity, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        for (DynamicObject grant : Store.all("perm_grant")) {
            if (grant.getLong("user_id") == userId && appId.equals(grant.getString("app"))
                    && entityNum.equals(grant.getString("entity")) && permItemId.equals(grant.getString("permitem"))) {
                return true;
            }
        }
        return false;
    }
}
