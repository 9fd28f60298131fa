/*
 * Looks up a record of the cadm_auditscheme entity by its boid and current-version flag, through
 * one shared HRBaseServiceHelper.
 */
package kd.tdc.cadm.bussiness.domain.appointaudit.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AuditSchemeEntityService {

    private static final HRBaseServiceHelper auditSchemeRepository = new HRBaseServiceHelper("cadm_auditscheme");

    /**
     * Both filters must match: boid equals boId and iscurrentversion equals isVersion. queryOne
     * returns a single record.
     */
    public DynamicObject queryAuditScheme(String selectedProperties, Long boId, String isVersion) {
        QFilter boIdFilter = new QFilter("boid", "=", boId);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", isVersion);
        return auditSchemeRepository.queryOne(selectedProperties, new QFilter[]{boIdFilter, versionFilter});
    }

}
