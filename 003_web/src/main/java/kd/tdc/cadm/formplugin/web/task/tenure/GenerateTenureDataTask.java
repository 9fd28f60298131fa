/*
 * Scheduled background job that passes all of its work to the tenure application service's
 * generate call; the request context and the parameter map it receives are not read.
 */
package kd.tdc.cadm.formplugin.web.task.tenure;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;

/**
 * @description: 生成任免数据的后台任务
 **/
public class GenerateTenureDataTask extends AbstractTask {

    /**
     * The service is looked up once when the class loads, and every run shares it.
     */
    private static final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        tenureService.generateTenure();
    }
}
