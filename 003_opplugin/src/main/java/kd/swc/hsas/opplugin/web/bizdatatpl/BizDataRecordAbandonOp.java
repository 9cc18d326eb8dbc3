/*
 * Abandons change-data records, then the non-recurring change data linked to them.
 * beforeExecuteOperationTransaction reads the ids under "abandonIdList" from the shared app cache
 * and clears it. It stamps status "F", reason, modifier and one shared timestamp on the chosen
 * records, then saves every loaded record. The ids it actually stamped go to
 * abandonNonRecurStatus, which stamps the hsas_nonrecurbizdata rows whose bizdatarecord is among
 * them in the same way.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
* 异动信息记录废弃操作插件
*
*/
public class BizDataRecordAbandonOp extends SWCDataBaseOp {
    
    // 异动信息记录废弃操作固定缓存Key
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";

    /**
     * Requests the fields set below so they are loaded on the record entities.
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
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        String operationKey = event.getOperationKey();
        DynamicObject[] dataEntities = event.getDataEntities();
        
        // 获取参数
        String opReason = this.getOption().getVariableValue("opreason");

        // 获取缓存数据
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
        @SuppressWarnings("unchecked")
        List<Long> abandonIdList = (List<Long>)appCache.get("abandonIdList", List.class);
        // Removed right after the read, so the chosen ids serve this run only.
        appCache.remove(HSAS_BIZDATARECORD_CACHE_KEY);
        long userId = RequestContext.get().getCurrUserId();
        // A single Date is shared, so the records and their linked non-recurring rows get the same
        // modifytime.
        Date currentDate = new Date();
        
        // Only "donothing_abandon" changes anything; for other keys the cache is still cleared.
        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {
            // 1. 修改异动信息记录状态及相关信息
            List<Long> abandonedIdList = new ArrayList<>(dataEntities.length);
            // Only ids that are both loaded and chosen reach abandonedIdList; a cached id with no
            // loaded entity is skipped and does not cascade.
            for (DynamicObject data : dataEntities) {
                if (abandonIdList.contains(data.getLong("id"))) {
                    abandonedIdList.add(data.getLong("id"));
                    // “废弃”状态
                    data.set("auditstatus", "F");
                    // 废弃理由
                    data.set("opreason", opReason);
                    // 字典表 操作人
                    data.set("modifier", userId);
                    // 字典表 操作时间
                    data.set("modifytime", currentDate);
                }
            }
            
            // 2. 保存异动信息记录表
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            // The linked non-recurring data is updated after this save, using only the ids of the
            // rows marked above.
            bizDataHelper.update(dataEntities);
            
            // 3. 修改关联的非周期异动信息状态
            abandonNonRecurStatus(abandonedIdList, opReason, userId, currentDate);
        }
        
    }
    
    /**
     * Queries only the four fields it sets on rows linked through bizdatarecord, stamps each with
     * "F", then saves them in a single update.
     */
    private void abandonNonRecurStatus(List<Long> bizDataRecordIdList, String opReason, long userId, Date currentDate) {
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdList);
        DynamicObject[] nonRecurDatas = dataHelper.query("auditstatus,opreason,modifier,modifytime", new QFilter[] { filter });
        // No linked rows means there is nothing to save, so the update is skipped.
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            // “废弃”状态
            nonRecurObj.set("auditstatus", "F");
            // 废弃理由
            nonRecurObj.set("opreason", opReason);
            // 字典表 操作人
            nonRecurObj.set("modifier", userId);
            // 字典表 操作时间
            nonRecurObj.set("modifytime", currentDate);
        }
        dataHelper.update(nonRecurDatas);
    }
}
