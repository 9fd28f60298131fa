/*
 * Submits person review results. Inside the transaction, each review bill gets the
 * RESULT_SUBMITTED status, a handling time and the current user's "number" value as submit
 * handler. Any co-handling entries on the bill that are still unhandled are terminated through the
 * review service. After the transaction, the workflow instance ids of all bills are collected, and
 * their tasks are consented in one batch call.
 */
package kd.tdc.cadm.opplugin.web.review;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;

/**
 * 人员复核-复核提交插件
 */
public class ReviewSubmitOp extends HRDataBaseOp {

    /**
     * Static workflow service, used only in the after-transaction hook.
     */
    private final static ActvGenerateExtService ACTV_SERVICE =
        ServiceFactory.getService(ActvGenerateExtService.class);
    
    private static final ReviewBillApplicationService reviewBillApplicationService =
            ServiceFactory.getService(ReviewBillApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 复核状态变为已提交结果
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("reviewstatus", ReviewStatusEnum.RESULT_SUBMITTED.getReviewStatus());
            // A new date is taken per bill, so handling times within one batch can differ
            // slightly.
            dataEntity.set("revdealtime", new Date());
            dataEntity.set("subhandler", UserServiceHelper.getCurrentUser("number"));
            // The service is called once per bill with a one-element id list, the TERMINATE status
            // and the fixed code "cadm_pytj".
            reviewBillApplicationService.terminateUnHandledReviewCoop(Lists.newArrayList(dataEntity.getLong("id")),
                    CoopStatusEnum.TERMINATE, "cadm_pytj");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // One instance id is collected per bill, kept in the order of the entity array.
        List<Long> insIds = Stream.of(dataEntities).map(item -> item.getLong("instanceid")).collect(Collectors.toList());
        // All instance ids go in one call, with a single-space string as the second argument.
        ACTV_SERVICE.batchConsentTask(insIds, " ");
    }

}
