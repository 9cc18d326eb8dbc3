/*
 * Delete operation plugin for on-hold bills. It loads status, person, salary file and organization
 * for OnHoldBillDeleteValidator. After the transaction it moves a bill-number map from a
 * page-scoped app cache into the operation result.
 */
package kd.swc.hsas.opplugin.web.onhold;

import java.util.Map;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillDeleteValidator;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 停发单删除插件
 */
public class OnHoldBillDeleteOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new OnHoldBillDeleteValidator());
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("salaryfile");
        e.getFieldKeys().add("org");
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The pageId option picks the per-page cache. The billNoMap entry is copied into the
        // result only when it is non-null and non-empty. It is then removed either way, so a later
        // operation on the same page never sees a stale map.
        String pageId = getOption().getVariableValue("pageId");
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        Map<Object, String> billNoMapAppCache = (Map<Object, String>) appCache.get("billNoMap", Map.class);
        if(billNoMapAppCache != null && !billNoMapAppCache.isEmpty()) {
            getOperationResult().setBillNos(billNoMapAppCache);
        }
        appCache.remove("billNoMap");
    }
}
