/*
 * Rejects change-data records, then the non-recurring change data linked to them, in batches.
 * BizDataRecordValidator is registered for the operation. beforeExecuteOperationTransaction reads
 * the ids under "rejectIdList" from the shared cache and clears it. It stamps status "R", reason,
 * modifier and one timestamp on the chosen records and saves every loaded record. The stamped ids
 * go to rejectNonrecurData, which splits them into sets of up to 500 and calls updateNonBizData
 * once per set. Elapsed times are logged at each stage.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class BizDataRecordRejectOp extends SWCDataBaseOp {
    
    /**
     * Instance logger; every call reaches it through BizDataRecordRejectOp.this.log.
     */
    public final Log log = LogFactory.getLog(BizDataRecordRejectOp.class);
    
    // 异动信息记录拒绝操作固定缓存Key
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";
    
    /**
     * Largest number of record ids put into one "in" filter, and so into one query and one update.
     */
    private static final int batchQuerySize = 500;
    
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
    
    /**
     * Registers BizDataRecordValidator on this operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataRecordValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        // Start time for the total duration logged at the end of the method.
        long startTime = System.currentTimeMillis();
        String operationKey = event.getOperationKey();
        DynamicObject[] dataEntities = event.getDataEntities();
        
        // 获取参数
        String opreason = this.getOption().getVariableValue("opreason");
        
        // 获取缓存数据
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
        @SuppressWarnings("unchecked")
        List<Long> rejectIdList = (List<Long>)appCache.get("rejectIdList", List.class);
        appCache.remove(HSAS_BIZDATARECORD_CACHE_KEY);
        long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        
        // Only "donothing_reject" changes anything; for other keys the cache is still cleared and
        // only the timing is logged.
        if (SWCStringUtils.equals("donothing_reject", operationKey)) {
            // Sized to the entity count, which is the most ids that can match.
            List<Long> rejectRecordIdList = new ArrayList<>(dataEntities.length);
            // 修改异动信息记录状态及相关信息
            for (DynamicObject data : dataEntities) {
                long bizDataRecordId = data.getLong("id");
                if (rejectIdList.contains(bizDataRecordId)) {
                    // “拒绝”状态
                    data.set("auditstatus", "R");
                    // 拒绝理由
                    data.set("opreason", opreason);
                    // 字典表 拒绝人
                    data.set("modifier", userId);
                    // 字典表 操作时间
                    data.set("modifytime", currentDate);
                    
                    rejectRecordIdList.add(bizDataRecordId);
                }
            }
            
            // 保存异动信息记录表
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            // Every loaded record is saved, including those not in rejectIdList, which stay as
            // loaded.
            bizDataHelper.update(dataEntities);
            
            // The linked update runs only when at least one record was rejected.
            if (rejectRecordIdList != null && rejectRecordIdList.size() > 0) {
                BizDataRecordRejectOp.this.log.info("BizDataRecordRejectOp reject recordId size is:{}", rejectRecordIdList.size());
                rejectNonrecurData(rejectRecordIdList, opreason, userId, currentDate);
            }
        }
        BizDataRecordRejectOp.this.log.info("BizDataRecordRejectOp reject bizdatarecord use time:{}", System.currentTimeMillis() - startTime);
    }
    
    /**
     * Example: 1,201 ids are flushed as 500 and 500 inside the loop and 201 after it. Because a
     * Set is used, a duplicate id counts once toward a batch.
     */
    private void rejectNonrecurData(List<Long> bizDataRecordIdList, String opReason, long userId, Date currentDate) {
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // 按批次更新关联的非周期异动信息
        Set<Long> bizDataRecordIdSet = new HashSet<>(batchQuerySize);
        for(Long bizDataRecordId : bizDataRecordIdList) {
            bizDataRecordIdSet.add(bizDataRecordId);
            // A batch is flushed on reaching exactly 500, and the set is cleared so it can gather
            // the next batch.
            if(bizDataRecordIdSet.size() == batchQuerySize) {
                long startTime = System.currentTimeMillis();
                updateNonBizData(bizDataRecordIdSet, dataHelper, opReason, userId, currentDate);
                BizDataRecordRejectOp.this.log.info("BizDataRecordRejectOp updateNonBizData cycle use time:{}", System.currentTimeMillis() - startTime);
                bizDataRecordIdSet.clear();
            }
        }
        long startTime = System.currentTimeMillis();
        // Flushes the remainder; when the count is a multiple of 500 the set is empty here and no
        // further query runs.
        if(bizDataRecordIdSet != null && bizDataRecordIdSet.size() > 0) {
            updateNonBizData(bizDataRecordIdSet, dataHelper, opReason, userId, currentDate);
        }
        // The logged size is only this final remainder, 0 for a multiple of 500, not the total.
        BizDataRecordRejectOp.this.log.info("BizDataRecordRejectOp updateNonBizData use time:{}, size:{}", System.currentTimeMillis() - startTime, bizDataRecordIdSet.size());
    }
    
    /**
     * For one batch, queries the four stamped fields of linked hsas_nonrecurbizdata rows, sets
     * "R", reason, modifier and time, and saves them in one update.
     */
    private void updateNonBizData(Set<Long> bizDataRecordIdSet, SWCDataServiceHelper dataHelper, String opReason, long userId, Date currentDate) {
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        DynamicObject[] nonRecurDatas = dataHelper.query("auditstatus,opreason,modifier,modifytime", new QFilter[] { filter });
        // A batch with no linked rows skips the update.
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            // “拒绝”状态
            nonRecurObj.set("auditstatus", "R");
            // 拒绝理由
            nonRecurObj.set("opreason", opReason);
            // 字典表 操作人
            nonRecurObj.set("modifier", userId);
            // 字典表 操作时间
            nonRecurObj.set("modifytime", currentDate);
        }
        
        dataHelper.update(nonRecurDatas);
    }

}
