/*
 * Handles the be-rejected operation on nominate bills: inside the operation transaction it
 * collects the id of every selected bill and passes the whole list to the nominate application
 * service's beRejected in a single call.
 */
package kd.tdc.cadm.opplugin.web.nominate;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;

/**
 * @description 被驳回
 */
public class NominateBeRejectOp extends HRDataBaseOp {

    private static final NominateApplicationService nominateApplicationService =
            ServiceFactory.getService(NominateApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> nominateIds =
                Stream.of(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
        // One call per operation, with ids in the order the entities arrive; an empty selection
        // gives an empty list.
        nominateApplicationService.beRejected(nominateIds);
    }

}
