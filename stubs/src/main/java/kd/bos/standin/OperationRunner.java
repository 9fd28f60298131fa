// Stand-in engine for the platform's operation service: runs the operation an entity's metadata names.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OperationRunner {

    /**
     * Runs operations.{opKey} of the entity's metadata ({"type":..., "plugins":[...], "permission":...}) on the given
     * data: the permission check, plug-ins, validators (an entity with an error drops out), the cancel check, then
     * inside one transaction begin, the type's own action and end, and after it afterExecuteOperationTransaction.
     */
    public static OperationResult run(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        JsonNode form = EntityMetadataCache.getFormJson(entity);
        JsonNode op = form == null ? null : form.path("operations").get(opKey);
        if (op == null) {
            result.setMessage("Operation " + opKey + " is not defined on " + entity);
            return result;
        }
        if (op.has("permission") && !PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                form.path("app").asText("cadm"), entity, op.path("permission").asText())) {
            result.setMessage("No permission " + op.path("permission").asText() + " on " + entity);
            return result;
        }
        if (option == null) {
            option = OperateOption.create();
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (JsonNode className : op.path("plugins")) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) FormView.newInstance(className.asText());
            plugin.initialize(option);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepareArgs);
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }

        List<ExtendedDataEntity> passed = new ArrayList<>();
        for (DynamicObject obj : data) {
            passed.add(new ExtendedDataEntity(obj));
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            if (passed.isEmpty()) {
                break;
            }
            validator.initialize(entity, passed.toArray(new ExtendedDataEntity[0]), option);
            validator.validate();
            result.getAllErrorOrValidateInfo().addAll(validator.getErrors());
            passed.removeAll(validator.getFailedEntities());
        }
        if (passed.isEmpty()) {
            result.setSuccess(data.length == 0);
            return result;
        }
        DynamicObject[] objs = new DynamicObject[passed.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = passed.get(i).getDataEntity();
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(beforeArgs);
            if (beforeArgs.isCancel()) {
                return result;
            }
        }

        Object snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(objs);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(beginArgs);
            }
            doAction(op.path("type").asText(), entity, form, objs);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(objs);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(endArgs);
            }
        } catch (RuntimeException ex) {
            Store.rollback(snapshot);
            throw ex;
        }
        for (DynamicObject obj : objs) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(objs);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(afterArgs);
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static void doAction(String type, String entity, JsonNode form, DynamicObject[] objs) {
        String billStatus;
        switch (type) {
            case "save":
                billStatus = null;
                break;
            case "submit":
                billStatus = "B";
                break;
            case "delete":
                for (DynamicObject obj : objs) {
                    Store.delete(obj.getDataEntityType().getName(), obj.getPkValue());
                }
                return;
            case "donothing":
                return;
            case "termworkflow":
                kd.bos.servicehelper.workflow.WorkflowServiceHelper.terminate(objs);
                return;
            default:
                throw new IllegalStateException("Unknown operation type " + type + " on " + entity);
        }
        for (DynamicObject obj : objs) {
            if (billStatus != null && form.path("fields").has("billstatus")) {
                obj.set("billstatus", billStatus);
            }
            fillNewBill(entity, form.path("fields"), obj);
            Store.save(obj);
        }
        if ("submit".equals(type)) {
            kd.bos.servicehelper.workflow.WorkflowServiceHelper.start(entity, objs);
        }
    }

    /** What the platform fills in on a bill's first save: number (coding rule), status A, creator, creation time, org. */
    private static void fillNewBill(String entity, JsonNode fields, DynamicObject obj) {
        if (obj.getPkValue() != null && ((Number) obj.getPkValue()).longValue() != 0) {
            return;
        }
        if (fields.has("billno") && org.apache.commons.lang3.StringUtils.isEmpty(obj.getString("billno"))) {
            obj.set("billno", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entity, obj, null));
        }
        if (fields.has("billstatus") && org.apache.commons.lang3.StringUtils.isEmpty(obj.getString("billstatus"))) {
            obj.set("billstatus", "A");
        }
        if (fields.has("creator") && obj.getLong("creator_id") == 0) {
            obj.set("creator", kd.bos.context.RequestContext.get().getCurrUserId());
        }
        if (fields.has("createtime") && obj.get("createtime") == null) {
            obj.set("createtime", new java.util.Date());
        }
        if ("basedata:bos_org".equals(fields.path("org").asText()) && obj.getLong("org_id") == 0) {
            obj.set("org", kd.bos.context.RequestContext.get().getOrgId());
        }
    }
}
