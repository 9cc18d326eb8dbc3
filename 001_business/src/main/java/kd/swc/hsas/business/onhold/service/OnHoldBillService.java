/*
 * Saves, or submits and makes effective, hold bills of entity hsas_onholdbill from a page cache
 * JSON keyed by person id, where each person map holds calculation-task rows under "caltableList"
 * and salary-file rows under "salaryfileList". Validation runs first: it counts rows, collects
 * messages, marks failed rows with caltableIsPass or salaryIsPass, and fills a shared list of
 * existing bill ids to update. The builders then read those flags to create new bills, queue
 * deletions and gather bills to update. One new transaction saves, deletes and saves again. Saved
 * ids are written back into the same cache object, which every step changes in place.
 */
package kd.swc.hsas.business.onhold.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.PayStateService;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Has no instance fields, so calls share state only through the cache object passed in and the
 * lists each call creates.
 */
public class OnHoldBillService {
    /**
     * Resource module passed with every ResManager.loadKDString key below, so moving those keys to
     * another bundle means changing this value too.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    private static final Log LOGGER = LogFactory.getLog(OnHoldBillService.class);

    /**
     * 保存暂停发
     *
     * @param onHoldInfoCacheJSONObject 停发信息缓存json
     * @param selectedPersonIdList 选中的员工Id集合
     * @param pageId 页面标识
     * @return Map
     */
    public Map<String, Object> saveOnHold(JSONObject onHoldInfoCacheJSONObject, List<String> selectedPersonIdList, String pageId) {

        // Steps run in a fixed order: validation with isSave true, the save-collection builder,
        // the update-collection builder, then the transactional writes. Reordering breaks the
        // flow, because each builder reads the IsPass flags and id lists that the earlier step
        // left behind.
        LOGGER.info("#######starting saving onHold data#######");
        long startTime = System.currentTimeMillis();

        Map<String, Object> resultMap = new HashMap<>(16);

        // 待修改的暂停发ID
        List<Long> onHoldToUpdateIdList = new ArrayList<>(10);

        // 校验
        Map<String, Object> validateResultMap = validateOnHoldInfo(onHoldInfoCacheJSONObject, selectedPersonIdList, onHoldToUpdateIdList, true);
        // validateOnHoldInfo fills onHoldToUpdateIdList with ids of existing bills this page may
        // overwrite and flags failed rows, so it must run before both builders; the casts match
        // the keys it puts into its result map.
        Set<String> errorMsgSet = (Set<String>) validateResultMap.get("errorMsgSet");
        Integer failCount = (Integer) validateResultMap.get("failCount");
        // Counts validated rows, not persons; it also becomes failCount when the transaction
        // fails.
        Integer totalRecordCount = (Integer) validateResultMap.get("totalRecordCount");
        // 成功停发条数
        Integer successCount;

        // One helper bound to hsas_onholdbill serves every save and delete below, so all of them
        // run inside the transaction opened later.
        SWCDataServiceHelper onHoldBillService = new SWCDataServiceHelper("hsas_onholdbill");

        // 待删除的暂停发主数据ID（格子及重新勾选释放日期）
        List<Long> onHoldToDeleteIdList = new ArrayList<>(10);

        // 获取待保存的暂停发集合
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(
                onHoldInfoCacheJSONObject, onHoldToDeleteIdList, onHoldToUpdateIdList, selectedPersonIdList);

        // 获取待更新的格子集合
        DynamicObjectCollection onHoldToUpdateCollection = getOnHoldToUpdateCollection(
                onHoldInfoCacheJSONObject, onHoldToUpdateIdList, selectedPersonIdList);

        // Both arrays stay null if the matching save throws; putPkIdsToResultMap then leaves
        // SavePkIds untouched for that array.
        Object[] savedOnHoldArr = null;
        Object[] updatedOnHoldArr = null;

        // requiresNew starts a transaction separate from any caller's, so the saves and deletes
        // below commit or roll back together; markRollback in the catch and close in finally end
        // it.
        TXHandle txHandle = TX.requiresNew();

        // Counts rows actually written: saving 3 new bills and updating 2 gives 5, whatever
        // failCount validation reported.
        successCount = 0;
        try {

            // 保存暂停发
            savedOnHoldArr = onHoldBillService.save(onHoldToSaveCollection);
            // Generated ids exist only on the saved objects, so the write-back must follow the
            // insert; without it a row keeps no cached id and the next save from the same page
            // builds a new bill for it instead of queuing an update.
            if (savedOnHoldArr != null && savedOnHoldArr.length > 0) {
                successCount += savedOnHoldArr.length;
                // 更新关联停发状态
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr, true);
                // 从对象中获取暂停发主数据ID并回写到缓存
                retrographyOnHoldId(onHoldInfoCacheJSONObject, savedOnHoldArr);
            }

            // 删除缓存中标记为待删除的暂停发数据
            JSONArray toDeleOnHoldIdAppcheArr = onHoldInfoCacheJSONObject.getJSONArray("delOnholdIdList");
            // delOnholdIdList is a top-level cache key beside the person entries; it is removed
            // after deletion so a later save on the same cache does not delete the same ids again.
            if (toDeleOnHoldIdAppcheArr != null && !toDeleOnHoldIdAppcheArr.isEmpty()) {
                //删除暂停发主数据
                onHoldBillService.delete(toDeleOnHoldIdAppcheArr.toArray());
                // 缓存对象中清除该标记
                onHoldInfoCacheJSONObject.remove("delOnholdIdList");
            }

            // 删除待删除的暂停发
            if (!onHoldToDeleteIdList.isEmpty()) {
                // Filled by saveCalPersonOnHoldInfo for calculation-task rows whose hold box was
                // cleared while a bill still exists; clearOnHoldId then drops those ids from the
                // cache rows so they no longer look attached to a bill.
                onHoldBillService.delete(onHoldToDeleteIdList.toArray());

                // 清除缓存中对应的停发Id
                clearOnHoldId(onHoldInfoCacheJSONObject, onHoldToDeleteIdList);
            }

            // 保存待修改的暂停发
            updatedOnHoldArr = onHoldBillService.save(onHoldToUpdateCollection.toArray(new DynamicObject[0]));
            // The update collection was built before the transaction from bills loaded by id;
            // saving it persists the edits made by updateCaltableOnHoldInfo and
            // updateSalaryOnHoldInfo. No write-back follows here because those rows already carry
            // their ids.
            if (updatedOnHoldArr != null && updatedOnHoldArr.length > 0) {
                successCount += updatedOnHoldArr.length;
                // 更新关联停发状态
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr, true);
            }
        } catch (Exception e) {
            // Any exception discards the validation messages in favour of one generic message,
            // reports every validated row as failed, and marks the transaction for rollback.
            LOGGER.error("error occurred during saving：" + e.getMessage());
            // 保存发生异常；全部报错
            errorMsgSet.clear();
            errorMsgSet.add(ResManager.loadKDString("保存停缓发出错：系统异常", "OnHoldBillService_27", SWC_HSAS_BUSINESS, new Object[0]));
            failCount = totalRecordCount;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        // 将保存后的主键放入结果集
        putPkIdsToResultMap(savedOnHoldArr, resultMap);
        // Called for both arrays so SavePkIds holds the union of inserted and updated ids.
        putPkIdsToResultMap(updatedOnHoldArr, resultMap);

        resultMap.put("errorMsgSet", errorMsgSet);
        resultMap.put("failCount", failCount);
        resultMap.put("successCount", successCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        // Size of the selection list, which includes selected persons that have no entry in the
        // cache.
        resultMap.put("totalPersonCount",selectedPersonIdList.size());

        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] total time:%s(ms)", (endTime - startTime)));
        return resultMap;
    }

    /**
     * 提交并生效暂停发
     *
     * @param onHoldInfoCacheJSONObject 停发信息缓存json
     * @param selectedPersonIdList 选中的员工Id集合
     * @param pageId 页面标识
     * @return Map
     */
    public Map<String, Object> submitOnHold(JSONObject onHoldInfoCacheJSONObject, List<String> selectedPersonIdList, String pageId) {
        // Same pipeline as saveOnHold with isSave false, except that both collections pass through
        // OnHoldDetailHelper.modifyOnHoldStatus before saving, updateRelevanceOnHoldStatus gets
        // false, updated bills are also written back to the cache, and a message is sent after the
        // transaction ends.
        LOGGER.info("#######starting submitting onhold datas#######");
        long startTime = System.currentTimeMillis();

        Map<String, Object> resultMap = new HashMap<>();

        // 总记录数
        Integer totalRecordCount = 0;
        // 失败条数
        Integer failCount = 0;
        // 成功停发条数
        Integer successCount;

        // 待修改的暂停发ID
        List<Long> onHoldToUpdateIdList = new ArrayList<>(10);

        // 校验所选的员工档案（精准到每一个格子单独校验）
        Map<String, Object> validateResultMap = validateOnHoldInfo(onHoldInfoCacheJSONObject, selectedPersonIdList, onHoldToUpdateIdList, false);
        // With isSave false, validateCaltableOnHoldStatus adopts an existing bill in saved or
        // released state for update instead of reporting it, so submit can pass rows that save
        // reports as conflicts.
        Set<String> errorMsgSet = (Set<String>) validateResultMap.get("errorMsgSet");
        failCount = (Integer) validateResultMap.get("failCount");
        totalRecordCount = (Integer) validateResultMap.get("totalRecordCount");

        SWCDataServiceHelper onholdBillService = new SWCDataServiceHelper("hsas_onholdbill");

        // 待删除的暂停发主数据ID（格子及重新勾选释放日期）
        List<Long> onHoldToDeleteIdList = new ArrayList<>(10);

        // 获取待新建并提交的暂停发集合
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(
                onHoldInfoCacheJSONObject, onHoldToDeleteIdList, onHoldToUpdateIdList, selectedPersonIdList);

        // 获取待保存并提交的暂停发集合
        DynamicObjectCollection onHoldToUpdateCollection = getOnHoldToUpdateCollection(
                onHoldInfoCacheJSONObject, onHoldToUpdateIdList, selectedPersonIdList);

        Object[] savedOnHoldArr = null;
        Object[] updatedOnHoldArr = null;

        // 开启事务
        TXHandle txHandle = TX.requiresNew();

        successCount = 0;
        try {

            // 修改状态后保存待新建的暂停发
            savedOnHoldArr = onholdBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToSaveCollection));
            // The collection returned by modifyOnHoldStatus is what gets saved, while the variable
            // onHoldToSaveCollection is what the message step receives later.
            if (savedOnHoldArr != null && savedOnHoldArr.length > 0) {
                successCount += savedOnHoldArr.length;
                // 更新关联停发状态
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr, false);
                // 从对象中获取暂停发主数据ID并回写到缓存
                retrographyOnHoldId(onHoldInfoCacheJSONObject, savedOnHoldArr);
            }

            // 删除缓存中标记为待删除的暂停发数据
            JSONArray toDeleOnHoldIdAppcheArr = onHoldInfoCacheJSONObject.getJSONArray("delOnholdIdList");
            if (toDeleOnHoldIdAppcheArr != null && !toDeleOnHoldIdAppcheArr.isEmpty()) {
                // 删除暂停发主数据
                onholdBillService.delete(toDeleOnHoldIdAppcheArr.toArray());
                // 缓存对象中清除该标记
                onHoldInfoCacheJSONObject.remove("delOnholdIdList");
            }

            // 删除待删除的暂停发
            if (!onHoldToDeleteIdList.isEmpty()) {
                onholdBillService.delete(onHoldToDeleteIdList.toArray());

                // 清除缓存中对应的停发Id
                clearOnHoldId(onHoldInfoCacheJSONObject, onHoldToDeleteIdList);
            }

            // 保存并提交待修改的暂停发
            updatedOnHoldArr = onholdBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToUpdateCollection).toArray(new DynamicObject[0]));
            if (updatedOnHoldArr != null && updatedOnHoldArr.length > 0) {
                successCount += updatedOnHoldArr.length;
                // 更新关联停发状态
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr, false);
                // Unlike saveOnHold, updated bills are written back too, so the cache rows pick up
                // the id and status the saved bills now carry.
                retrographyOnHoldId(onHoldInfoCacheJSONObject, updatedOnHoldArr);
            }

        } catch (Exception e) {
            LOGGER.error("error occurred during submitting：" + e.getMessage());
            // 保存发生异常；全部报错
            errorMsgSet.clear();
            errorMsgSet.add(ResManager.loadKDString("提交并生效停缓发出错：系统异常", "OnHoldBillService_28", SWC_HSAS_BUSINESS, new Object[0]));
            // Same failure rule as saveOnHold: after a rollback every validated row counts as
            // failed.
            failCount = totalRecordCount;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        // 将保存后的主键放入结果集
        putPkIdsToResultMap(savedOnHoldArr, resultMap);
        putPkIdsToResultMap(updatedOnHoldArr, resultMap);

        // 发送消息提醒
        try {
            // Runs after the transaction is closed, whether it committed or rolled back; a failure
            // here is only logged and never changes the counts or messages returned.
            OnHoldMsgHelper.sendOnHoldMsgByBillCollection("onholdbillsubmit", onHoldToSaveCollection, onHoldToUpdateCollection);
        } catch (Exception e) {
            LOGGER.error("error occurred during sending message：" + e.getMessage());
        }

        resultMap.put("errorMsgSet", errorMsgSet);
        resultMap.put("totalPersonCount",selectedPersonIdList.size());
        resultMap.put("failCount", failCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        resultMap.put("successCount", successCount);

        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] total time:%s(ms)", (endTime - startTime)));
        return resultMap;

    }

    /**
     * 保存ID到结果集
     *
     * @param savedOnHoldArr 从数据库保存获得的新增停发信息
     * @param resultMap 返回结果集
     */
    private List<Long> putPkIdsToResultMap(Object[] savedOnHoldArr, Map<String, Object> resultMap) {
        // Returns the ids found in the array, but its main effect is merging them into resultMap
        // under SavePkIds; null input returns an empty list and leaves resultMap as it was.
        if (savedOnHoldArr == null) {
            return new ArrayList<>(10);
        }

        List<Long> pkIds = new ArrayList<>(savedOnHoldArr.length);
        // LinkedHashSet keeps first-seen order while dropping duplicates. Trace: a first call with
        // ids 5 and 6 stores [5, 6]; a second call with 6 and 7 builds {6, 7}, adds the stored [5,
        // 6], and stores [6, 7, 5].
        Set<Long> pkIdSet = new LinkedHashSet<>(savedOnHoldArr.length);

        for (Object object : savedOnHoldArr) {
            // Elements that are not DynamicObject are skipped, so the list may be shorter than the
            // array.
            if (object instanceof DynamicObject) {
                DynamicObject onHold = (DynamicObject) object;
                pkIds.add(onHold.getLong("id"));
            }
        }

        // 防止重复
        pkIdSet.addAll(pkIds);

        List<Long> savePkIds = (List<Long>) resultMap.get("SavePkIds");
        if (savePkIds == null) {
            resultMap.put("SavePkIds", new ArrayList<>(pkIdSet));
        } else {
            pkIdSet.addAll(savePkIds);
            resultMap.put("SavePkIds", new ArrayList<>(pkIdSet));
        }
        // The returned list is built before deduplication and holds none of the ids stored by
        // earlier calls.
        return pkIds;
    }

    /**
     * 组装待保存、提交的暂停发集合
     *
     * @param onholdInfoAppcheJSONObject 停发信息缓存JSON
     * @param onHoldToDeleteIdList 待删除的暂停发Id集合
     * @param onHoldToUpdateIdList 待修改的暂停发Id集合
     * @param selectedPersonIdList 停发员工Id集合
     * @return 保存对象集合
     */
    private DynamicObjectCollection getOnHoldToSaveCollection(JSONObject onholdInfoAppcheJSONObject,
            List<Long> onHoldToDeleteIdList, List<Long> onHoldToUpdateIdList, List<String> selectedPersonIdList) {

        // 获取停发缓存中存在的所有暂停发详情Id集合
        List<Long> onHoldIdList = getCacheAllOnholdIdList(onholdInfoAppcheJSONObject);

        // 根据暂停发详情Id集合查询是否存在对应的暂停发单据
        Map<String, String> onHoldIdRefIdMap = OnHoldBillHelper.queryOnHoldIdRefIdByIdList(onHoldIdList);

        // onHoldIdRefIdMap, queried above from cached ids of every person, selected or not, tells
        // the builders whether a cached hold id still exists as a bill. New bills go into this
        // collection, while existing ones are only reported through the delete and update id
        // lists.
        DynamicObjectCollection onHoldToSaveColl = new DynamicObjectCollection();

        for (Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {

            Object onHoldInfoObj = onholdInfo.getValue();
            // 人员档案Id
            String personId = onholdInfo.getKey();
            // 若该人员未选择，直接跳过
            if (selectedPersonIdList.indexOf(personId) < 0) {
                // indexOf scans the selection list once per cached person, so the cost grows with
                // persons times selected ids.
                continue;
            }
            // Values that are not maps, such as the top-level delOnholdIdList array, are skipped
            // here.
            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }

            LinkedHashMap personJsonInfo = (LinkedHashMap) onHoldInfoObj;

            // A person-level isPass makes this pass skip the person once and clears the flag, so
            // the next save handles that person again.
            Boolean isPass = (Boolean) personJsonInfo.get("isPass");
            if (isPass != null && isPass) {
                // 重置跳过标识
                personJsonInfo.put("isPass", false);
                continue;
            }
            // 包含核算任务
            if (personJsonInfo.containsKey("caltableList")) {
                // Calculation-task rows can add ids to both the delete and the update list;
                // salary-file rows below only add to the update list.
                DynamicObjectCollection calPersonOnHoldColl = saveCalPersonOnHoldInfo(personJsonInfo, onHoldToDeleteIdList, onHoldToUpdateIdList,
                        onHoldIdRefIdMap);
                onHoldToSaveColl.addAll(calPersonOnHoldColl);
            }
            // 包含人员异动
            if (personJsonInfo.containsKey("salaryfileList")) {
                DynamicObjectCollection salaryFileOnHoldColl = saveSalaryOnHoldInfo(personJsonInfo, onHoldToUpdateIdList, onHoldIdRefIdMap);
                onHoldToSaveColl.addAll(salaryFileOnHoldColl);
            }
        }

        return onHoldToSaveColl;
    }

    /**
     * 组装待更新的暂停发集合
     *
     * @param onholdInfoAppcheJSONObject 停发信息缓存JSON
     * @param onHoldToUpdateIdList 待修改的停发信息Id集合
     * @param selectedPersonIdList 停发员工Id集合
     * @return 主数据集合
     */
    private DynamicObjectCollection getOnHoldToUpdateCollection(JSONObject onholdInfoAppcheJSONObject, List<Long> onHoldToUpdateIdList,
            List<String> selectedPersonIdList) {

        // Must run after getOnHoldToSaveCollection, which appends the ids of existing bills that
        // still need updating to onHoldToUpdateIdList; the bills are loaded in one query keyed by
        // id string.
        DynamicObjectCollection onHoldToUpdateColl = new DynamicObjectCollection();

        // 根据Id集合查询得到的暂停发单据集合
        Map<String, DynamicObject> onHoldIdRefObjMap = OnHoldBillHelper.queryOnHoldIdRefObjByIdList(onHoldToUpdateIdList);

        // No loaded bills means nothing can be updated, so the person loop is skipped entirely.
        if (onHoldIdRefObjMap.isEmpty()) {
            return onHoldToUpdateColl;
        }

        for (Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {

            Object onHoldInfoObj = onholdInfo.getValue();
            // 人员档案Id
            String personId = onholdInfo.getKey();
            // 若该人员未选择，直接跳过
            if (selectedPersonIdList.indexOf(personId) < 0) {
                continue;
            }
            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }
            LinkedHashMap<String, Object> personJsonInfo = (LinkedHashMap<String, Object>) onHoldInfoObj;

            // The flag is read but not cleared here; only the save builder clears it.
            Boolean isPass = (Boolean) personJsonInfo.get("isPass");
            if (isPass != null && isPass) {
                continue;
            }

            // 包含核算任务
            if (personJsonInfo.containsKey("caltableList")) {
                // Both update builders change and return the bill objects taken from
                // onHoldIdRefObjMap.
                DynamicObjectCollection updateCaltableOnHoldInfo = updateCaltableOnHoldInfo(personJsonInfo, onHoldIdRefObjMap);
                onHoldToUpdateColl.addAll(updateCaltableOnHoldInfo);
            }
            // 包含人员异动
            if (personJsonInfo.containsKey("salaryfileList")) {
                DynamicObjectCollection updateSalaryOnHoldInfo = updateSalaryOnHoldInfo(personJsonInfo, onHoldIdRefObjMap);
                onHoldToUpdateColl.addAll(updateSalaryOnHoldInfo);
            }

        }

        return onHoldToUpdateColl;
    }

    /**
     * 获取缓存中停发信息的所有停发Id集合
     *
     * @param onholdInfoAppcheJSONObject 停发信息缓存JSON
     * @return 得到停发Id集合
     */
    private List<Long> getCacheAllOnholdIdList(JSONObject onholdInfoAppcheJSONObject) {
        // 已缓存的暂停发id集合
        List<Long> onHoldIdList = new ArrayList<>(10);

        // Collects every caltableOnHoldId and salaryfileOnHoldId in the cache, including rows of
        // unselected persons; a non-numeric id string would make Long.valueOf throw
        // NumberFormatException.
        for (Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {
            Object onHoldInfoObj = onholdInfo.getValue();
            if (onHoldInfoObj instanceof LinkedHashMap) {
                LinkedHashMap<String, Object> personJsonInfo = (LinkedHashMap<String, Object>) onHoldInfoObj;

                for (Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()) {
                    String detailKey = personJsonInfoDetail.getKey();
                    // 核算停发或薪资档案停发
                    if (!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList")) {
                        continue;
                    }

                    // Keys other than the two row-list keys were skipped above, so this cast
                    // applies only to row lists.
                    List<LinkedHashMap> personJsonInfoDetailList = (List<LinkedHashMap>) personJsonInfoDetail.getValue();

                    // 核算任务停发
                    if ("caltableList".equals(detailKey)) {
                        for (LinkedHashMap onHoldInfoMap : personJsonInfoDetailList) {
                            String onHoldId = (String) onHoldInfoMap.get("caltableOnHoldId");
                            // 记录已存在的停发Id
                            if (SWCStringUtils.isNotEmpty(onHoldId)) {
                                onHoldIdList.add(Long.valueOf(onHoldId));
                            }
                        }
                    } else if ("salaryfileList".equals(detailKey)) {
                        // 人员异动
                        for (LinkedHashMap onHoldInfoMap : personJsonInfoDetailList) {
                            String onHoldId = (String) onHoldInfoMap.get("salaryfileOnHoldId");
                            if (SWCStringUtils.isNotEmpty(onHoldId)) {
                                onHoldIdList.add(Long.valueOf(onHoldId));
                            }
                        }
                    }
                }
            }
        }
        return onHoldIdList;
    }

    /**
     * 校验停发信息
     *
     * @param onholdInfoAppcheJSONObject 停发信息缓存JSON
     * @param selectedPersonIdList 所选择的人员id集合
     * @param onHoldToUpdateIdList 待修改的停发Id集合
     * @param isSave 保存操作标识，提交为false
     * @return 校验结果（包含提示信息，失败条数，总条数）
     */
    private Map<String, Object> validateOnHoldInfo(JSONObject onholdInfoAppcheJSONObject, List<String> selectedPersonIdList,
            List<Long> onHoldToUpdateIdList, boolean isSave) {
        // Merges the two validators' results. Example: calculation tasks give total 4 and fail 1,
        // salary files total 3 and fail 2, so totalRecordCount is 7 and failCount 3; identical
        // messages collapse in the set but still count as failures.
        Map<String, Object> validateResultMap = new HashMap<>(16);

        // 获取缓存中核算任务、人员异动的id集合
        Map<String, List<Long>> cacheIdListMap = getCacheIdList(onholdInfoAppcheJSONObject);

        // 核算任务数据校验
        List<Long> calPersonIdList = cacheIdListMap.get("caltableIdList");
        Set<String> errorMsgSet = new HashSet<>(16);

        // Both validators read the same cache rows and append to the same onHoldToUpdateIdList;
        // calculation tasks are checked first.
        Map<String, Object> validateCalPersonResultMap = validateCalPerson(onholdInfoAppcheJSONObject, calPersonIdList, selectedPersonIdList,
                onHoldToUpdateIdList, isSave);
        Set<String> caltableErrorMsgSet = (Set<String>) validateCalPersonResultMap.get("errorMsgSet");
        Integer caltableFailCount = (Integer) validateCalPersonResultMap.get("failCount");
        Integer caltableTotalCount = (Integer) validateCalPersonResultMap.get("totalCount");

        // 人员异动数据校验
        List<Long> salaryIdList = cacheIdListMap.get("salaryfileIdList");
        Map<String, Object> validateSalaryResultMap = validateSalary(onholdInfoAppcheJSONObject, salaryIdList, selectedPersonIdList,
                onHoldToUpdateIdList, isSave);
        Set<String> salaryErrorMsgSet = (Set<String>) validateSalaryResultMap.get("errorMsgSet");
        Integer salaryFailCount = (Integer) validateSalaryResultMap.get("failCount");
        Integer salaryTotalCount = (Integer) validateSalaryResultMap.get("totalCount");

        //结果汇总
        Integer totalRecordCount = caltableTotalCount + salaryTotalCount;
        Integer failCount = caltableFailCount + salaryFailCount;
        errorMsgSet.addAll(caltableErrorMsgSet);
        errorMsgSet.addAll(salaryErrorMsgSet);

        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalRecordCount", totalRecordCount);
        return validateResultMap;
    }

    /**
     * 保存成功后，将停发单据分为核算停发单据和人员异动停发单据集合
     *
     * @param onHoldArr 保存成功后的停发单据对象数组
     * @return result；map--“caltableObjList”对应核算任务停发单据集合 “salaryfileObjList”对应人员异动停发单据集合
     */
    public static Map<String, List<DynamicObject>> savedOnHoldAssembleDataMap(Object[] onHoldArr) {

        // Splits saved bills by caltableid: any value other than the string "0" goes to
        // caltableObjList, and "0" goes to salaryfileObjList. Null or empty input returns null
        // rather than an empty map, and retrographyOnHoldId checks for that.
        if (onHoldArr == null || onHoldArr.length == 0) {
            return null;
        }

        int len = onHoldArr.length;

        // Both lists are sized to the whole array because the split is not known in advance.
        Map<String, List<DynamicObject>> savedOnHoldObjMap = new HashMap<>(len);

        List<DynamicObject> caltableObjList = new ArrayList<>(len);
        List<DynamicObject> salaryfileObjList = new ArrayList<>(len);

        savedOnHoldObjMap.put("caltableObjList", caltableObjList);
        savedOnHoldObjMap.put("salaryfileObjList", salaryfileObjList);

        for (Object obj : onHoldArr) {
            if (obj instanceof DynamicObject) {
                DynamicObject onholdObj = (DynamicObject) obj;
                String caltableId = onholdObj.getString("caltableid");
                if (!SWCStringUtils.equals("0", caltableId)) {
                    caltableObjList.add(onholdObj);
                } else {
                    salaryfileObjList.add(onholdObj);
                }
            }
        }

        return savedOnHoldObjMap;
    }

    /**
     * 重新给缓存里面的停发信息赋上新的Id
     *
     * @param onholdInfoAppcheJSONObject 停发信息缓存
     * @param onHoldArr 保存后的停发信息
     */
    private void retrographyOnHoldId(JSONObject onholdInfoAppcheJSONObject, Object[] onHoldArr) {

        // packageSalaryfileSavedOnHoldInfo reads onHoldArr.length before the null check below, so
        // callers must pass a non-null array; both callers in this class call it only when the
        // array is non-empty.
        Map<String, List<DynamicObject>> savedOnHoldObjMap = savedOnHoldAssembleDataMap(onHoldArr);
        Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap = packageSalaryfileSavedOnHoldInfo(onHoldArr);

        if (onholdInfoAppcheJSONObject == null || savedOnHoldObjMap == null) {
            return;
        }

        // Walks every cached person, selected or not; calculation rows are matched by
        // calculation-task id, salary rows by salary file, start date and isallowcal.
        for (Entry<String, Object> onHoldInfo : onholdInfoAppcheJSONObject.entrySet()) {

            Object onHoldInfoObj = onHoldInfo.getValue();
            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }

            LinkedHashMap<String, Object> personJsonInfo = (LinkedHashMap<String, Object>) onHoldInfoObj;

            for (Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()) {
                String detailKey = personJsonInfoDetail.getKey();

                // 不是停缓发
                if (!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList")) {
                    continue;
                }

                List<LinkedHashMap> personJsonInfoDetailList = (List<LinkedHashMap>) personJsonInfoDetail.getValue();
                if ("caltableList".equals(detailKey)) {

                    // Salary-file rows are matched against the grouped map instead, which holds
                    // every saved bill keyed by salaryfile.
                    List<DynamicObject> savedCaltableOnHoldObjList = savedOnHoldObjMap.get("caltableObjList");
                    // 核算停发
                    setCalPersonOnHoldId(personJsonInfoDetailList, savedCaltableOnHoldObjList);
                } else if ("salaryfileList".equals(detailKey)) {
                    // 人员异动停发
                    setSalaryOnHoldId(personJsonInfoDetailList, salaryfileIdRefOnHoldMap);
                }
            }
        }
    }

    /**
     * 清除缓存中对应停发Id
     *
     * @param onholdInfoAppcheJSONObject 停发信息
     * @param onHoldToDeleteIdList 待清除的id集合
     */
    private void clearOnHoldId(JSONObject onholdInfoAppcheJSONObject, List<Long> onHoldToDeleteIdList) {

        // Removes the id key from any cache row whose calculation or salary hold id is in the
        // deleted list, so the builders later see those rows as having no bill. The cost is rows
        // times deleted ids for each person.
        for (Entry<String, Object> onHoldInfo : onholdInfoAppcheJSONObject.entrySet()) {

            Object onHoldInfoObj = onHoldInfo.getValue();
            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }

            LinkedHashMap<String, Object> personJsonInfo = (LinkedHashMap<String, Object>) onHoldInfoObj;

            for (Entry<String, Object> personJsonInfoDetail : personJsonInfo.entrySet()) {
                String detailKey = personJsonInfoDetail.getKey();

                // 不是停缓发
                if (!detailKey.equals("caltableList") && !detailKey.equals("salaryfileList")) {
                    continue;
                }

                List<LinkedHashMap> personJsonInfoDetailList = (List<LinkedHashMap>) personJsonInfoDetail.getValue();
                for (Object obj : personJsonInfoDetailList) {
                    LinkedHashMap onHoldInfoMap = (LinkedHashMap) obj;
                    for (Long deletedOnHoldId : onHoldToDeleteIdList) {
                        if ("caltableList".equals(detailKey)) {
                            String caltableOnHoldId = (String) onHoldInfoMap.get("caltableOnHoldId");
                            // The cached id is a String and deletedOnHoldId a Long, so it is
                            // converted first; comparing the String directly would never be equal.
                            if (SWCStringUtils.isNotEmpty(caltableOnHoldId) && deletedOnHoldId.equals(Long.valueOf(caltableOnHoldId))) {
                                onHoldInfoMap.remove("caltableOnHoldId");
                            }
                        } else {
                            String salaryfileOnHoldId = (String) onHoldInfoMap.get("salaryfileOnHoldId");
                            if (SWCStringUtils.isNotEmpty(salaryfileOnHoldId) && deletedOnHoldId.equals(Long.valueOf(salaryfileOnHoldId))) {
                                onHoldInfoMap.remove("salaryfileOnHoldId");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies id and status from saved calculation-task bills onto matching cache rows. Every saved
     * bill is compared with every row with no break, so if two saved bills carry the same
     * caltableid the last one wins.
     */
    private void setCalPersonOnHoldId(List<LinkedHashMap> personJsonInfoDetailList, List<DynamicObject> savedCaltableOnHoldObjList) {

        if (personJsonInfoDetailList == null || personJsonInfoDetailList.isEmpty() || savedCaltableOnHoldObjList == null
                || savedCaltableOnHoldObjList.isEmpty()) {
            return;
        }

        for (LinkedHashMap onHoldInfoMap : personJsonInfoDetailList) {
            String cacheModuleId = (String) onHoldInfoMap.get("caltable");
            for (DynamicObject savedCalPersonOnHoldObj : savedCaltableOnHoldObjList) {

                DynamicObject savedCaltableOnHold = savedCalPersonOnHoldObj;
                String moduleIdVal = savedCaltableOnHold.getString("caltableid");
                // Unboxed in the test below, so every calculation row must carry
                // caltableonholdstatus; rows with the box cleared are never matched.
                Boolean onholdStatus = (Boolean) onHoldInfoMap.get("caltableonholdstatus");

                if (onholdStatus && cacheModuleId.equals(moduleIdVal)) {
                    // 为缓存中停发信息匹配id和状态
                    onHoldInfoMap.put("caltableOnHoldId", savedCaltableOnHold.getString("id"));
                    onHoldInfoMap.put("caltableStatus", savedCaltableOnHold.getString("status"));
                }
            }
        }
    }

    /**
     * For each cached salary row, looks up saved bills for the same salary file and copies the
     * first match's id and status. Example: two saved bills for one file start a day apart; only
     * the one whose start date equals the row's parsed salaryonholdstartdate to the millisecond,
     * and whose isallowcal equals salaryisallowcal, is used.
     */
    private void setSalaryOnHoldId(List<LinkedHashMap> personJsonInfoDetailList,
            Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap) {

        for (LinkedHashMap onholdInfoMap : personJsonInfoDetailList) {
            String salaryfileIdCache = (String) onholdInfoMap.get("salaryfile");
            // The map groups every saved bill, calculation ones included, by salaryfile id; rows
            // whose file has no saved bill are skipped.
            List<DynamicObject> salaryfileOnHoldSavedList = salaryfileIdRefOnHoldMap.get(salaryfileIdCache);
            // 该缓存中人员档案停发，在保存后都没有对应的保存
            if (salaryfileOnHoldSavedList == null) {
                continue;
            }

            String cacheStartDateStr = (String) onholdInfoMap.get("salaryonholdstartdate");
            // 没有停发开始日期的不处理
            if (cacheStartDateStr == null) {
                continue;
            }
            for (DynamicObject salaryfileSavedObj : salaryfileOnHoldSavedList) {

                // Saved bills with an empty isallowcal can never match a row, so they are skipped
                // before further work.
                String savedIsAllowCal = salaryfileSavedObj.getString("isallowcal");
                if (SWCStringUtils.isEmpty(savedIsAllowCal)) {
                    continue;
                }

                // salaryfile may come back as a loaded reference object or as a raw value; both
                // are reduced to an id string for comparison.
                Object salaryfileObj = salaryfileSavedObj.get("salaryfile");
                String salaryfileIdSaved = "";
                if (salaryfileObj instanceof DynamicObject) {
                    salaryfileIdSaved = ((DynamicObject) salaryfileObj).getString("id");
                } else {
                    salaryfileIdSaved = String.valueOf(salaryfileObj);
                }

                // Parsing runs inside the inner loop; if it fails the date stays null and the test
                // below cannot match this row.
                Date cacheStartDate = null;
                try {
                    cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
                } catch (ParseException e) {
                    LOGGER.error("error occurred during changing time：：" + e.getMessage());
                }

                String cacheIsAllowCal = (String) onholdInfoMap.get("salaryisallowcal");
                Date startDate = salaryfileSavedObj.getDate("startdate");

                if (salaryfileIdCache.equals(salaryfileIdSaved) && cacheStartDate != null && startDate != null
                        && cacheStartDate.getTime() == startDate.getTime() && SWCStringUtils.equals(savedIsAllowCal, cacheIsAllowCal)) {
                    // 档案、开始日期及是否允许计算都一致时写入缓存
                    onholdInfoMap.put("salaryfileOnHoldId", salaryfileSavedObj.getString("id"));
                    onholdInfoMap.put("salaryfileStatus", salaryfileSavedObj.getString("status"));
                    // Stops at the first match, so a row takes one bill id even when several saved
                    // bills qualify.
                    break;
                }
            }
        }
    }

    /**
     * 保存后将保存后的人员档案停发按人员档案ID分组
     *
     * @param onHoldArr 保存后的人员档案停发
     * @return 人员档案ID分组集合
     */
    public static Map<String, List<DynamicObject>> packageSalaryfileSavedOnHoldInfo(Object[] onHoldArr) {

        // Groups saved bills by salary file id, taking the id from a loaded reference object or,
        // otherwise, from the raw value cast to String. A null array throws on the length read, so
        // callers check it first.
        int onHoldSize = onHoldArr.length;
        Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap = new HashMap<>(onHoldSize);

        for (Object obj : onHoldArr) {

            if (obj instanceof DynamicObject) {
                DynamicObject onHoldInfo = (DynamicObject) obj;
                Object salaryfileObj = onHoldInfo.get("salaryfile");
                String salaryfileId = "";
                if (salaryfileObj instanceof DynamicObject) {
                    salaryfileId = ((DynamicObject) salaryfileObj).getString("id");
                } else {
                    salaryfileId = (String) salaryfileObj;
                }

                List<DynamicObject> salaryfileOnHoldList = salaryfileIdRefOnHoldMap.get(salaryfileId);
                if (salaryfileOnHoldList == null) {
                    // Each new group list is sized for the whole array.
                    salaryfileOnHoldList = new ArrayList<>(onHoldSize);
                    salaryfileIdRefOnHoldMap.put(salaryfileId, salaryfileOnHoldList);
                }
                salaryfileOnHoldList.add(onHoldInfo);
            }
        }
        return salaryfileIdRefOnHoldMap;
    }

    /**
     * 获取缓存中核算任务、人员异动的id集合
     *
     * @param onholdInfoAppcheJSONObject 停发信息缓存JSON
     * @return 包含“caltableIdList”核算任务id集合、“salaryfileIdList”人员异动id集合
     */
    private Map<String, List<Long>> getCacheIdList(JSONObject onholdInfoAppcheJSONObject) {
        // Concatenates the per-person caltableIdList and salaryfileIdList arrays for every cached
        // person, selected or not, keeping duplicates; these ids drive the batch queries in the
        // validators.
        Map<String, List<Long>> cacheIdListMap = new HashMap<>(16);

        List<Long> caltableIdList = new ArrayList<>(10);
        List<Long> salaryIdList = new ArrayList<>(10);

        for (Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {

            Object onHoldInfoObj = onholdInfo.getValue();
            if (onHoldInfoObj instanceof LinkedHashMap) {

                LinkedHashMap personJsonInfo = (LinkedHashMap) onHoldInfoObj;

                List<Long> caltableIdCacheList = (List<Long>) personJsonInfo.get("caltableIdList");
                List<Long> salaryIdCacheList = (List<Long>) personJsonInfo.get("salaryfileIdList");

                if (caltableIdCacheList != null) {
                    caltableIdList.addAll(caltableIdCacheList);
                }
                if (salaryIdCacheList != null) {
                    salaryIdList.addAll(salaryIdCacheList);
                }
            }
        }
        cacheIdListMap.put("caltableIdList", caltableIdList);
        cacheIdListMap.put("salaryfileIdList", salaryIdList);

        return cacheIdListMap;
    }

    /**
     * 获取选择的数据包含的人员异动档案的id集合
     *
     * @param onholdInfoAppcheJSONObject 缓存JSONObject对象
     * @param selectedPersonIdList 选中的人员id集合
     * @return salaryfileIdList 人员异动档案id集合
     */
    private List<Long> getCalSalaryFileIdList(JSONObject onholdInfoAppcheJSONObject, List<String> selectedPersonIdList) {
        // Collects the salaryfile id of each calculation row for selected persons; every such row
        // must carry a numeric salaryfile string or Long.valueOf throws.
        List<Long> salaryFileIdList = new ArrayList<>(10);
        for (Entry<String, Object> onholdInfo : onholdInfoAppcheJSONObject.entrySet()) {

            Object onHoldInfoObj = onholdInfo.getValue();
            // 人员档案Id
            String personId = onholdInfo.getKey();

            // 若该人员未选择，直接跳过
            if (selectedPersonIdList.indexOf(personId) < 0) {
                continue;
            }

            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }
            LinkedHashMap personJsonInfo = (LinkedHashMap) onHoldInfoObj;

            List<LinkedHashMap> caltableListAppcheArr = (List<LinkedHashMap>) personJsonInfo.get("caltableList");

            if (caltableListAppcheArr != null) {
                for (LinkedHashMap caltableOnholdInfoMap : caltableListAppcheArr) {

                    Long salaryFileId = Long.valueOf((String) caltableOnholdInfoMap.get("salaryfile"));

                    salaryFileIdList.add(salaryFileId);
                }
            }
        }
        return salaryFileIdList;
    }

    /**
     * 核算任务校验
     *
     * @param onHoldInfoCacheJSONObject 停发信息缓存
     * @param calPersonIdList 已缓存的核算停发信息Id集合
     * @param selectedPersonIdList 选中的人员id集合
     * @param onHoldToUpdateIdList 待更新的数据
     * @param isSave 保存操作标识，提交为false
     * @return 校验返回结果集
     */
    private Map<String, Object> validateCalPerson(JSONObject onHoldInfoCacheJSONObject, List<Long> calPersonIdList, List<String> selectedPersonIdList,
            List<Long> onHoldToUpdateIdList, boolean isSave) {

        // Runs three batch queries up front, keyed by calculation-task id string, then checks each
        // ticked row against all three. The checks are independent, so one row can add up to three
        // to failCount: a row already held on another page that is also paid gives totalCount 1
        // and failCount 2.
        LOGGER.info("starting validate caltask");
        long startTime = System.currentTimeMillis();

        // 查询已付款人员核算
        Map<String, DynamicObject> payedCalPersonMap = OnHoldBillHelper.queryPayedCalPersonMap(calPersonIdList);
        // 查询存在的停发
        Map<String, DynamicObject> onHoldCaltableMap = OnHoldBillHelper.queryOnHoldedCalPersonMap(calPersonIdList);

        // 查询发放明细校验不通过的核算记录
        Set<String> calIds = OnHoldBillHelper.validateSalaryFilePayDetail(calPersonIdList);

        Map<String, Object> validateResultMap = new HashMap<>(16);
        Integer failCount = 0;
        Integer totalCount = 0;

        Set<String> errorMsgSet = new HashSet<>(16);
        PayStateService payStateService = new PayStateService();

        for (Entry<String, Object> onholdInfo : onHoldInfoCacheJSONObject.entrySet()) {
            Object onHoldInfoObj = onholdInfo.getValue();
            // 人员档案Id
            String personId = onholdInfo.getKey();
            // 若该人员未选择，直接跳过
            if (selectedPersonIdList.indexOf(personId) < 0) {
                continue;
            }
            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }

            LinkedHashMap personJsonInfo = (LinkedHashMap) onHoldInfoObj;

            List<LinkedHashMap> calPersonListAppCacheArr = (List<LinkedHashMap>) personJsonInfo.get("caltableList");
            if (calPersonListAppCacheArr != null) {
                // 停发信息校验

                for (LinkedHashMap calPersonOnholdInfoMap : calPersonListAppCacheArr) {

                    Boolean onHoldStatus = (Boolean) calPersonOnholdInfoMap.get("caltableonholdstatus");
                    // Parsed before the filter below, so every calculation row, ticked or not,
                    // must carry a numeric caltableStatus.
                    Integer caltableStatus = Integer.valueOf((String) calPersonOnholdInfoMap.get("caltableStatus"));
                    // Only ticked rows in a status up to released are validated and counted; rows
                    // already executing or beyond are left alone.
                    if (!onHoldStatus || caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                        continue;
                    }
                    totalCount++;

                    // May add the existing bill's id to onHoldToUpdateIdList; the two checks after
                    // it remove that id again when they fail, so their order after this call
                    // matters.
                    boolean isOnHold = validateCaltableOnHoldStatus(onHoldInfoCacheJSONObject, calPersonOnholdInfoMap, errorMsgSet, onHoldCaltableMap,
                            onHoldToUpdateIdList, isSave);
                    if (isOnHold) {
                        failCount++;
                    }

                    // 已付款不允许做核算停发
                    boolean isPayed = validateCalPersonPayStatus(calPersonOnholdInfoMap, errorMsgSet, payedCalPersonMap, isSave, payStateService,
                            onHoldToUpdateIdList, onHoldCaltableMap);
                    if (isPayed) {
                        failCount++;
                    }
                    // 发放明细已引出报盘的不允许停发
                    boolean isPayDetailBankOffer = validatePayDetailBankOfferStatus(calPersonOnholdInfoMap, errorMsgSet, calIds, onHoldToUpdateIdList,
                            onHoldCaltableMap);
                    if (isPayDetailBankOffer) {
                        failCount++;
                    }
                }
            }
        }
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalCount", totalCount);

        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] caltask validating end total time:%s(ms)", (endTime - startTime)));
        return validateResultMap;
    }

    /**
     * 校验核算任务停发信息
     *
     * @param onholdInfoAppcheJSONObject 缓存的核算任务停发信息及人员异动的Object集合
     * @param caltableOnholdInfoMap 缓存的核算任务停发信息
     * @param errorMsgSet 错误集合
     * @param onHoldCaltableMap 已经存在的核算停发明细
     * @param onHoldToUpdateIdList 待更新的数据
     * @param isSave 保存操作标识，提交为false
     * @return 是否校验不通过
     */
    private boolean validateCaltableOnHoldStatus(JSONObject onholdInfoAppcheJSONObject, LinkedHashMap caltableOnholdInfoMap, Set<String> errorMsgSet,
            Map<String, DynamicObject> onHoldCaltableMap, List<Long> onHoldToUpdateIdList, boolean isSave) {

        // Checks whether another bill already holds this calculation task. Returns true with a
        // message on conflict, and false when no bill exists, when the bill is this page's own in
        // saved or released state, when it is queued for deletion, or when submit adopts it.
        String caltableId = (String) caltableOnholdInfoMap.get("caltable");

        DynamicObject onHoldCaltableObj = onHoldCaltableMap.get(caltableId);

        // Top-level list of bill ids the page asked to delete; those bills no longer block new
        // holds.
        JSONArray toDeleOnHoldIdAppcheArr = onholdInfoAppcheJSONObject.getJSONArray("delOnholdIdList");

        if (onHoldCaltableObj != null) {

            int onHoldStatus = onHoldCaltableObj.getInt("status");

            String pageOnHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
            String onHoldId = onHoldCaltableObj.getString("id");
            // 该单据对应的停发是当前页的停缓发，不需要提示校验信息。
            if (SWCStringUtils.equals(pageOnHoldId, onHoldId)
                    && (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus)) {
                // The page's own editable bill is neither reported nor queued here;
                // saveCalPersonOnHoldInfo queues it later because its cached id is found in the
                // database.
                return false;
            }
            // 已在待删除列表中的停发不校验
            if (toDeleOnHoldIdAppcheArr != null && toDeleOnHoldIdAppcheArr.indexOf(onHoldId) >= 0) {
                return false;
            }

            Date startDate = onHoldCaltableObj.getDate("startdate");
            Date endDate = onHoldCaltableObj.getDate("enddate");

            // Set before either branch, so saveCalPersonOnHoldInfo will not create a new bill for
            // this row even when the existing one is adopted below; it only clears the flag, after
            // which updateCaltableOnHoldInfo picks the row up by its id.
            caltableOnholdInfoMap.put("caltableIsPass", true);

            String personName = (String) caltableOnholdInfoMap.get("caltablePersonName");
            String personNo = (String) caltableOnholdInfoMap.get("caltablePersonNo");
            String caltaskNumber = (String) caltableOnholdInfoMap.get("caltableCaltaskNumber");
            String errorContent = "";
            // 状态不是已保存、已释放，或为保存操作时，提示错误
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() != onHoldStatus && OnHoldStatusEnum.STATUS_RELEASE.getCode() != onHoldStatus || isSave) {
                errorContent = OnHoldDetailHelper.getCalSalaryFileErrorMsg(isSave, false, onHoldStatus);
                String errorMsg = MessageFormat.format(errorContent, personName, personNo, caltaskNumber, SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),
                        SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"), OnHoldStatusEnum.getDesc(onHoldStatus));
                errorMsgSet.add(errorMsg);
                return true;
            } else {
                // Adopting points the cache row at the existing bill, so the update path edits it
                // rather than inserting a second bill.
                caltableOnholdInfoMap.put("caltableOnHoldId", onHoldId);
                onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                return false;
            }
        }
        return false;

    }

    /**
     * 校验核算任务是否已付款
     *
     * @param caltableOnholdInfoMap 缓存的核算任务停发信息
     * @param errorMsgSet 校验错误信息集合
     * @param payedCalPersonMap 已付款的核算任务
     * @param isSave 保存操作标识，提交为false
     * @param payStateService 发薪状态
     * @param onHoldToUpdateIdList 待更新数据集合
     * @param onHoldCaltableMap 已经存在的核算停发
     * @return 是否已付款
     */
    private boolean validateCalPersonPayStatus(LinkedHashMap caltableOnholdInfoMap, Set<String> errorMsgSet,
            Map<String, DynamicObject> payedCalPersonMap, boolean isSave, PayStateService payStateService, List<Long> onHoldToUpdateIdList,
            Map<String, DynamicObject> onHoldCaltableMap) {
        // A calculation task found in the paid map fails. The row is flagged to skip, and any
        // existing bill for it is taken out of the update list so it is not rewritten.
        String caltableId = (String) caltableOnholdInfoMap.get("caltable");
        DynamicObject payedCalPersonObj = payedCalPersonMap.get(caltableId);
        if (payedCalPersonObj != null) {
            String personName = (String) caltableOnholdInfoMap.get("caltablePersonName");
            String personNo = (String) caltableOnholdInfoMap.get("caltablePersonNo");
            String salaryfileNumber = (String) caltableOnholdInfoMap.get("caltableSalaryfileNumber");
            String caltaskNumber = (String) caltableOnholdInfoMap.get("caltableCaltaskNumber");
            String payStatus = payedCalPersonObj.getString("paystatus");
            caltableOnholdInfoMap.put("caltableIsPass", true);
            DynamicObject onHoldCaltableObj = onHoldCaltableMap.get(caltableId);
            if (onHoldCaltableObj != null) {
                // onHoldId is a Long, so List.remove(Object) is chosen and the value is removed;
                // an int here would select remove(int index) instead.
                Long onHoldId = onHoldCaltableObj.getLong("id");
                // 当前存在了已付款的核算任务停发，不需要再刷新待更新的
                onHoldToUpdateIdList.remove(onHoldId);
            }
            String errorMsg = "";
            // Only the final verb differs between the save and submit messages; the pay status
            // text comes from PayStateService.
            if (isSave) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}，核算任务编码：{3}{4}，无法保存。", "OnHoldBillService_0",
                        SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryfileNumber, caltaskNumber, payStateService.getDescByCode(payStatus));
            } else {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}，核算任务编码：{3}{4}，无法提交。", "OnHoldBillService_1",
                        SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryfileNumber, caltaskNumber, payStateService.getDescByCode(payStatus));
            }
            errorMsgSet.add(errorMsg);
            return true;
        }
        return false;
    }

    /**
     * 校验核算任务生成的发放明细是否已引出报盘
     *
     * @param calTableOnHoldInfoMap 核算任务
     * @param errorMsgSet 校验错误信息集合
     * @param calIds 发放明细校验不通过的核算记录ID集合
     * @param onHoldToUpdateIdList 待更新数据集合
     * @param onHoldCaltableMap 已经存在的核算停发
     * @return 是否校验不通过
     */
    private boolean validatePayDetailBankOfferStatus(LinkedHashMap calTableOnHoldInfoMap, Set<String> errorMsgSet, Set<String> calIds,
            List<Long> onHoldToUpdateIdList, Map<String, DynamicObject> onHoldCaltableMap) {
        // Fails rows whose calculation task is in calIds, the set returned by
        // validateSalaryFilePayDetail. Like the paid check it adds a message, drops any existing
        // bill from the update list and flags the row, but its message is the same for save and
        // submit.
        String calTableId = (String) calTableOnHoldInfoMap.get("caltable");
        if (calIds.contains(calTableId)) {
            String personName = (String) calTableOnHoldInfoMap.get("caltablePersonName");
            String personNo = (String) calTableOnHoldInfoMap.get("caltablePersonNo");
            String salaryFileNumber = (String) calTableOnHoldInfoMap.get("caltableSalaryfileNumber");
            String calTaskNumber = (String) calTableOnHoldInfoMap.get("caltableCaltaskNumber");
            String errorMsg = "";
            errorMsg = MessageFormat.format(ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}，核算任务编码：{3}中的核算记录生成的发放明细已引出报盘。请确认报盘文件中明细均未付款并已失效，避免重复支付！", "OnHoldBillService_29",
                    SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryFileNumber, calTaskNumber);
            errorMsgSet.add(errorMsg);
            DynamicObject onHoldCaltableObj = onHoldCaltableMap.get(calTableId);
            if (onHoldCaltableObj != null) {
                Long onHoldId = onHoldCaltableObj.getLong("id");
                // 当前存在了已支付核算任务停发，不需要再刷新待更新的
                onHoldToUpdateIdList.remove(onHoldId);
            }
            calTableOnHoldInfoMap.put("caltableIsPass", true);
            return true;
        }
        return false;
    }

    /**
     * 校验人员异动停发信息
     * 用于判断重复数据、无效数据等
     *
     * @param onHoldInfoCacheJSONObject 停发信息缓存
     * @param salaryFileIdList 已缓存的人员异动停发的停发信息Id集合
     * @param selectedPersonIdList 选中的人员id集合
     * @param onHoldToUpdateIdList 待更新的数据
     * @param isSave 保存操作标识，提交为false
     * @return 校验返回结果集
     */
    private Map<String, Object> validateSalary(JSONObject onHoldInfoCacheJSONObject, List<Long> salaryFileIdList, List<String> selectedPersonIdList,
            List<Long> onHoldToUpdateIdList, boolean isSave) {
        // 校验人员异动
        LOGGER.info("starting validating salary file");
        // Validates salary-file rows of selected persons against existing holds loaded for every
        // cached salary file. Each row runs up to four checks in order and stops at the first
        // failure, so a row adds at most one to failCount.
        long startTime = System.currentTimeMillis();
        Map<String, Object> validateResultMap = new HashMap<>(16);
        Integer failCount = 0;
        Integer totalCount = 0;

        Set<String> errorMsgSet = new HashSet<>(16);

        Map<String, List<DynamicObject>> onHoldSalaryMap = OnHoldBillHelper.queryOnHoldedSalaryMap(salaryFileIdList);

        for (Entry<String, Object> onHoldInfo : onHoldInfoCacheJSONObject.entrySet()) {
            Object onHoldInfoObj = onHoldInfo.getValue();
            // 人员档案Id
            String personId = onHoldInfo.getKey();
            // 若该人员未选择，直接跳过
            if (selectedPersonIdList.indexOf(personId) < 0) {
                continue;
            }
            if (!(onHoldInfoObj instanceof LinkedHashMap)) {
                continue;
            }

            LinkedHashMap personJsonInfo = (LinkedHashMap) onHoldInfoObj;

            List<LinkedHashMap> salaryListAppcheArr = (List<LinkedHashMap>) personJsonInfo.get("salaryfileList");
            // Only the size of this list is used, to see whether the person has any
            // calculation-task ids.
            List<LinkedHashMap> calTableListAppcheArr = (List<LinkedHashMap>) personJsonInfo.get("caltableIdList");

            // 薪资档案和核算任务都没有数据
            if ((salaryListAppcheArr == null || salaryListAppcheArr.size() == 0) && (calTableListAppcheArr == null || calTableListAppcheArr.size() == 0)) {
                // A person with neither salary rows nor calculation ids counts as one record and
                // one failure, with a message naming the person.
                totalCount++;
                failCount++;
                String errorContent = "";
                if (isSave) {
                    errorContent = ResManager.loadKDString("{0}（{1}）：人员薪资档案/核算任务任意分录最少需填写一行数据，请填写后再保存。 ", "OnHoldBillService_38", SWC_HSAS_BUSINESS,
                            new Object[0]);
                } else {
                    errorContent = ResManager.loadKDString("{0}（{1}）：人员薪资档案/核算任务任意分录最少需填写一行数据，请填写后再提交并生效。 ", "OnHoldBillService_39", SWC_HSAS_BUSINESS,
                            new Object[0]);
                }
                String personName = (String) personJsonInfo.get("personName");

                String personNo = (String) personJsonInfo.get("personNo");
                errorContent = MessageFormat.format(errorContent, personName, personNo);

                errorMsgSet.add(errorContent);
                continue;
            }

            if (salaryListAppcheArr == null || salaryListAppcheArr.isEmpty()) {
                continue;
            }

            // 1-based row number used in messages; it advances for every row, including rows
            // skipped by status, so it matches the row's position in the list.
            int index = 0;
            for (LinkedHashMap salaryOnoldInfoMap : salaryListAppcheArr) {
                index++;

                // Rows beyond released are neither counted nor checked; every row must carry a
                // numeric salaryfileStatus.
                Integer salaryfileStatus = Integer.valueOf((String) salaryOnoldInfoMap.get("salaryfileStatus"));
                if (salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    continue;
                }
                totalCount++;
                String salaryfileId = (String) salaryOnoldInfoMap.get("salaryfile");
                // Existing holds for this salary file, or null when there are none; the status
                // check treats null as no conflict.
                List<DynamicObject> onHoldSalaryObjList = onHoldSalaryMap.get(salaryfileId);
                // 检查是否存在停发的底层逻辑是状态为已保存、执行中、停发、已提交
                boolean isOnHold = validateSalaryOnHoldStatus(salaryOnoldInfoMap, errorMsgSet, onHoldSalaryObjList, onHoldToUpdateIdList, isSave);
                if (isOnHold) {
                    failCount++;
                    continue;
                }

                // 1，时间是否为空
                boolean isNull = validateSalaryDateIsNull(salaryOnoldInfoMap, errorMsgSet, index, onHoldToUpdateIdList, isSave);
                if (isNull) {
                    failCount++;
                    continue;
                }
                // 2，计划解薪日期不晚于停发开始日期，则提示
                boolean isEarly = validateSalaryStartDateEarlyReleaseDate(salaryOnoldInfoMap, errorMsgSet, index, onHoldToUpdateIdList, isSave);
                if (isEarly) {
                    failCount++;
                    continue;
                }
                // 3，停发开始日期不在人员档案范围内，则提示
                boolean isOver = validateSalaryDateIsOver(salaryOnoldInfoMap, errorMsgSet, onHoldToUpdateIdList);
                if (isOver) {
                    failCount++;
                }
            }
        }
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalCount", totalCount);

        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] validating salary file end total time:%s(ms)", (endTime - startTime)));
        return validateResultMap;
    }

    /**
     * 校验计划解薪日期是否不晚于停发开始日期
     *
     * @param salaryOnoldInfoMap 人员补件
     * @param errorMsgSet 错误消息集合
     * @param index 第几个
     * @param onHoldToUpdateIdList 待更新id
     * @return 计划解薪日期是否不晚于停发开始日期
     */
    private boolean validateSalaryStartDateEarlyReleaseDate(LinkedHashMap salaryOnoldInfoMap, Set<String> errorMsgSet, int index,
            List<Long> onHoldToUpdateIdList, boolean isSave) {
        // Fails when the planned release date is not after the start date; the same day fails too,
        // since equal times satisfy <=. Missing or unparsable dates pass here; a missing start
        // date has already been caught by validateSalaryDateIsNull.
        boolean isEarly = false;
        String startDateStr = (String) salaryOnoldInfoMap.get("salaryonholdstartdate");
        String releaseDateStr = (String) salaryOnoldInfoMap.get("salaryreleasedate");
        if (SWCStringUtils.isEmpty(startDateStr) || SWCStringUtils.isEmpty(releaseDateStr)) {
            return false;
        }
        Date releaseDate = null;
        Date startDate = null;
        try {
            releaseDate = SWCDateTimeUtils.parseDate(releaseDateStr);
            startDate = SWCDateTimeUtils.parseDate(startDateStr);
        } catch (ParseException e) {
            LOGGER.info("releaseDateStr and startDateStr parser error!");
            return isEarly;
        }
        if (releaseDate.getTime() <= startDate.getTime()) {

            String salaryNumber = (String) salaryOnoldInfoMap.get("salaryNumber");
            String personName = (String) salaryOnoldInfoMap.get("salaryPersonName");
            String personNo = (String) salaryOnoldInfoMap.get("salaryPersonNo");
            String errorMsgNew = MessageFormat.format(
                    ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}计划解薪日期应晚于停缓发开始日期，请填写有效的计划解薪日期。", "OnHoldBillService_32", SWC_HSAS_BUSINESS, new Object[0]),
                    personName, personNo, salaryNumber);
            errorMsgSet.add(errorMsgNew);

            String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");

            // A failing row is taken out of the update list so its existing bill keeps its stored
            // values.
            if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
            }

            salaryOnoldInfoMap.put("salaryIsPass", true);
            isEarly = true;
        }
        return isEarly;
    }

    /**
     * 校验人员补件停发日期是否为空
     *
     * @param salaryOnoldInfoMap 人员补件关联停发日期
     * @param errorMsgSet 错误消息返回
     * @param index 行号
     * @param onHoldToUpdateIdList 待更新单据id
     * @return 是否为空
     */
    private boolean validateSalaryDateIsNull(LinkedHashMap salaryOnoldInfoMap, Set<String> errorMsgSet, int index, List<Long> onHoldToUpdateIdList,
            boolean isSave) {
        // Needs both the start date and isallowcal. A missing start date picks one of four
        // messages by whether isallowcal is also empty and by save or submit; a start date with
        // empty isallowcal has its own pair. Either failure flags the row and removes its bill id
        // from the update list.
        boolean isNull = false;
        String startDateStr = (String) salaryOnoldInfoMap.get("salaryonholdstartdate");
        // 员工信息中是否允许本期计算
        String isAllowCal = (String) salaryOnoldInfoMap.get("salaryisallowcal");
        String errorMsg = "";

        String salaryNumber = (String) salaryOnoldInfoMap.get("salaryNumber");
        String personName = (String) salaryOnoldInfoMap.get("salaryPersonName");
        String personNo = (String) salaryOnoldInfoMap.get("salaryPersonNo");
        if (SWCStringUtils.isEmpty(startDateStr)) {
            if (SWCStringUtils.isEmpty(isAllowCal)) {
                if (isSave) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期和是否允许计算为空，无法保存。", "OnHoldBillService_34",
                            SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                } else {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期和是否允许计算为空，无法提交并生效。", "OnHoldBillService_35",
                            SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                }
                errorMsgSet.add(errorMsg);
            } else {
                if (isSave) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期为空，无法保存。", "OnHoldBillService_30",
                            SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                } else {
                    errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期为空，无法提交并生效。", "OnHoldBillService_31",
                            SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
                }
                errorMsgSet.add(errorMsg);
            }

            // 不再更新该停发
            String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");

            if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
            }

            salaryOnoldInfoMap.put("salaryIsPass", true);

            isNull = true;

        } else if (SWCStringUtils.isEmpty(isAllowCal)) {
            if (isSave) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行是否允许计算为空，无法保存。", "OnHoldBillService_36",
                        SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
            } else {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行是否允许计算为空，无法提交并生效。", "OnHoldBillService_37",
                        SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryNumber, index);
            }
            errorMsgSet.add(errorMsg);

            String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");

            if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
            }

            salaryOnoldInfoMap.put("salaryIsPass", true);

            isNull = true;
        }
        return isNull;
    }

    /**
     * 停发日期是否在人员档案范围内
     *
     * @param salaryOnoldInfoMap 人员补件缓存
     * @param errorMsgSet 错误消息集合
     * @param onHoldToUpdateIdList 需要更新的停发id
     * @return 是否超出范围
     */
    private boolean validateSalaryDateIsOver(LinkedHashMap salaryOnoldInfoMap, Set<String> errorMsgSet, List<Long> onHoldToUpdateIdList) {
        // Fails when the start date lies outside salaryBred..salaryBrled; both ends are inclusive
        // because after and before are strict. If any of the three dates is missing or fails to
        // parse, the row passes.
        boolean isOver = false;
        String cacheStartDateStr = (String) salaryOnoldInfoMap.get("salaryonholdstartdate");
        if (SWCStringUtils.isEmpty(cacheStartDateStr)) {
            return isOver;
        }

        Date cacheStartDate = null;
        Date cacheSalaryBred = null;
        Date cacheSalaryBrled = null;

        String cacheSalaryBredStr = (String) salaryOnoldInfoMap.get("salaryBred");
        String cacheSalaryBrledStr = (String) salaryOnoldInfoMap.get("salaryBrled");

        // The three parses share one try, so a failure on the first leaves the later ones null and
        // the null check below returns false.
        try {
            cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
            cacheSalaryBred = SWCDateTimeUtils.parseDate(cacheSalaryBredStr);
            cacheSalaryBrled = SWCDateTimeUtils.parseDate(cacheSalaryBrledStr);

        } catch (ParseException e) {

            LOGGER.error("error occurred during changing time：" + e.getMessage());
        }

        if (cacheStartDate == null || cacheSalaryBrled == null || cacheSalaryBred == null) {
            return isOver;
        }

        if (cacheStartDate.after(cacheSalaryBrled) || cacheStartDate.before(cacheSalaryBred)) {
            isOver = true;

            String personName = (String) salaryOnoldInfoMap.get("salaryPersonName");
            String personNo = (String) salaryOnoldInfoMap.get("salaryPersonNo");
            String salaryfileNumber = (String) salaryOnoldInfoMap.get("salaryNumber");

            String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");

            if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
            }

            salaryOnoldInfoMap.put("salaryIsPass", true);

            errorMsgSet.add(MessageFormat.format(
                    ResManager.loadKDString("{0}({1})：档案编号{2}有效期为{3}~{4}，请选择有效区间进行停缓发。", "OnHoldBillService_9", SWC_HSAS_BUSINESS, new Object[0]), personName,
                    personNo, salaryfileNumber, SWCDateTimeUtils.format(cacheSalaryBred, "yyyy/MM/dd"),
                    SWCDateTimeUtils.format(cacheSalaryBrled, "yyyy/MM/dd")));

        }
        return isOver;
    }

    /**
     * 校验人员档案是否存在停发
     *
     * @param salaryOnoldInfoMap 人员异动及停发信息
     * @param errorMsgSet 错误消息集合
     * @param onHoldSalaryObjList 缓存的人员档案停发集合
     * @param onHoldToUpdateIdList 待更新停发信息id集合
     * @param isSave 是保存还是提交
     * @return 是否已存在停发
     */
    private boolean validateSalaryOnHoldStatus(LinkedHashMap salaryOnoldInfoMap, Set<String> errorMsgSet, List<DynamicObject> onHoldSalaryObjList,
            List<Long> onHoldToUpdateIdList, boolean isSave) {
        // First pass: existing bills with a non-empty isallowcal that are this row's bill, or all
        // of them when salaryIsPass is true, are queued for update if saved or released, and any
        // hit lets the row pass. Otherwise a second pass blocks the row if any bill with a start
        // date is saved, executing, stopped or submitted. salaryIsPass is unboxed, so the row must
        // carry it.
        boolean isOnHold = false;
        if (onHoldSalaryObjList == null || onHoldSalaryObjList.isEmpty()) {
            return isOnHold;
        }
        Boolean salaryIsPass = (Boolean) salaryOnoldInfoMap.get("salaryIsPass");
        String pageOnHoldId = (String) salaryOnoldInfoMap.get("salaryfileOnHoldId");
        // 记录当前请求是否是需要刷新被操作数据
        boolean isUpdate = false;
        // 优先处理当前使用的停缓发
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            String isAllowCal = onHoldSalaryObj.getString("isallowcal");
            // 只需要处理允许计算的，页面中没有或者不通过的情况才需要考虑
            if (SWCStringUtils.isEmpty(isAllowCal)) {
                continue;
            }

            String onHoldId = onHoldSalaryObj.getString("id");
            if (!SWCStringUtils.equals(pageOnHoldId, onHoldId) && !salaryIsPass) {
                continue;
            }
            int onHoldStatus = onHoldSalaryObj.getInt("status");
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                isUpdate = true;
            } else {
                continue;
            }
        }
        // Once any bill was queued for update, the blocking check is skipped entirely.
        if (isUpdate) {
            return isOnHold;
        }
        // 有已保存或执行中时，无论什么情况都不允许在做新的停缓发

        boolean isExit = false;
        // Example: the row's own bill is executing, so the first pass queues nothing; this pass
        // finds it and the row fails with the message below. isallowcal is ignored here.
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            Date startDate = onHoldSalaryObj.getDate("startdate");
            if (startDate == null) {
                continue;
            }
            int onHoldStatus = onHoldSalaryObj.getInt("status");
            // 不考虑是否允许计算
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_ONHOLD.getCode() == onHoldStatus
                    || OnHoldStatusEnum.STATUS_STOPPAY.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_TOPAY.getCode() == onHoldStatus) {
                isExit = true;
                break;
            }
        }
        // Flagging makes saveSalaryOnHoldInfo skip the row once instead of creating a bill.
        if (isExit) {

            String salaryNumber = (String) salaryOnoldInfoMap.get("salaryNumber");
            String personName = (String) salaryOnoldInfoMap.get("salaryPersonName");
            String personNo = (String) salaryOnoldInfoMap.get("salaryPersonNo");
            String errorContent = ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}已检测存在未解薪的数据，不允许再新增停缓发数据，请在原数据上做操作。 ", "OnHoldBillService_33",
                    SWC_HSAS_BUSINESS, new Object[0]);
            errorContent = MessageFormat.format(errorContent, personName, personNo, salaryNumber);
            isOnHold = true;
            // 只返回对应的错误消息和错误条数，不进行刷新操作
            salaryOnoldInfoMap.put("salaryIsPass", true);
            errorMsgSet.add(errorContent);
        }
        return isOnHold;

    }

    /**
     * 校验人员异动停发日期是否重叠
     *
     * @param salaryListAppcheArr 人员异动及停发信息
     * @param errorMsgSet 错误消息集合
     * @param isSave true是保存，false是提交
     * @return 重叠个数
     */
    private Integer validateSalaryDate(List<LinkedHashMap> salaryListAppcheArr, Set<String> errorMsgSet, boolean isSave) {
        // 记录重叠的停缓发索引
        Set<String> salaryIndexSet = new HashSet<>(salaryListAppcheArr.size());
        // Compares each ticked row with every later ticked row of the same salary file number and
        // returns the count of distinct row indexes that overlap. Example: rows 1 and 2 overlap
        // and rows 2 and 3 overlap, giving {1, 2, 3} and a result of 3.
        for (int i = 0; i < salaryListAppcheArr.size(); i++) {
            LinkedHashMap salaryOnholdInfoMap = salaryListAppcheArr.get(i);
            String personName = (String) salaryOnholdInfoMap.get("salaryPersonName");
            String salaryIndex = String.valueOf(salaryOnholdInfoMap.get("salaryIndex"));
            String salaryfileNumber = (String) salaryOnholdInfoMap.get("salaryNumber");
            String personNo = (String) salaryOnholdInfoMap.get("salaryPersonNo");
            String cacheStartDateStr = (String) salaryOnholdInfoMap.get("salaryonholdrange_startdate");
            Boolean onholdStatus = (Boolean) salaryOnholdInfoMap.get("salaryonholdstatus");
            Integer salaryfileStatus = Integer.valueOf((String) salaryOnholdInfoMap.get("salaryfileStatus"));
            // 只比较点了停发的
            if (!onholdStatus || SWCStringUtils.isEmpty(cacheStartDateStr) || salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                // Rows beyond released are also left out of the outer loop.
                continue;
            }

            Date cacheStartDate = null;
            Date cacheEndDate = null;

            String cacheEndDateStr = (String) salaryOnholdInfoMap.get("salaryonholdrange_enddate");
            // A parse failure leaves a date null, and the overlap test below then treats the pair
            // as not overlapping.
            try {
                cacheStartDate = SWCDateTimeUtils.parseDate(cacheStartDateStr);
                cacheEndDate = SWCDateTimeUtils.parseDate(cacheEndDateStr);
            } catch (ParseException e) {

                LOGGER.error("error occurred during changing time：" + e.getMessage());
            }
            // Later rows are checked only for the ticked flag, a start date and the same file
            // number; their status is not filtered.
            for (int j = i + 1; j < salaryListAppcheArr.size(); j++) {
                LinkedHashMap salaryOnholdInfo = salaryListAppcheArr.get(j);
                String startDateStr = (String) salaryOnholdInfo.get("salaryonholdrange_startdate");
                Boolean status = (Boolean) salaryOnholdInfo.get("salaryonholdstatus");
                String salaryNumber = (String) salaryOnholdInfo.get("salaryNumber");
                // 跳过未停发、没有开始日期或不同档案的
                if (!status || SWCStringUtils.isEmpty(startDateStr) || !salaryfileNumber.equals(salaryNumber)) {
                    continue;
                }

                Date startDate = null;
                Date endDate = null;
                String endDateStr = (String) salaryOnholdInfo.get("salaryonholdrange_enddate");
                try {
                    startDate = SWCDateTimeUtils.parseDate(startDateStr);
                    endDate = SWCDateTimeUtils.parseDate(endDateStr);
                } catch (ParseException e) {

                    LOGGER.error("error occurred during changing time：" + e.getMessage());
                }

                // 重叠
                if (cacheStartDate != null && endDate != null && cacheEndDate != null && startDate != null
                        && !(endDate.before(cacheStartDate) || startDate.after(cacheEndDate))) {

                    // Ranges are closed: two overlap unless one ends strictly before the other
                    // starts, so a range ending on the day another begins counts as overlapping.
                    StringBuilder errorBuilder = new StringBuilder();
                    String index = String.valueOf(salaryOnholdInfo.get("salaryIndex"));

                    if (isSave) {

                        errorBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}({1})：人员薪资档案第{2}和第{3}行停缓发区间重叠，无法保存。", "OnHoldBillService_8",
                                SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryIndex, index));
                    } else {

                        errorBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}({1})：人员薪资档案第{2}和第{3}行停缓发区间重叠，无法提交。", "OnHoldBillService_12",
                                SWC_HSAS_BUSINESS, new Object[0]), personName, personNo, salaryIndex, index));
                    }
                    errorMsgSet.add(errorBuilder.toString());

                    salaryOnholdInfoMap.put("salaryIsPass", true);
                    salaryOnholdInfo.put("salaryIsPass", true);

                    salaryIndexSet.add(salaryIndex);
                    salaryIndexSet.add(index);
                }
            }
        }
        // Both rows of each pair are flagged so the builder skips both; the count is of rows, not
        // pairs.
        return salaryIndexSet.size();
    }

    /**
     * 保存人员异动信息转为停发单据
     *
     * @param personJsonInfo 人员异动停发信息的前端内容
     * @param onHoldToUpdateIdList 待修改的停发Id集合
     * @param onHoldIdRefIdMap 已存在的停发Id
     * @return 待保存的停发单据集合
     */
    private DynamicObjectCollection saveSalaryOnHoldInfo(LinkedHashMap personJsonInfo, List<Long> onHoldToUpdateIdList,
            Map<String, String> onHoldIdRefIdMap) {

        // Turns each eligible salary row into a new bill or queues its existing bill. Rows without
        // a start date or beyond released are ignored; flagged rows are skipped once with the flag
        // cleared; rows whose cached id exists in the database go to the update list; the rest
        // become new bills.
        DynamicObjectCollection onholdColl = new DynamicObjectCollection();
        List<LinkedHashMap> salaryListAppcheArr = (List<LinkedHashMap>) personJsonInfo.get("salaryfileList");
        if (salaryListAppcheArr == null || salaryListAppcheArr.isEmpty()) {
            return onholdColl;
        }

        Long userId = RequestContext.get().getCurrUserId();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_onholdbill");

        for (Object obj : salaryListAppcheArr) {

            if (!(obj instanceof LinkedHashMap)) {
                continue;
            }

            LinkedHashMap<String, Object> salaryOnholdInfoMap = (LinkedHashMap<String, Object>) obj;

            // Unboxed below, so every row that gets that far needs salaryIsPass set.
            Boolean isPass = (Boolean) salaryOnholdInfoMap.get("salaryIsPass");
            String onHoldId = (String) salaryOnholdInfoMap.get("salaryfileOnHoldId");
            String startDate = (String) salaryOnholdInfoMap.get("salaryonholdstartdate");
            Integer salaryfileStatus = Integer.valueOf((String) salaryOnholdInfoMap.get("salaryfileStatus"));
            // 跳过没有开始日期或状态晚于已释放的
            if (startDate == null || salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }

            if (isPass) {
                salaryOnholdInfoMap.put("salaryIsPass", false);
                continue;
            }

            if (onHoldId != null && onHoldIdRefIdMap.get(onHoldId) != null) {
                onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
            } else {
                DynamicObject onholdBill = (DynamicObject) type.createInstance();

                // 状态设置为已保存
                onholdBill.set("createtime", new Date());
                onholdBill.set("creator", userId);
                onholdBill.set("billstatus", "C");
                onholdBill.set("status", OnHoldStatusEnum.STATUS_SAVE.getCode());

                // 非salary前缀的缓存属性名与单据字段一致，直接赋值
                for (Map.Entry<String, Object> salaryOnholdEntry : salaryOnholdInfoMap.entrySet()) {
                    // Every cache key without the salary prefix is set as a field of the same
                    // name, so such keys must exist on hsas_onholdbill; salaryfile itself starts
                    // with salary and is set explicitly below.
                    String entryKey = salaryOnholdEntry.getKey();
                    if (entryKey.startsWith("salary")) {
                        continue;
                    }
                    onholdBill.set(salaryOnholdEntry.getKey(), salaryOnholdEntry.getValue());
                }

                String releaseTime = (String) salaryOnholdInfoMap.get("salaryreleasedate");
                try {
                    // startDate cannot be null here because such rows were filtered out; a parse
                    // failure is logged and the bill is still added without these dates.
                    onholdBill.set("startdate", startDate == null ? null : SWCDateTimeUtils.parseDate(startDate));
                    onholdBill.set("releasedate", releaseTime == null ? null : SWCDateTimeUtils.parseDate(releaseTime));
                } catch (Exception e) {
                    LOGGER.error("error occurred during changing time：" + e.getMessage());
                }

                // 设置对应的关键字段
                onholdBill.set("salaryfile", salaryOnholdInfoMap.get("salaryfile"));
                onholdBill.set("cause", salaryOnholdInfoMap.get("salaryonholdreason"));

                // The attachment string is decoded again for every bill built from this person.
                onholdBill.set("attachment", getAttachmentColl(personJsonInfo));
                onholdBill.set("remark", personJsonInfo.get("remark"));

                onholdBill.set("msgstatus", "0");

                onholdBill.set("isallowcal", salaryOnholdInfoMap.get("salaryisallowcal"));

                onholdColl.add(onholdBill);
            }
        }

        return onholdColl;
    }

    /**
     * Expects a Base64 string of a serialized collection; null or any other type yields null.
     * Base64.getDecoder throws IllegalArgumentException on invalid input, and nothing here catches
     * it.
     */
    private DynamicObjectCollection getAttachmentColl(LinkedHashMap personJsonInfo) {
        Object attachmentByteObj = personJsonInfo.get("attachmentCollection");
        if (attachmentByteObj == null) {
            return null;
        }
        // 附件为Base64编码的序列化集合
        if (attachmentByteObj instanceof String) {
            String attachmentByteStr = (String) attachmentByteObj;
            byte[] decoded = Base64.getDecoder().decode(attachmentByteStr);
            DynamicObjectCollection objColl = new DynamicObjectCollection();
            objColl = (DynamicObjectCollection) OnHoldBillHelper.deserialize(decoded);
            return objColl;

        }
        return null;
    }

    /**
     * 保存当前核算任务停缓发所有格子
     *
     * @param personJsonInfo 每个人员包含的人员信息
     * @return 待保存包含所有待停发信息的集合
     */
    private DynamicObjectCollection saveCalPersonOnHoldInfo(LinkedHashMap personJsonInfo, List<Long> onHoldToDeleteIdList,
            List<Long> onHoldToUpdateIdList, Map<String, String> onHoldIdRefIdMap) {

        // Order of checks matters: a row whose hold box is cleared queues its existing bill for
        // deletion before the status filter, whatever caltableStatus says. Then rows beyond
        // released are skipped, flagged rows are skipped once with the flag cleared, rows with an
        // existing id go to the update list, and the rest become new bills.
        DynamicObjectCollection onHoldColl = new DynamicObjectCollection();
        List<LinkedHashMap> calPersonListCacheArr = (List<LinkedHashMap>) personJsonInfo.get("caltableList");
        if (calPersonListCacheArr == null || calPersonListCacheArr.isEmpty()) {
            return onHoldColl;
        }

        Long userId = RequestContext.get().getCurrUserId();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_onholdbill");

        for (Object obj : calPersonListCacheArr) {
            if (!(obj instanceof LinkedHashMap)) {
                continue;
            }
            LinkedHashMap<String, Object> caltableOnholdInfoMap = (LinkedHashMap<String, Object>) obj;
            Boolean onholdStatus = (Boolean) caltableOnholdInfoMap.get("caltableonholdstatus");
            Boolean isPass = (Boolean) caltableOnholdInfoMap.get("caltableIsPass");
            String onHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
            String caltableStatus = (String) caltableOnholdInfoMap.get("caltableStatus");
            // Parsed before the hold-box check, so every row needs a numeric status string.
            Integer caltableStatusInt = Integer.valueOf(caltableStatus);
            if (!onholdStatus) {
                if (onHoldId != null && onHoldIdRefIdMap.get(onHoldId) != null) {
                    onHoldToDeleteIdList.add(Long.valueOf(onHoldId));
                }
                continue;
            }
            // 只处理已保存、已释放的
            if (caltableStatusInt > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }

            if (isPass) {
                caltableOnholdInfoMap.put("caltableIsPass", false);
                continue;
            }

            if (onHoldId != null && onHoldIdRefIdMap.get(onHoldId) != null) {
                onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                continue;
            }

            DynamicObject onholdBill = (DynamicObject) type.createInstance();

            // Calculation-task bills also get modifier and modifytime at creation, which
            // salary-file bills do not.
            onholdBill.set("createtime", new Date());
            onholdBill.set("creator", userId);
            onholdBill.set("modifier", userId);
            onholdBill.set("modifytime", new Date());
            onholdBill.set("billstatus", "C");
            // 状态设置为已保存
            onholdBill.set("status", OnHoldStatusEnum.STATUS_SAVE.getCode());

            // 非caltable前缀的缓存属性名与单据字段一致，直接赋值
            for (Map.Entry<String, Object> salaryOnHoldEntry : caltableOnholdInfoMap.entrySet()) {
                String entryKey = salaryOnHoldEntry.getKey();
                // Prefixed keys such as caltablecalamount map to differently named fields and are
                // set explicitly below.
                if (entryKey.startsWith("caltable")) {
                    continue;
                }
                onholdBill.set(salaryOnHoldEntry.getKey(), salaryOnHoldEntry.getValue());
            }
            // 需要做处理的核算任务单独赋值
            // 核算任务对象和核算任务字段id进行赋值
            onholdBill.set("caltableid", caltableOnholdInfoMap.get("caltable"));
            onholdBill.set("calamount", caltableOnholdInfoMap.get("caltablecalamount"));
            onholdBill.set("calcurrency", caltableOnholdInfoMap.get("caltablecalcurrency"));
            // 重置消息发送状态
            onholdBill.set("msgstatus", "0");
            onholdBill.set("cause", caltableOnholdInfoMap.get("caltableonholdreason"));

            // 日期处理
            String startDate = (String) caltableOnholdInfoMap.get("caltableStartdate");
            String endDate = (String) caltableOnholdInfoMap.get("caltableEnddate");
            // One release date from the person entry applies to every calculation-task bill of
            // that person, while salary bills take the per-row salaryreleasedate.
            String releaseTime = (String) personJsonInfo.get("releasedate");
            try {
                onholdBill.set("startdate", SWCStringUtils.isEmpty(startDate) ? null : SWCDateTimeUtils.parseDate(startDate));
                onholdBill.set("enddate", SWCStringUtils.isEmpty(endDate) ? null : SWCDateTimeUtils.parseDate(endDate));
                onholdBill.set("releasedate", SWCStringUtils.isEmpty(releaseTime) ? null : SWCDateTimeUtils.parseDate(releaseTime));
            } catch (Exception e) {
                LOGGER.error("error occurred during changing time：" + e.getMessage());
            }

            onholdBill.set("attachment", getAttachmentColl(personJsonInfo));
            onholdBill.set("remark", personJsonInfo.get("remark"));
            onHoldColl.add(onholdBill);
        }
        return onHoldColl;
    }

    /**
     * 更新核算停发信息，过滤掉若在数据库存在已提交的数据，不需要更新
     *
     * @param personJsonInfo 核算任务停发信息
     * @param onHoldIdRefObjMap 数据库存在的停发信息
     * @return 需要更新的block
     */
    private DynamicObjectCollection updateCaltableOnHoldInfo(LinkedHashMap personJsonInfo, Map<String, DynamicObject> onHoldIdRefObjMap) {
        // Edits loaded bills for rows that are ticked, not flagged, carry an id and are in a
        // status below executing. Only cause, attachment, remark, modifier, modifytime, msgstatus
        // and releasedate change; start and end dates keep their stored values.
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();
        List<LinkedHashMap> caltableListAppcheArr = (List<LinkedHashMap>) personJsonInfo.get("caltableList");
        if (caltableListAppcheArr == null || caltableListAppcheArr.isEmpty()) {
            return onHoldToUpdateObjColl;
        }

        Long userId = RequestContext.get().getCurrUserId();

        for (Object obj : caltableListAppcheArr) {
            if (!(obj instanceof LinkedHashMap)) {
                continue;
            }
            LinkedHashMap<String, Object> caltableOnholdInfoMap = (LinkedHashMap<String, Object>) obj;
            Boolean onHoldStatus = (Boolean) caltableOnholdInfoMap.get("caltableonholdstatus");
            Boolean isPass = (Boolean) caltableOnholdInfoMap.get("caltableIsPass");
            String onHoldId = (String) caltableOnholdInfoMap.get("caltableOnHoldId");
            String caltableStatus = (String) caltableOnholdInfoMap.get("caltableStatus");
            // parseInt throws on a missing or non-numeric status.
            int caltableStatusInt = Integer.parseInt(caltableStatus);
            // 过滤执行中、已停发、已提交
            if (!onHoldStatus || isPass || onHoldId == null || caltableStatusInt >= OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                continue;
            }

            // Ids that the update query did not return are skipped.
            DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
            if (onHoldObj == null) {
                continue;
            }
            onHoldObj.set("modifier", userId);
            onHoldObj.set("modifytime", new Date());
            onHoldObj.set("cause", caltableOnholdInfoMap.get("caltableonholdreason"));

            onHoldObj.set("attachment", getAttachmentColl(personJsonInfo));
            onHoldObj.set("remark", personJsonInfo.get("remark"));
            // 重置消息发送状态
            onHoldObj.set("msgstatus", "0");
            String releasetime = (String) personJsonInfo.get("releasedate");
            try {
                onHoldObj.set("releasedate", SWCStringUtils.isEmpty(releasetime) ? null : SWCDateTimeUtils.parseDate(releasetime));
            } catch (ParseException e) {
                LOGGER.error("error occurred during changing time：" + e.getMessage());
            }
            onHoldToUpdateObjColl.add(onHoldObj);
        }

        return onHoldToUpdateObjColl;
    }

    /**
     * 更新人员档案停发信息，过滤掉若在数据库存在已存在的执行中、已停发、已提交的进行更新
     *
     * @param personJsonInfo 人员档案停发信息
     * @param onHoldIdRefObjMap 数据库停发信息
     * @return 更新信息
     */
    private DynamicObjectCollection updateSalaryOnHoldInfo(LinkedHashMap personJsonInfo, Map<String, DynamicObject> onHoldIdRefObjMap) {
        // Like updateCaltableOnHoldInfo but without a hold-box check, and it also rewrites
        // startdate; isallowcal changes only when the row supplies a non-empty value, so a blank
        // keeps the stored one.
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();
        List<LinkedHashMap> salaryListAppcheArr = (List<LinkedHashMap>) personJsonInfo.get("salaryfileList");
        if (salaryListAppcheArr == null || salaryListAppcheArr.isEmpty()) {
            return onHoldToUpdateObjColl;
        }

        Long userId = RequestContext.get().getCurrUserId();

        for (Object obj : salaryListAppcheArr) {
            if (!(obj instanceof LinkedHashMap)) {
                continue;
            }

            LinkedHashMap<String, Object> salaryOnholdInfoMap = (LinkedHashMap<String, Object>) obj;

            Boolean isPass = (Boolean) salaryOnholdInfoMap.get("salaryIsPass");
            String onHoldId = (String) salaryOnholdInfoMap.get("salaryfileOnHoldId");
            String salaryfileStatus = (String) salaryOnholdInfoMap.get("salaryfileStatus");
            int salaryfileStatusInt = Integer.parseInt(salaryfileStatus);
            // 过滤执行中、已停发、已提交、 未选择
            if (isPass || onHoldId == null || salaryfileStatusInt >= OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                continue;
            }

            DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);

            if (onHoldObj == null) {
                continue;
            }

            onHoldObj.set("cause", salaryOnholdInfoMap.get("salaryonholdreason"));

            onHoldObj.set("attachment", getAttachmentColl(personJsonInfo));

            onHoldObj.set("remark", personJsonInfo.get("remark"));
            onHoldObj.set("modifier", userId);
            onHoldObj.set("modifytime", new Date());
            // 重置消息发送状态
            onHoldObj.set("msgstatus", "0");

            // A null start or release string clears the stored date.
            String startDate = (String) salaryOnholdInfoMap.get("salaryonholdstartdate");

            String releasetime = (String) salaryOnholdInfoMap.get("salaryreleasedate");
            try {
                onHoldObj.set("startdate", startDate == null ? null : SWCDateTimeUtils.parseDate(startDate));
                onHoldObj.set("releasedate", releasetime == null ? null : SWCDateTimeUtils.parseDate(releasetime));
            } catch (Exception e) {
                LOGGER.error("error occurred during changing time：" + e.getMessage());
            }

            // 是否允许计算不为空时更新
            String isAllowCal = (String) salaryOnholdInfoMap.get("salaryisallowcal");
            if (SWCStringUtils.isNotEmpty(isAllowCal)) {
                onHoldObj.set("isallowcal", isAllowCal);
            }

            onHoldToUpdateObjColl.add(onHoldObj);

        }

        return onHoldToUpdateObjColl;
    }
}
