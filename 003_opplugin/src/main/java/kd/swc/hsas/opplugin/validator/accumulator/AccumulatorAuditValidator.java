/*
 * Reuses every member check of the submit validator and overrides only the status check, so an
 * accumulator passes audit only when its status is "B" and its members would pass submit.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Description: 累加器审核校验器
 * <p>
 * 审核前按提交的规则再次校验累加器成员（审核与提交加载同样的成员字段），并要求数据已提交。
 */
public class AccumulatorAuditValidator extends AccumulatorSubmitValidator {

    /**
     * Only a submitted accumulator may be audited.
     */
    @Override
    protected boolean checkStatus(ExtendedDataEntity extendedDataEntity, String status) {
        // "B" is the one status accepted; any other value, null included, is rejected with a
        // message naming the accumulator number.
        if ("B".equals(status)) {
            return true;
        }
        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                "累加器{0}：只有已提交的数据才允许审核。", "AccumulatorAuditValidator_0", "swc-hsas-opplugin", new Object[0]),
                extendedDataEntity.getDataEntity().getString("number")));
        // False after the error message has been recorded on this record.
        return false;
    }
}
