// Replacement of the shared payroll base library's network control validator.
package kd.swc.hsbp.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 网络互斥校验：数据正被另一个操作占用（持有键为 "实体编码#主键" 的分布式锁）时报错，不再操作该数据。
 * 先做基类的校验。
 */
public class SWCNetworkControlValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity entity : getDataEntities()) {
            String lockKey = getEntityKey() + '#' + entity.getDataEntity().getPkValue();
            if (DLock.getLockInfo(lockKey) != null) {
                addErrorMessage(entity, ResManager.loadKDString("数据正在被其他操作处理，请稍后再试。",
                    "SWCNetworkControlValidator_0", "swc-hsbp-opplugin"));
            }
        }
    }
}
