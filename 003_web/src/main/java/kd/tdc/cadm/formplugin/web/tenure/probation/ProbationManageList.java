/*
 * Extends the probation list of tenure records with popups that carry the operations out. It shows
 * only rows whose positivestatus is not a single space, sorted by status and then expected
 * confirmation date. After one of four button operations succeeds on a single selected row,
 * afterDoOperation checks that row's status, opens a popup through the tenure form service, and
 * registers a close callback keyed by the operation key. When that popup closes, closedCallBack
 * reads the returned map. It either records the probation result on the tenure record or completes
 * or terminates the inspection bill, then refreshes the list. Both handlers read the current list
 * selection, so the result is applied to the row selected when the popup closes.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveOperateEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.PositiveStatusEnum;
import kd.tdc.cadm.bussiness.domain.tenure.enums.TenureStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class ProbationManageList extends HRDataBaseList {


    private static final Log LOG = LogFactory.getLog(ProbationManageList.class);
    /**
     * Operation keys handled here; closedCallBack acts on all but donothing_exped, whose window is
     * opened without a close callback.
     */
    private static final List<String> operateKeyList = Lists.newArrayList("donothing_exped","donothing_stopexped","donothing_finishexped","donothing_apply");
    private static final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);
    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);
    private static final ExpedCoopBillApplicationService expedCoopService = ServiceFactory.getService(ExpedCoopBillApplicationService.class);
    private static final TenureFormService TENURE_FORM_SERVICE = FormServiceFactory.getService(TenureFormService.class);
    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);


    /**
     * 按转正状态、预计转正日期排序，并过滤掉转正状态为空的数据
     *
     * @param setFilterEvent
     */
    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Overrides any ordering set by super: status first, then earliest expected confirmation
        // date within each status.
        setFilterEvent.setOrderBy("positivestatus asc,prepositivedate asc");
        final QFilter filter = this.getCustomFilter();
        // Added to the existing filter list, so it narrows the base filter rather than replacing
        // it.
        setFilterEvent.getQFilters().add(filter);
    }


    private QFilter getCustomFilter(){
        // Compares against a one-space string, so only rows holding exactly that value are
        // dropped.
        return new QFilter("positivestatus", "!=", " ");
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // Only a successful operation with one of the listed keys leads to a popup; any other key
        // gets just the base handling.
        if (operateKeyList.contains(operateKey) && args.getOperationResult().isSuccess()){

            // More than one selected row stops every listed operation; the apply operation gets
            // its own wording of the error.
            if(getSelectedRows().size()>1) {
                String errorNotification = ResManager.loadKDString("不可批量操作数据。","ProbationManageList_3", "tdc-cadm-formplugin");
                if("donothing_apply".equals(operateKey)){
                    errorNotification = ResManager.loadKDString("仅能为单个待转正干部确认转正结果。","ProbationManageList_4", "tdc-cadm-formplugin");
                }
                getView().showErrorNotification(errorNotification);
                return;
            }

            // The exped window opens even with no row selected, with an empty params map; with one
            // row it gets the person id and the tenure primary key.
            if("donothing_exped".equals(operateKey)){
                Map<String, Object> params = Maps.newHashMap();
                if(getSelectedRows().size()>0){
                    Object primaryKeyValue = getSelectedRows().get(0).getPrimaryKeyValue();
                    DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("person",primaryKeyValue);
                    params.put("person",tenureDy.getLong("person"));
                    params.put("tenure",primaryKeyValue);
                }
                TENURE_FORM_SERVICE.showExploreWindow(getView(),params);
            }else {

                // The other three operations need a row, and with none selected they end silently.
                if(getSelectedRows().size()==0){
                    return;
                }
                Object primaryKeyValue = getSelectedRows().get(0).getPrimaryKeyValue();
                // One query loads the fields that all three branches below read, including
                // person.name for the terminate window.
                DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("person,person.name,prepositivedate,expedcoopratio,positivestatus,expedstatus,realstartdate,planenddate", primaryKeyValue);

                if ("donothing_apply".equals(operateKey)) {

                    if (!PositiveStatusEnum.DELAY.getNumber().equals(tenureDy.getString("positivestatus")) && !PositiveStatusEnum.TODO.getNumber().equals(tenureDy.getString("positivestatus"))) {
                        getView().showErrorNotification(ResManager.loadKDString("只可为待转正、延期转正的员工发起确认转正结果。","ProbationManageList_0", "tdc-cadm-formplugin"));
                        return;
                    }

                    Map<String, Object> paramMap = Maps.newHashMap();
                    // The person and the three dates go to the apply window, whose returned map is
                    // handled under the same key in closedCallBack.
                    paramMap.put("person", tenureDy.get("person"));
                    paramMap.put("prepositivedate", tenureDy.getDate("prepositivedate"));
                    paramMap.put("planenddate", tenureDy.getDate("planenddate"));
                    paramMap.put("realstartdate", tenureDy.getDate("realstartdate"));

                    TENURE_FORM_SERVICE.showApplyWindow(getView(), paramMap, new CloseCallBack(this, operateKey));
                } else if ("donothing_finishexped".equals(operateKey)) {

                    // Finishing is allowed only while expedstatus is TO_BE_EXAMINE or IN_EXAMINE;
                    // stopping below uses the same check.
                    if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(tenureDy.getString("expedstatus")) && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(tenureDy.getString("expedstatus"))) {
                        getView().showErrorNotification(ResManager.loadKDString("只可对待启动、考察中的数据执行完成考察操作。","ProbationManageList_1", "tdc-cadm-formplugin"));
                        return;
                    }
                    // The finish window gets the primary key of the newest inspection bill for
                    // this tenure, not the tenure key.
                    DynamicObject beHandleExpedDy = expedService.queryNewestExpedOneByTenureId("id", getSelectedRows().get(0).getPrimaryKeyValue());
                    TENURE_FORM_SERVICE.showFinishWindow(getView(), beHandleExpedDy.getPkValue(), new CloseCallBack(this, operateKey));

                } else if ("donothing_stopexped".equals(operateKey)) {

                    if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(tenureDy.getString("expedstatus")) && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(tenureDy.getString("expedstatus"))) {
                        getView().showErrorNotification(ResManager.loadKDString("只可对待启动、考察中的数据执行终止考察操作。","ProbationManageList_2", "tdc-cadm-formplugin"));
                        return;
                    }
                    // Only the person's name is passed; the callback later expects terminatereason
                    // and success in the returned map.
                    TENURE_FORM_SERVICE.showTerminateWindow(getView(), tenureDy.get("person.name"), new CloseCallBack(this, operateKey));

                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        final String actionId = callBackEvent.getActionId();
        // The action id is the operation key given to each CloseCallBack, which tells the three
        // popups apart.
        if(!"donothing_exped".equals(actionId) && operateKeyList.contains(actionId)){
            Object returnData = callBackEvent.getReturnData();
            // A return value that is not a Map, such as null, skips the update and the refresh.
            if("donothing_apply".equals(actionId) && returnData instanceof Map){

                // The tenure is taken from the selection at close time, not from the row that
                // opened the popup.
                Object primaryKeyValue = getSelectedRows().getPrimaryKeyValues()[0];
                // Every field set or read below must be in this field list, including the entry
                // collection the new history row goes into.
                DynamicObject tenureDy = tenureService.queryTenureOneById("id,positiveentryentity,positiveentryentity.operation,positiveentryentity.operationdate,positiveentryentity.planunit,positiveentryentity.opinion,positiveentryentity.prepositivedateentry,positiveentryentity.plannumber,tenurestatus,positivestatus,realpositivedate,prepositivedate", primaryKeyValue);

                String operation = (String) ((Map) returnData).get("operation");
                DynamicObjectCollection positiveEntryEntity = tenureDy.getDynamicObjectCollection("positiveentryentity");
                // Truncated to midnight so that day comparisons ignore time, while operationdate
                // keeps the full timestamp.
                Date currDate = HRDateTimeUtils.truncateDate(new Date());
                // Every outcome adds one history entry with operation, timestamp and opinion; the
                // delay branch fills its plan fields as well.
                DynamicObject entry = positiveEntryEntity.addNew();
                entry.set("operation",operation);
                entry.set("operationdate",new Date());
                entry.set("opinion",((Map) returnData).get("opinion"));

                //正常转正，判断转正日期是不是晚于当前日期，如果晚于当前日期，则设为生效中状态
                if(HRStringUtils.equals(operation, PositiveOperateEnum.NORMAL.getNumber())){
                    Date realPositiveDate = (Date)((Map) returnData).get("realpositivedate");
                    tenureDy.set("realpositivedate",realPositiveDate);
                    //如果转正日期晚于当前日期，则显示生效中状态
                    if(HRDateTimeUtils.dayAfter(realPositiveDate,currDate)) {
                        tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
                    }else{
                        tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
                        tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                    }

                }else if(HRStringUtils.equals(operation, PositiveOperateEnum.ADVANCED.getNumber())){

                    Date realPositiveDate = (Date)((Map) returnData).get("realpositivedate");
                    tenureDy.set("realpositivedate",realPositiveDate);
                    // Early confirmation compares the full returned value with today's midnight:
                    // equal or earlier gives DONE with ASSUME, later gives INEFFECTIVE.
                    if(realPositiveDate.compareTo(currDate)<=0){
                        tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                        tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
                    }else{
                        tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
                    }

                }else if(HRStringUtils.equals(operation, PositiveOperateEnum.DELAY.getNumber())){
                    // Delay records plan number, unit and the new expected date on the entry, then
                    // moves the record's prepositivedate to that date and sets DELAY.
                    entry.set("plannumber",((Map) returnData).get("plannumber"));
                    entry.set("planunit",((Map) returnData).get("planunit"));
                    entry.set("prepositivedateentry",((Map) returnData).get("delaypreposdate"));

                    tenureDy.set("prepositivedate",((Map) returnData).get("delaypreposdate"));
                    tenureDy.set("positivestatus",PositiveStatusEnum.DELAY.getNumber());
                }else if(HRStringUtils.equals(operation, PositiveOperateEnum.REFUSE.getNumber())){
                    // Refusal changes positivestatus only; an operation matching none of the four
                    // branches still saves the new entry with nothing else changed.
                    tenureDy.set("positivestatus",PositiveStatusEnum.REFUSE.getNumber());

                }
                // Saves the record together with its new entry before the success message and list
                // refresh.
                tenureService.update(tenureDy);
                getView().showSuccessNotification(ResManager.loadKDString("确认转正结果操作成功。","ProbationManageList_5", "tdc-cadm-formplugin"));
                getView().invokeOperation("refresh");
            }
            if("donothing_finishexped".equals(actionId) && returnData instanceof Map){
                // Only a reported success completes the bill, with status COMPLETE, a null reason
                // and the selected tenure key.
                Boolean success = (Boolean)((Map) returnData).get("success");
                if(success) {
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null, getSelectedRows().getPrimaryKeyValues()[0], 0L);
                    getView().showSuccessNotification(ResManager.loadKDString("完成考察操作成功。","ProbationManageList_6", "tdc-cadm-formplugin"));
                    getView().invokeOperation("refresh");
                }
            }
            if("donothing_stopexped".equals(actionId) && returnData instanceof Map){

                Boolean success = (Boolean)((Map) returnData).get("success");
                if(success){
                    // Termination passes the reason entered in the popup along with the selected
                    // tenure key.
                    expedService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED,((Map) returnData).get("terminatereason"),getSelectedRows().getPrimaryKeyValues()[0],0L);
                    getView().showSuccessNotification(ResManager.loadKDString("终止考察操作成功。","ProbationManageList_7", "tdc-cadm-formplugin"));
                    getView().invokeOperation("refresh");
                }
            }

        }

    }

}
