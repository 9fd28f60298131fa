/*
 * Lets the user record a review conclusion for each candidate and returns the edited rows.
 * Candidate rows arrive as a Base64-serialized DynamicObjectCollection parameter and are copied
 * into the entry; the nominated handler is shown only when the pass flag is "1", but it is always
 * stored in a cache column as well. Changing the pass flag moves the handler between the visible
 * column and the cache column. After a successful inputok operation the whole entry is serialized
 * and sent back to the parent.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class InputConclusionPlugin extends HRDynamicFormBasePlugin {

    /**
     * 保存并关闭
     */
    public static final String OP_INPUTOK = "inputok";
    /**
     * 分录
     */
    public static final String ENTRY_ENTRYENTITY = "entryentity";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //获取自定义参数，候选人基本数据
        String candidateDataBase64 = (String) this.getView().getFormShowParameter().getCustomParam("candidatedata");
        DynamicObjectCollection candidateData = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(candidateDataBase64);

        // With no candidates the entry is neither cleared nor rebuilt.
        if (candidateData.isEmpty()) {
            return;
        }

        this.initializeData(candidateData);
    }

    /**
     * 初始化候选人信息获取，候选人-提名人-核查状态
     * @param candidateData
     */
    private void initializeData(DynamicObjectCollection candidateData) {

        // Clearing first keeps entry rows aligned one to one with the candidate collection.
        this.getModel().deleteEntryData(ENTRY_ENTRYENTITY);
        int[] entryRows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, candidateData.size());
        for (int i = 0; i < entryRows.length; i++) {
            DynamicObject candidateRow = candidateData.get(i);

            long personId = HRDyObjectPropUtil.getId(candidateRow.getDynamicObject("candcardperson"));
            long handler = HRDyObjectPropUtil.getId(candidateRow.getDynamicObject("nominatehandler"));
            String isBrewPass = candidateRow.getString("isbrewpass");
            String comment = candidateRow.getString("candbrewcomment");

            this.getModel().setValue("candcardperson", personId, entryRows[i]);
            this.getModel().setValue("isbrewpass", isBrewPass, entryRows[i]);
            this.getModel().setValue("candbrewcomment", comment, entryRows[i]);

            // Only a pass flag of "1" shows the handler; any other value leaves the visible column
            // empty.
            if (HRStringUtils.equals(isBrewPass, "1")) {
                this.getModel().setValue("nominatehandler", handler, entryRows[i]);
            }
            //缓存提名经办人
            this.getModel().setValue("cachenominatehandler", handler, entryRows[i]);
        }
        this.getModel().updateCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equals("isbrewpass")) { //核查状态修改属性
            String isBrew = (String) this.getModel().getValue("isbrewpass");
            // The current row is the one whose flag just changed; the setValue calls below without
            // a row index also write to that row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTRYENTITY);
            if (HRStringUtils.equals(isBrew, "1")) {//通过时，恢复缓存的提名经办人
                DynamicObject handler = (DynamicObject) this.getModel().getValue("cachenominatehandler", rowIndex);
                this.getModel().setValue("nominatehandler", handler);
            } else {
                //不通过时
                DynamicObject handler = (DynamicObject) this.getModel().getValue("nominatehandler", rowIndex);
                // An empty handler never overwrites the cache, so toggling twice while not passed
                // keeps the earlier cached handler.
                if (handler != null) {
                    this.getModel().setValue("cachenominatehandler", handler);
                }
                this.getModel().setValue("nominatehandler", null);

            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The form returns data and closes only after a successful inputok; a failed operation
        // leaves it open.
        if (operateKey.equals(OP_INPUTOK)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity(ENTRY_ENTRYENTITY);
                this.getView().returnDataToParent(SerializationUtils.serializeToBase64(candidateEntry));
                this.getView().close();
            }
        }
    }
}
