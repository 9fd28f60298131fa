/*
 * Fills the release information dialog from the caller's custom parameters; on confirm it returns
 * the release time, both numbers, signer, sign date and print template to the caller, then closes.
 */
package kd.tdc.cadm.formplugin.web.release;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.util.CastUtils;

/**
 * 发布信息填写弹窗：带出列表传入的批次号、文件编号及单张发布时的发布信息，
 * 确定后将填写的信息返回列表
 */
public class ReleaseWindowPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller's keys releaseBatchId and fileId land in the fields relsbatchnum and
        // relsfilenum.
        this.getModel().setValue("relsbatchnum", customParams.get("releaseBatchId"));
        this.getModel().setValue("relsfilenum", customParams.get("fileId"));
        // If paramsMap is absent or not a map, castMap gives an empty map and no field is set. Its
        // entries are applied after the two numbers, so a key naming one of those fields overrides
        // it.
        Map<String, Object> paramsMap = CastUtils.castMap(customParams.get("paramsMap"), String.class);
        paramsMap.forEach((field, value) -> this.getModel().setValue(field, value));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        DynamicObject info = this.getModel().getDataEntity();
        Map<String, Object> returnMap = Maps.newHashMap();
        returnMap.put("releasetime", info.getDate("releasetime"));
        returnMap.put("relsbatchnum", info.getString("relsbatchnum"));
        returnMap.put("relsfilenum", info.getString("relsfilenum"));
        // Reference fields are read by their id properties (signer_id) but returned under dotted
        // keys (signer.id).
        returnMap.put("signer.id", info.get("signer_id"));
        returnMap.put("signdate", info.getDate("signdate"));
        returnMap.put("relsprinttpl.id", info.get("relsprinttpl_id"));
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }
}
