/*
 * A popup form for adding or editing one row of the supervisory entry collection on its parent
 * form. When it is opened with custom param operation "edit", beforeBindData deserializes the
 * Base64 row passed in "entryDO" and prefills content, title, record date and attachment. After
 * the "savesupe" operation succeeds, afterDoOperation copies those four values either into the
 * parent row with the same id (edit) or into a newly appended row (any other operation value). It
 * then stamps modifier and modify time on the parent entity, persists it through the tenure
 * application service, refreshes the parent's entry grid and closes. Both branches stop first if
 * the page cache shows an attachment still uploading.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

public class SupervisoryInfoPlugin extends HRDynamicFormBasePlugin {
    private static final String CONTENT = "content";
    private static final String TITLE = "title";
    private static final String RECORD_DATE = "recorddate";
    private static final String ATTACHMENT_FIELD = "attachmentfield";
    private static final String SUPERVISORY_ENTRY_ENTITY = "supervisoryentryentity";
    /**
     * Static, so one service instance is shared by every instance of this plugin.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final TenureApplicationService tenureApplicationService = (TenureApplicationService) ServiceFactory
            .getService(TenureApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String base64 = (String) formShowParameter.getCustomParam("entryDO");
        if ("edit".equals(formShowParameter.getCustomParam("operation"))) {
            // Only the edit path deserializes, so "entryDO" must hold a serialized row whenever
            // operation is "edit".
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(base64);
            getModel().setValue(CONTENT, dynamicObject.get(CONTENT));
            getModel().setValue(TITLE, dynamicObject.get(TITLE));
            getModel().setValue(RECORD_DATE, dynamicObject.getDate(RECORD_DATE));
            // The attachment is written straight onto the data entity rather than through setValue
            // like the other three fields.
            getModel().getDataEntity(true).set(ATTACHMENT_FIELD, dynamicObject.get(ATTACHMENT_FIELD));
            // Clears the dirty flag so the prefilled values are not counted as unsaved user
            // changes.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Every other operation falls through to the base class handling only.
        if (!"savesupe".equals(operateKey)) {
            return;
        }
        // On failure nothing is written to the parent; an error notification appears only when
        // there is exactly one error or validation info, so with zero or several none is shown
        // here.
        if (!args.getOperationResult().isSuccess()) {
            List<IOperateInfo> operateInfos = args.getOperationResult().getAllErrorOrValidateInfo();
            if (!CollectionUtils.isEmpty(operateInfos) && operateInfos.size() == 1) {
                this.getView().showErrorNotification(operateInfos.get(0).getMessage());
            }
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String operation = (String) formShowParameter.getCustomParam("operation");
        if ("edit".equals(operation) && args.getOperationResult().isSuccess()) {
            // The parent's data entity, including its entry rows, is edited in place and then
            // saved as a whole.
            DynamicObject parentDataEntity = getView().getParentView().getModel().getDataEntity(true);
            DynamicObjectCollection entryEntity = parentDataEntity.getDynamicObjectCollection(SUPERVISORY_ENTRY_ENTITY);
            String base64 = (String) formShowParameter.getCustomParam("entryDO");
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(base64);
            // Returning here skips close, so the form stays open and the user can save again once
            // the upload has finished.
            if (this.hasAttachmentUploading()) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("附件上传中，请稍后再试。", "SupervisoryInfoPlugin_1", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            // Rows are matched by comparing long ids; every row with that id is overwritten, and
            // if none matches the parent is still saved unchanged apart from the modifier stamp.
            entryEntity.forEach(entryRow -> {
                if (entryRow.getLong("id") == dynamicObject.getLong("id")) {
                    entryRow.set(CONTENT, getModel().getValue(CONTENT));
                    entryRow.set(TITLE, getModel().getValue(TITLE));
                    entryRow.set(RECORD_DATE, getModel().getValue(RECORD_DATE));
                    entryRow.set(ATTACHMENT_FIELD, getModel().getValue(ATTACHMENT_FIELD));
                }
            });
            parentDataEntity.set("modifier", RequestContext.get().getCurrUserId());
            parentDataEntity.set("modifytime", new Date());
            // The edit path persists through updateSupervisory, while the add path below uses
            // saveOne.
            tenureApplicationService.updateSupervisory(parentDataEntity);
            this.getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "SupervisoryInfoPlugin_0", "tdc-cadm-formplugin", new Object[0]));
            this.getView().getParentView().updateView(SUPERVISORY_ENTRY_ENTITY);
            // Sends the parent view's queued actions, the notification and grid refresh, to the
            // client along with this form's response.
            getView().sendFormAction(this.getView().getParentView());
            // Marks the four fields unchanged so closing the form does not treat them as pending
            // edits.
            cadmFormService.setPropertyNotDataChanged(getModel(), TITLE, RECORD_DATE, CONTENT, ATTACHMENT_FIELD);
            this.getView().close();
        } else {
            if (this.hasAttachmentUploading()) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("附件上传中，请稍后再试。", "SupervisoryInfoPlugin_1", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            DynamicObject parentDataEntity = getView().getParentView().getModel().getDataEntity(true);
            DynamicObjectCollection entryEntity = parentDataEntity.getDynamicObjectCollection(SUPERVISORY_ENTRY_ENTITY);
            // addNew appends an empty row to the parent's collection, which is then filled from
            // this form's model.
            DynamicObject dynamicObject = entryEntity.addNew();
            dynamicObject.set(CONTENT, getModel().getValue(CONTENT));
            dynamicObject.set(TITLE, getModel().getValue(TITLE));
            dynamicObject.set(RECORD_DATE, getModel().getValue(RECORD_DATE));
            dynamicObject.set(ATTACHMENT_FIELD, getModel().getValue(ATTACHMENT_FIELD));
            parentDataEntity.set("modifier", RequestContext.get().getCurrUserId());
            parentDataEntity.set("modifytime", new Date());
            tenureApplicationService.saveOne(parentDataEntity);
            this.getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "SupervisoryInfoPlugin_0", "tdc-cadm-formplugin", new Object[0]));
            this.getView().getParentView().updateView(SUPERVISORY_ENTRY_ENTITY);
            getView().sendFormAction(this.getView().getParentView());
            cadmFormService.setPropertyNotDataChanged(getModel(), TITLE, RECORD_DATE, CONTENT, ATTACHMENT_FIELD);
            this.getView().close();
        }

    }

    /**
     * An upload in progress is signalled by a non-blank value under "UploadingAtt" plus this
     * page's id; a missing or blank value means none.
     */
    private boolean hasAttachmentUploading() {
        IPageCache cache = (IPageCache) this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
        return StringUtils.isNotBlank(uploadingAttJson);
    }
}
