// Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters are the stored
// sa_sysparam rows (appid, orgid, paramkey, paramvalue); a row with orgid 0 holds for every organisation. "true"/"false" read
// back as Boolean.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        DynamicObject found = null;
        for (DynamicObject param : Store.all("sa_sysparam")) {
            long orgId = param.getLong("orgid");
            if (paramKey.equals(param.getString("paramkey")) && String.valueOf(appParam.getAppId()).equals(param.getString("appid"))
                    && (orgId == 0 || appParam.getOrgId() != null && orgId == appParam.getOrgId())
                    && (found == null || orgId != 0)) {
                found = param;
            }
        }
        if (found == null) {
            return null;
        }
        String value = found.getString("paramvalue");
        return "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value;
    }
}
