/*
 * Maintains appointment records in tdcs_appointrecord from a nominate bill. For an
 * appointment-kind bill it first retires the employee's effective record on the bill's dposition,
 * then inserts a new effective record built from the bill's target fields. For any other kind it
 * only retires. An effective record has bizstatus "1" and a retired one has "0" with the bill id
 * stored as dismissbillid. The class also offers reads for resume entries and tenure dates.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.Date;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;

/**
 * 任职记录维护
 */
public class AppointRecordService{

    private static final Log LOG = LogFactory.getLog(AppointRecordService.class);

    /**
     * A single helper bound to the appointment record entity serves every query, insert and update
     * in this class.
     */
    private static final HRBaseServiceHelper appointRecordHelper = new HRBaseServiceHelper("tdcs_appointrecord");

    public void maintainAppointRecord(DynamicObject nominateBill) {
        // Comparing from the enum side means a null applykind simply takes the retire-only branch.
        if (ApplyKindEnum.APPOINT.getNumber().equals(nominateBill.getString("applykind"))) {
            // Retiring runs before saving, so the record just inserted cannot be picked up by the
            // effective-record query and retired in the same call.
            invalidAppointRecord(nominateBill);
            saveAppointRecord(nominateBill);
        } else {
            invalidAppointRecord(nominateBill);
        }
    }

    /**
     * 保存任职记录
     */
    private void saveAppointRecord(DynamicObject nominateBill){
        // The new record takes company, admin org, position and job from the bill's a-prefixed
        // references as ids, and appointid links it back to the bill.
        final long employeeId = nominateBill.getLong("employee.id");
        final long nominateBillId = nominateBill.getLong("id");

        DynamicObject emptyRecord = appointRecordHelper.generateEmptyDynamicObject();
        emptyRecord.set("person", nominateBill.getLong("person.id"));
        emptyRecord.set("employee", employeeId);
        emptyRecord.set("company", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("acompany")));
        emptyRecord.set("adminorg", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("aadminorg")));
        emptyRecord.set("position", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("aposition")));
        emptyRecord.set("job", HRDyObjectPropUtil.getId(nominateBill.getDynamicObject("ajob")));
        emptyRecord.set("appointdate", nominateBill.getDate("appointdate"));
        // A bill with no appointtype reference stores 0 here, through getDynObjField.
        emptyRecord.set("appointtype", getDynObjField(nominateBill, "appointtype", "id"));
        emptyRecord.set("appointreason", nominateBill.getString("appointreason"));
        emptyRecord.set("isprimappoint", nominateBill.getBoolean("isprimappoint"));
        emptyRecord.set("appointid", nominateBillId);
        emptyRecord.set("prepositivedate", nominateBill.getDate("prepositivedate"));
        emptyRecord.set("cadrecat", nominateBill.get("cadrecat"));
        emptyRecord.set("planenddate", nominateBill.getDate("planenddate"));
        emptyRecord.set("creator", RequestContext.get().getCurrUserId());
        emptyRecord.set("createtime", new Date());
        // Status "1" is what queryEffectiveAppointRecordByEmployee filters on, so this record
        // becomes a candidate for later retirement.
        emptyRecord.set("bizstatus", "1");
        appointRecordHelper.save(new DynamicObject[]{emptyRecord});
        LOG.info("maintainAppointRecord#saveAppointRecord#success , billNo:{}", nominateBill.getString("billno"));
    }

    /**
     * 作废任职记录
     */
    private void invalidAppointRecord(DynamicObject nominateBill) {

        final String billNo = nominateBill.getString("billno");
        // Only the employee's records with status "1" are candidates.
        final DynamicObject[] appointRecords = queryEffectiveAppointRecordByEmployee(nominateBill.getLong("employee.id"));
        if (appointRecords == null || appointRecords.length == 0) {
            LOG.info("maintainAppointRecord#invalidAppointRecord#queryEffectiveAppointRecordByEmployee result is empty, billNo:{}", billNo);
            return;
        }
        // Without a dposition nothing is retired, even when effective records exist.
        final DynamicObject dPosition = nominateBill.getDynamicObject("dposition");
        if (dPosition == null) {
            LOG.info("maintainAppointRecord#invalidAppointRecord#dPosition is null, billNo:{}", billNo);
            return;
        }
        final Date modifyTime = new Date();
        final long dPositionBoId = dPosition.getLong("boid");
        for (DynamicObject appointRecord : appointRecords) {
            // Records match on the boid of their position against the boid of the bill's
            // dposition; every record is expected to carry a position reference.
            long positionBoId = appointRecord.getDynamicObject("position").getLong("boid");
            if (dPositionBoId != positionBoId) {
                continue;
            }
            // Retiring sets status "0" and stores this bill as dismissbillid, with the current
            // user and one shared timestamp as modifier and modify time.
            appointRecord.set("bizstatus", "0");
            long nominateBillId = nominateBill.getLong("id");
            appointRecord.set("dismissbillid", nominateBillId);
            appointRecord.set("modifier", RequestContext.get().getCurrUserId());
            appointRecord.set("modifytime", modifyTime);
            appointRecordHelper.updateDataOne(appointRecord);
            LOG.info("maintainAppointRecord#invalidAppointRecord#invalid appointRecord(id:{},dismissBillId:{}), billNo:{}", appointRecord.getLong("id"), nominateBillId, billNo);
            // Returning after the first match retires at most one record per call, even if several
            // effective records share the position.
            return;
        }
    }

    /**
     * 查询有效任职记录
     */
    private DynamicObject[] queryEffectiveAppointRecordByEmployee(final long employeeId){
        // The two filters are combined, so a record must match both employee and status "1".
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter bizStatusFilter = new QFilter("bizstatus", "=", "1");
        // Selects the properties that invalidAppointRecord reads and sets on each record.
        final String selectFields = "employee,bizstatus,dismissbillid,position,modifier,modifytime";
        return appointRecordHelper.query(selectFields, new QFilter[]{employeeFilter, bizStatusFilter});
    }

    /**
     * Yields the mapKey value of a referenced object, or 0 when the reference is null. For
     * example, a reference with id 42 gives 42, and no reference gives 0.
     */
    private long getDynObjField(DynamicObject dynObj, String fieldKey, String mapKey) {
        return Optional.ofNullable(dynObj.getDynamicObject(fieldKey)).map((item) -> {
            return item.getLong(mapKey);
        }).orElse(0L);
    }

    public DynamicObject[] getDataForPersonResumeEntry(String pageCode, QFilter[] qFilters, String orderBy) {
        // pageCode must be non-null. Only the appointment record page code returns rows, sorted by
        // orderBy, and any other code gets an empty array.
        if (pageCode.equals("tdcs_appointrecord")) {
            return appointRecordHelper.query(qFilters, orderBy);
        } else {
            return new DynamicObject[0];
        }
    }

    public DynamicObject getTenureInfoByAppointId(long appointId) {
        // Looks up the record whose appointid is the given nominate bill id and reads only its
        // appoint and planned end dates.
        QFilter[] qFilters = new QFilter[]{new QFilter("appointid", "=", appointId)};
        String selectField = "appointdate,planenddate";
        return appointRecordHelper.queryOne(selectField, qFilters);
    }
}
