/*
 * Narrows a list of exam plan IDs to those the given business unit may use. It queries the
 * cadm_examplan entity with the unit's base-data range filter plus ID, status, enable and type
 * conditions, and returns the IDs that match.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamPlanTypeEnum;

public class ExamineFormService {

    /**
     * 取考评计划中可受控的考评计划
     *
     * @param examPlanIds 考评计划的ID集合
     * @param bizOrgId 业务单元的ID
     * @param examPlanTypeEnum 考评计划类型
     * @return 可受控的考评计划ID集合
     */
    public List<Long> getControlledExamPlanData(List<Long> examPlanIds, long bizOrgId, ExamPlanTypeEnum examPlanTypeEnum) {
        final String entityName = "cadm_examplan";
        // 当前业务单元的数据范围控制条件
        final QFilter providerFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, bizOrgId);
        final HRBaseServiceHelper baseDataServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter pkQFilter = new QFilter("id", "in", examPlanIds);
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter typeQFilter = new QFilter("examtype", "=", examPlanTypeEnum.getNumber());
        // Only the id field is loaded. An ID is returned only if it is in the input list, visible
        // to bizOrgId, has status C, has enable 1 and has the requested exam type; other input IDs
        // simply drop out.
        DynamicObject[] ids = baseDataServiceHelper.queryOriginalArray("id", new QFilter[]{pkQFilter, providerFilter, statusQFilter, enableQFilter, typeQFilter});

        return Arrays.stream(ids).map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
    }
}
