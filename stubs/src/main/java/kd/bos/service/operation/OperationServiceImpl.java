// Stand-in of the platform's local operation service: "save" stores the objects, "delete" removes them.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class OperationServiceImpl {
    /**
     * This always succeeds, with no validation, unlike the platform, whose operations can fail
     * validation.
     */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        for (DynamicObject dataEntity : dataEntities) {
            if ("save".equals(operationKey)) {
                EntityStore.save(dataEntity);
            } else if ("delete".equals(operationKey)) {
                EntityStore.delete(dataEntity.getDynamicObjectType().getName(),
                    java.util.Collections.singletonList(dataEntity.getPkValue()));
            }
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
