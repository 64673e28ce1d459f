/* Stand-in of the platform class, written from its callers in this project: runs an operation on
 * objects. "save" stores them, "delete" removes them, "submit" and "audit" set the bill status to
 * submitted (B) or audited (C) and store them. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            switch (operationKey) {
                case "save":
                    break;
                case "delete":
                    DataStore.delete(EntityMetadataCache.getDataEntityType(entityNumber), obj.getPkValue());
                    continue;
                case "submit":
                    obj.set("billstatus", "B");
                    break;
                case "audit":
                    obj.set("billstatus", "C");
                    break;
                default:
                    throw new UnsupportedOperationException("Operation " + operationKey + " is not supported.");
            }
            DataStore.save(obj);
        }
        result.setSuccess(true);
        return result;
    }
}
