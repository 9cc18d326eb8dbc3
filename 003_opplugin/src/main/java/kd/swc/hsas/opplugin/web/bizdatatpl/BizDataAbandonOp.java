/*
 * Marks chosen change-data rows as abandoned, inside the operation transaction. onPreparePropertys
 * requests the status, reason and modifier fields. When the isRecur option is "Y", it also
 * requests the salary-adjustment reason and action. beginOperationTransaction reads the chosen ids
 * from the shared app cache and clears that cache. For the "donothing_abandon" operation it first
 * hands the recurring rows to PersonChangeService, then stamps the chosen rows and saves every
 * loaded row. The cache entry "abandonIdList" has to be filled before the operation runs.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 异动信息废弃操作插件
 */
public class BizDataAbandonOp extends SWCDataBaseOp {
    
    // 异动信息废弃操作固定缓存Key
    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
    
    /**
     * Requests the fields that beginOperationTransaction reads or sets, so they are loaded on the
     * entities it receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        
        // 读取isRecur参数，Y表示从周期性异动或周期性异动记录中过来，还要废弃掉生成的定调薪变动
        String isRecur = this.getOption().getVariableValue("isRecur");
        // salaryadjustrsn and action are read only in the recurring branch of
        // beginOperationTransaction, so they are requested under the same isRecur check.
        if (SWCStringUtils.equals(isRecur, "Y")) {
            event.getFieldKeys().add("salaryadjustrsn");
            event.getFieldKeys().add("action");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        String operationKey = event.getOperationKey();
        DynamicObject[] dataEntities = event.getDataEntities();
        
        // 获取参数
        String opReason = this.getOption().getVariableValue("opreason");
        String isRecur = this.getOption().getVariableValue("isRecur");
        
        // 获取缓存数据
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        // The ids chosen for abandon come from the shared app cache. Entities whose id is not in
        // the list are still saved by the update at the end, unchanged.
        @SuppressWarnings("unchecked")
        List<Long> abandonIdList = (List<Long>)appCache.get("abandonIdList", List.class);
        // The cache is removed right after the read, so the chosen ids apply to this run only.
        appCache.remove(HSAS_BIZDATA_CACHE_KEY);
        // One user id is taken up front and stamped on every abandoned row.
        long userId = RequestContext.get().getCurrUserId();
        
        // Any other operation key leaves every row unchanged and unsaved, although the cache has
        // already been cleared above.
        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {
            
            // 1. 周期性异动和周期性异动记录过来的废弃
            if (SWCStringUtils.equals(isRecur, "Y")) {
                
                // 1.1 首先废弃掉生成的定调薪变动
                List<Map<String, Object>> personChangeList = new ArrayList<>(10);
                // Example: with three rows where only the second has neither a reason nor an
                // action, the list gets two maps, for the first and third rows.
                for (DynamicObject data : dataEntities) {
                    long salaryadjustrsn = data.getLong("salaryadjustrsn.id");
                    long action = data.getLong("action.id");
                    
                    // 异动信息的人员批量变动行，如果调薪原因和调薪动作都为空，则此行不生成变动数据
                    if (salaryadjustrsn != 0 || action != 0) {
                        Map<String, Object> personChangeMap = new HashMap<>(3);
                        personChangeMap.put("bizDataId", data.getLong("id"));
                        // Every map carries cycle 1 together with the row id; these two values are
                        // all the person-change service gets.
                        personChangeMap.put("cycle", 1);
                        personChangeList.add(personChangeMap);
                    }
                }
                
                // 1.2 有变动才废弃
                if (personChangeList.size() > 0) {
                    // The person changes are abandoned before the status update and save below,
                    // within the same transaction step.
                    PersonChangeService personChangeService = new PersonChangeService();
                    personChangeService.abandonPersonChange("2", personChangeList);
                }
            }
            
            // 2. 修改异动信息状态及相关信息
            for (DynamicObject data : dataEntities) {
                // Each abandoned row gets its own new Date(), so modifytime can differ slightly
                // between rows in one run.
                if (abandonIdList.contains(data.getLong("id"))) {
                    // “废弃”状态
                    data.set("auditstatus", "F");
                    // 废弃理由
                    data.set("opreason", opReason);
                    // 字典表 操作人
                    data.set("modifier", userId);
                    // 字典表 操作时间
                    data.set("modifytime", new Date());
                }
            }
            
            // 3. 保存异动信息表
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
            // An isRecur of "Y" sends the save to hsas_recurbizdata; any other value, or no option
            // at all, keeps hsas_nonrecurbizdata.
            if (SWCStringUtils.equals(isRecur, "Y")) {
                bizDataHelper.setEntityName("hsas_recurbizdata");
            }
            bizDataHelper.update(dataEntities);
        }
    }
}
