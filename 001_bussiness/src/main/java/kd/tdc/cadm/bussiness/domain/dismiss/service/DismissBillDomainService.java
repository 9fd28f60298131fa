/*
 * Queries dismissal bills stored as "cadm_dismissbill" through one shared repository. Bills can be
 * loaded by a list of ids with caller-chosen fields, or filtered to those still in the appointing
 * state for a set of employees.
 */
package kd.tdc.cadm.bussiness.domain.dismiss.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;

/**
 * 免职bo领域服务
 *
 */
public class DismissBillDomainService {

    private static final HRBaseServiceHelper dismissBillRepository = new HRBaseServiceHelper("cadm_dismissbill");


    /**
     * Only the properties named in selectedProperties are loaded onto the returned objects.
     */
    public DynamicObject[] getDismissBillById(String selectedProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return dismissBillRepository.query(selectedProperties, new QFilter[]{idFilter});
    }


    public DynamicObject[] getDismissBillInAppointByEmployee(List<Long> employeeIds) {
        // 免职在任命中
        QFilter statusFilter = new QFilter("appointstatus", "=", AppointStatusEnum.ING_APPOINT.getVal());
        // 免职员工在给定员工范围内
        QFilter positionFilter = new QFilter("employee", "in", employeeIds);
        // Both filters must hold. The selected columns are fixed here, so callers get the same
        // fields whatever they need.
        return dismissBillRepository.query("id,billno,appointstatus,dposition,employee,applykind", new QFilter[]{statusFilter, positionFilter});
    }
}
