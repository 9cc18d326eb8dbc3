/*
 * Sets a new effective end date (bsled) on chosen change-data rows. The ids under
 * "updateBsledIdList" and the date under "updatebsled" are read from the shared cache, which is
 * then cleared. The chosen rows get bsled, modifier and time, and every loaded row is saved to the
 * recurring or non-recurring entity. There is no operation-key check, so this runs for whatever
 * operation the plugin is bound to.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class BizDataUpdateBsledOp extends SWCDataBaseOp {

    // 异动信息修改有效结束日期操作固定缓存Key
    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Requests bsled and the modifier fields so they are loaded for the update below.
        event.getFieldKeys().add("bsled");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        DynamicObject[] dataEntities = event.getDataEntities();
        
        // 获取参数
        String isRecur = this.getOption().getVariableValue("isRecur");
                
        // 获取缓存数据
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        @SuppressWarnings("unchecked")
        List<Long> updateIdList = (List<Long>)appCache.get("updateBsledIdList", List.class);
        // Both entries must be read before the cache is removed on the next line; every chosen row
        // gets this same date.
        Date updateBsled = appCache.get("updatebsled", Date.class);
        appCache.remove(HSAS_BIZDATA_CACHE_KEY);
        long userId = RequestContext.get().getCurrUserId();
        
        // 修改异动信息有效结束日期及相关信息
        for (DynamicObject data : dataEntities) {
            // Rows not in updateIdList are saved below with their loaded values.
            if (updateIdList.contains(data.getLong("id"))) {
                // 有效结束日期
                data.set("bsled", updateBsled);
                // 字典表 操作人
                data.set("modifier", userId);
                // 字典表 操作时间
                data.set("modifytime", new Date());
            }
        }

        // 保存异动信息表
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // "Y" sends the save to hsas_recurbizdata; otherwise hsas_nonrecurbizdata is kept.
        if (SWCStringUtils.equals(isRecur, "Y")) {
            bizDataHelper.setEntityName("hsas_recurbizdata");
        }

        bizDataHelper.update(dataEntities);
        
    }

}
