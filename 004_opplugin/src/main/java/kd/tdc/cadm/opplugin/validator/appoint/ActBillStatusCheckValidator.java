/*
 * Rejects bills whose status field, as submitted, no longer matches the value stored in the
 * database, so an operation cannot run on a stale page. The status field to compare is looked up
 * for the current entity key in a static map. All submitted bills are read back in one query,
 * indexed by id, and then checked one by one.
 */
package kd.tdc.cadm.opplugin.validator.appoint;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 校验提交的单据状态与库中最新状态是否一致
 */
public class ActBillStatusCheckValidator extends HRDataBaseValidator {

    /**
     * Maps each entity key to the name of its status field; only the six entity keys listed here
     * have a field to compare.
     */
    private static final Map<String, String> selectFieldsMap = Maps.newHashMap();

    static {
        selectFieldsMap.put("cadm_publicity", "pubstatus");
        selectFieldsMap.put("cadm_reviewbill", "reviewstatus");
        selectFieldsMap.put("cadm_appointrelease", "releasestatus");
        selectFieldsMap.put("cadm_appointaudit", "appoauditstatus");
        selectFieldsMap.put("cadm_examinebill", "examinestatus");
        selectFieldsMap.put("cadm_appointissue", "issuestatus");
    }

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (!HRArrayUtils.isEmpty(dataEntities)) {
            // Collects every bill primary key so the stored rows can be read in a single query
            // instead of one query per bill.
            List<Object> billPkIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
            Map<Long, DynamicObject> bills = getBills(entityKey, billPkIds);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String statusField = selectFieldsMap.get(this.entityKey);
                // Looks up by the submitted entity's id, which matches the keys getBills builds
                // from each stored row's id.
                DynamicObject bill = bills.get(dataEntity.getDataEntity().getLong("id"));
                // 提交的单据状态已经修改
                if (bill == null || !HRStringUtils.equals((String) dataEntity.getValue(statusField),bill.getString(statusField))) {
                    // A bill missing from the query result, such as one deleted since the page
                    // loaded, is flagged the same way as a status mismatch. This validator uses
                    // addErrorMessage, while the other validators here use addFatalErrorMessage.
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据状态已改变，请手动刷新页面。", "ActBillStatusCheckValidator_1", "tdc-cadm-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Queries the stored rows with the given ids, selecting the status field mapped for the
     * current entity key, and indexes them by id; if two rows share an id, the first is kept.
     */
    private Map<Long, DynamicObject> getBills(String entityName,List<Object> billPkIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] bills = serviceHelper.query(selectFieldsMap.get(this.entityKey), new QFilter[]{new QFilter("id", "in", billPkIds)});
        return Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
    }
}
