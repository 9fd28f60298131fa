/*
 * Reads examination result plans from "cadm_examresultplan" by id, loading only the fields the
 * caller names.
 */
package kd.tdc.cadm.bussiness.domain.examine.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExamResultPlanEntityService {

    /**
     * One repository instance shared by every caller of this service.
     */
    private static final HRBaseServiceHelper examResultPlanRepository = new HRBaseServiceHelper("cadm_examresultplan");

    /**
     * 通过id查询考察结果方案
     * @param selectProperties 查询字段
     * @param id 考察结果方案id
     * @return DynamicObject对象
     */
    public DynamicObject queryExamResultPlanById(String selectProperties,Long id){
        QFilter idFilter = new QFilter("id", "=", id);
        return examResultPlanRepository.queryOne(selectProperties, new QFilter[] { idFilter });
    }
}
