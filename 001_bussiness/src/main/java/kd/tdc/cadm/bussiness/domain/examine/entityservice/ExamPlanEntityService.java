/*
 * Reads examination plans from "cadm_examplan" through one shared repository, either by plan
 * numbers for the current version or by id with fields the caller chooses.
 */
package kd.tdc.cadm.bussiness.domain.examine.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExamPlanEntityService {

    private static final HRBaseServiceHelper examPlanRepository = new HRBaseServiceHelper("cadm_examplan");

    /**
     * 批量查询考察方案
     *
     * @param numbers 考察方案编码
     * @return 当前版本的考察方案(id, sourcevid)
     */
    public DynamicObject[] queryExamPlanIdsByNumbers(String... numbers) {
        QFilter numberFilter = new QFilter("number", "in", numbers);
        // Only rows flagged as the current version pass, so earlier versions sharing a number are
        // left out. Each result carries just id and sourcevid.
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", '1');
        return examPlanRepository.queryOriginalArray("id,sourcevid", new QFilter[]{numberFilter, isCurrentVersionFilter});
    }

    /**
     * 通过id查询考察方案
     * @param selectProperties 查询字段
     * @param id 考察方案id
     * @return DynamicObject对象
     */
    public DynamicObject queryExamPlanById(String selectProperties,Long id){
        // Combined with queryOne, this returns the single plan with that id, loaded with only
        // selectProperties.
        QFilter idFilter = new QFilter("id", "=", id);
        return examPlanRepository.queryOne(selectProperties, new QFilter[] { idFilter });
    }

}
