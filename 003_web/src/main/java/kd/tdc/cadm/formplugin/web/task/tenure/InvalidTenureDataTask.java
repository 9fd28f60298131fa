/*
 * Scheduled background job that has the tenure application service pull dismissal relation data
 * and use it to invalidate tenure records; it reads neither the request context nor the parameter
 * map.
 */
package kd.tdc.cadm.formplugin.web.task.tenure;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;

public class InvalidTenureDataTask extends AbstractTask {
    private static final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        this.tenureService.pullDismissRelationDataToInvalidTenure();
    }
}
