/*
 * Reads and updates investigation bills in the cadm_expedbill entity through one shared static
 * helper, and passes exam-plan and exam-result-plan lookups on to entity services taken from
 * ServiceFactory. Queries by id or by nominatebill return raw arrays. updateExamCoopRatio works
 * out what share of the given cooperation records have a handler and writes that share back to the
 * bill as a percentage string.
 */
package kd.tdc.cadm.bussiness.domain.exped.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.examine.entityservice.ExamPlanEntityService;
import kd.tdc.cadm.bussiness.domain.examine.entityservice.ExamResultPlanEntityService;

/**
 * 考察单领域服务
 */
public class ExpedBillDomainService {
    private static final Log LOG = LogFactory.getLog(ExpedBillDomainService.class);

    private static final HRBaseServiceHelper expedHelper = new HRBaseServiceHelper("cadm_expedbill");
    private static final ExamPlanEntityService examPlanEntityService = ServiceFactory.getService(ExamPlanEntityService.class);
    private static final ExamResultPlanEntityService examResultPlanEntityService = ServiceFactory.getService(ExamResultPlanEntityService.class);


    /**
     * Returns every bill whose id is in pkIds, loading only selectProperties.
     */
    public DynamicObject[] queryOriginalExamineBillById(String selectProperties, List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", "in", pkIds);
        return expedHelper.queryOriginalArray(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * Despite the name, this returns every bill that links to the nominate bill, not just one.
     */
    public DynamicObject[] queryOriginalOneByNominateId(String selectProperties, long nominateId) {
        QFilter nominateIdFilter = new QFilter("nominatebill", "=", nominateId);
        return expedHelper.queryOriginalArray(selectProperties, new QFilter[]{nominateIdFilter});
    }

    public DynamicObject queryExamPlanByExamPlanId(String selectProperties, Long id) {
        return examPlanEntityService.queryExamPlanById(selectProperties, id);
    }

    public DynamicObject[] queryExamPlanIdsByNumbers(String... numbers) {
        return examPlanEntityService.queryExamPlanIdsByNumbers(numbers);
    }

    public void updateExamCoopRatio(Long examineId, DynamicObject[] examCoops) {
        // The handler count is multiplied by 100 before the division, so the quotient is already a
        // percentage. An empty examCoops makes the divisor zero, and BigDecimal.divide then throws
        // ArithmeticException.
        long handlerNum = Stream.of(examCoops).filter(examCoop -> examCoop.get("handler") != null).count() * 100L;
        // The result keeps one decimal with half-up rounding. For example, 3 of 4 gives 300/4 =
        // 75.0, which becomes "75.0%" and then "75%"; 1 of 3 gives 33.3, which becomes "33.3%".
        BigDecimal ratio = new BigDecimal(handlerNum)
                .divide(new BigDecimal(examCoops.length), 1, BigDecimal.ROUND_HALF_UP);
        String ratioStr = ratio.toString() + "%";

        // Only the expedcoopratio field is loaded, so updateDataOne writes back just that value.
        DynamicObject examineBill = expedHelper.queryOne("expedcoopratio", examineId);
        examineBill.set("expedcoopratio", ratioStr.replace(".0", ""));

        expedHelper.updateDataOne(examineBill);
    }

    public DynamicObject queryExamResultPlanByExamResultPlanId(String selectProperties, Long examResultPlanId) {
        return examResultPlanEntityService.queryExamResultPlanById(selectProperties, examResultPlanId);
    }

}
