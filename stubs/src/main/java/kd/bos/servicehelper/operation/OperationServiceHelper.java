// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.OperationRunner;
import kd.bos.standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return OperationRunner.run(operationKey, entityNumber, dataEntities, option);
    }

    /** Loads the stored rows of the given pks (missing ones are skipped) and runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
                                                 OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject row = Store.load(entityNumber, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return OperationRunner.run(operationKey, entityNumber, rows.toArray(new DynamicObject[0]), option);
    }
}
