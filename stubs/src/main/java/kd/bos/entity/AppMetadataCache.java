// Stand-in for the platform class kd.bos.entity.AppMetadataCache: applications are the stored bos_devportal_bizapp rows.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : Store.all("bos_devportal_bizapp")) {
            if (appNumber != null && appNumber.equals(app.getString("number"))) {
                return new AppInfo(String.valueOf(app.getPkValue()));
            }
        }
        return null;
    }
}
