/*
 * Reads and updates nomination forms through one shared repository helper and moves their status
 * codes through the appointment workflow. judgeEnableUnSubmit decides whether a submitted form may
 * be withdrawn, beRejected returns rejected forms to awaiting resubmission, and completeAppoint
 * marks a form finished and swaps its versioned base-data references for their source versions via
 * setFieldValueToSourceVid. initPlanActivity hands activity creation to a service chosen by entity
 * form id, and the remaining methods are thin query and update wrappers over the same helper.
 */
package kd.tdc.cadm.bussiness.domain.nominate.service;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyTypeEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.NominateStatusEnum;

/**
 * 提名单领域服务
 *
 */
public class NominateBillDomainService {

    private static final Log logger = LogFactory.getLog(NominateBillDomainService.class);

    /**
     * Bound to the nomination form entity; every query and update in this class goes through it.
     */
    private static final HRBaseServiceHelper nominateBillRepository = new HRBaseServiceHelper("cadm_nominatebill");

    /**
     * 判定当前提名单是否支持反提交
     * @return 第一个值：Boolean:  true可以反提交, false 不可以反提交； 第二个值: 单据编号及不可以反提交时的提示信息
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableUnSubmit(Long nominateId) {
        // Only the listed fields are loaded; a missing form gives (false, null), so callers must
        // handle a null second element.
        DynamicObject bill = nominateBillRepository.queryOne("actvplanhis, billno, person, applytype, nominatestatus, appointstatus",nominateId);
        if (bill == null) {
            return Tuple.create(false, null);
        }
        String billno = bill.getString("billno");

        // 校验是否快速提名单
        String applyType = bill.getString("applytype");
        // Checked first, so a fast form is refused with its own message even when its statuses
        // would allow withdrawal.
        if (HRStringUtils.equals(applyType, ApplyTypeEnum.FAST.getVal())) {
            String msg = ResManager.loadKDString("快速提名单不能撤销", "NominateBillDomainService_0", "tdc-cadm-business");
            return Tuple.create(false, Tuple.create(billno, msg));
        }
        // 校验提名状态(已提交)和任免状态(任免流程中)
        String nominateStatus = bill.getString("nominatestatus");
        String appointStatus = bill.getString("appointstatus");
        // Withdrawal is allowed only for nomination status submitted ("2") together with
        // appointment status in process ("1"); e.g. "2"/"2" (appointment completed) gets the
        // general refusal message.
        if (NominateStatusEnum.SUCCESS_NOMINATE.getVal().equals(nominateStatus)
                && AppointStatusEnum.ING_APPOINT.getVal().equals(appointStatus)) {
            return Tuple.create(true, Tuple.create(billno, ""));
        }
        String msg = ResManager.loadKDString("只可撤销任命流程中，提名完成且下一环节未提交的单据。", "NominateBillDomainService_1", "tdc-cadm-business");
        return Tuple.create(false, Tuple.create(billno, msg));
    }

    /**
     * 当提名单流程被驳回后
     * 修改提名表中的以下字段为指定值
     * @param nominateIds 多个提名单id
     */
    public void beRejected(List<Long> nominateIds) {

        // All forms are loaded in one query by id list and written back in one batch update.
        QFilter idFilter = new QFilter("id", "in", nominateIds);
        DynamicObject[] bills = nominateBillRepository.query("billno,billstatus,auditstatus,appointstatus,nominatestatus", new QFilter[]{idFilter});
        for (DynamicObject bill : bills) {
            // Each form goes back to awaiting appointment and awaiting resubmission, and both
            // billstatus and auditstatus are reset to the code "A".
            bill.set("appointstatus", AppointStatusEnum.WAIT_APPOINT.getVal());
            bill.set("nominatestatus", NominateStatusEnum.RESUBMIT_NOMINATE.getVal());
            bill.set("auditstatus", "A");
            bill.set("billstatus", "A");
        }
        nominateBillRepository.update(bills);
    }

    /**
     * 完成任命, 将提名单状态, 任免状态设置为: 已提名, 任免完成,
     *         任免后需要设置各基础字段为源头版本
     * @param nominateBillId 提名单id
     * @return 完成后的提名单
     */
    public DynamicObject completeAppoint(long nominateBillId) {
        String selectProperties = "bpositionhis,bjobhis,badminorghis,bcompanyhis,appointstatus,nominatestatus,person,employee,acompany,aadminorg,aposition,appointdate,appointtype,isprimappoint,ajob,appointreason,prepositivedate,cadrecat,planenddate,dposition,dadminorg,dcompany,applykind,billno,appointenddate";
        DynamicObject nominate = nominateBillRepository.queryOne(selectProperties, nominateBillId);
        nominate.set("appointstatus", AppointStatusEnum.SUCCESS_APPOINT.getVal());
        nominate.set("nominatestatus", NominateStatusEnum.SUCCESS_NOMINATE.getVal());
        // 将各基础字段的版本值更新至源头版本
        setFieldValueToSourceVid(nominate, "acompany", "aposition", "aadminorg", "ajob", "dposition", "dadminorg", "dcompany",
                "bpositionhis", "bjobhis", "badminorghis", "bcompanyhis");
        nominateBillRepository.updateOne(nominate);
        // Reloaded after the update so the returned form reflects what was stored, read with the
        // same property list.
        nominate = nominateBillRepository.queryOne(selectProperties, nominateBillId);
        return nominate;
    }

    /**
     * 设置提名单中各基础字段的版本值为源头版本值
     * @param nominate  提名单
     * @param fieldKeys 需要进行设置的字段集合
     */
    public void setFieldValueToSourceVid(DynamicObject nominate, String... fieldKeys) {
        // Each named field holding a referenced object is overwritten by that object's sourcevid
        // id, e.g. an aposition whose sourcevid is 1001 becomes 1001; empty fields are left
        // unchanged.
        for (String fieldKey : fieldKeys) {
            DynamicObject dynObj = nominate.getDynamicObject(fieldKey);
            if (dynObj != null) {
                nominate.set(fieldKey, dynObj.getLong("sourcevid"));
            }
        }
    }

    /**
     * 根据下一环节的配置初始化对应的实例
     *
     * @param actEntityFormId  活动实例对应的实体名
     * @param matchActivityId  匹配的活动id
     * @return 返回初始化后的活动
     */
    public DynamicObject initPlanActivity(DynamicObject nominateBill, String actEntityFormId, long matchActivityId, List<Long> handlers) {

        // 初始化下一环节的活动实例
        IActivityBillCommonService activityService =  (IActivityBillCommonService) ServiceFactory.getService(actEntityFormId);
        // The entity form id selects the implementation from ServiceFactory; the returned object
        // must implement IActivityBillCommonService or the cast throws ClassCastException.
        return activityService.initAfterSubmitNominateBill(nominateBill, matchActivityId, handlers);
    }

    public DynamicObject queryNominateBillOriginalOne(String selectedProperties, long pkId) {
        return nominateBillRepository.queryOriginalOne(selectedProperties, pkId);
    }

    public DynamicObject queryNominateBillById(long pkId) {
        return nominateBillRepository.queryOne(pkId);
    }
    public DynamicObject queryNominateBillById(String selectedProperties, long pkId) {
        return nominateBillRepository.queryOne(selectedProperties, pkId);
    }


    public boolean isExistBillById(long pkId) {
       return nominateBillRepository.isExists(pkId);
    }

    public DynamicObject[] queryNominateByBrewId(String selectedProperties, Long brewId) {
        // Returns every form whose brewingbill field equals the given id.
        QFilter brewFilter = new QFilter("brewingbill", "=", brewId);
        return nominateBillRepository.query(selectedProperties, new QFilter[]{brewFilter});
    }

    public DynamicObject[] queryNominateByEmployee(String selectProperties, Long employeeId) {
        // Only the employee's forms still in the appointment process ("1") are returned; both
        // filters must match.
        QFilter statusFilter = new QFilter("appointstatus", "=", AppointStatusEnum.ING_APPOINT.getVal());
        QFilter employeeFilter = new QFilter("employee", "=",employeeId);
        return nominateBillRepository.query(selectProperties, new QFilter[]{statusFilter, employeeFilter});
    }


    public DynamicObject[] queryNominateBillsByIds(String selectProperties, List<Long> pkIds) {
        return nominateBillRepository.query(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    public void updateData(DynamicObject[] dataEntities) {
        nominateBillRepository.updateDatas(dataEntities);
    }
}
