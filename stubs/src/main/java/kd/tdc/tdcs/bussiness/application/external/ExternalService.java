// Stand-in for the tdcs app's class kd.tdc.tdcs.bussiness.application.external.ExternalService: reads HR master data and
// application parameters from the store.
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExternalService {

    public static Object getSystemParam(String appKey, String paramKey) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appKey);
        return SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(appInfo == null ? null : appInfo.getId(), RequestContext.get().getOrgId()), paramKey);
    }

    public Map<Long, DynamicObject> getEmpPosOrgRel(String selectProperties, List<Long> pkIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_empposorgrel").query(selectProperties,
                new QFilter[]{new QFilter("id", "in", pkIds)})) {
            result.putIfAbsent(rel.getLong("id"), rel);
        }
        return result;
    }

    /**
     * Current job level rows (hrpi_empjobrel) of the employees, flat: employee and joblevel are ids.
     */
    public DynamicObject[] queryEmpJobLevelByEmpIds(Set<Long> employeeIds) {
        return new HRBaseServiceHelper("hrpi_empjobrel").queryOriginalArray("id,employee,joblevel",
                new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * The business unit that serves the admin org for the employee group: the stored sa_empgroupbu row
     * (empgroup, adminorg, bu); 0 when none.
     */
    public long getBuIdByAdminOrgId(long adminOrgId, long personId, Long empGroupId) {
        DynamicObject row = new HRBaseServiceHelper("sa_empgroupbu").queryOriginalOne("bu",
                new QFilter[]{new QFilter("adminorg", "=", adminOrgId), new QFilter("empgroup", "=", empGroupId)});
        return row == null ? 0L : row.getLong("bu");
    }
}
