/*
 * After configuration records are saved, writes each record's value into the app cache under the
 * real key from CadmConfigFormService, the same mapping the delete operation uses before removing
 * the entry.
 */
package kd.tdc.cadm.opplugin.web.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.formservice.CadmConfigFormService;

public class CadmConfigSaveOp extends HRDataBaseOp {

    private static final CadmConfigFormService configFormService = ServiceFactory.getService(CadmConfigFormService.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String key = dataEntity.getString("key");
            key = configFormService.getRealKey(key);
            // This runs once per saved record, so a batch of three records makes three cache
            // writes.
            configFormService.putInAppCache(key, dataEntity.getString("value"));
        }
    }
}
