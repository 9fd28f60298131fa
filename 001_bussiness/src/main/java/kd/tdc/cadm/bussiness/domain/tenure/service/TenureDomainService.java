/*
 * Reads and writes records of the cadm_tenure entity through one HRBaseServiceHelper shared by
 * every instance. Besides pass-through load, save and update calls, it builds QFilter queries for
 * two cases. One finds probation records whose conversion awaits effect; the other finds an
 * employee's records that are not in the leave state, optionally narrowed to one position. Status
 * codes come from TenureStatusEnum and PositiveStatusEnum, so the filters follow any change to
 * those codes.
 */
package kd.tdc.cadm.bussiness.domain.tenure.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;

/**
 *
 * 任期服务
 *
 */
public class TenureDomainService {

    /**
     * Static and bound to cadm_tenure, so every instance of this service queries and saves the
     * same entity.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("cadm_tenure");

    public DynamicObject query(long tenureId) {
        return serviceHelper.queryOne(tenureId);
    }

    public void saveOne( DynamicObject dynamicObject){
        serviceHelper.saveOne(dynamicObject);
    }

    public void save(DynamicObject[]data){
        serviceHelper.save(data);
    }

    /**
     * 获取当前转正状态为转正待生效，并且人员状态是试用期的当前任期数据
     */
    public DynamicObject[] queryBeEffectiveData(){
        QFilter tenureStatusQFilter = new QFilter("tenurestatus", "=", TenureStatusEnum.PROBATION.getNumber());
        QFilter posStatusQFilter = new QFilter("positivestatus", "=", PositiveStatusEnum.INEFFECTIVE.getNumber());
        // Only the listed properties are selected, so the returned objects carry just id, both
        // statuses, realpositivedate, modifier and modifytime.
        return serviceHelper.query("id,tenurestatus,positivestatus,realpositivedate,modifier,modifytime", new QFilter[]{tenureStatusQFilter, posStatusQFilter});
    }

    /**
     * 更新数据
     */
    public void updateData(DynamicObject[] beUpdateData) {
        serviceHelper.updateDatas(beUpdateData);
    }

    public DynamicObject[] queryNonLeaveDataByEmployee(String selectProperties,long employeeId){
       // Passing 0L as the position turns off the position filter in the method below.
       return queryNonLeaveDataByEmployeeAndPosition(selectProperties,employeeId,0L);
    }

    /**
     * 查询非离任人员状态的当前任期信息，positionId 为 0 时不按岗位过滤
     */
    public DynamicObject[] queryNonLeaveDataByEmployeeAndPosition(String selectProperties,long employeeId,long positionId){
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        // Uses != on code 40, so records with status 10, 30 or any other code, 20 included, are
        // kept.
        QFilter statusFilter = new QFilter("tenurestatus", "!=",TenureStatusEnum.LEAVE.getNumber());
        QFilter[] filters = new QFilter[]{employeeFilter, statusFilter};
        // Only exactly 0 skips the position filter; any other value, negative included, adds
        // position = positionId. Example: (props, 7L, 0L) filters on employee and status only,
        // while (props, 7L, 12L) also requires position 12.
        if(positionId != 0){
            QFilter positionFilter = new QFilter("position", "=",positionId);
            filters = new QFilter[]{employeeFilter, statusFilter,positionFilter};
        }
        return serviceHelper.query(selectProperties, filters);
    }

    /**
     * Filters and ordering are passed through unchanged; this method builds no filter of its own.
     */
    public DynamicObject[] queryTenureData(QFilter[] qFilter,String orderBy){
        return serviceHelper.query(qFilter,orderBy);
    }

}
