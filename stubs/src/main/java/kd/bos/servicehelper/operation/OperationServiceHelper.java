// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.OperationRunner;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return OperationRunner.run(operationKey, entityNumber, dataEntities, option);
    }

    /** Loads the stored rows of the given pks (missing ones are skipped) and runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
                                                 OperateOption option) {
        DynamicObject[] rows = BusinessDataServiceHelper.loadFromCache(pkIds, entityNumber).values().toArray(new DynamicObject[0]);
        return OperationRunner.run(operationKey, entityNumber, rows, option);
    }
}
