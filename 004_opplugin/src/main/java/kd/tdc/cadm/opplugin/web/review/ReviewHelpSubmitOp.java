/*
 * Submits a co-handling entry on a person review. Inside the transaction, each entry's co-handling
 * status moves from WAIT to PROCESSED. The entry also gets the handling time, the elapsed time
 * since its creation time and the current user as handler. At the end of the transaction, the
 * parent review bill of each entry, identified by its "review" field, has its status and rate
 * recalculated by the review service.
 */
package kd.tdc.cadm.opplugin.web.review;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.opplugin.validator.review.ReviewHelpSubmitValidator;

/**
 * 人员复核-协办提交插件
 */
public class ReviewHelpSubmitOp extends HRDataBaseOp {

    /**
     * A single static service instance is shared across all runs.
     */
    private static final ReviewBillApplicationService reviewBillApplicationService =
        ServiceFactory.getService(ReviewBillApplicationService.class);

    private static final String COOP_STATUS = "coopstatus";

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ReviewHelpSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 协办状态为待处理时，改为已处理
            String coopstatus = dataEntity.getString(COOP_STATUS);
            // Only a WAIT status is changed. Any other status is left as it is, but the time,
            // duration and handler below are still written.
            if (HRStringUtils.equals(coopstatus, CoopStatusEnum.WAIT.getVal())) {
                dataEntity.set(COOP_STATUS, CoopStatusEnum.PROCESSED.getVal());
            }

            // A fresh date is taken for each entity, so the handling times in one batch can differ
            // slightly.
            Date date = new Date();
            // 协办处理时间
            dataEntity.set("coopdealtime", date);
            // 协办耗时
            Date coopcreatetime = dataEntity.getDate("coopcreatetime");
            // When the creation time is null, the duration field is not written.
            if (coopcreatetime != null) {
                long takeTimeMillis = date.getTime() - coopcreatetime.getTime();
                BigDecimal cooptaketime =
                    BigDecimal.valueOf(takeTimeMillis).divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);
                // The duration is stored as a string, not as a number.
                dataEntity.set("cooptaketime", cooptaketime.toString());
            }
            // 协办处理人
            final long currUserId = RequestContext.get().getCurrUserId();
            dataEntity.set("cooperater", currUserId);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // One service call is made per entry. Entries that share the same review id cause that
        // review to be recalculated more than once.
        for (DynamicObject dataEntity : dataEntities) {
            reviewBillApplicationService.updateReviewStatusAndRate(dataEntity.getLong("review"));
        }

    }
}
