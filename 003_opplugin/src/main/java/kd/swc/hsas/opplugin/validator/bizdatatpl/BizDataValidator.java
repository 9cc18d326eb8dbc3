/*
 * Validates salary business-data records for whichever operation is running. Unaudit checks each
 * record's source, usage count and status. Reject marks the records listed in a shared app cache
 * and asks the hpdi service to reject them. Save and submit check that each record's business item
 * may be used under the pay organisation of its salary file. Permitted item ids are stored per
 * organisation in GlobalParam, and a record counter in the same app cache decides when the local
 * "bd" cache is cleared.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 业务数据校验器
 */
public class BizDataValidator extends SWCDataBaseValidator {
    /**
     * App cache region shared by the reject list and the processed-record counter; both
     * permissionValidator and checkRejectData read it under this key.
     */
    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
    public static final Log log = LogFactory.getLog(BizDataValidator.class);
    @Override
    public void validate() {
        long currentTime = System.currentTimeMillis();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        log.info("BizDataValidator batch size is:" + dataEntities.length);
        // Any operate key other than the four listed falls through without adding messages.
        switch(operateKey){
            case "unaudit" :
                checkUnAuditData(dataEntities);
                break;
            case "donothing_reject":
                checkRejectData(dataEntities);
                break;
            case "save":  //保存和提交都做权限校验
            case "submit":{
                long startTime = System.currentTimeMillis();
                permissionValidator(dataEntities);
                log.info("BizDataValidator permissionValidator total use time:" + (System.currentTimeMillis() - startTime));
                break;
            }

        }
        log.info("BizDataValidator total use time:" + (System.currentTimeMillis() - currentTime));
    }

    /**
     * Per-record permission check, followed by a counter that clears the account's local "bd"
     * memory cache after enough records pass through save and submit.
     */
    private void permissionValidator(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long useOrgId = data.getLong("salaryfile.org.id");  //获取发薪档案上的薪酬单位信息
            // The set is reused across records of the same organisation; for example, 1000 records
            // under two organisations trigger at most two queries, unless a stored set is empty,
            // which is re-queried each time.
            Set<Long> bizItemIdSet = (Set<Long>) GlobalParam.get("bizItemIdSet_"+String.valueOf(useOrgId));
            if (bizItemIdSet == null || bizItemIdSet.size() == 0){  //本次批处理不需要每次去取
                log.info("permissionValidator start get bizItemIdSet");
                bizItemIdSet = getPermBizItemIdSet(useOrgId);
                GlobalParam.set("bizItemIdSet_"+String.valueOf(useOrgId), bizItemIdSet);
            }
            // An organisation with no usable items gets this message here, and the contains check
            // below also fails and adds it again.
            if (bizItemIdSet == null || bizItemIdSet.size() == 0) {
                addMessage(dataEntity, ResManager.loadKDString("薪资档案算发薪管理组织下不可使用该业务项目。", "BizDataValidator_40", "swc-hsas-opplugin"));
            }
            Long bizItemId = data.getLong("bizitem.id");
            // The record's item id must be among the items the organisation may use; otherwise the
            // same message is added.
            if (!bizItemIdSet.contains(bizItemId)) {
                addMessage(dataEntity, ResManager.loadKDString("薪资档案算发薪管理组织下不可使用该业务项目。", "BizDataValidator_40", "swc-hsas-opplugin"));
            }
        }

        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        Integer dealNum = appCache.get("dealNum", Integer.class);
        log.info("get bizDataClearId dealNum is:" + dealNum);
        // The counter grows by the batch size until it reaches 50000. The batch that finds it at
        // or above 50000 clears the cache and resets it to 0 without adding its own size. For
        // example, 49990 plus 20 gives 50010, and the next batch clears the cache.
        if (dealNum != null){
            if ( dealNum >= 50000 ){//已经超过了50000个才清
                // Only the local memory cache of the current account's "bd" region is cleared; a
                // null cache skips the clear but the counter is still reset.
                LocalMemoryCache rootCache = CacheFactory.getCommonCacheFactory().$getLocalMemoryCache(RequestContext.get().getAccountId(), "bd");
                if (rootCache != null){
                    rootCache.clear();
                    log.info("bizdata end clear bd cache");
                }
                appCache.put("dealNum", 0);
            }
            else {
                dealNum = dealNum + dataEntities.length;
                appCache.put("dealNum", dealNum);
            }
        }else {
            // The first batch seen by this cache starts the counter at its own size.
            appCache.put("dealNum", dataEntities.length);
        }
    }

    /**
     * 根据薪酬单位取业务项目集合
     */
    private Set<Long> getPermBizItemIdSet(Long useOrgId) {
        QFilter filter = new QFilter("enable","=","1");
        filter.and(new QFilter("status","=","C"));
        //权限过滤 字段为薪酬单位在hsbs_bizitem没有字段，所以取基础资料架构的交集
        QFilter permFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", useOrgId);
        filter.and(permFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObjectCollection bizItemColl = helper.queryOriginalCollection("id", new QFilter[]{filter});
        if (bizItemColl ==null || bizItemColl.size() == 0) {
            return new HashSet<>(0);
        }
        Set<Long> bizItemIdSet = new HashSet<>(bizItemColl.size());
        for(DynamicObject bizItemObj : bizItemColl){
            bizItemIdSet.add(bizItemObj.getLong("id"));
        }
        return bizItemIdSet;
    }

    /**
     * 批量驳回
     */
    private void checkRejectData(ExtendedDataEntity[] dataEntities) {
        //批量驳回时候，每个数据都加上相同的异常说明和审核状态（已拒绝）
        String opReason = getOption().getVariableValue("opreason");
        long userId = RequestContext.get().getCurrUserId();
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        // Only records whose id is in this cached list are marked rejected; other records in the
        // batch are left unchanged but still receive the failure message if the service call
        // fails.
        List<Long> rejectIdList = appCache.get("rejectIdList", List.class);
        List<DynamicObject> rejectObjs = new ArrayList<>(10);
        for(ExtendedDataEntity extendedDataEntity : dataEntities){
            // A missing or overlong reason stops the loop at the first entity, so only that entity
            // gets the message and the service is not called.
            if (SWCStringUtils.isEmpty(opReason)){
                addMessage(extendedDataEntity, ResManager.loadKDString("请填写异常说明。", "BizDataValidator_35", "swc-hsas-opplugin"));
                return;
            }
            if (opReason.length() > 800){
                addMessage(extendedDataEntity,ResManager.loadKDString("异常说明不能超过800字符。", "BizDataValidator_36", "swc-hsas-opplugin"));
                return;
            }
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (rejectIdList.contains(dataEntity.getLong("id"))){
                // R marks the record as rejected; the modifier and time are set on the in-memory
                // entity, not saved here.
                dataEntity.set("auditstatus", "R");
                dataEntity.set("opreason", opReason);
                dataEntity.set("modifier", userId);
                dataEntity.set("modifytime", new Date());
                rejectObjs.add(dataEntity);
            }
        }
        //通知hpdi服务驳回业务数据，调用失败或返回失败时给所有单据打上错误信息
        List<Map<String, String>> paramList = new ArrayList<>(rejectObjs.size());
        Map<String, String> paramMap=null;
        for(DynamicObject rejectObj : rejectObjs){
            paramMap = new HashMap<>();
            paramMap.put("bizdatacode", rejectObj.getString("identifynumber"));
            paramMap.put("userid", String.valueOf(userId));
            paramMap.put("errormsg", opReason);
            paramList.add(paramMap);
        }
        Map<String, Object> result = null;
        String commondErrorMsg = "";
        String errorMsg ="";
        try {
            // Calls rejectBizData on the hpdi IHPDIService micro-service with the whole list in
            // one request.
            result = (Map <String, Object>) SWCMServiceUtils.invokeSWCService("hpdi","IHPDIService",
                    "rejectBizData", new Object[]{paramList});
        }catch(Exception e){
            commondErrorMsg = ResManager.loadKDString("接口调用失败", "BizDataValidator_37", "swc-hsas-opplugin");
            log.info(commondErrorMsg+":"+e);
        }finally {
            // Runs in finally so both paths lead here: an exception leaves result null, and a
            // result whose success flag is false is treated the same way. In either case every
            // entity in the batch gets the reject-failed message.
            if (result == null || !(boolean) result.get("success")) {
                //接口调用失败或返回失败，所有单据添加错误信息
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    errorMsg = ResManager.loadKDString("驳回失败。", "BizDataValidator_38", "swc-hsas-opplugin");
                    addMessage(extendedDataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 反审核校验
     */
    private void checkUnAuditData(ExtendedDataEntity[] dataEntities) {
        //业务数据反审核场景校验：
        // 1.数据来源不能为前端提报、前端集成
        // 2.使用次数为0
        // 3.业务数据的状态不能为“废弃”
        //针对每条业务数据的三种相应情况连续给出校验失败提示
        for(ExtendedDataEntity extendedDataEntity : dataEntities){
            DynamicObject data = extendedDataEntity.getDataEntity();
            String personName = data.getString("salaryfile.person.name");
            String bizItemName = data.getString("bizitem.name");
            String dataSources = data.getString("datasources");
            String errorMsg = "";
            // Source codes 2 and 3 are the front-end submission and front-end integration sources
            // named in the message.
            if (SWCStringUtils.equals("2", dataSources) || SWCStringUtils.equals("3", dataSources)){
                errorMsg = ResManager.loadKDString("{0}的{1}的数据来源为“前端提报”或“前端集成”，不能进行反审核。", "BizDataValidator_26", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(extendedDataEntity, errorMsg, ErrorLevel.FatalError);
            }
            // Any use at all blocks unaudit; for example, a usage count of 1 fails.
            int usageCount = data.getInt("usagecount");
            if (usageCount > 0){
                errorMsg = ResManager.loadKDString("{0}的{1}的使用次数>=1，不能进行反审核。", "BizDataValidator_28", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(extendedDataEntity, errorMsg, ErrorLevel.FatalError);
            }
            String auditstatus = data.getString("auditstatus");
            // Status E is the discarded state named in the message.
            if ("E".equals(auditstatus)){
                errorMsg = ResManager.loadKDString("{0}的{1}的数据状态为废弃，不能进行反审核。", "BizDataValidator_29", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(extendedDataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }
}
