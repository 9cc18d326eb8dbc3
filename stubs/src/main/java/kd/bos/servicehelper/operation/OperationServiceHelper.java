// Stand-in for the host platform's operation service helper.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * 执行实体的操作，见 {@link OperationServiceImpl}。
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * 对给定数据执行实体 entityNumber 的操作 operationKey。
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        return new OperationServiceImpl().invokeOperation(operationKey, entityNumber, dataEntities, option);
    }

    /**
     * 对存储中主键为 pkIds 的数据执行操作；存储中没有的主键各得一条错误信息，结果为不成功。
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        List<DynamicObject> dataEntities = new ArrayList<>(pkIds.length);
        List<Object> missing = new ArrayList<>();
        for (Object pkId : pkIds) {
            DynamicObject stored = EntityStore.find(entityNumber, pkId);
            if (stored == null) {
                missing.add(pkId);
            } else {
                dataEntities.add(EntityStore.copy(stored, true));
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber,
            dataEntities.toArray(new DynamicObject[0]), option);
        result.setBillCount(pkIds.length);
        for (Object pkId : missing) {
            result.addErrorInfo(new ValidationErrorInfo(pkId, -1, ErrorLevel.Error, "数据不存在，可能已被删除。"));
            result.setSuccess(false);
        }
        return result;
    }
}
