/*
 * Submit operation for appointment issue bills; a validator limits it to bills awaiting issue. The
 * transaction optionally copies issue fields from a serialized batch map in the option onto every
 * bill, then marks each bill as issued and records the submitter and submit date. After the
 * transaction it initialises issue files for the bills and consents to the workflow tasks of their
 * instances in one batch. The same map is applied to every bill in the call, so all of them
 * receive identical issue type, handler, result, time, notice document and options.
 */
package kd.tdc.cadm.opplugin.web.issue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.actv.ActvGenerateExtService;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.opplugin.validator.issue.IssueBillStatusValidator;

/**
 * @className IssueBillSubmitOp
 * @description 任免发文提交操作
 */
public class IssueBillSubmitOp extends HRDataBaseOp {

    /**
     * Both services are static and resolved once at class load, then shared by every instance of
     * this plugin.
     */
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private static final ReleaseBillApplicationService releaseService = ServiceFactory.getService(ReleaseBillApplicationService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 仅待下达状态可以进行提交
        List<String> issueStatus = new ArrayList<>(10);
        issueStatus.add(IssueStatusEnum.TOBE_ISSUE.getNumber());
        e.addValidator(new IssueBillStatusValidator(issueStatus));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // This hook does not call super. It loads the batch fields, the submit fields written in
        // the transaction, instanceid (which is read after the transaction) and nominatebill.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("issuetype");
        fieldKeys.add("issuehandler");
        fieldKeys.add("issueresult");
        fieldKeys.add("issuetime");
        fieldKeys.add("appnoticedoc");
        fieldKeys.add("issueoptions");
        fieldKeys.add("subhandler");
        fieldKeys.add("submitdate");
        fieldKeys.add("instanceid");
        fieldKeys.add("nominatebill");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 获取批量更新参数
        String paramsStr = getOption().containsVariable("batchIssueParams") ? getOption().getVariableValue("batchIssueParams") : "";
        // The variable holds a Base64-serialized map; a deserialized object that is not a Map
        // makes the cast throw ClassCastException.
        Map<String, Object> params = HRStringUtils.isEmpty(paramsStr) ? null : (Map)SerializationUtils.deSerializeFromBase64(paramsStr);

        // 获取操作数据
        DynamicObject[] dataEntities = e.getDataEntities();
        Date now = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            // 批量填写参数更新
            if (params != null) {
                // For a key the map lacks, Map.get returns null and that null is passed to set for
                // the field.
                dataEntity.set("issuetype", params.get("issuetype"));
                dataEntity.set("issuehandler", params.get("issuehandler"));
                dataEntity.set("issueresult", params.get("issueresult"));
                dataEntity.set("issuetime", params.get("issuetime"));
                dataEntity.set("appnoticedoc", params.get("appnoticedoc"));
                dataEntity.set("issueoptions", params.get("issueoptions"));
            }

            // 设置状态和数据
            dataEntity.set("issuestatus", IssueStatusEnum.HAS_ISSUED.getNumber());
            // The current user is looked up inside the loop, once per bill, with "number" as the
            // argument.
            DynamicObject handler = UserServiceHelper.getCurrentUser("number");
            dataEntity.set("subhandler", handler);
            dataEntity.set("submitdate", now);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        // 1.初始化配套文件
        releaseService.initIssueFile(dataEntities);

        // 2.提交任免下达待办
        List<Long> insIds =  Stream
            .of(dataEntities)
            .map(item -> item.getLong("instanceid"))
            .collect(Collectors.toList());
        // A single batch call covers every collected instance id, with a single space as the
        // second argument.
        ACTV_SERVICE.batchConsentTask(insIds, " ");
    }
}
