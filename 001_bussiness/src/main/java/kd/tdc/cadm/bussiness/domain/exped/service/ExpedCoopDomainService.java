/*
 * Creates and reads the cooperation records (cadm_expedcooperate) that belong to an investigation
 * bill. initData builds one record for each exam-plan entry row. It copies person, tenure and
 * billno from the investigation bill, takes handlers from sceneHandlerMap using the row's
 * handler-policy number as the key, copies the row's item group, exam way, time limit and exam
 * items, and saves all records in one batch. urge stamps the current time as the urge time on one
 * record and writes it back. Queries by bill return the newest id first.
 */
package kd.tdc.cadm.bussiness.domain.exped.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;

/**
 * 考察合作单领域服务
 */
public class ExpedCoopDomainService {

    private static final HRBaseServiceHelper expedCoopHelper = new HRBaseServiceHelper("cadm_expedcooperate");

    /**
     * @param selectProperties 查询的属性
     * @param expedId          考察单的Id
     * @return 考察合作单的动态对象
     */
    public DynamicObject[] queryByExpedId(String selectProperties, Long expedId) {
        // Sorting by id descending puts the most recently created cooperation records first.
        QFilter examineFilter = new QFilter("expedbill", "=", expedId);
        return expedCoopHelper.query(selectProperties, new QFilter[]{examineFilter}, "id desc");
    }

    public DynamicObject queryExpedCoopById(String selectProperties, Long id) {
        return expedCoopHelper.queryOne(selectProperties, id);
    }

    /**
     * expedBill must carry id, person, tenure and billno, and examPlan must carry id and an
     * examplanentry collection. Each entry row needs handlerpolicy, itemgroup, planexamway,
     * examsla and planexamitem.
     */
    public List<DynamicObject> initData(DynamicObject expedBill, DynamicObject examPlan, Map<String, List<Long>> sceneHandlerMap) {
        long expedId = expedBill.getLong("id");
        DynamicObjectCollection examPlanEntry = examPlan.getDynamicObjectCollection("examplanentry");
        List<DynamicObject> expedCoops = new ArrayList<>(examPlanEntry.size());

        // All records created in one call share this timestamp and creator.
        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        for (DynamicObject examPlanEntryRow : examPlanEntry) {
            DynamicObject expedCoopDy = expedCoopHelper.generateEmptyDynamicObject();

            expedCoopDy.set("person", expedBill.get("person"));
            expedCoopDy.set("tenure", expedBill.get("tenure"));
            expedCoopDy.set("billno", expedBill.getString("billno"));

            expedCoopDy.set("expedbill", expedId);
            expedCoopDy.set("coopstatus", ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber());
            expedCoopDy.set("createtime", currDate);
            expedCoopDy.set("creator", currUserId);

            // The policy's number is the key into sceneHandlerMap.
            String handlerPolicy = HRDyObjectPropUtil.getString(examPlanEntryRow.getDynamicObject("handlerpolicy"), "number");
            List<Long> handlerIds = sceneHandlerMap.get(handlerPolicy);
            // A row whose policy has no key in the map, or maps to an empty list, is skipped
            // entirely and never saved. For example, 3 rows with one unmapped policy produce 2
            // records, so the returned list can be shorter than the plan's entries.
            if (CollectionUtils.isEmpty(handlerIds)) {
                continue;
            }

            DynamicObjectCollection handlerCol = expedCoopDy.getDynamicObjectCollection("coophandler");
            // The handler collection is cleared so it holds only the mapped handler ids; each id
            // goes into the multi-base-data column fbasedataid.
            handlerCol.clear();
            for (Long handlerId : handlerIds) {
                DynamicObject item = handlerCol.addNew();
                item.set("fbasedataid", handlerId);
            }
            expedCoopDy.set("coophandler", handlerCol);


            // A row that reaches this point must have an item group, because getLong is called on
            // it directly.
            expedCoopDy.set("itemgroup", examPlanEntryRow.getDynamicObject("itemgroup").getLong("id"));
            expedCoopDy.set("expedplan", examPlan.getLong("id"));

            String planExamWay = examPlanEntryRow.getString("planexamway");
            expedCoopDy.set("expedway", planExamWay);
            expedCoopDy.set("cooptaketime", examPlanEntryRow.getBigDecimal("examsla"));

            DynamicObjectCollection planExamItems = examPlanEntryRow.getDynamicObjectCollection("planexamitem");
            // The entryentity rows are built only when the plan row lists exam items; each item's
            // base-data id becomes one examitem row.
            if (!planExamItems.isEmpty()) {
                DynamicObjectCollection emptyExamPlanEntry = expedCoopHelper.generateEmptyEntryCollection(expedCoopDy, "entryentity");
                for (DynamicObject planExamItem : planExamItems) {
                    DynamicObject emptyExamPlanEntryRow = emptyExamPlanEntry.addNew();
                    emptyExamPlanEntryRow.set("examitem", planExamItem.getDynamicObject("fbasedataid").getLong("id"));
                }
                expedCoopDy.set("entryentity", emptyExamPlanEntry);
            }

            expedCoops.add(expedCoopDy);
        }

        // All built records are saved in one batch call, and the same in-memory objects are
        // returned to the caller.
        expedCoopHelper.save(expedCoops.toArray(new DynamicObject[0]));

        return expedCoops;
    }

    public DynamicObject urge(Long examCoopId) {
        // Only urgetime and coophandler are loaded; the returned bill still carries its handlers
        // after the update.
        DynamicObject expedCoopBill = queryExpedCoopById("urgetime,coophandler", examCoopId);
        expedCoopBill.set("urgetime", new Date());
        expedCoopHelper.updateDataOne(expedCoopBill);
        return expedCoopBill;
    }
}
