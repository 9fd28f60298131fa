/*
 * Keeps an activity bill's handlers in two forms that must stay in step: the "handler" collection
 * of base-data rows and the comma-joined "handleridtxt" text. setActivityBillHandler writes both,
 * and getActivityHandlerIds reads the list back by parsing a text field.
 */
package kd.tdc.cadm.bussiness.domain.nominate.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 活动单共同领域Service
 */
public class ActivityBillCommonDomainService {

    private static final Log logger = LogFactory.getLog(ActivityBillCommonDomainService.class);

    /**
     * 填充对象的处理人
     *
     * @param activityBill 活动单
     * @param handlers     处理人
     */
    public void setActivityBillHandler(DynamicObject activityBill, List<Long> handlers) {
        // A null or empty list leaves the bill's existing handlers untouched rather than clearing
        // them.
        if (CollectionUtils.isEmpty(handlers)) {
            logger.info("get handlers is empty");
            return;
        }
        DynamicObjectCollection handlerCol = activityBill.getDynamicObjectCollection("handler");
        // Old rows are dropped so the collection holds exactly the given ids, in order, duplicates
        // included; handlers [12, 34] also become the text "12,34".
        handlerCol.clear();
        for (Long handlerId : handlers) {
            DynamicObject item = handlerCol.addNew();
            item.set("fbasedataid", handlerId);
        }
        if (!handlers.isEmpty()) {
            activityBill.set("handleridtxt", StringUtils.join(handlers, ","));
        }
        activityBill.set("handler", handlerCol);
    }

    /**
     * 获取任务综合处理人ids
     */
    public List<Long> getActivityHandlerIds(DynamicObject activityBill, String field) {
        // A null or empty field name falls back to the text field written by
        // setActivityBillHandler.
        if(HRStringUtils.isEmpty(field)) {
            field = "handleridtxt";
        }
        if(HRObjectUtils.isEmpty(activityBill)){
            return new ArrayList<>();
        }
        String handlerIdTxt = activityBill.getString(field);
        String[] handlerIdArr = handlerIdTxt.split(",");
        // Empty pieces are skipped, so "12,,34" yields [12, 34]; a non-numeric piece makes
        // Long.valueOf throw NumberFormatException.
        return  Stream.of(handlerIdArr).filter(HRStringUtils::isNotEmpty)
                .map(Long::valueOf).collect(Collectors.toList());
    }

}
