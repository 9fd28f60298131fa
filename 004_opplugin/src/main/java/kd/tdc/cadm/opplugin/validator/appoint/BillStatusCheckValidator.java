/*
 * Reports a fatal error for any bill whose configured status fields, as submitted, differ from the
 * values stored in the database. The caller passes the field names to the constructor, and the
 * entity name is taken from the first submitted bill. All bills are read in one query, then each
 * bill's fields are compared in order.
 */
package kd.tdc.cadm.opplugin.validator.appoint;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据状态校验
 */
public class BillStatusCheckValidator extends HRDataBaseValidator {

    /**
     * 需要校验是否改变的字段名，可支持多个
     */
    private String[] statusFields;

    /**
     * Fields are kept as given; with none, validate returns before any query is made.
     */
    public BillStatusCheckValidator(String... statusFields) {
        this.statusFields = statusFields;
    }

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(HRArrayUtils.isEmpty(dataEntities) || HRArrayUtils.isEmpty(statusFields)) {
            return;
        }

        // 获取最新的数据
        Map<Long, DynamicObject> bills = getBills(dataEntities);
        // If no stored row is found for any of the ids, the method returns with no errors, whereas
        // a partial result flags each missing bill below.
        if (CollectionUtils.isEmpty(bills)) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The key is parsed from the primary key's string form so that it matches the Long ids
            // used as map keys.
            DynamicObject bill = bills.get(Long.valueOf(dataEntity.getBillPkId().toString()));
            for (String statusName : statusFields) {
                String oldStatus = dataEntity.getDataEntity().getString(statusName);
                String newStatus = bill == null ? null : bill.getString(statusName);
                if (bill == null || !HRStringUtils.equals(oldStatus, newStatus)) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("数据已发生改变，请刷新后再操作。",
                            "BillStatusCheckValidator_1", "tdc-cadm-opplugin", new Object[0]));
                    // One message per bill is enough, so the loop stops at the first differing
                    // field.
                    break;
                }
            }
        }
    }

    /**
     * Uses the first bill's entity type for the whole batch. It selects id plus each status field;
     * for example, fields {"a","b"} give "id,a,b". This way id is always present for the map key,
     * and when ids repeat the first row is kept.
     */
    private Map<Long, DynamicObject> getBills(ExtendedDataEntity[] dataEntities) {
        List<Object> billPkIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        String selectFields = "id," + StringUtils.join(statusFields,",");
        DynamicObject[] bills = serviceHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", billPkIds)});
        return Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
    }
}
