/*
 * Keeps two forms of the selected audit items in step: the entry grid audititementry, with one row
 * per item, and the multi-select base-data field audititems, which drives the F7 picker. The field
 * is rebuilt from the grid after binding and after a row is deleted (updateAuditItems), and the
 * grid is rebuilt from the field after an F7 selection (updateEntry). registerListener must attach
 * the F7 listener before afterF7Select can fire. The add-entry operation opens the picker by
 * clicking the field.
 */
package kd.tdc.cadm.formplugin.web.database;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

public class AuditSchemeEdit extends HRDataBaseEdit implements AfterF7SelectListener {
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit matchItems = (MulBasedataEdit)this.getControl("audititems");
        matchItems.addAfterF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.updateAuditItems();
        // Reset after syncing, so that filling audititems during load does not leave the form
        // marked as changed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 点击操作列的新增审核项时，拉起字段的弹窗
        if ("donothing_addentry".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            MulBasedataEdit matchItems = (MulBasedataEdit)this.getControl("audititems");
            matchItems.click();
        }
        // 如果是删除审核项，直接刷新审核项字段的数据
        if ("deleteentry".equals(operateKey)) {
            this.updateAuditItems();
        }
    }

    // 同步审核项字段的数据，为了弹窗时，弹窗上的已选审核项数据能够正常显示
    private  void updateAuditItems() {
        DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("audititementry");
        // Collects each row's audititem id and expects every row to have audititem set.
        List<Long> list = matchItemEntry.stream().map(item -> item.getDynamicObject("audititem").getLong("id")).collect(Collectors.toList());
        if (list.size() > 0) {
            // The one-element array only fixes the element type. toArray reuses it when there is
            // exactly one id and allocates a new array for more, so the field always receives just
            // the ids.
            this.getModel().setValue("audititems", list.toArray(new Object[]{list.size()}));
        } else {
            // An empty grid clears the field, so the picker opens with nothing preselected.
            this.getModel().setValue("audititems", null);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("audititems".equals(key)) {
            this.updateEntry();
        }
    }

    // 更新审核项单据体，审核项弹窗选择的数据，同步更新到审核项单据体中
    private void updateEntry() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // All existing rows are removed first, so the grid ends up holding exactly the picked
        // items. For example, picking items 10 and 20 replaces any old rows with two rows whose
        // audititem is 10 and 20.
        model.deleteEntryData("audititementry");
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("audititem", new Object[0]);
        DynamicObjectCollection matchItems = this.getModel().getDataEntity().getDynamicObjectCollection("audititems");

        for (DynamicObject matchItem : matchItems) {
            // Each entry of the multi-select field wraps the referenced base data in fbasedataid,
            // and that record's id becomes the row's audititem.
            long id = matchItem.getDynamicObject("fbasedataid").getLong("id");
            setter.addRow(new Object[]{id});
        }

        model.batchCreateNewEntryRow("audititementry", setter);
        model.endInit();
        // The rebuilt rows are created between beginInit and endInit, and updateView then sends
        // the grid to the client.
        this.getView().updateView("audititementry");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // On close, audititems is passed to setPropertyNotDataChanged together with the model.
        cadmFormService.setPropertyNotDataChanged(this.getModel(), new String[]{"audititems"});
    }
}
