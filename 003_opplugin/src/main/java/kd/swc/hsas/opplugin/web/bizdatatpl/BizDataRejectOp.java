/*
 * Rejects chosen change-data rows in the transaction step, after BizDataValidator has been
 * registered. The ids under "rejectIdList" come from the shared cache, which is then cleared. For
 * "donothing_reject", the chosen rows get status "R", reason, modifier and time. Every loaded row
 * is then saved to the recurring or non-recurring entity, chosen by the isRecur option.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class BizDataRejectOp extends SWCDataBaseOp {

    // 异动信息拒绝操作固定缓存Key
    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        String operationKey = event.getOperationKey();
        DynamicObject[] dataEntities = event.getDataEntities();
        
        // 获取参数
        String opreason = this.getOption().getVariableValue("opreason");
        String isRecur = this.getOption().getVariableValue("isRecur");
        // 获取缓存数据
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        @SuppressWarnings("unchecked")
        List<Long> rejectIdList = (List<Long>)appCache.get("rejectIdList", List.class);
        // Cleared right after the read, so the ids apply to this run only.
        appCache.remove(HSAS_BIZDATA_CACHE_KEY);
        long userId = RequestContext.get().getCurrUserId();
        
        // Other operation keys change and save nothing.
        if (SWCStringUtils.equals("donothing_reject", operationKey)) {
            // 修改异动信息状态及相关信息
            for (DynamicObject data : dataEntities) {
                // Rows not in rejectIdList are still saved below, unchanged; each rejected row
                // gets its own new Date().
                if (rejectIdList.contains(data.getLong("id"))) {
                    // “拒绝”状态
                    data.set("auditstatus", "R");
                    // 拒绝理由
                    data.set("opreason", opreason);
                    // 字典表 操作人
                    data.set("modifier", userId);
                    // 字典表 操作时间
                    data.set("modifytime", new Date());
                }
            }
            
            // 保存异动信息表
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
            // "Y" saves to hsas_recurbizdata; any other value keeps hsas_nonrecurbizdata.
            if (SWCStringUtils.equals(isRecur, "Y")) {
                bizDataHelper.setEntityName("hsas_recurbizdata");
            }
            
            bizDataHelper.update(dataEntities);
        }
        
    }

}
