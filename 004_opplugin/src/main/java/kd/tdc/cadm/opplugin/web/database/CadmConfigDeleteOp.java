/*
 * After configuration records are deleted, removes each record's cached value, looking it up under
 * the real key that CadmConfigFormService derives from the stored key.
 */
package kd.tdc.cadm.opplugin.web.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmConfigFormService;

public class CadmConfigDeleteOp extends HRDataBaseOp {

    private static final CadmConfigFormService configFormService = ServiceFactory.getService(CadmConfigFormService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads key onto the deleted entities, since the after-transaction hook needs it.
        e.getFieldKeys().add("key");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String key = dataEntity.getString("key");
            // The stored key is mapped first so the removal hits the same cache key that the save
            // operation writes to.
            key = configFormService.getRealKey(key);
            configFormService.removeCache(key);
        }
    }
}
