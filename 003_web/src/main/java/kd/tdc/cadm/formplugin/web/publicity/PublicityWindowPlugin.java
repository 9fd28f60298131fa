/*
 * Fills the publicity information dialog from the caller's custom parameters; on confirm it
 * returns the same six fields with their entered values and closes.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 公示信息填写弹窗：带出列表传入的公示信息，确定后将填写的信息返回列表
 */
public class PublicityWindowPlugin extends HRDynamicFormBasePlugin {

    /**
     * One list drives both loading and returning, so a field added here is read from and returned
     * to the caller alike.
     */
    private static final String[] FIELDS = {"pubbatchnum", "pubfilenum", "pubfile", "pubstartdate", "pubenddate",
            "pubinstruction"};

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (String field : FIELDS) {
            // A parameter the caller did not pass is set as null.
            this.getModel().setValue(field, customParams.get(field));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The click source is not checked because btnok is the only registered control; isClose is
        // added alongside the fields.
        Map<String, Object> returnMap = Maps.newHashMap();
        returnMap.put("isClose", true);
        for (String field : FIELDS) {
            returnMap.put(field, this.getModel().getValue(field));
        }
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }
}
