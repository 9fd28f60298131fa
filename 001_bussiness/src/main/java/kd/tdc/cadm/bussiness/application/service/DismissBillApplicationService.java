/*
 * Gives the application layer read access to dismissal bills, delegating every query to the shared
 * dismiss domain service.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.dismiss.service.DismissBillDomainService;

/**
 * 免职单ApplicationService层
 */
public class DismissBillApplicationService {

    private static final DismissBillDomainService dismissBillDomainService = ServiceFactory.getService(DismissBillDomainService.class);
    public DismissBillApplicationService() {
    }

    public DynamicObject getDismissBillById(String selectedProperties, long pkId) {
        // Reuses the list lookup with a one-element list and returns its first bill. An empty
        // result is the only case that yields null here.
        DynamicObject[] dismissBills = getDismissBillById(selectedProperties, Collections.singletonList(pkId));
        return dismissBills.length > 0 ? dismissBills[0] : null;
    }

    public DynamicObject[] getDismissBillById(String selectedProperties, List<Long> pkIds) {
        return dismissBillDomainService.getDismissBillById(selectedProperties, pkIds);
    }

    public DynamicObject[] getDismissBillInAppointByEmployee(List<Long> employeeIds) {
        return dismissBillDomainService.getDismissBillInAppointByEmployee(employeeIds);
    }

}
