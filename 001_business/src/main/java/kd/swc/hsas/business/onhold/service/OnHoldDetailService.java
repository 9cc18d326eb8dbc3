/*
 * Validates, saves, submits and deletes on-hold bills of entity hsas_onholdbill. It works on two
 * kinds of page rows, calculation-table rows under "caltableList" and salary-file rows under
 * "salaryfileList", and writes the resulting bill ids and statuses back into them. saveOnHold and
 * submitOnHold share one path: validateOnHoldInfo sorts rows into new rows, ids to update and ids
 * to delete while gathering messages and counts. The builder methods turn those into bill objects,
 * then one new transaction inserts, deletes and updates. Ids to delete also come from a per-page
 * cache keyed by the pageId field, and the result map carries errorMsgSet, failCount,
 * totalRecordCount and successCount.
 */
package kd.swc.hsas.business.onhold.service;

import com.alibaba.fastjson.JSONArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.swc.hsas.business.cal.service.PayStateService;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Each instance is tied to the page given to its constructor. Both entry points and
 * validateCalPersonOnHoldStatus read that page's cached deleted-bill ids through pageId.
 */
public class OnHoldDetailService {
    private static final Log LOGGER = LogFactory.getLog(OnHoldDetailService.class);

    /**
     * Resource app name passed as the last argument of every ResManager.loadKDString call here, so
     * all messages resolve from that app's resources.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * Key for the page cache of bill ids removed on the page. It is read by
     * OnHoldDetailHelper.getCacheDelOnHoldIdArr when deleting, and when
     * validateCalPersonOnHoldStatus checks whether a conflicting bill is about to be deleted.
     */
    private String pageId = "";

    public OnHoldDetailService(String pageId) {
        this.pageId = pageId;
    }

    /**
     * 保存停缓发数据。
     *
     * @param onHoldObjMap      停缓发数据对象集合
     * @param publicFieldValMap 停缓发公共字段数据对象集合
     * @param viewPageId        界面id
     * @return 保存结果集
     */
    public Map<String, Object> saveOnHold(Map<String, DynamicObjectCollection> onHoldObjMap, Map<String, Object> publicFieldValMap, String viewPageId) {
        LOGGER.info("#######starting saving onhold datas#######");
        long startTime = System.currentTimeMillis();
        Map<String, Object> resultMap = new HashMap<>(16);
        // Filled by validation: ids of existing bills to delete (unchecked rows whose bill is
        // still in saved status) and ids of existing bills to update in place.
        List<Long> onHoldToDeleteIdList = new ArrayList<>(10);
        List<Long> onHoldToUpdateIdList = new ArrayList<>(10);
        // isSave=true selects the save wording of messages. It also makes
        // validateCalPersonOnHoldStatus report an existing saved or released bill that the row
        // does not point to, instead of adopting it.
        Map<String, Object> validateResultMap = validateOnHoldInfo(onHoldObjMap, onHoldToUpdateIdList, onHoldToDeleteIdList, publicFieldValMap, true);
        Set<String> errorMsgSet = (Set<String>) validateResultMap.get("errorMsgSet");
        Integer failCount = (Integer) validateResultMap.get("failCount");
        Integer totalRecordCount = (Integer) validateResultMap.get("totalRecordCount");
        SWCDataServiceHelper onHoldBillService = new SWCDataServiceHelper("hsas_onholdbill");
        // Both collections are built before the transaction opens, so the reads done by the
        // builders (salary files, payroll group versions, existing bills) happen outside it.
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(validateResultMap, publicFieldValMap);
        DynamicObjectCollection onHoldToUpdateCollection = getOnHoldToUpdateCollection(onHoldObjMap, onHoldToUpdateIdList, publicFieldValMap);

        // Counts bills written by the two save calls; deleted bills are not counted. Example: 3
        // new bills saved and 1 existing bill updated give successCount 4, whatever failCount
        // validation reported.
        Integer successCount = 0;

        // 独立事务
        TXHandle txHandle = TX.requiresNew();
        // Order inside the transaction: insert new bills and write their ids back, then delete,
        // then save updated bills. Because the write-back comes first, clearOnHoldId can reset any
        // row whose id ends up in the delete list.
        try {
            // retrographyOnHoldId takes ids and statuses from the array returned by save, not from
            // the input collection.
            Object[] savedOnHoldArr = onHoldBillService.save(onHoldToSaveCollection);
            if (savedOnHoldArr != null && savedOnHoldArr.length > 0) {
                successCount = successCount + savedOnHoldArr.length;
                // 更新关联动作行状态（保存）
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr, true);
                // 回写新增的停缓发Id到界面数据对象
                retrographyOnHoldId(onHoldObjMap, savedOnHoldArr);
            }
            // Ids cached for this page are merged with the ids validation chose to delete, so both
            // kinds of removal go through one delete call.
            JSONArray delOnHoldIdArr = OnHoldDetailHelper.getCacheDelOnHoldIdArr(pageId);
            delOnHoldIdArr.addAll(onHoldToDeleteIdList);
            if (!delOnHoldIdArr.isEmpty()) {
                onHoldBillService.delete(delOnHoldIdArr.toArray());
                // 清除界面数据对象的停缓发Id和状态信息
                clearOnHoldId(onHoldObjMap, delOnHoldIdArr);
            }
            // Existing bills loaded and edited by getOnHoldToUpdateCollection go through the same
            // save call as inserts. In saveOnHold their ids are not written back, because they
            // came from the rows in the first place.
            Object[] updatedOnHoldArr = onHoldBillService.save(onHoldToUpdateCollection.toArray(new DynamicObject[0]));
            if (updatedOnHoldArr != null && updatedOnHoldArr.length > 0) {
                successCount = successCount + updatedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr, true);
            }
        } catch (Exception e) {
            // Any failure discards the per-row validation messages and replaces them with one
            // system error, and every counted row is reported as failed. markRollback undoes
            // inserts, deletes and updates together, while successCount keeps what was added
            // before the failure.
            LOGGER.error("error  occurred during saving：" + e.getMessage());
            errorMsgSet.clear();
            // 保存停缓发出错：系统异常
            errorMsgSet.add(ResManager.loadKDString("保存停缓发出错：系统异常", "OnHoldDetailService_14",
                    SWC_HSAS_BUSINESS));
            failCount = totalRecordCount;
            txHandle.markRollback();
        } finally {
            // close ends the independent transaction on both the normal and the failure path.
            txHandle.close();
        }

        // 保存附件
        AttachmentFieldServiceHelper.saveTempAttachments(viewPageId);
        // Temporary attachments of viewPageId are saved after the transaction has closed and
        // outside it, so this step runs even when the bill writes were rolled back.
        resultMap.put("errorMsgSet", errorMsgSet);
        resultMap.put("failCount", failCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        resultMap.put("successCount", successCount);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] total time:%s(ms)", (endTime - startTime)));
        return resultMap;
    }

    /**
     * 提交停缓发数据。
     *
     * @param onHoldObjMap      停缓发数据对象集合
     * @param publicFieldValMap 停缓发公共字段数据对象集合
     * @param pageId            界面id
     * @return 提交结果集
     */
    public Map<String, Object> submitOnHold(Map<String, DynamicObjectCollection> onHoldObjMap, Map<String, Object> publicFieldValMap, String pageId) {
        // Follows the same path as saveOnHold with isSave=false, with four additions. Bills pass
        // through OnHoldDetailHelper.modifyOnHoldStatus before each save, and relevance status is
        // updated with the submit flag. Updated bills are also written back to the rows, and a
        // message is sent afterwards.
        LOGGER.info("#######starting sumbiting onhold datas#######");
        long startTime = System.currentTimeMillis();

        Map<String, Object> resultMap = new HashMap<>(16);
        List<Long> onHoldToDeleteIdList = new ArrayList<>(10);
        List<Long> onHoldToUpdateIdList = new ArrayList<>(10);
        Map<String, Object> validateResultMap = validateOnHoldInfo(onHoldObjMap, onHoldToUpdateIdList, onHoldToDeleteIdList, publicFieldValMap, false);
        Set<String> errorMsgSet = (Set<String>) validateResultMap.get("errorMsgSet");
        Integer failCount = (Integer) validateResultMap.get("failCount");
        Integer totalRecordCount = (Integer) validateResultMap.get("totalRecordCount");
        SWCDataServiceHelper onHoldBillService = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObjectCollection onHoldToSaveCollection = getOnHoldToSaveCollection(validateResultMap, publicFieldValMap);
        DynamicObjectCollection onHoldToUpdateCollection = getOnHoldToUpdateCollection(onHoldObjMap, onHoldToUpdateIdList, publicFieldValMap);

        Integer successCount = 0;

        // 独立事务
        TXHandle txHandle = TX.requiresNew();
        try {
            // modifyOnHoldStatus prepares the new bills for submission before the save.
            // updateRelevanceOnHoldStatus then receives false where saveOnHold passes true.
            Object[] savedOnHoldArr = onHoldBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToSaveCollection));
            if (savedOnHoldArr != null && savedOnHoldArr.length > 0) {
                successCount = successCount + savedOnHoldArr.length;
                // 更新关联动作行状态（提交）
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(savedOnHoldArr, false);
                // 回写新增的停缓发Id到界面数据对象
                retrographyOnHoldId(onHoldObjMap, savedOnHoldArr);
            }
            // this.pageId is the constructor's page. The pageId parameter, which shadows the
            // field, names the page whose temporary attachments are saved below.
            JSONArray delOnHoldIdArr = OnHoldDetailHelper.getCacheDelOnHoldIdArr(this.pageId);
            delOnHoldIdArr.addAll(onHoldToDeleteIdList);
            if (!delOnHoldIdArr.isEmpty()) {
                onHoldBillService.delete(delOnHoldIdArr.toArray());
                // 清除界面数据对象的停缓发Id和状态信息
                clearOnHoldId(onHoldObjMap, delOnHoldIdArr);
            }
            // Updated bills are written back too, so a row that validateCalPersonOnHoldStatus
            // linked to an existing bill during submit receives that bill's id and status.
            Object[] updatedOnHoldArr = onHoldBillService.save(OnHoldDetailHelper.modifyOnHoldStatus(onHoldToUpdateCollection).toArray(new DynamicObject[0]));
            if (updatedOnHoldArr != null && updatedOnHoldArr.length > 0) {
                successCount = successCount + updatedOnHoldArr.length;
                OnHoldDetailHelper.updateRelevanceOnHoldStatus(updatedOnHoldArr, false);
                // 回写停缓发Id到界面数据对象
                retrographyOnHoldId(onHoldObjMap, updatedOnHoldArr);
            }
        } catch (Exception e) {
            LOGGER.error("error occurred during submiting：" + e.getMessage());
            errorMsgSet.clear();
            // 提交停缓发出错：系统异常
            errorMsgSet.add(ResManager.loadKDString("提交停缓发出错：系统异常", "OnHoldDetailService_15",
                    SWC_HSAS_BUSINESS));
            failCount = totalRecordCount;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        // 保存附件
        AttachmentFieldServiceHelper.saveTempAttachments(pageId);

        // Called after the transaction whatever its outcome, with the collections built before it.
        // An exception here is only logged and leaves the result map unchanged.
        try {
            // 发送消息
            OnHoldMsgHelper.sendOnHoldMsgByBillCollection("onholdbillsubmit", onHoldToSaveCollection,
                    onHoldToUpdateCollection);
        } catch (Exception e) {
            LOGGER.error("error occurred during sending message：" + e.getMessage());
        }

        resultMap.put("errorMsgSet", errorMsgSet);
        resultMap.put("failCount", failCount);
        resultMap.put("totalRecordCount", totalRecordCount);
        resultMap.put("successCount", successCount);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] sumbit onhold data end total time:%s(ms)", (endTime - startTime)));
        return resultMap;
    }

    /**
     * 回写已保存的停缓发Id到界面数据对象。
     *
     * @param onHoldObjMap 停缓发数据对象集合
     * @param onHoldArr    数据库保存动作集合
     */
    private void retrographyOnHoldId(Map<String, DynamicObjectCollection> onHoldObjMap, Object[] onHoldArr) {
        // Two groupings of the saved bills: savedOnHoldAssembleDataMap supplies calculation-table
        // bills under "caltableObjList", and packageSalaryfileSavedOnHoldInfo groups bills by
        // salary file id. Both lists in onHoldObjMap must be present, because they are read
        // without a null check.
        Map<String, List<DynamicObject>> savedOnHoldObjMap = OnHoldBillService.savedOnHoldAssembleDataMap(onHoldArr);
        Map<String, List<DynamicObject>> salaryFileIdRefOnHoldMap = OnHoldBillService.packageSalaryfileSavedOnHoldInfo(onHoldArr);
        DynamicObjectCollection calPersonOnHoldList = onHoldObjMap.get("caltableList");
        if (!calPersonOnHoldList.isEmpty()) {
            List<DynamicObject> calPersonObjList = savedOnHoldObjMap.get("caltableObjList");
            this.setCaltableOnHoldId(calPersonOnHoldList, calPersonObjList);
        }
        DynamicObjectCollection salaryOnHoldList = onHoldObjMap.get("salaryfileList");
        if (!salaryOnHoldList.isEmpty()) {
            this.setSalaryfileOnHoldId(salaryOnHoldList, salaryFileIdRefOnHoldMap);
        }
    }

    /**
     * 清除界面数据对象的停缓发Id和状态信息。
     *
     * @param onHoldObjMap         停缓发数据对象集合
     * @param onHoldToDeleteIdList 已删除的停缓发Id集合
     */
    private void clearOnHoldId(Map<String, DynamicObjectCollection> onHoldObjMap, List<Object> onHoldToDeleteIdList) {
        // The deleted ids are cached ids and Long ids from validation; the rows hold text ids.
        List<String> deletedIds = new ArrayList<>(onHoldToDeleteIdList.size());
        onHoldToDeleteIdList.forEach(id -> deletedIds.add(String.valueOf(id)));
        DynamicObjectCollection caltableOnHoldList = onHoldObjMap.get("caltableList");
        for (DynamicObject caltableOnHold : caltableOnHoldList) {
            String onHoldId = caltableOnHold.getString("caltableonhold");
            // 该停缓发已被删除
            if (deletedIds.indexOf(onHoldId) >= 0) {
                // The row gets id "0" rather than an empty string, so the validators' Long.valueOf
                // can still parse it on the next call. The empty status marks the row as having no
                // bill.
                caltableOnHold.set("caltableonhold", "0");
                caltableOnHold.set("caltablestatus", "");
            }
        }

        DynamicObjectCollection salaryOnHoldList = onHoldObjMap.get("salaryfileList");
        for (DynamicObject salaryOnHold : salaryOnHoldList) {
            String onHoldId = salaryOnHold.getString("salaryfileonhold");
            // 该停缓发已被删除
            if (deletedIds.indexOf(onHoldId) >= 0) {
                salaryOnHold.set("salaryfileonhold", "0");
                salaryOnHold.set("salaryfilestatus", "");
            }
        }

    }


    /**
     * 设置人员薪资档案停缓发的Id和状态。
     *
     * @param salaryOnHoldCol          人员薪资档案集合
     * @param salaryfileIdRefOnHoldMap 人员薪资档案的停缓发对象集合
     */
    private void setSalaryfileOnHoldId(DynamicObjectCollection salaryOnHoldCol, Map<String, List<DynamicObject>> salaryfileIdRefOnHoldMap) {
        // A saved bill matches a page row only when salary file id, start date and isallowcal all
        // agree, because one salary file can have several bills in the same batch. When several
        // saved bills match, the last one in the list wins.
        for (DynamicObject pageOnHoldInfo : salaryOnHoldCol) {
            // 人员薪资档案Id
            String pageSalaryfileId = pageOnHoldInfo.getString("salaryfileinfo.id");
            // 获取同批次已经保存的停缓发
            List<DynamicObject> salaryfileOnHoldSavedList = salaryfileIdRefOnHoldMap.get(pageSalaryfileId);
            // A salary file with no bill saved in this batch leaves its row untouched.
            if (salaryfileOnHoldSavedList == null) {
                continue;
            }
            for (DynamicObject salaryfileSavedObj : salaryfileOnHoldSavedList) {
                // The salaryfile property may hold a loaded object or a bare id, so both forms are
                // reduced to a string id before comparing.
                Object salaryfileObj = salaryfileSavedObj.get("salaryfile");
                String dbSalaryfileId = "";
                if (salaryfileObj instanceof DynamicObject) {
                    dbSalaryfileId = ((DynamicObject) salaryfileObj).getString("id");
                } else {
                    dbSalaryfileId = String.valueOf(salaryfileObj);
                }
                // A row with no start date can never match, so every saved bill is skipped for it.
                // Date.equals compares exact milliseconds, so both dates must carry the same time
                // of day.
                Date pageStartDate = pageOnHoldInfo.getDate("salaryonholdstartdate");
                // 停缓发开始时间为空时不匹配
                if (pageStartDate == null) {
                    continue;
                }
                String pageIsAllowCal = pageOnHoldInfo.getString("salaryisallowcal");
                String saveIsAllowCal = salaryfileSavedObj.getString("isallowcal");
                Date startDate = salaryfileSavedObj.getDate("startdate");
                if (pageSalaryfileId.equals(dbSalaryfileId) && pageStartDate.equals(startDate) && SWCStringUtils.equals(pageIsAllowCal, saveIsAllowCal)) {
                    pageOnHoldInfo.set("salaryfileonhold", salaryfileSavedObj.getString("id"));
                    pageOnHoldInfo.set("salaryfilestatus", salaryfileSavedObj.getString("status"));
                }
            }

        }
    }

    /**
     * 设置计薪人员停缓发动作Id和状态。
     *
     * @param onHoldCollection   计薪人员停缓发集合（界面）
     * @param savedOnHoldObjList 已经保存的计薪人员停缓发
     */
    private void setCaltableOnHoldId(DynamicObjectCollection onHoldCollection, List<DynamicObject> savedOnHoldObjList) {
        // Only checked rows are matched, and by calculation-table id alone. Every row is compared
        // with every saved bill, so the cost grows with rows times bills, and a later matching
        // bill overwrites an earlier one.
        for (DynamicObject pageOnHoldInfo : onHoldCollection) {
            for (DynamicObject dbOnHoldObj : savedOnHoldObjList) {
                String pageCaltableId = pageOnHoldInfo.getString("caltableinfo.id");
                String dbCaltableId = dbOnHoldObj.getString("caltableid");
                Boolean onholdStatus = pageOnHoldInfo.getBoolean("caltableonholdstatus");
                if (onholdStatus && pageCaltableId.equals(dbCaltableId)) {
                    pageOnHoldInfo.set("caltableonhold", dbOnHoldObj.getString("id"));
                    pageOnHoldInfo.set("caltablestatus", dbOnHoldObj.getString("status"));
                }
            }
        }
    }

    /**
     * 获取待保存的停缓发数据对象集合。
     *
     * @param validateResultMap 校验结果集
     * @param publicFieldValMap 公共字段数值Map集合
     * @return 待保存的停缓发数据对象集合
     */
    private DynamicObjectCollection getOnHoldToSaveCollection(Map<String, Object> validateResultMap, Map<String, Object> publicFieldValMap) {
        // New bills from both row kinds go into one collection so that a single save inserts them
        // all. A null or empty validation list adds nothing.
        DynamicObjectCollection onHoldToSaveColl = new DynamicObjectCollection();

        List<DynamicObject> correctCalPersonOnHoldList = (List<DynamicObject>) validateResultMap.get("correctCaltableOnHoldList");
        if (correctCalPersonOnHoldList != null && !correctCalPersonOnHoldList.isEmpty()) {
            DynamicObjectCollection calPersonOnHoldColl = saveCalPersonOnHoldInfo(correctCalPersonOnHoldList, publicFieldValMap);
            onHoldToSaveColl.addAll(calPersonOnHoldColl);
        }

        List<DynamicObject> correctSalaryOnHoldList = (List<DynamicObject>) validateResultMap.get("correctSalaryOnHoldList");
        if (correctSalaryOnHoldList != null && !correctSalaryOnHoldList.isEmpty()) {
            DynamicObjectCollection salaryOnHoldColl = saveSalaryOnHoldInfo(correctSalaryOnHoldList, publicFieldValMap);
            onHoldToSaveColl.addAll(salaryOnHoldColl);
        }

        return onHoldToSaveColl;
    }

    /**
     * 保存计薪人员停缓发。
     *
     * @param calPersonOnHoldList calPersonOnHoldList
     * @param publicFieldValMap   publicFieldValMap
     * @return 停缓发对象集合
     */
    private DynamicObjectCollection saveCalPersonOnHoldInfo(List<DynamicObject> calPersonOnHoldList, Map<String, Object> publicFieldValMap) {
        // Each calculation-table row becomes one new bill. The salary files for all rows are
        // fetched in one query up front and looked up by id inside the loop.
        DynamicObjectCollection onHoldColl = new DynamicObjectCollection();

        List<Long> salaryFileIdList = new ArrayList<>(calPersonOnHoldList.size());
        calPersonOnHoldList.forEach(calPersonOnHold -> salaryFileIdList.add(calPersonOnHold.getLong("salaryfileent.id")));
        // 通过人员薪资档案Id查询人员薪资档案信息
        Map<String, DynamicObject> queryCalPersonIdRefSalaryFileObjMap = OnHoldBillHelper.querySalaryFileIdRefSalaryFileObjMap(salaryFileIdList);

        // 创建停缓发单据实体类型
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_onholdbill");

        for (DynamicObject onHold : calPersonOnHoldList) {
            DynamicObject onHoldBill = generateOnHold(type);
            Long onHoldId = onHold.getLong("caltableonhold");
            // Rows already pointing at a bill (id above 0) are skipped. This covers rows that
            // validateCalPersonOnHoldStatus linked to an existing bill during submit: their id was
            // rewritten after validateCalPerson read it, so they reach this list while their bill
            // goes to the update list.
            if (onHoldId != null && onHoldId > 0) {
                continue;
            }

            onHoldBill.set("person", onHold.getString("caltableinfo.employee.id"));
            onHoldBill.set("org", onHold.getString("caltableinfo.org.id"));
            onHoldBill.set("adminorg", onHold.getString("salaryfileent.adminorg.id"));
            onHoldBill.set("payrollgroup", onHold.getString("caltaskent.payrollgroupv.id"));
            String salaryFileId = onHold.getString("salaryfileent.id");
            // 设置人员薪资档案信息
            DynamicObject salaryFile = queryCalPersonIdRefSalaryFileObjMap.get(salaryFileId);
            // company, department and position are filled only when the salary file was found;
            // otherwise they keep the values of a fresh instance.
            if (salaryFile != null) {
                onHoldBill.set("company", salaryFile.getString("empposinfo.company.id"));
                onHoldBill.set("department", salaryFile.getString("empposinfo.adminorg.id"));
                onHoldBill.set("position", salaryFile.getString("empposinfo.position.id"));
            }

            onHoldBill.set("salaryfile", salaryFileId);
            onHoldBill.set("caltableid", onHold.getString("caltableinfo.id"));
            onHoldBill.set("caltask", onHold.getString("caltaskent.id"));
            onHoldBill.set("payoutitem", onHold.getString("calpayoutitem.id"));
            onHoldBill.set("calamount", onHold.getBigDecimal("caltablecalamount"));
            onHoldBill.set("calcurrency", onHold.getString("caltablecalcurrency.id"));
            onHoldBill.set("startdate", onHold.getDate("caltablestartdate"));
            onHoldBill.set("enddate", onHold.getDate("caltableenddate"));
            onHoldBill.set("cause", onHold.getString("caltableonholdreason.id"));
            // getAttachmentColl runs once per bill, so each bill gets its own attachment
            // collection. Remark and release date come from the page-wide fields, not from the
            // row.
            onHoldBill.set("attachment", this.getAttachmentColl((DynamicObjectCollection) publicFieldValMap.get("attachment")));
            onHoldBill.set("remark", publicFieldValMap.get("remark"));
            onHoldBill.set("releasedate", (Date) publicFieldValMap.get("releasedate"));
            onHoldColl.add(onHoldBill);
        }
        return onHoldColl;

    }


    /**
     * Builds a bill with creator and modifier set to the current user and both times set to now,
     * bill status "C", status STATUS_SAVE and message status "0". Callers then fill the business
     * fields. STATUS_SAVE is what lets validateCalPerson queue the bill for deletion when its row
     * is later unchecked.
     */
    private DynamicObject generateOnHold(DynamicObjectType type) {
        DynamicObject onHoldBill = (DynamicObject) type.createInstance();
        Long userId = RequestContext.get().getCurrUserId();
        onHoldBill.set("createtime", new Date());
        onHoldBill.set("creator", userId);
        onHoldBill.set("billstatus", "C");
        onHoldBill.set("status", OnHoldStatusEnum.STATUS_SAVE.getCode());
        onHoldBill.set("modifier", userId);
        onHoldBill.set("modifytime", new Date());
        onHoldBill.set("msgstatus", "0");

        return onHoldBill;
    }

    /**
     * 保存人员薪资档案停缓发。
     *
     * @param correctSalaryOnHoldList 人员薪资档案停缓发校验通过集合
     * @param publicFieldValMap       公共字段值Map集合
     * @return 停缓发对象集合
     */
    private DynamicObjectCollection saveSalaryOnHoldInfo(List<DynamicObject> correctSalaryOnHoldList, Map<String, Object> publicFieldValMap) {
        DynamicObjectCollection onHoldColl = new DynamicObjectCollection();

        // Rows carry a payroll group id but bills store its version id. This map, keyed by the
        // group id as a string, converts it when payrollgroup is filled below.
        Map<String, Long> payrollGroupIdRefVidMap = OnHoldBillHelper.queryPayrollGroupVidById(correctSalaryOnHoldList);

        // 创建停缓发单据实体类型
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_onholdbill");

        for (DynamicObject onHold : correctSalaryOnHoldList) {
            Date startDate = onHold.getDate("salaryonholdstartdate");
            String statusStr = onHold.getString("salaryfilestatus");
            // A row is filtered only when it carries a status string; then a missing start date or
            // a status above STATUS_RELEASE drops it. With an empty status the row always becomes
            // a bill, even with no start date. A non-numeric status string makes parseInt throw
            // NumberFormatException.
            if (SWCStringUtils.isNotEmpty(statusStr)) {
                int status = Integer.parseInt(statusStr);
                // 开始日期为空或状态超过解薪状态的，不保存
                if (startDate == null || status > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    continue;
                }
            }

            DynamicObject onHoldBill = generateOnHold(type);
            onHoldBill.set("person", onHold.getString("salaryfileinfo.employee.id"));
            onHoldBill.set("org", onHold.getString("salaryfileinfo.org.id"));
            onHoldBill.set("payrollgroup", payrollGroupIdRefVidMap.get(onHold.getString("payrollgroup.id")));

            onHoldBill.set("adminorg", onHold.getString("salaryfileinfo.adminorg.id"));
            // Unlike the calculation-table path, company, position and department are read
            // straight from the row. Release date and isallowcal are also per row rather than
            // page-wide.
            onHoldBill.set("company", onHold.getLong("company"));
            onHoldBill.set("position", onHold.getLong("position"));
            onHoldBill.set("department", onHold.getLong("department"));

            onHoldBill.set("salaryfile", onHold.getString("salaryfileinfo.id"));

            onHoldBill.set("startdate", startDate);
            onHoldBill.set("cause", onHold.getString("salaryonholdreason.id"));
            onHoldBill.set("attachment", this.getAttachmentColl((DynamicObjectCollection) publicFieldValMap.get("attachment")));
            onHoldBill.set("remark", publicFieldValMap.get("remark"));
            onHoldBill.set("releasedate", onHold.getDate("salaryreleasedate"));
            onHoldBill.set("isallowcal", onHold.getString("salaryisallowcal"));
            onHoldColl.add(onHoldBill);
        }
        return onHoldColl;

    }


    /**
     * Returns null when there are no attachments. Otherwise it copies each entry into a new object
     * of the same type carrying only fbasedataid and fbasedataid_id, so bills never hold the
     * page's own attachment objects.
     */
    private DynamicObjectCollection getAttachmentColl(DynamicObjectCollection attachment) {
        if (attachment == null || attachment.isEmpty()) {
            return null;
        }

        DynamicObjectCollection attachmentColl = new DynamicObjectCollection();
        for (DynamicObject attachmentObj : attachment) {
            DynamicObject fileObj = new DynamicObject(attachmentObj.getDataEntityType());
            fileObj.set("fbasedataid", attachmentObj.get("fbasedataid"));
            fileObj.set("fbasedataid_id", attachmentObj.get("fbasedataid_id"));
            attachmentColl.add(fileObj);
        }

        return attachmentColl;
    }

    /**
     * 更新计薪人员停缓发数据对象集合。
     *
     * @param caltableOnHoldList 计薪人员停缓发数据对象集合
     * @param onHoldIdRefObjMap  停缓发id对应停缓发对象的Map集合
     * @param publicFieldValMap  公共字段数值Map集合
     * @return 停缓发数据对象集合
     */
    private DynamicObjectCollection updateCaltableOnHoldInfo(List<DynamicObject> caltableOnHoldList, Map<String, DynamicObject> onHoldIdRefObjMap, Map<String, Object> publicFieldValMap) {
        // Only checked rows with a bill id and a status below STATUS_ONHOLD are touched, and only
        // when the id is in onHoldIdRefObjMap, which holds just the ids validation queued for
        // update. A row reset to id "0" finds no entry and is skipped.
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject caltableOnHold : caltableOnHoldList) {
            Boolean onHoldStatus = (Boolean) caltableOnHold.get("caltableonholdstatus");
            String onHoldId = caltableOnHold.getString("caltableonhold");
            int caltableStatus = caltableOnHold.getInt("caltablestatus");
            // 只更新未生效的停缓发
            if (onHoldStatus && onHoldId != null && caltableStatus < OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
                if (onHoldObj == null) {
                    continue;
                }
                // The loaded database object is changed in place: audit fields, cause,
                // attachments, remark and the page-wide release date. msgstatus returns to "0",
                // the value new bills start with, while person, period and amounts stay as stored.
                onHoldObj.set("modifier", userId);
                onHoldObj.set("modifytime", new Date());
                onHoldObj.set("cause", caltableOnHold.getString("caltableonholdreason.id"));
                onHoldObj.set("attachment", this.getAttachmentColl((DynamicObjectCollection) publicFieldValMap.get("attachment")));
                onHoldObj.set("remark", publicFieldValMap.get("remark"));
                onHoldObj.set("releasedate", (Date) publicFieldValMap.get("releasedate"));
                onHoldObj.set("msgstatus", "0");
                onHoldToUpdateObjColl.add(onHoldObj);
            }

        }
        return onHoldToUpdateObjColl;
    }


    /**
     * 更新人员薪资档案停缓发数据对象集合。
     *
     * @param salaryOnHoldList  人员薪资档案停缓发数据对象集合
     * @param onHoldIdRefObjMap 停缓发id对应停缓发对象的Map集合
     * @param publicFieldValMap 公共字段数值Map集合
     * @return 停缓发数据对象集合
     */
    private DynamicObjectCollection updateSalaryOnHoldInfo(List<DynamicObject> salaryOnHoldList, Map<String, DynamicObject> onHoldIdRefObjMap, Map<String, Object> publicFieldValMap) {
        // Follows the same rule as updateCaltableOnHoldInfo but without the checked flag. Start
        // date, per-row release date and isallowcal are also overwritten, so edits to the row's
        // period and flag reach the stored bill.
        DynamicObjectCollection onHoldToUpdateObjColl = new DynamicObjectCollection();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject salaryfileOnHold : salaryOnHoldList) {
            String onHoldId = salaryfileOnHold.getString("salaryfileonhold");
            int salaryfileStatus = salaryfileOnHold.getInt("salaryfilestatus");
            // 只更新未生效的停缓发
            if (onHoldId != null && salaryfileStatus < OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                DynamicObject onHoldObj = onHoldIdRefObjMap.get(onHoldId);
                if (onHoldObj == null) {
                    continue;
                }
                onHoldObj.set("modifier", userId);
                onHoldObj.set("modifytime", new Date());
                onHoldObj.set("startdate", salaryfileOnHold.getDate("salaryonholdstartdate"));
                onHoldObj.set("cause", salaryfileOnHold.getString("salaryonholdreason.id"));
                onHoldObj.set("attachment", this.getAttachmentColl((DynamicObjectCollection) publicFieldValMap.get("attachment")));
                onHoldObj.set("remark", publicFieldValMap.get("remark"));
                onHoldObj.set("releasedate", salaryfileOnHold.getDate("salaryreleasedate"));
                onHoldObj.set("isallowcal", salaryfileOnHold.getString("salaryisallowcal"));
                onHoldObj.set("msgstatus", "0");
                onHoldToUpdateObjColl.add(onHoldObj);
            }
        }
        return onHoldToUpdateObjColl;
    }

    /**
     * 获取待修改的停缓发数据对象集合。
     *
     * @param onHoldObjMap         停缓发数据对象集合
     * @param onHoldToUpdateIdList 需要修改停缓发Id集合
     * @param publicFieldValMap    公共字段值Map集合
     * @return 停缓发数据对象集合
     */
    private DynamicObjectCollection getOnHoldToUpdateCollection(Map<String, DynamicObjectCollection> onHoldObjMap, List<Long> onHoldToUpdateIdList, Map<String, Object> publicFieldValMap) {
        DynamicObjectCollection onHoldToUpdateColl = new DynamicObjectCollection();
        // Loads every bill queued for update in one query, and returns an empty collection when
        // nothing is found, so the update save then writes nothing. Both row kinds look up their
        // ids in this one map.
        Map<String, DynamicObject> onHoldIdRefObjMap = OnHoldBillHelper.queryOnHoldIdRefObjByIdList(onHoldToUpdateIdList);
        if (onHoldIdRefObjMap.isEmpty()) {
            return onHoldToUpdateColl;
        }
        DynamicObjectCollection caltableOnHoldList = onHoldObjMap.get("caltableList");
        if (caltableOnHoldList != null && !caltableOnHoldList.isEmpty()) {
            DynamicObjectCollection updateCaltableOnHoldInfo = this.updateCaltableOnHoldInfo(caltableOnHoldList, onHoldIdRefObjMap, publicFieldValMap);
            onHoldToUpdateColl.addAll(updateCaltableOnHoldInfo);
        }
        DynamicObjectCollection salaryOnHoldList = onHoldObjMap.get("salaryfileList");
        if (salaryOnHoldList != null && !salaryOnHoldList.isEmpty()) {
            DynamicObjectCollection updateSalaryOnHoldInfo = this.updateSalaryOnHoldInfo(salaryOnHoldList, onHoldIdRefObjMap, publicFieldValMap);
            onHoldToUpdateColl.addAll(updateSalaryOnHoldInfo);
        }
        return onHoldToUpdateColl;
    }

    /**
     * 校验停缓发数据。
     *
     * @param onHoldObjMap         停缓发数据对象集合
     * @param onHoldToUpdateIdList 需要修改的停缓发Id集合
     * @param onHoldToDeleteIdList 需要删除的停缓发Id集合
     * @param publicFieldValMap    公共字段数值Map集合
     * @param isSave               是否保存的标识
     * @return 校验结果集
     */
    private Map<String, Object> validateOnHoldInfo(Map<String, DynamicObjectCollection> onHoldObjMap,
                                                   List<Long> onHoldToUpdateIdList, List<Long> onHoldToDeleteIdList,
                                                   Map<String, Object> publicFieldValMap, boolean isSave) {
        // Both validators receive the same update and delete lists, so ids from both row kinds
        // collect there. Both lists in onHoldObjMap must be present, because the validators call
        // size on them.
        Map<String, Object> validateResultMap = new HashMap<>(16);
        Set<String> errorMsgSet = new HashSet<>(16);
        DynamicObjectCollection errorCalPersonList = new DynamicObjectCollection();
        DynamicObjectCollection errorSalaryFileList = new DynamicObjectCollection();

        // 校验计薪人员停缓发
        DynamicObjectCollection calPersonOnHoldList = onHoldObjMap.get("caltableList");
        Map<String, Object> validateCalPersonResultMap = this.validateCalPerson(calPersonOnHoldList,
                errorCalPersonList, onHoldToUpdateIdList, onHoldToDeleteIdList, isSave);
        Set<String> calPersonErrorMsgSet = (Set<String>) validateCalPersonResultMap.get("errorMsgSet");
        Integer calPersonFailCount = (Integer) validateCalPersonResultMap.get("failCount");
        Integer calPersonTotalCount = (Integer) validateCalPersonResultMap.get("totalCount");
        List<DynamicObject> correctCalPersonOnHoldList = (List<DynamicObject>) validateCalPersonResultMap.get("correctCaltableOnHoldList");

        // 校验人员薪资档案停缓发
        DynamicObjectCollection salaryFileOnHoldList = onHoldObjMap.get("salaryfileList");
        Map<String, Object> validateSalaryResultMap = this.validateSalary(salaryFileOnHoldList, errorSalaryFileList, onHoldToUpdateIdList, onHoldToDeleteIdList, isSave);
        Set<String> salaryErrorMsgSet = (Set<String>) validateSalaryResultMap.get("errorMsgSet");
        Integer salaryFailCount = (Integer) validateSalaryResultMap.get("failCount");
        Integer salaryTotalCount = (Integer) validateSalaryResultMap.get("totalCount");
        List<DynamicObject> correctSalaryOnHoldList = (List<DynamicObject>) validateSalaryResultMap.get("correctSalaryOnHoldList");

        // Totals add up per kind. Example: calculation-table total 3 with 1 failure and
        // salary-file total 2 with no failure give totalRecordCount 5 and failCount 1.
        Integer totalRecordCount = calPersonTotalCount + salaryTotalCount;
        Integer failCount = calPersonFailCount + salaryFailCount;
        // The release-date check spans both kinds, and its message goes into the calculation-table
        // error set merged below. When it fails, no bill is created or updated, while ids already
        // queued for deletion are kept.
        boolean releaseDateFlag = this.validateReleaseDate(onHoldObjMap, publicFieldValMap, calPersonErrorMsgSet);
        if (releaseDateFlag) {
            // 存在错误清空要保存的数据
            correctCalPersonOnHoldList.clear();
            correctSalaryOnHoldList.clear();
            // 这里重置修改的停缓发数据
            onHoldToUpdateIdList.clear();
        }

        errorMsgSet.addAll(calPersonErrorMsgSet);
        errorMsgSet.addAll(salaryErrorMsgSet);
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalRecordCount", totalRecordCount);
        validateResultMap.put("correctCaltableOnHoldList", correctCalPersonOnHoldList);
        validateResultMap.put("correctSalaryOnHoldList", correctSalaryOnHoldList);

        return validateResultMap;
    }

    /**
     * 校验计划解薪日期。
     *
     * @param onHoldObjMap      停缓发数据对象集合
     * @param publicFieldValMap 公共字段数值Map集合
     * @param errorMsgSet       错误消息集合
     * @return true-存在错误，false-不存在错误
     */
    private boolean validateReleaseDate(Map<String, DynamicObjectCollection> onHoldObjMap, Map<String, Object> publicFieldValMap, Set<String> errorMsgSet) {
        boolean releaseDateFlag = false;
        // getMinDate returns a prefix, a dash and the formatted earliest start date, or null; a
        // null result or a missing page-wide release date skips the check.
        String minDateStr = this.getMinDate(onHoldObjMap);
        Date releaseDate = (Date) publicFieldValMap.get("releasedate");
        if (minDateStr == null || releaseDate == null) {
            return false;
        }
        // Neither prefix contains a dash, so the first '-' is always the separator and the
        // substring is the whole date, even if the date format has dashes of its own.
        String minDate = minDateStr.substring(minDateStr.indexOf('-') + 1);
        // 计划解薪日期早于最小开始日期
        if (SWCDateTimeUtils.format(releaseDate).compareTo(minDate) < 0) {
            // The formatted dates are compared as strings. That orders them by date only for a
            // year-first, fixed-width format such as the yyyy/MM/dd named in getMinDate's doc. A
            // release date equal to the minimum passes.
            releaseDateFlag = true;
            // 计划解薪日期早于停缓发区间，请选择有效的计划解薪日期进行停缓发。
            String errorMsg = ResManager.loadKDString("计划解薪日期早于停缓发区间，请选择有效的计划解薪日期进行停缓发。", "OnHoldDetailService_17",
                    SWC_HSAS_BUSINESS);
            // The prefix chooses the wording: the caltable prefix switches to the message about
            // the period's year and month.
            if (minDateStr.startsWith("caltable")) {
                // 计划解薪日期早于停缓发所属年月，请选择有效的计划解薪日期进行停缓发。
                errorMsg = ResManager.loadKDString("计划解薪日期早于停缓发所属年月，请选择有效的计划解薪日期进行停缓发。", "OnHoldDetailService_18",
                        SWC_HSAS_BUSINESS);
            }
            errorMsgSet.add(String.format(errorMsg));
        }
        return releaseDateFlag;
    }

    /**
     * 获取停缓发区间开始时间小的日期。
     *
     * @param onHoldObjMap 停缓发对象Map
     * @return caltable-yyyy/MM/dd salary-yyyy/MM/dd
     */
    private String getMinDate(Map<String, DynamicObjectCollection> onHoldObjMap) {
        // Calculation-table start dates are all taken as they are, while salary-file dates skip
        // nulls. Collections.min then picks the earliest of each list.
        DynamicObjectCollection calPersonOnHoldList = onHoldObjMap.get("caltableList");
        Date calPersonMinDate = null;
        // 计薪人员停缓发不为空
        if (calPersonOnHoldList != null && !calPersonOnHoldList.isEmpty()) {
            List<Date> calPersonDateList = new ArrayList<>(calPersonOnHoldList.size());
            for (DynamicObject calPersonOnHold : calPersonOnHoldList) {
                Date startDate = calPersonOnHold.getDate("caltablestartdate");
                calPersonDateList.add(startDate);
            }
            calPersonMinDate = Collections.min(calPersonDateList);
        }
        DynamicObjectCollection salaryFileOnHoldList = onHoldObjMap.get("salaryfileList");
        Date salaryFileMinDate = null;
        // 人员薪资档案停缓发不为空
        if (salaryFileOnHoldList != null && !salaryFileOnHoldList.isEmpty()) {
            List<Date> salaryFileDateList = new ArrayList<>(salaryFileOnHoldList.size());
            for (DynamicObject salaryFileOnHold : salaryFileOnHoldList) {
                // Salary-file rows are read by "startdate" here, while other checks use
                // "salaryonholdstartdate". If every row has a null startdate, only the caltable
                // dates are used for the release date check.
                Date startDate = salaryFileOnHold.getDate("startdate");
                if (startDate != null) {
                    salaryFileDateList.add(startDate);
                }
            }
            if (!salaryFileDateList.isEmpty()) {
                salaryFileMinDate = Collections.min(salaryFileDateList);
            }
        }
        StringBuilder builder = new StringBuilder();
        // Returns null when neither kind yields a date, which makes validateReleaseDate skip its
        // check.
        if (calPersonMinDate == null && salaryFileMinDate == null) {
            return null;
        } else if (calPersonMinDate == null) {
            return builder.append("salary").append('-').append(SWCDateTimeUtils.format(salaryFileMinDate)).toString();
        } else if (salaryFileMinDate == null) {
            return builder.append("caltable").append('-').append(SWCDateTimeUtils.format(calPersonMinDate)).toString();
        }
        // On equal dates compareTo gives 0, so the caltable prefix is chosen and the
        // calculation-table message is used.
        String minDate = calPersonMinDate.compareTo(salaryFileMinDate) > 0 ?
                builder.append("salary").append('-').append(SWCDateTimeUtils.format(salaryFileMinDate)).toString() :
                builder.append("caltable").append('-').append(SWCDateTimeUtils.format(calPersonMinDate)).toString();
        return minDate;
    }

    /**
     * 校验计薪人员停缓发数据
     *
     * @param calPersonOnHoldList  计薪人员停缓发集合
     * @param errorCol             已经处理的错误集合
     * @param onHoldToUpdateIdList 要更新的停缓发Id集合
     * @param onHoldToDeleteIdList 要删除的停缓发Id集合
     * @param isSave               是否保存标识
     * @return 计薪人员停缓发结果集
     */
    private Map<String, Object> validateCalPerson(List<DynamicObject> calPersonOnHoldList, DynamicObjectCollection errorCol, List<Long> onHoldToUpdateIdList, List<Long> onHoldToDeleteIdList, boolean isSave) {
        // Works in two passes. First it collects calculation-table ids and stored bill ids for
        // bulk lookups: existing bills, paid rows, rows already on hold, and rows whose pay
        // details were exported to a bank offer. Then it classifies each row. Every row's
        // caltableonhold must parse as a long, so rows with no bill hold "0".
        LOGGER.info("starting validating calTask");
        long startTime = System.currentTimeMillis();
        Map<String, Object> validateResultMap = new HashMap<>(16);
        Integer failCount = 0;
        Integer totalCount = 0;
        // 缓存计薪人员停缓发集合大小
        int calPersonListSize = calPersonOnHoldList.size();
        Set<String> errorMsgSet = new HashSet<>(16);
        List<Long> calPersonIdList = new ArrayList<>(calPersonListSize);
        List<Long> onHoldIdList = new ArrayList<>(calPersonListSize);
        List<DynamicObject> correctCalPersonOnHoldList = new ArrayList<>(calPersonListSize);

        for (DynamicObject calPersonOnHold : calPersonOnHoldList) {
            calPersonIdList.add(calPersonOnHold.getLong("caltableinfo.id"));
            onHoldIdList.add(Long.valueOf(calPersonOnHold.getString("caltableonhold")));
            calPersonOnHold.getLong("caltableinfo.salaryfile.id");
        }
        // 停缓发Id对应停缓发对象Map集合
        Map<String, DynamicObject> onHoldIdRefIdMap = OnHoldBillHelper.queryOnHoldIdRefObjByIdList(onHoldIdList);
        // 获取已经核算（已支付）数据
        Map<String, DynamicObject> payedCalPersonMap = OnHoldBillHelper.queryPayedCalPersonMap(calPersonIdList);
        // 获取已经停缓发的计薪人员集合
        Map<String, DynamicObject> onHoldCalPersonMap = OnHoldBillHelper.queryOnHoldedCalPersonMap(calPersonIdList);
        // 获取发放明细已引出报盘的计薪人员
        Set<String> calIds = OnHoldBillHelper.validateSalaryFilePayDetail(calPersonIdList);

        PayStateService payStateService = new PayStateService();
        for (DynamicObject calPersonOnHold : calPersonOnHoldList) {
            boolean isCorrectFlag = true;
            Boolean onHoldStatus = calPersonOnHold.getBoolean("caltableonholdstatus");
            int calPersonStatus = calPersonOnHold.getInt("caltablestatus");
            String onHoldId = calPersonOnHold.getString("caltableonhold");
            DynamicObject onHoldDb = onHoldIdRefIdMap.get(onHoldId);
            // 取消勾选
            if (!onHoldStatus) {
                // An unchecked row is never counted. Its bill is queued for deletion only if it
                // exists in the database and is still in STATUS_SAVE, so bills past that status
                // are not deleted through this path.
                if (onHoldId != null && onHoldDb != null && onHoldDb.getInt("status") == OnHoldStatusEnum.STATUS_SAVE.getCode()) {
                    onHoldToDeleteIdList.add(Long.valueOf(onHoldId));
                }
                continue;
            }
            // 跳过状态超过解薪的管控，不保存
            if (calPersonStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }
            // Only checked rows at or below STATUS_RELEASE count toward totalCount. Rows past
            // release are left out of both the totals and the saving.
            totalCount += 1;

            // 已经存在错误集合中的不需要校验
            if (errorCol.indexOf(calPersonOnHold) >= 0) {
                failCount += 1;
                continue;
            }

            // 校验是否已支付
            if (this.validateCalPersonPayStatus(calPersonOnHold, payedCalPersonMap, errorMsgSet, payStateService, isSave)) {
                // The three checks run independently, so all their messages are gathered for one
                // row. Any failure keeps the row out of both the new list and the update list.
                failCount += 1;
                isCorrectFlag = false;
            }

            // 校验已存在的停缓发状态
            if (this.validateCalPersonOnHoldStatus(calPersonOnHold, onHoldCalPersonMap, errorMsgSet, onHoldToUpdateIdList, isSave)) {
                failCount += 1;
                isCorrectFlag = false;
            }
            // 校验发放明细是否已引出报盘
            boolean isBankOfferExported = this.validatePayDetailBankOfferStatus(calPersonOnHold, errorMsgSet, calIds);
            if (isBankOfferExported) {
                failCount += 1;
                isCorrectFlag = false;
            }

            // onHoldId and onHoldDb were read before the checks. So a row with id "0" that
            // validateCalPersonOnHoldStatus just linked to an existing bill goes to the new list,
            // and saveCalPersonOnHoldInfo then skips it by its rewritten id.
            if (isCorrectFlag) {
                // 存在停缓发，并且不是取消操作，则是修改。否则，是新增
                if (onHoldId != null && onHoldDb != null) {
                    onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                } else {
                    correctCalPersonOnHoldList.add(calPersonOnHold);
                }
            }
        }
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalCount", totalCount);
        validateResultMap.put("correctCaltableOnHoldList", correctCalPersonOnHoldList);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] finish validating caltask total time:%s(ms)", (endTime - startTime)));
        return validateResultMap;
    }

    /**
     * 校验计薪人员是否已支付。
     *
     * @param calPersonOnHold   计薪人员停缓发对象
     * @param payedCalPersonMap 承载已核算人员的Map
     * @param errorMsgSet       错误信息集合
     * @param payStateService   支付状态业务类
     * @param isSave            是否保存标识
     * @return true-存在错误，false-不存在错误
     */
    private boolean validateCalPersonPayStatus(DynamicObject calPersonOnHold, Map<String, DynamicObject> payedCalPersonMap,
                                               Set<String> errorMsgSet, PayStateService payStateService, boolean isSave) {
        // A row fails when its calculation-table id is in the paid map. The pay status description
        // from PayStateService completes the message, and isSave chooses the save or submit
        // wording.
        String calPersonId = calPersonOnHold.getString("caltableinfo.id");
        DynamicObject payedCalPersonObj = payedCalPersonMap.get(calPersonId);
        String salaryFileNumber = calPersonOnHold.getString("caltableinfo.salaryfile.number");
        String calTaskNumber = calPersonOnHold.getString("caltableinfo.caltask.number");
        String errorMsg = "";
        if (payedCalPersonObj != null) {
            String payStatus = payedCalPersonObj.getString("paystatus");
            if (isSave) {
                // 人员薪资档案编号：{0}，核算任务编码：{1}{2}，无法保存。
                errorMsg = MessageFormat.format(ResManager.loadKDString("人员薪资档案编号：{0}，核算任务编码：{1}{2}，无法保存。", "OnHoldDetailService_0",
                        SWC_HSAS_BUSINESS), salaryFileNumber, calTaskNumber, payStateService.getDescByCode(payStatus));
            } else {
                // 人员薪资档案编号：{0}，核算任务编码：{1}{2}，无法提交。
                errorMsg = MessageFormat.format(ResManager.loadKDString("人员薪资档案编号：{0}，核算任务编码：{1}{2}，无法提交。", "OnHoldDetailService_1",
                        SWC_HSAS_BUSINESS), salaryFileNumber, calTaskNumber, payStateService.getDescByCode(payStatus));
            }
            errorMsgSet.add(errorMsg);
            return true;
        }
        return false;
    }

    /**
     * 校验人员管控停缓发状态。
     *
     * @param calPersonOnHold      计薪人员管控数据对象
     * @param onHoldCalPersonMap   已存在的停缓发对象集合
     * @param errorMsgSet          错误消息集合
     * @param onHoldToUpdateIdList 修改的停缓发对象集合
     * @param isSave               是否保存
     * @return true-存在错误，false-不存在错误
     */
    private boolean validateCalPersonOnHoldStatus(DynamicObject calPersonOnHold, Map<String, DynamicObject> onHoldCalPersonMap, Set<String> errorMsgSet, List<Long> onHoldToUpdateIdList, boolean isSave) {
        // Looks up the bill that already holds this calculation-table row, with these outcomes.
        // The row's own bill in STATUS_SAVE or STATUS_RELEASE passes, and so does a bill cached
        // for deletion on this page. On submit, another bill in those two statuses is adopted.
        // Anything else is an error showing the bill's period and status.
        String calPersonId = calPersonOnHold.getString("caltableinfo.id");
        String onHoldId = calPersonOnHold.getString("caltableonhold");
        DynamicObject onHoldCalPersonObj = onHoldCalPersonMap.get(calPersonId);
        if (onHoldCalPersonObj != null) {
            String onHoldCalPersonObjId = onHoldCalPersonObj.getString("id");
            int onHoldStatus = onHoldCalPersonObj.getInt("status");

            // 页面主键Id和数据库匹配，且状态为暂存或已解薪，才允许修改
            if (SWCStringUtils.equals(onHoldId, onHoldCalPersonObjId)
                    && (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus)) {
                return false;
            }
            JSONArray delOnHoldIdArr = OnHoldDetailHelper.getCacheDelOnHoldIdArr(pageId);
            if (delOnHoldIdArr != null && delOnHoldIdArr.indexOf(onHoldCalPersonObjId) >= 0) {
                return false;
            }
            Date startDate = onHoldCalPersonObj.getDate("startdate");
            Date endDate = onHoldCalPersonObj.getDate("enddate");
            String calTaskNumber = calPersonOnHold.getString("caltableinfo.caltask.number");
            // 只有暂存或者已解薪，且为提交时，才允许继续
            if ((OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) && !isSave) {
                // Adopting rewrites the page row, so the later steps and the write-back see the
                // existing bill's id.
                calPersonOnHold.set("caltableonhold", onHoldCalPersonObjId);
                onHoldToUpdateIdList.add(Long.valueOf(onHoldCalPersonObjId));
            } else {
                String errorContent = OnHoldDetailHelper.getCalSalaryFileErrorMsg(isSave, true, onHoldStatus);
                String errorMsg = MessageFormat.format(errorContent, calTaskNumber,
                        SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),
                        SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"),
                        OnHoldStatusEnum.getDesc(onHoldStatus));
                errorMsgSet.add(errorMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验是否已关联人员薪资档案相同时间片段的停缓发。
     *
     * @param calPersonOnHold     计薪人员管控数据对象
     * @param errorMsgSet         错误消息集合
     * @param onHoldSalaryObjList 已存在的停缓发对象集合
     * @param isSave              true--保存
     * @return true-存在错误，false-不存在错误
     */
    private boolean validateCalSalaryOnHoldStatus(DynamicObject calPersonOnHold, Set<String> errorMsgSet, List<DynamicObject> onHoldSalaryObjList, boolean isSave) {
        // Flags every salary-file bill except the row's own whose period overlaps the row's
        // calculation period. Bill dates are cut to day start, and a null bill end date counts as
        // open-ended. Each overlap adds its own message, and the result is true if any was found.
        boolean isOnHold = false;
        if (onHoldSalaryObjList == null || onHoldSalaryObjList.isEmpty()) {
            return isOnHold;
        }
        Date calPersonStartDate = calPersonOnHold.getDate("caltablestartdate");
        Date calPersonEndDate = calPersonOnHold.getDate("caltableenddate");
        String calTaskNumber = calPersonOnHold.getString("caltableinfo.caltask.number");

        String pageOnHoldId = calPersonOnHold.getString("caltableonhold");
        String errorContent = "";
        String errorMsg = "";
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            int onHoldStatus = onHoldSalaryObj.getInt("status");
            Date startDate = onHoldSalaryObj.getDate("startdate");
            Date endDate = onHoldSalaryObj.getDate("enddate");
            String onHoldId = onHoldSalaryObj.getString("id");
            if (SWCStringUtils.equals(pageOnHoldId, onHoldId)) {
                continue;
            }
            // Example: a bill starting after the row's end day, or ending before the row's start,
            // is skipped. A bill that shares even one day with the row counts as an overlap.
            if (calPersonEndDate.before(SWCDateTimeUtils.getDayDate(startDate))
                    || endDate != null && calPersonStartDate.after(SWCDateTimeUtils.getDayDate(endDate))) {
                continue;
            }
            isOnHold = true;
            errorContent = OnHoldDetailHelper.getCalSalaryFileErrorMsg(isSave, true, onHoldStatus);
            errorMsg = MessageFormat.format(errorContent, calTaskNumber,
                    SWCDateTimeUtils.format(startDate, "yyyy/MM/dd"),
                    SWCDateTimeUtils.format(endDate, "yyyy/MM/dd"),
                    OnHoldStatusEnum.getDesc(onHoldStatus));
            errorMsgSet.add(errorMsg);
        }
        return isOnHold;
    }

    /**
     * 发放明细是否被引出报盘，已引出不可开启管控
     *
     * @param calPersonOnHold 计薪人
     * @param errorMsgSet     校验错误集
     * @param calIds          已引出报盘的数据
     * @return true-已引出报盘，false-未引出报盘
     */
    private boolean validatePayDetailBankOfferStatus(DynamicObject calPersonOnHold, Set<String> errorMsgSet, Set<String> calIds) {
        // Rows whose calculation-table id is in calIds, the set fetched in one query by
        // validateCalPerson, fail with the task number in the message.
        String calTableId = calPersonOnHold.getString("caltableinfo.id");
        if(calIds.contains(calTableId)){
            String calTaskNumber = calPersonOnHold.getString("caltableinfo.caltask.number");
            String errorMsg = "";
            // 核算任务编码：%s中的核算记录生成的发放明细已引出报盘。请确认报盘文件中明细均未付款并已失效，避免重复支付！
            errorMsg = String.format(ResManager.loadKDString("核算任务编码：%s中的核算记录生成的发放明细已引出报盘。请确认报盘文件中明细均未付款并已失效，避免重复支付！",
                    "OnHoldDetailService_16", SWC_HSAS_BUSINESS), calTaskNumber);
            errorMsgSet.add(errorMsg);
            return true;
        }
        return false;
    }
    /**
     * 校验人员薪资档案停缓发
     *
     * @param salaryFileOnHoldList 人员薪资档案停缓发集合
     * @param errorCol             已处理的错误停缓发集合
     * @param onHoldToUpdateIdList 待修改的停缓发集合
     * @param onHoldToDeleteIdList 待删除的停缓发集合
     * @param isSave               是否保存标识
     * @return 人员薪资档案停缓发结果集
     */
    private Map<String, Object> validateSalary(List<DynamicObject> salaryFileOnHoldList, DynamicObjectCollection errorCol, List<Long> onHoldToUpdateIdList, List<Long> onHoldToDeleteIdList, boolean isSave) {
        // Unlike validateCalPerson, there is no checked flag and no deletion here: every row at or
        // below STATUS_RELEASE is counted and checked. Each row's salaryfileonhold must parse as a
        // long.
        LOGGER.info("starting validating salary file");
        long startTime = System.currentTimeMillis();
        Map<String, Object> validateResultMap = new HashMap<>(16);
        Integer failCount = 0;
        Integer totalCount = 0;
        int salaryFileOnHoldListSize = salaryFileOnHoldList.size();
        Set<String> errorMsgSet = new HashSet<>(16);
        List<Long> salaryIdList = new ArrayList<>(salaryFileOnHoldListSize);
        List<Long> onHoldIdList = new ArrayList<>(salaryFileOnHoldListSize);
        Set<Long> employeeIdSet = new HashSet<>(salaryFileOnHoldListSize);

        for (DynamicObject salaryFileOnHold : salaryFileOnHoldList) {
            employeeIdSet.add(salaryFileOnHold.getLong("salaryfileinfo.employee.id"));
            salaryIdList.add(salaryFileOnHold.getLong("salaryfileinfo.id"));
            onHoldIdList.add(Long.valueOf(salaryFileOnHold.getString("salaryfileonhold")));
        }

        List<DynamicObject> correctSalaryOnHoldList = new ArrayList<>(salaryFileOnHoldListSize);

        // 获取已经停缓发的人员薪资档案
        Map<String, List<DynamicObject>> onHoldSalaryMap = OnHoldBillHelper.queryOnHoldedSalaryMap(salaryIdList);
        Map<String, DynamicObject> onHoldIdRefIdMap = OnHoldBillHelper.queryOnHoldIdRefObjByIdList(onHoldIdList);
        // 获取人员对应的薪资档案列表
        Map<String, List<DynamicObject>> personRefSalaryListMap = OnHoldBillHelper.queryPersonRefSalaryListAssembleData(employeeIdSet);


        // Checks run in a fixed order and the first failure ends the row, so each row adds at most
        // one to failCount. Order matters: validateSalaryOnHoldStatus skips rows without a start
        // date and leaves them to validateSalaryDateIsNull.
        for (DynamicObject pageSalaryOnHold : salaryFileOnHoldList) {
            LOGGER.info("校验薪资档案 validateSalary， pageSalaryOnHoldStartDate = {}, pageSalaryOnHoldEndDate = {}", pageSalaryOnHold.getDate("startdate"), pageSalaryOnHold.getDate("enddate"));
            boolean isCorrectFlag = true;
            int seq = pageSalaryOnHold.getInt("seq");
            int salaryFileStatus = pageSalaryOnHold.getInt("salaryfilestatus");
            String onHoldId = pageSalaryOnHold.getString("salaryfileonhold");
            // The stored bill found by the row's id decides at the end whether the row becomes an
            // update or an insert.
            DynamicObject onHoldDb = onHoldIdRefIdMap.get(onHoldId);
            // 跳过状态超过解薪的管控，不保存
            if (salaryFileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode())  {
                continue;
            }
            totalCount += 1;

            // 已经存在错误集合中的不需要校验
            if (errorCol.indexOf(pageSalaryOnHold) >= 0) {
                failCount += 1;
                continue;
            }

            // 校验并修改已存在的停缓发
            boolean isOnHold = this.validateSalaryOnHoldStatus(pageSalaryOnHold, errorMsgSet, onHoldSalaryMap, onHoldToUpdateIdList, isSave);
            if (isOnHold) {
                isCorrectFlag = false;
                failCount += 1;
                // 校验失败时，从待修改集合中移除该行的停缓发Id
                String pageOnHoldId = pageSalaryOnHold.getString("salaryfileonhold");
                if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                    // remove gets a Long, so List.remove(Object) drops the first equal id; passing
                    // an int would call remove(index) instead. This undoes any id that
                    // validateSalaryOnHoldStatus queued for this row.
                    onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
                }
                continue;
            }

            // 校验必录字段是否有值
            boolean isNull = this.validateSalaryDateIsNull(pageSalaryOnHold, errorMsgSet, seq, isSave, personRefSalaryListMap);
            if (isNull) {
                isCorrectFlag = false;
                failCount += 1;
                // 校验失败时，从待修改集合中移除该行的停缓发Id
                String pageOnHoldId = pageSalaryOnHold.getString("salaryfileonhold");
                if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                    onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
                }
                continue;
            }

            // 校验计划解薪时间
            boolean isEarly = this.validateSalaryStartDateEarlyReleaseDate(pageSalaryOnHold, errorMsgSet, seq, isSave);
            if (isEarly) {
                isCorrectFlag = false;
                failCount += 1;
                // 校验失败时，从待修改集合中移除该行的停缓发Id
                String pageOnHoldId = pageSalaryOnHold.getString("salaryfileonhold");
                if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                    onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
                }
                continue;
            }

            // 校验停缓发开始日期不能超过人员薪资档案的有效期
            boolean isOver = this.validateSalaryDateIsOver(pageSalaryOnHold, errorMsgSet);
            if (isOver) {
                isCorrectFlag = false;
                failCount += 1;
                // 校验失败时，从待修改集合中移除该行的停缓发Id
                String pageOnHoldId = pageSalaryOnHold.getString("salaryfileonhold");
                if (SWCStringUtils.isNotEmpty(pageOnHoldId)) {
                    onHoldToUpdateIdList.remove(Long.valueOf(pageOnHoldId));
                }
                continue;
            }


            if (isCorrectFlag) {
                // 存在停缓发并且不是取消操作，则是修改。否则，是新增
                if (onHoldId != null && onHoldDb != null) {
                    // A row whose stored bill was found becomes an update. Any other row,
                    // including one with id "0", becomes a new bill.
                    onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                } else {
                    correctSalaryOnHoldList.add(pageSalaryOnHold);
                }
            }
        }
        validateResultMap.put("errorMsgSet", errorMsgSet);
        validateResultMap.put("failCount", failCount);
        validateResultMap.put("totalCount", totalCount);
        validateResultMap.put("correctSalaryOnHoldList", correctSalaryOnHoldList);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("[finish saving] finish validating salary file total time:%s(ms)", (endTime - startTime)));
        return validateResultMap;
    }

    /**
     * Skips rows missing either date. A release date equal to the start date also fails, because
     * the test is <=. index is the row's seq and fills in the row number in the message.
     */
    private boolean validateSalaryStartDateEarlyReleaseDate(DynamicObject salaryOnoldInfoMap, Set<String> errorMsgSet, int index, boolean isSave) {
        boolean isEarly = false;
        Date releaseDate = salaryOnoldInfoMap.getDate("salaryreleasedate");
        Date startDate = salaryOnoldInfoMap.getDate("salaryonholdstartdate");
        if (releaseDate == null || startDate == null) {
            return isEarly;
        }
        // 解薪日期不晚于停缓发开始日期，不允许保存
        if (releaseDate.getTime() <= startDate.getTime()) {
            // 人员薪资档案的第{0}行数据：计划解薪日期应晚于停缓发开始日期，请填写有效的计划解薪日期。
            String errorMsgNew = MessageFormat.format(ResManager.loadKDString("人员薪资档案的第{0}行数据：计划解薪日期应晚于停缓发开始日期，请填写有效的计划解薪日期。",
                    "OnHoldBillService_32", SWC_HSAS_BUSINESS), index);
            errorMsgSet.add(errorMsgNew);
            isEarly = true;
        }
        return isEarly;

    }

    /**
     * 校验必填字段：停缓发开始日期和是否允许计算。
     *
     * @param pageSalaryOnHold       人员薪资档案停缓发Map
     * @param errorMsgSet            错误信息Set
     * @param index                  行号
     * @param isSave                 是否保存
     * @param personRefSalaryListMap 人员对应的薪资档案列表
     * @return true-存在错误，false-不存在错误
     */
    private boolean validateSalaryDateIsNull(DynamicObject pageSalaryOnHold, Set<String> errorMsgSet, int index, boolean isSave, Map<String, List<DynamicObject>> personRefSalaryListMap) {

        // The person name comes from the first salary file listed for the person, and stays empty
        // if none was found. Start date is tested as a string and isallowcal separately: one
        // message covers both missing, another each one alone, with save or submit wording.
        boolean isNull = false;
        String salaryfileNumber = pageSalaryOnHold.getString("salaryfileinfo.number");
        Long personId = pageSalaryOnHold.getLong("salaryfileinfo.employee.id");
        String personName = "";
        List<DynamicObject> salaryFileList = personRefSalaryListMap.get(String.valueOf(personId));
        if (salaryFileList != null && salaryFileList.size() > 0) {
            DynamicObject salaryFileObj = salaryFileList.get(0);
            personName = salaryFileObj.getString("employee.person.name");
        }
        String personNo = pageSalaryOnHold.getString("salaryfileinfo.employee.empnumber");
        String cacheStartDateStr = pageSalaryOnHold.getString("salaryonholdstartdate");
        String isAllowCal = pageSalaryOnHold.getString("salaryisallowcal");
        StringBuilder errorBuilder = new StringBuilder();
        // 开始时间为空
        if (SWCStringUtils.isEmpty(cacheStartDateStr)) {
            // 是否允许计算为空
            if (SWCStringUtils.isEmpty(isAllowCal)) {
                if (isSave) {
                    // {0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期和是否允许计算为空，无法保存。
                    errorBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期和是否允许计算为空，无法保存。",
                            "OnHoldBillService_34", SWC_HSAS_BUSINESS), personName, personNo, salaryfileNumber, index));
                } else {
                    // {0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期和是否允许计算为空，无法提交并生效。
                    errorBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期和是否允许计算为空，无法提交并生效。",
                            "OnHoldBillService_35", SWC_HSAS_BUSINESS), personName, personNo, salaryfileNumber, index));
                }
                isNull = true;
            } else {
                if (isSave) {
                    // {0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期为空，无法保存。
                    errorBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期为空，无法保存。",
                            "OnHoldBillService_30", SWC_HSAS_BUSINESS), personName, personNo, salaryfileNumber, index));
                } else {
                    // {0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期为空，无法提交并生效。
                    errorBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行停缓发开始日期为空，无法提交并生效。",
                            "OnHoldBillService_30", SWC_HSAS_BUSINESS), personName, personNo, salaryfileNumber, index));
                }
                isNull = true;
            }
            errorMsgSet.add(errorBuilder.toString());
        } else {
            // 是否允许计算为空
            if (SWCStringUtils.isEmpty(isAllowCal)) {
                if (isSave) {
                    // {0}（{1}）：人员薪资档案{2}第{3}行是否允许计算为空，无法保存。
                    errorBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行是否允许计算为空，无法保存。",
                            "OnHoldBillService_36", SWC_HSAS_BUSINESS), personName, personNo, salaryfileNumber, index));
                } else {
                    // {0}（{1}）：人员薪资档案{2}第{3}行是否允许计算为空，无法提交并生效。
                    errorBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：人员薪资档案{2}第{3}行是否允许计算为空，无法提交并生效。",
                            "OnHoldBillService_37", SWC_HSAS_BUSINESS), personName, personNo, salaryfileNumber, index));
                }
                isNull = true;
                errorMsgSet.add(errorBuilder.toString());
            }
        }
        return isNull;
    }

    /**
     * 校验人员薪资档案所属有效期。
     *
     * @param pageSalaryOnHold 当前保存操作的人员薪资档案停缓发
     * @param errorMsgSet      错误消息集合
     * @return true-存在错误，false-不存在错误
     */
    private boolean validateSalaryDateIsOver(DynamicObject pageSalaryOnHold, Set<String> errorMsgSet) {
        // The start date must lie within the salary file's bsed to bsled range. Both ends are
        // inclusive, because after and before are strict. A null start date is left to
        // validateSalaryDateIsNull.
        boolean isOver = false;
        Date pageStartDate = pageSalaryOnHold.getDate("salaryonholdstartdate");
        // 开始时间为空，不做校验
        if (pageStartDate == null) {
            return isOver;
        }
        Date salaryBred = pageSalaryOnHold.getDate("salaryfileinfo.bsed");
        Date salaryBrled = pageSalaryOnHold.getDate("salaryfileinfo.bsled");
        if (pageStartDate.after(salaryBrled) || pageStartDate.before(salaryBred)) {
            isOver = true;
            String salaryfileNumber = pageSalaryOnHold.getString("salaryfileinfo.number");
            errorMsgSet.add(MessageFormat.format(ResManager.loadKDString("人员薪资档案编号{0}有效期为{1}~{2}，请选择有效区间进行停缓发。", "OnHoldDetailService_6",
                            SWC_HSAS_BUSINESS), salaryfileNumber, SWCDateTimeUtils.format(salaryBred, "yyyy/MM/dd"),
                    SWCDateTimeUtils.format(salaryBrled, "yyyy/MM/dd")));
        }
        return isOver;
    }

    /**
     * 校验人员薪资档案管控时间是否包含了计薪管控时间段。
     *
     * @param pageSalaryOnHold 当前保存操作的人员薪资档案停缓发
     * @param errorMsgSet      错误消息集合
     * @param calPersonList    数据库中的计薪人员管控集合
     * @return true-存在错误，false-不存在错误
     */
    private boolean validateSalaryIsContainsCaltable(DynamicObject pageSalaryOnHold, Set<String> errorMsgSet, List<DynamicObject> calPersonList) {
        // Compares the row's period with each calculation task period, all cut to day start. An
        // overlap is allowed only when start and end days are both identical, so the row must
        // cover the whole task period. The first conflict adds one message and stops the loop.
        boolean isContain = false;
        if (calPersonList == null || calPersonList.isEmpty()) {
            return isContain;
        }
        Date pageStartDate = pageSalaryOnHold.getDate("startdate");
        // 开始时间为空，不做校验
        if (pageStartDate == null) {
            return isContain;
        }
        Date pageEnddate = pageSalaryOnHold.getDate("enddate");
        pageStartDate = SWCDateTimeUtils.getDayDate(pageStartDate);
        pageEnddate = SWCDateTimeUtils.getDayDate(pageEnddate);
        LOGGER.info("校验薪资档案 validateSalaryIsContainsCaltable， pageStartDate = {}, pageEnddate = {}", pageStartDate, pageEnddate);
        for (DynamicObject calPerson : calPersonList) {
            Date startDate = calPerson.getDate("caltask.STARTDATE");
            Date endDate = calPerson.getDate("caltask.ENDDATE");
            if (startDate == null || endDate == null) {
                continue;
            }
            Date caltaskStartDate = SWCDateTimeUtils.getDayDate(startDate);
            Date caltaskEndDate = SWCDateTimeUtils.getDayDate(endDate);
            LOGGER.info("校验薪资档案 validateSalaryIsContainsCaltable， caltaskStartDate = {}, caltaskEndDate = {}", caltaskStartDate, caltaskEndDate);
            // 第一个开始时间晚于第二个结束日期，或者第一个结束时间早于第二个开始时间，不存在管控冲突
            if (pageStartDate.after(caltaskEndDate) || pageEnddate != null && pageEnddate.before(caltaskStartDate)) {
                continue;
            }
            // 开始和结束日期均相等，则不冲突
            if (SWCDateTimeUtils.format(caltaskStartDate, "yyyy/MM/dd").equals(SWCDateTimeUtils.format(pageStartDate, "yyyy/MM/dd"))
            && SWCDateTimeUtils.format(caltaskEndDate, "yyyy/MM/dd").equals(SWCDateTimeUtils.format(pageEnddate, "yyyy/MM/dd"))) {
                continue;
            }

            isContain = true;
            String salaryfileNumber = pageSalaryOnHold.getString("salaryfileinfo.number");
            // 人员薪资档案编号{0}需选择完整的薪资起止日期({1}~{2})为人员薪资档案的停缓发区间。
            String errorMsg = MessageFormat.format(ResManager.loadKDString("人员薪资档案编号{0}需选择完整的薪资起止日期({1}~{2})为人员薪资档案的停缓发区间。",
                    "OnHoldDetailService_7",
                    SWC_HSAS_BUSINESS), salaryfileNumber, SWCDateTimeUtils.format(caltaskStartDate, "yyyy/MM/dd"), SWCDateTimeUtils.format(caltaskEndDate, "yyyy/MM/dd"));
            errorMsgSet.add(errorMsg);
            break;
        }
        return isContain;
    }


    /**
     * 校验人员薪资档案停缓发是否已存在未解薪的数据。
     *
     * @param pageSalaryOnHold     人员薪资档案停缓发数据对象
     * @param errorMsgSet          错误消息集合
     * @param onHoldSalaryMap      已经停缓发的人员薪资档案集合
     * @param onHoldToUpdateIdList 要修改停缓发Id集合
     * @param isSave               是否保存标识
     * @return true-存在错误，false-不存在错误
     */
    private boolean validateSalaryOnHoldStatus(DynamicObject pageSalaryOnHold, Set<String> errorMsgSet, Map<String, List<DynamicObject>> onHoldSalaryMap, List<Long> onHoldToUpdateIdList, boolean isSave) {
        // Makes two passes over the salary file's existing bills. The first looks only at bills
        // with isallowcal set: the row's own bill in STATUS_SAVE or STATUS_RELEASE is queued for
        // update, and any other bill means the row is not just editing itself. If only the row's
        // own bill was seen, the row passes.
        boolean isOnHold = false;
        Date pageStartDate = pageSalaryOnHold.getDate("salaryonholdstartdate");
        // 开始时间为空，不做校验
        if (pageStartDate == null) {
            return isOnHold;
        }
        String salaryFileId = pageSalaryOnHold.getString("salaryfileinfo.id");
        List<DynamicObject> onHoldSalaryObjList = onHoldSalaryMap.get(salaryFileId);
        if (onHoldSalaryObjList == null || onHoldSalaryObjList.size() == 0) {
            return isOnHold;
        }
        String pageOnHoldId = pageSalaryOnHold.getString("salaryfileonhold");
        // 若已存在的停缓发只有当前行自身，则直接修改，否则继续校验
        boolean isUpdate = true;
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            String isAllowCal = onHoldSalaryObj.getString("isallowcal");
            // Bills without isallowcal are ignored in this pass, so they are neither queued for
            // update nor a cause for the second pass.
            if (SWCStringUtils.isEmpty(isAllowCal)) {
                continue;
            }
            String onHoldId = onHoldSalaryObj.getString("id");
            if (SWCStringUtils.equals(pageOnHoldId, onHoldId)) {
                int onHoldStatus = onHoldSalaryObj.getInt("status");
                if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                    onHoldToUpdateIdList.add(Long.valueOf(onHoldId));
                }
            } else {
                isUpdate = false;
            }
        }
        if (isUpdate) {
            return isOnHold;
        }

        // Second pass: any other bill that has a start date and is in STATUS_SAVE, STATUS_ONHOLD,
        // STATUS_STOPPAY or STATUS_TOPAY blocks the row. Example: the row's own saved bill plus
        // another bill in STATUS_ONHOLD gives an error, and validateSalary then removes the id
        // queued in the first pass.
        boolean isExit = false;
        for (DynamicObject onHoldSalaryObj : onHoldSalaryObjList) {
            Date startDate = onHoldSalaryObj.getDate("startdate");
            if (startDate == null) {
                continue;
            }
            String onHoldId = onHoldSalaryObj.getString("id");
            // 页面的停缓发id能匹配上，则跳过
            if (SWCStringUtils.equals(pageOnHoldId, onHoldId)) {
                continue;
            }
            int onHoldStatus = onHoldSalaryObj.getInt("status");
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_ONHOLD.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_STOPPAY.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_TOPAY.getCode() == onHoldStatus) {
                isExit = true;
                break;
            }
        }
        if (isExit) {
            // 已检测存在未解薪的数据，不允许再新增停缓发数据，请在原数据上做操作。
            String errorContent = ResManager.loadKDString("已检测存在未解薪的数据，不允许再新增停缓发数据，请在原数据上做操作。 ", "OnHoldBillService_33",
                    SWC_HSAS_BUSINESS);
            isOnHold = true;
            errorMsgSet.add(errorContent);
        }
        return isOnHold;
    }

    /**
     * 校验人员薪资档案停缓发是否存在时间交叉。
     *
     * @param salaryFileOnHoldList 保存的人员薪资档案停缓发
     * @param errorMsgSet          错误消息集合
     * @param isSave               是否保存标识
     * @return 已存在时间交叉的集合
     */
    private Set<String> validateSalaryDate(List<DynamicObject> salaryFileOnHoldList, Set<String> errorMsgSet, boolean isSave) {
        // Compares each pair of rows once, with j starting at i+1. It reports overlapping periods
        // of the same salary file number among checked rows that have a start date and a status at
        // or below STATUS_RELEASE. A null end date means open-ended, and the result holds the seq
        // of every row involved.
        Set<String> salaryIndexSet = new HashSet<>(salaryFileOnHoldList.size());
        for (int i = 0; i < salaryFileOnHoldList.size(); i++) {
            DynamicObject salaryOnHold = salaryFileOnHoldList.get(i);
            String salaryIndex = salaryOnHold.getString("seq");
            Date cacheStartDate = salaryOnHold.getDate("startdate");
            Date cacheEndDate = salaryOnHold.getDate("enddate");
            Boolean onHoldStatus = salaryOnHold.getBoolean("salaryonholdstatus");
            int salaryFileStatus = salaryOnHold.getInt("salaryfilestatus");
            String salaryfileNumber = salaryOnHold.getString("salaryfileinfo.number");
            if (!onHoldStatus || SWCObjectUtils.isEmpty(cacheStartDate) || salaryFileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }
            for (int j = i + 1; j < salaryFileOnHoldList.size(); j++) {
                DynamicObject salaryOnHoldInfo = salaryFileOnHoldList.get(j);
                Date startDate = salaryOnHoldInfo.getDate("startdate");
                Date endDate = salaryOnHoldInfo.getDate("enddate");
                Boolean status = salaryOnHoldInfo.getBoolean("salaryonholdstatus");
                int salaryStatus = salaryOnHoldInfo.getInt("salaryfilestatus");
                String salaryNumber = salaryOnHoldInfo.getString("salaryfileinfo.number");
                if (!status || SWCObjectUtils.isEmpty(startDate) || salaryStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()
                        || !salaryfileNumber.equals(salaryNumber)) {
                    continue;
                }
                // 不存在交集则跳过
                if (endDate != null && endDate.before(cacheStartDate) || cacheEndDate != null && startDate.after(cacheEndDate)) {
                    // Reached when the periods are disjoint. Example: for rows seq 1 and 2 of one
                    // file, row 2 ending before row 1 starts is skipped. If row 1 has no end date,
                    // any row 2 whose end is not before row 1's start overlaps.
                    continue;
                }
                // Adds one message per overlapping pair. Both seq values go into a set, so a row
                // involved in several overlaps appears once.
                StringBuilder errorBuilder = new StringBuilder();
                String index = String.valueOf(salaryOnHoldInfo.get("seq"));
                if (isSave) {
                    // 人员薪资档案第{0}和第{1}行停缓发区间重叠，无法保存。
                    errorBuilder.append(MessageFormat.format(ResManager.loadKDString("人员薪资档案第{0}和第{1}行停缓发区间重叠，无法保存。",
                            "OnHoldDetailService_10", SWC_HSAS_BUSINESS), salaryIndex, index));
                } else {
                    // 人员薪资档案第{0}和第{1}行停缓发区间重叠，无法提交。
                    errorBuilder.append(MessageFormat.format(ResManager.loadKDString("人员薪资档案第{0}和第{1}行停缓发区间重叠，无法提交。",
                            "OnHoldDetailService_11", SWC_HSAS_BUSINESS), salaryIndex, index));
                }
                errorMsgSet.add(errorBuilder.toString());
                salaryIndexSet.add(salaryIndex);
                salaryIndexSet.add(index);
            }
        }
        return salaryIndexSet;
    }


}
