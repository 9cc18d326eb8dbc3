/*
 * Holds the shared logic behind on-hold bills for payroll: warning text for rows not yet held,
 * bill status from the release date, and date checks between holds keyed by calculation result and
 * holds keyed by salary file. On submit it gathers the saved bills by hold type and passes them to
 * OnHoldBillHelper, which writes the hold records and updates calculation results, pay details and
 * allotment details. It also formats amounts to the precision of the net salary item and stores
 * list-page uploads as attachments. It turns operation keys into localized result messages shown
 * on a form view. Every method is static, and no state is shared apart from the logger and the app
 * and page caches the methods read.
 */
package kd.swc.hsas.business.onhold.helper;

import com.alibaba.fastjson.JSONArray;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.fs.util.StringUtils;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 停缓发单据公共服务类
 */
public class OnHoldDetailHelper {

    /**
     * Resource project key passed to every ResManager.loadKDString call here, so all localized
     * texts resolve from the same resource bundle.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    private static final Log LOGGER = LogFactory.getLog(OnHoldDetailHelper.class);

    /**
     * 保存前汇总未停缓发记录的提示信息
     */
    public static String getTipMsgBeforeSave(DynamicObjectCollection caltableEntity) {
        // Each row that is not held adds one line ending in "\r\n". If every row is held, or the
        // collection is empty, the result is an empty string.
        StringBuilder tipBuilder = new StringBuilder();
        for (DynamicObject onHold : caltableEntity) {
            DataEntityPropertyCollection properties = onHold.getDataEntityType().getProperties();
            // The row's entity type tells which entry the row comes from. A type that has a
            // caltableinfo property reports its calculation task number, and any other type
            // reports its salary file number. For example, an unheld calculation row for task T01
            // adds one line naming T01.
            if (properties.containsKey("caltableinfo")) {
                boolean onholdStatus = onHold.getBoolean("caltableonholdstatus");
                if (!onholdStatus) {
                    String caltaskNumber = onHold.getString("caltableinfo.caltask.number");
                    tipBuilder.append(String.format(ResManager.loadKDString("核算任务(%s)未停缓发。", "OnHoldDetailHelper_0", SWC_HSAS_BUSINESS, new Object[0]), caltaskNumber));
                    tipBuilder.append("\r\n");
                }
            } else {
                boolean onholdStatus = onHold.getBoolean("salaryonholdstatus");
                if (!onholdStatus) {
                    String salaryfileNumber = onHold.getString("salaryfileinfo.number");
                    tipBuilder.append(String.format(ResManager.loadKDString("薪资档案编号(%s)未停缓发。", "OnHoldDetailHelper_1", SWC_HSAS_BUSINESS, new Object[0]), salaryfileNumber));
                    tipBuilder.append("\r\n");
                }
            }
        }
        return tipBuilder.toString();
    }

    /**
     * 发放日期早于当前时间时，停缓发状态置为待发放，否则置为停缓发；同时更新修改时间和修改人
     *
     * @param onHoldCollection ：待修改状态的停缓发单据集合
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection modifyOnHoldStatus(DynamicObjectCollection onHoldCollection) {
        // One timestamp is taken for the whole batch, so every bill is compared against the same
        // instant and gets an identical modifytime.
        Date currentDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // 修改停缓发状态
        for (DynamicObject onholdBill : onHoldCollection) {
            Date releasedate = onholdBill.getDate("releasedate");

            // The comparison is strict. A release date of yesterday gives the to-pay status, while
            // a missing release date, or one equal to or after now, gives the on-hold status.
            if (!SWCObjectUtils.isEmpty(releasedate) && releasedate.before(currentDate)) {
                onholdBill.set("status", OnHoldStatusEnum.STATUS_TOPAY.getCode());
            } else {
                onholdBill.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            }
            onholdBill.set("modifytime", currentDate);
            onholdBill.set("modifier", userId);
        }
        // The same collection is returned, changed in place. Nothing is saved here, so the caller
        // must persist it.
        return onHoldCollection;
    }

    /**
     * 停缓发提交时同步更新关联数据：
     * 1.按薪资档案停缓发的，写入停缓发档案并更新对应的核算结果、发放明细、分摊明细
     * 2.按核算结果停缓发的，更新核算结果、发放明细、分摊明细
     *
     * @param savedOnHoldArr
     * @param isSave， false- 提交 true-直接保存（不做同步）
     */
    public static void updateRelevanceOnHoldStatus(Object[] savedOnHoldArr, boolean isSave) {

        // Every collection is sized for the case where all saved bills fall into it.
        int savedSize = savedOnHoldArr.length;
        Set<Long> calTableIdSet = new HashSet<>(savedSize);
        Set<Long> salaryFileIdSet = new HashSet<>(savedSize);
        Map<Long, Date> cacheOnHoldBillMap = new HashMap<>(savedSize);
        Map<Long, Date> cacheSalaryFileMap = new HashMap<>(savedSize);
        List<DynamicObject> salaryOnHoldList = new ArrayList<>(savedSize);

        // Entries that are not DynamicObject instances are ignored without notice.
        for (Object object : savedOnHoldArr) {
            if (object instanceof DynamicObject) {
                DynamicObject onHold = (DynamicObject) object;
                Long caltableId = onHold.getLong("caltableid");
                // 核算结果id不为空加入集合
                if (caltableId.longValue() != 0L) {
                    calTableIdSet.add(caltableId);
                    // The map is keyed by result id. If two bills share the same result, the later
                    // bill's start date replaces the earlier one.
                    cacheOnHoldBillMap.put(caltableId, onHold.getDate("startdate"));
                } else {
                    salaryOnHoldList.add(onHold);
                    // The id stays 0 when salaryfile is neither an object nor a string, for
                    // example when it is null. In that case 0 is added to the set and used as a
                    // map key.
                    Long salaryFileId = 0L;
                    // 薪资档案可能为对象，也可能为文本形式的id
                    Object salaryFileObj = onHold.get("salaryfile");
                    if (salaryFileObj instanceof DynamicObject) {
                        salaryFileId = onHold.getLong("salaryfile.id");
                    } else if (salaryFileObj instanceof String) {
                        // Text that is not a whole number makes parseLong throw
                        // NumberFormatException, which stops the whole method.
                        salaryFileId = Long.parseLong((String) salaryFileObj);
                    }
                    salaryFileIdSet.add(salaryFileId);
                    cacheSalaryFileMap.put(salaryFileId, onHold.getDate("startdate"));
                }
            }
        }
        // When isSave is true, the method only collects values and returns without writing
        // anything.
        if (!isSave) {
            // 本次同步使用的操作时间和操作人
            Date currDate = new Date();
            Long currUserId = RequestContext.get().getCurrUserId();

            // Salary-file holds are written and propagated before result-based holds. Pay and
            // allotment details for salary-file holds are updated only when
            // updateCalTableBySalaryFile reports at least one affected calculation person.
            if (!salaryOnHoldList.isEmpty()) {

                // 写入薪资档案停缓发记录
                OnHoldBillHelper.insertOnHoldFile(currDate, currUserId, salaryOnHoldList.toArray(new DynamicObject[0]));
                // 根据薪资档案及其停缓发开始日期更新核算结果，返回受影响的核算人员
                Map<Long, String> calPersonOnHoldMap = OnHoldBillHelper.updateCalTableBySalaryFile(salaryFileIdSet, cacheSalaryFileMap);
                if (calPersonOnHoldMap != null && calPersonOnHoldMap.size() > 0) {
                    OnHoldBillHelper.updatePayDetailByCalPerson(currDate, currUserId, calPersonOnHoldMap);
                    OnHoldBillHelper.updateAllotDetailByCalPerson(currDate, currUserId, calPersonOnHoldMap);
                }
            }

            // Result-based holds update calculation results first, then pay details, then
            // allotment details, all with the same timestamp and user taken above.
            if (!calTableIdSet.isEmpty()) {
                // 更新存在关联的核算结果
                OnHoldBillHelper.updateCalTable(calTableIdSet, cacheOnHoldBillMap);
                // 更新发放明细
                OnHoldBillHelper.updatePayDetail(currDate, currUserId, calTableIdSet);
                // 更新分摊明细
                OnHoldBillHelper.updateAllotDetail(currDate, currUserId, calTableIdSet);
            }
        }
    }

    /**
     * 更新核算日期为停缓发的核算核算信息
     *
     * @param onHoldIdRefCalPersonObjMap
     * @param salaryOnHoldIdList
     */
    private static void updateOnHoldCalInfo(Map<String, DynamicObject> onHoldIdRefCalPersonObjMap, List<Long> salaryOnHoldIdList) {

        // An empty map returns at once, so no query or update is made.
        if (onHoldIdRefCalPersonObjMap.isEmpty()) {
            return;
        }
        int calPersonSize = onHoldIdRefCalPersonObjMap.size();

        Map<Long, Long> calPersonIdRefCalRuleVidMap = new HashMap<>(calPersonSize);
        List<Long> calTableIdList = new ArrayList<>(calPersonSize);
        Map<Long, Long> calPersonIdRefPayRollGroupVidMap = new HashMap<>(calPersonSize);

        for (DynamicObject calPersonObj : onHoldIdRefCalPersonObjMap.values()) {
            // The id is read as text and parsed, which throws NumberFormatException if the text is
            // not numeric.
            Long calPersonId = Long.valueOf(calPersonObj.getString("id"));
            long calRuleVid = calPersonObj.getLong("caltask.calrulev.id");
            Long calTableId = calPersonObj.getLong("calresultid");
            // 薪酬组版本id
            Long payRollGroupVid = calPersonObj.getLong("caltask.payrollgroupv.id");

            calPersonIdRefPayRollGroupVidMap.put(calPersonId, payRollGroupVid);
            calPersonIdRefCalRuleVidMap.put(calPersonId, calRuleVid);
            // 核算结果id为空跳过
            if (calTableId.intValue() != 0) {
                calTableIdList.add(calTableId);
            }
        }

        // 批量查询核算规则的实发数据项计算结果
        Map<String, String> calRuleNetSalaryItemInfoMap = OnHoldBillHelper.queryCalRuleIdRefNetSalaryItemInfoMap(calPersonIdRefCalRuleVidMap.values());
        // 更改核算日期在停缓发日期内的停缓发
        SWCDataServiceHelper onHoldBillService = new SWCDataServiceHelper("hsas_onholdbill");
        // This collects only the bills that matched a calculation person, so the single batch
        // update at the end leaves all other bills untouched.
        DynamicObjectCollection onHoldCol = new DynamicObjectCollection();
        // 查询停缓发集合
        DynamicObject[] salaryOnHoldArr = OnHoldBillHelper.queryOnHoldsByIds(salaryOnHoldIdList);
        // 批量查询核算结果
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = OnHoldBillHelper.queryCalTableIdRefCalTableObjMap(calTableIdList);
        // 批量查询薪酬组版本
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap = OnHoldBillHelper.queryPayRollGroupIdRefPayRollGroupObjMap(calPersonIdRefPayRollGroupVidMap.values());
        // 循环更新每个薪资档案对应的核算日期的核算信息
        for (DynamicObject onHoldObj : salaryOnHoldArr) {
            String onHoldId = onHoldObj.getString("id");

            // The map is keyed by the on-hold id as text, which is why the id is read with
            // getString. Bills with no matching person are skipped and not updated.
            DynamicObject calPersonObj = onHoldIdRefCalPersonObjMap.get(onHoldId);

            if (SWCObjectUtils.isEmpty(calPersonObj)) {
                continue;
            }
            // 根据核算结果id获取核算结果对象
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calPersonObj.getString("calresultid"));

            Long calPersonId = calPersonObj.getLong("id");
            // 薪酬组版本
            Long payRollGroupId = calPersonIdRefPayRollGroupVidMap.get(calPersonId);
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupId);

            // 更新核算结果id
            onHoldObj.set("caltableid", calPersonId);
            // 更新核算任务id
            onHoldObj.set("caltask", calPersonObj.getString("caltask.id"));

            // 更新实际工资项目
            Long calRuleVid = calPersonIdRefCalRuleVidMap.get(calPersonId);
            if (calRuleVid != null) {
                // Values in this map start with the salary item id, followed by "||". For example,
                // "1001||..." gives payoutitem "1001". A value with no "||" makes substring throw
                // StringIndexOutOfBoundsException.
                String netSalaryItemId = calRuleNetSalaryItemInfoMap.get(calRuleVid.toString());
                if (SWCStringUtils.isNotEmpty(netSalaryItemId)) {
                    onHoldObj.set("payoutitem", netSalaryItemId.substring(0, netSalaryItemId.indexOf("||")));
                }
            }

            // 更新实际金额币别
            Map<String, String> actualSalaryInfoMap = OnHoldBillHelper.getNetSalaryAmountInfo(calRuleVid, calRuleNetSalaryItemInfoMap, calTable, payRollGroup);
            onHoldObj.set("calamount", actualSalaryInfoMap.get("calAmount"));
            onHoldObj.set("calcurrency", actualSalaryInfoMap.get("calcurrency"));

            onHoldCol.add(onHoldObj);
        }

        // 批量更新
        onHoldBillService.update(onHoldCol.toArray(new DynamicObject[0]));
    }

    /**
     * 找出核算任务日期与薪资档案停缓发日期一致的核算人员，将其id加入calTableIdSet
     *
     * @param calTableIdSet
     * @param salaryFileIdList
     * @param salaryOnHoldList
     * @return Map ： 薪资档案停缓发id与匹配到的核算人员对象的map
     */
    public static Map<String, DynamicObject> addMoreCalPersonIdSet(Set<Long> calTableIdSet, List<Long> salaryFileIdList, List<DynamicObject> salaryOnHoldList) {

        // 1、查询核算人员集合 构建map， key为薪资档案，value为集合
        Map<String, List<DynamicObject>> salaryFileIdRefCalPersonListMap = OnHoldBillHelper.getSalaryFileIdRefCalPersonListMap(salaryFileIdList);
        // 2、循环遍历薪资档案对应的停缓发日期集合
        int onHoldSize = salaryOnHoldList.size();
        // calTableIdSet is also an output: each matching calculation person's id is added to the
        // caller's set.
        Map<String, DynamicObject> salaryFileOnHoldIdRefCalPersonMap = new HashMap<>(onHoldSize);
        for (DynamicObject salaryFileOnHold : salaryOnHoldList) {
            // 2.1、取出核算人员集合
            Object salaryFileIdObj = salaryFileOnHold.get("salaryfile");
            // A salaryfile value of any other type leaves the key empty. The hold is then skipped
            // unless the map happens to hold a list under that key.
            String salaryFileId = "";
            if (salaryFileIdObj instanceof DynamicObject) {
                salaryFileId = ((DynamicObject) salaryFileIdObj).getString("id");
            } else if (salaryFileIdObj instanceof String) {
                salaryFileId = (String) salaryFileIdObj;
            }
            List<DynamicObject> calPersonList = salaryFileIdRefCalPersonListMap.get(salaryFileId);

            if (calPersonList == null || calPersonList.isEmpty()) {
                continue;
            }
            // 2.2、取出停缓发时间
            Date onHoldStartDate = SWCDateTimeUtils.getDayDate(salaryFileOnHold.getDate("startdate"));
            Date onHoldEndDate = SWCDateTimeUtils.getDayDate(salaryFileOnHold.getDate("enddate"));
            // 2.3、循环遍历，找到核算任务日期等于停缓发日期的核算人员
            for (DynamicObject calPersonObj : calPersonList) {
                Date startDate = calPersonObj.getDate("caltask.STARTDATE");
                Date endDate = calPersonObj.getDate("caltask.ENDDATE");
                // 核算任务开始日期或者结束日期为空跳过
                if (startDate == null || endDate == null) {
                    continue;
                }
                Date calTaskStartDate = SWCDateTimeUtils.getDayDate(startDate);
                Date calTaskEndDate = SWCDateTimeUtils.getDayDate(endDate);

                // 2.4、按天比较，开始和结束日期都相同才匹配
                if (calTaskStartDate.equals(onHoldStartDate) && onHoldEndDate.equals(calTaskEndDate)) {
                    // 2.5、加入核算人员id的集合
                    calTableIdSet.add(calPersonObj.getLong("id"));
                    // The map is keyed by the salary-file hold's id as text, the same key
                    // updateOnHoldCalInfo uses for its lookup.
                    salaryFileOnHoldIdRefCalPersonMap.put(salaryFileOnHold.getString("id"), calPersonObj);
                }
            }
        }
        return salaryFileOnHoldIdRefCalPersonMap;
    }

    public static int[] integerListToArray(List<Integer> delIndexList) {
        // Each Integer is unboxed while copying, so a null element throws NullPointerException. An
        // empty list gives an empty array.
        int[] delIndexArr = new int[delIndexList.size()];
        for (int i = 0; i < delIndexList.size(); i++) {
            Integer index = delIndexList.get(i);
            delIndexArr[i] = index;
        }
        return delIndexArr;
    }

    /**
     * 从缓存获取数据集合
     *
     * @return 缓存的待删除停缓发id集合，无缓存时返回空集合
     */
    public static JSONArray getCacheDelOnHoldIdArr(String pageId) {
        // The app cache region holds one JSON array of ids to delete for each page id.
        ISWCAppCache appCache = SWCAppCache.get("delonholdId_appcache");
        JSONArray delOnHoldIdArr = appCache.get(pageId, JSONArray.class);
        if (delOnHoldIdArr == null) {
            // On a cache miss an empty array is returned and not written back, so the caller must
            // store any changes itself.
            delOnHoldIdArr = new JSONArray(10);
        }
        return delOnHoldIdArr;
    }

    /**
     * 根据操作key查询操作按钮的国际化语言集合
     *
     * @param operateKey
     * @return Map<String,String>
     */
    public static Map<String, String> getDetailContentByOperateKey(String operateKey) {

        // Result keys are the operation key plus a suffix. For example, "donothing_save" gives
        // "donothing_save_message", "donothing_save_operateName" and
        // "donothing_save_operateSuccessTip".
        Map<String, String> contentMap = new HashMap<>();
        String message = "";
        String operateName = "";
        String operateSuccessTip = "";
        // Only four keys are recognized, and both delete keys get identical texts. An unknown key
        // falls to the default branch, leaving all three values as empty strings, and a null key
        // makes the switch throw NullPointerException.
        switch (operateKey) {
            case "caltable_deleteentry":
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。", "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0]);
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3", SWC_HSAS_BUSINESS, new Object[0]);
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4", SWC_HSAS_BUSINESS, new Object[0]);
                break;
            case "salaryfile_deleteentry":
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。", "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0]);
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3", SWC_HSAS_BUSINESS, new Object[0]);
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4", SWC_HSAS_BUSINESS, new Object[0]);
                break;
            case "donothing_save":
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。", "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0]);
                operateName = ResManager.loadKDString("保存停缓发", "OnHoldDetailHelper_5", SWC_HSAS_BUSINESS, new Object[0]);
                operateSuccessTip = ResManager.loadKDString("保存成功", "OnHoldDetailHelper_6", SWC_HSAS_BUSINESS, new Object[0]);
                break;
            case "donothing_formsubmit":
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。", "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0]);
                operateName = ResManager.loadKDString("生效停缓发", "OnHoldDetailHelper_7", SWC_HSAS_BUSINESS, new Object[0]);
                operateSuccessTip = ResManager.loadKDString("生效成功", "OnHoldDetailHelper_8", SWC_HSAS_BUSINESS, new Object[0]);
                break;
            default:
                break;
        }
        contentMap.put(operateKey + "_message", message);
        contentMap.put(operateKey + "_operateName", operateName);
        contentMap.put(operateKey + "_operateSuccessTip", operateSuccessTip);
        return contentMap;
    }

    /**
     * 根据跟操作类型显示响应的提示信息
     *
     * @param total        ： 操作前的所有记录，包含操作成功和失败
     * @param errorMsgList ：可操作失败的记录
     * @param operateKey   ：操作标识key
     * @param view
     */
    public static void showDetailResultMsg(int total, List<String> errorMsgList, String operateKey, IFormView view) {
        Map<String, String> contentByOperateKey = getDetailContentByOperateKey(operateKey);
        // This overload shows nothing on full success. Only failures produce a message.
        if (errorMsgList == null || errorMsgList.isEmpty()) {
            return;
        }
        // A single-record operation shows its one error directly as a notification instead of
        // opening the result form.
        if (total == 1) {
            view.showErrorNotification(errorMsgList.get(0));
        } else {
            int fail = errorMsgList.size();
            // Successes are the total minus the number of error messages. For example, total 5
            // with 2 messages gives "5, 3 succeeded, 2 failed" in the template.
            int success = (total - fail);
            String message = MessageFormat.format(contentByOperateKey.get(operateKey + "_message"), total, success, fail);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(contentByOperateKey.get(operateKey + "_operateName"), message, errorMsgList);
            view.showForm(parameters);
        }

    }

    /**
     * 根据跟操作类型显示响应的提示信息
     */
    public static void showDetailResultMsg(Map<String, Object> resultMap, String operateKey, IFormView view) {
        Map<String, String> contentByOperateKey = getDetailContentByOperateKey(operateKey);
        // resultMap must hold a Set<String> under errorMsgSet and Integers under successCount and
        // totalRecordCount, or the casts fail. A missing error set is treated as full success.
        Set<String> errorMsgSet = (Set<String>) resultMap.get("errorMsgSet");
        if (errorMsgSet == null) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
            return;
        }
        List<String> errorMsgList = new ArrayList<>(errorMsgSet);
        // 操作前的所有记录，包含操作成功和失败
        Integer successCount = (Integer) resultMap.get("successCount");
        Integer totalRecordCount = (Integer) resultMap.get("totalRecordCount");

        if (errorMsgList.isEmpty()) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
        } else {
            // One error on a one-record operation is shown as a plain notification and returns.
            // This is checked before the counts are used.
            if (errorMsgList.size() == 1 && totalRecordCount.intValue() == 1) {
                view.showErrorNotification(errorMsgList.get(0));
                return;
            }
            // The fail count comes from the two counts, not from the message list size, so the
            // numbers shown can differ from the number of messages listed. A missing count throws
            // NullPointerException on unboxing.
            int failCount = (totalRecordCount - successCount);
            String message = MessageFormat.format(contentByOperateKey.get(operateKey + "_message"), totalRecordCount, successCount, failCount);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(contentByOperateKey.get(operateKey + "_operateName"), message, errorMsgList);
            view.showForm(parameters);
        }
    }

    public static List<Long> changeToList(Object[] primaryKeyValues) {
        List<Long> pkIds = new ArrayList<>(primaryKeyValues.length);
        for (Object pkObj : primaryKeyValues) {
            // Only Long keys are kept. Integer, String or null keys are dropped without notice, so
            // the result can be shorter than the input.
            if (pkObj instanceof Long) {
                Long pkId = Long.valueOf(String.valueOf(pkObj));
                pkIds.add(pkId);
            }
        }
        return pkIds;
    }

    /**
     * 获取存放数据中心所有的精度值，id为Key
     *
     * @return 精度id与小数位数的map
     */
    public static Map<Long, Integer> getDataPrecisionMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // The filter array holds only null, so no condition is built here and the query is left
        // unrestricted.
        DynamicObject[] dys = helper.query("id,scale", new QFilter[] { null });

        Map<Long, Integer> map = new HashMap<>(dys.length);
        for (DynamicObject dynamicObject : dys) {
            // Keys are precision ids, and values are the scale, meaning the number of decimal
            // places.
            map.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return map;
    }

    /**
     * 获取指定薪酬项目的精度，薪酬项目id为Key, 精度对象作为Value
     *
     * @return Map
     */
    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Set<Long> salaryItemIdList) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        // The query uses Long ids, but the result map is keyed by id text. Callers therefore look
        // up precisions with string item ids, as getCalTableAmount and getCalPersonAmount do.
        QFilter isFilter = new QFilter("id", "in", salaryItemIdList);
        DynamicObject[] salaryItemArr = helper.query("id,dataprecision", new QFilter[] { isFilter });

        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = new HashMap<>(salaryItemArr.length);
        for (DynamicObject salaryItem : salaryItemArr) {
            // The value is the referenced precision object itself. Its scale field is read later
            // when amounts are formatted.
            salaryItemDataPrecisionInfoMap.put(salaryItem.getString("id"), salaryItem.getDynamicObject("dataprecision"));
        }
        return salaryItemDataPrecisionInfoMap;
    }

    /**
     * 查询停缓发单据下所有的上传文件链接
     *
     * @param selectedRowsId
     * @return List
     */
    public static List<String> getFileUrls(List<Long> selectedRowsId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", "in", selectedRowsId);
        // 查询字段
        String selectedProperties = "attachment";
        // queryOne returns a single bill, so only one bill's attachments are read even when
        // several ids are passed. If no bill is found, the list is empty.
        DynamicObject onHoldBill = helper.queryOne(selectedProperties, new QFilter[] { qFilter });
        List<String> urlList = new ArrayList<>(10);
        if (onHoldBill == null) {
            return urlList;
        }
        DynamicObjectCollection attachmentCol = onHoldBill.getDynamicObjectCollection("attachment");
        for (DynamicObject attachment : attachmentCol) {
            // Each attachment entry holds a reference under fbasedataid, and that referenced
            // record's url is collected.
            urlList.add(attachment.getDynamicObject("fbasedataid").getString("url"));
        }
        return urlList;
    }

    /**
     * 停缓发单据列表页面上传文件事件
     *
     * @param evt,view
     */
    public static void uploadFiles(UploadEvent evt, IListView view) {
        Object[] urls = evt.getUrls();
        int urlSize = urls.length;
        // With no uploaded URLs the method returns before loading the bill or touching the page
        // cache.
        if (urlSize == 0) {
            return;
        }
        DynamicObject[] saveAttObjArr = new DynamicObject[urlSize];
        int index = 0;
        // The bill comes from the list's focused row. If it cannot be loaded, the method returns
        // without saving and leaves the page cache in place.
        DynamicObject onHoldObj = BusinessDataServiceHelper.loadSingle(view.getFocusRowPkId(), "hsas_onholdbill");
        if (onHoldObj == null) {
            return;
        }
        DynamicObjectCollection attachmentCol = onHoldObj.getDynamicObjectCollection("attachment");
        List<AttachmentInfo> infos = new ArrayList<>(urlSize);
        SWCPageCache pageCache = new SWCPageCache(view);
        // The page cache must already hold a map keyed by file name, with size and uid for each
        // upload, or the lookup below fails on a null map.
        Map<String, Map<String, Object>> attacheInfoMap = pageCache.get("attacheInfoMap", Map.class);
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        ORM orm = ORM.create();
        // Ids for every URL are generated in one call. URLs that are skipped leave their ids
        // unused, while index advances only for handled files, so the saved array and the ids stay
        // packed from the start.
        long[] attachmentIds = orm.genLongIds(attObj.getDataEntityType(), urls.length);
        Long currUserId = RequestContext.get().getCurrUserId();
        for (Object urlObj : urls) {
            String url = String.valueOf(urlObj);
            // The file name is the last path segment. For example, ".../x/report.pdf" gives
            // "report.pdf", and its type becomes "pdf". A name without a dot uses the whole name
            // as its type.
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            Map<String, Object> attachInfo = attacheInfoMap.get(fileName);
            // Files with no cached size and uid are skipped and get no attachment or entry row.
            if (!MapUtils.isNotEmpty(attachInfo)) {
                continue;
            }
            Integer size = ((Integer) attachInfo.get("size"));
            String uid = (String) attachInfo.get("uid");

            Date currDate = new Date();
            attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");

            long attachmentId = attachmentIds[index];
            attObj.set("name", fileName);
            attObj.set("id", attachmentId);
            attObj.set("size", size);
            attObj.set("uid", uid);
            attObj.set("url", url);
            attObj.set("type", fileName.substring(fileName.lastIndexOf('.') + 1));
            attObj.set("creator", currUserId);
            attObj.set("createtime", currDate);
            attObj.set("modifytime", currDate);
            attObj.set("pageid", view.getPageId());
            attObj.set("tempfile", 1);
            attObj.set("filesource", 1);
            attObj.set("status", "B");
            attObj.set("enable", "1");

            AttachmentInfo info = attFileldObjToAttachmentInfo(attObj);
            info.setEntityNum("hsas_onholddetail");
            info.setDownloadUrl(url);
            // The preview URL is the download URL with "download.do" replaced by "preview.do". If
            // that text is absent, both URLs are the same.
            info.setPreviewUrl(info.getDownloadUrl().replace("download.do", "preview.do"));
            infos.add(info);
            saveAttObjArr[index++] = attObj;

            // A new attachment entry row on the bill points at the generated attachment id, which
            // links the bill to the attachment record saved below.
            DynamicObject attacheObj = attachmentCol.addNew();
            attacheObj.set("fbasedataid_id", attachmentId);
        }
        // 只保存实际生成的附件，跳过未找到附件信息的空位
        if (index > 0) {
            // The attachment records are saved first, trimmed to the handled count, then the bill
            // whose entries point at them, then the file-to-bill mapping for the same files.
            SaveServiceHelper.save(Arrays.copyOf(saveAttObjArr, index));
            SaveServiceHelper.save(new DynamicObject[] { onHoldObj });
            BillFileMappingWriter.syncWriteFileBillMapping(infos);
        }
        // The upload info is cleared from the page cache whenever the method gets this far, even
        // if no file was handled.
        pageCache.remove("attacheInfoMap");

    }

    /**
     * 将附件对象的信息填充到附件信息对象
     *
     * @param attObj
     * @return 单个AttachmentInfo
     */
    public static AttachmentInfo attFileldObjToAttachmentInfo(DynamicObject attObj) {
        // Only common attachment fields are copied. The entity number and the URLs are left for
        // the caller to set, as uploadFiles does.
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        Date today = new Date();

        attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
        // 公共字段
        attachmentInfo.setAttPkId(attObj.getLong("id"));// 附件ID
        attachmentInfo.setExt(attObj.getString("type"));// 后缀
        attachmentInfo.setFileName(attObj.getString("name"));// 文件名
        attachmentInfo.setFileSize(attObj.getLong("size"));// 文件大小
        attachmentInfo.setMark(attObj.getString("description"));// 描述
        attachmentInfo.setCreateTime(attObj.getDate("createtime"));
        // The creating user comes from the current request context, not from the object's creator
        // field. The modify time is the current time, not the object's modifytime.
        attachmentInfo.setCreateUserId(RequestContext.get().getUserId());
        attachmentInfo.setModifyTime(today);

        return attachmentInfo;
    }

    /**
     * 返回对上传的url进行编码
     *
     * @param url
     * @return encodedUrl
     */
    public static String getEncodedUrl(String url) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        try {
            // The whole string is form-encoded as one component, so "/" and ":" are escaped as
            // well. For example, "a b/c" becomes "a+b%2Fc". If encoding fails, the original text
            // is returned and the error is only logged.
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // 如果编码出错，也不编码
            LOGGER.error("附件上传地址编码出错：" + e.getMessage());
        }
        return url;
    }

    /**
     * 金额格式化
     */
    public static BigDecimal getScaleFormatValue(BigDecimal value, int scale) {
        if (value == null) {
            // A null value becomes zero at the requested scale. For example, with scale 2 it gives
            // 0.00.
            return BigDecimal.ZERO.setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        // Half-up rounding rounds ties away from zero. For example, 12.345 becomes 12.35, 12.344
        // becomes 12.34, and -12.345 becomes -12.35.
        return value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 获取停缓发导入模板核算金额数据
     *
     * @param salaryItemDataPrecisionInfoMap
     * @param calPersonInfo
     * @return 核算金额
     */
    public static String getCalTableAmount(Map<String, DynamicObject> salaryItemDataPrecisionInfoMap, LinkedHashMap calPersonInfo) {

        // The three values must be strings or the casts throw ClassCastException. The precision is
        // looked up by the payout item id text.
        String calPayoutItem = (String) calPersonInfo.get("payoutitem");
        String calAmount = (String) calPersonInfo.get("caltablecalamount");
        String calCurrencySign = (String) calPersonInfo.get("caltablecalcurrencySign");

        String calTableAmount = "";
        DynamicObject scaleObj = salaryItemDataPrecisionInfoMap.get(calPayoutItem);
        // An empty amount gives an empty result, whatever the precision or currency sign.
        if (!SWCStringUtils.isEmpty(calAmount)) {
            // 找不到该项目的精度，默认取2位精度
            int scale = 2;
            if (scaleObj != null) {
                scale = scaleObj.getInt("scale");
            }
            // A non-numeric amount throws NumberFormatException. For example, sign "$", amount
            // "1234.5" and scale 2 give "$1234.50", and a missing sign gives "1234.50".
            BigDecimal calAmountDecimal = new BigDecimal(calAmount);
            calAmountDecimal = getScaleFormatValue(calAmountDecimal, scale);
            calTableAmount = String.join("", calCurrencySign == null ? "" : calCurrencySign, calAmountDecimal.toPlainString());
        }
        return calTableAmount;
    }

    /**
     * 获取实发数据项id集合
     *
     * @param queryCalRuleNetSalaryIdMap
     * @return 实发数据项ID集合
     */
    public static Set<Long> getSalaryItemIdSet(Map<String, String> queryCalRuleNetSalaryIdMap) {

        Set<Long> salaryItemIdSet = new HashSet<>(16);
        for (Map.Entry<String, String> entry : queryCalRuleNetSalaryIdMap.entrySet()) {
            // Null values are skipped. Every other value must contain "||", or substring throws,
            // and its leading part must parse as a long.
            if (entry.getValue() == null) {
                continue;
            }
            String netSalaryItem = entry.getValue();
            // Only the text before the first "||" is used. For example, "2001||x" gives 2001, and
            // identical ids from different rules collapse in the set.
            Long salaryItemId = Long.valueOf(netSalaryItem.substring(0, netSalaryItem.indexOf("||")));

            salaryItemIdSet.add(salaryItemId);
        }
        return salaryItemIdSet;
    }

    /**
     * 计算停缓发金额
     *
     * @param actualSalaryInfoMap
     *            -实发金额 calAmount、币别符号 calcurrencySign
     * @param salaryItemDataPrecisionInfoMap
     * @param netSalaryId
     * @return 停缓发金额
     */
    public static String getCalPersonAmount(Map<String, String> actualSalaryInfoMap, Map<String, DynamicObject> salaryItemDataPrecisionInfoMap, String netSalaryId) {
        // 金额或实发项目为空时返回空串
        String calAmount = actualSalaryInfoMap.get("calAmount");
        // An empty amount or missing net salary item id gives an empty string before any precision
        // lookup.
        if (StringUtils.isEmpty(calAmount) || SWCStringUtils.isEmpty(netSalaryId)) {
            return "";
        }
        // 找不到该项目的精度，默认取2位精度
        int scale = 2;
        // The lookup is by item id text, matching the keys built by
        // getSalaryItemDataPrecisionInfoMap. Without an entry the scale stays 2.
        DynamicObject dataPrecision = salaryItemDataPrecisionInfoMap.get(netSalaryId);
        if (dataPrecision != null) {
            scale = dataPrecision.getInt("scale");
        }
        // 取精度后的金额，币别符号
        String calCurrencySign = actualSalaryInfoMap.get("calcurrencySign");
        // The sign is read from calcurrencySign. For example, "8000", scale 0 and a null sign give
        // "8000".
        BigDecimal calAmountDecimal = new BigDecimal(calAmount);
        calAmountDecimal = getScaleFormatValue(calAmountDecimal, scale);
        return String.join("", calCurrencySign == null ? "" : calCurrencySign, calAmountDecimal.toPlainString());
    }

    /**
     * 验证核算日期存在包含关系
     * 
     * @param onHoldObjMap
     * @param isSave
     * @param errorMsgSet
     * @return Map
     */
    public static Map<String, List<DynamicObject>> validateCalDateIsRepeate(Map<String, DynamicObjectCollection> onHoldObjMap, boolean isSave, Set<String> errorMsgSet) {

        // Input is keyed by caltableList for result-based holds and salaryfileList for salary-file
        // holds. The returned map uses the same two keys.
        DynamicObjectCollection calPersonOnHoldList = onHoldObjMap.get("caltableList");
        DynamicObjectCollection salaryFileOnHoldList = onHoldObjMap.get("salaryfileList");

        Map<String, List<DynamicObject>> validateResultMap = new HashMap<>(2);
        DynamicObjectCollection errorCalPersonList = new DynamicObjectCollection();
        DynamicObjectCollection errorSalaryFileList = new DynamicObjectCollection();

        // 如果任意一个为空时，默认返回空集合
        if (calPersonOnHoldList == null || calPersonOnHoldList.isEmpty() || salaryFileOnHoldList == null || salaryFileOnHoldList.isEmpty()) {
            validateResultMap.put("caltableList", errorCalPersonList);
            validateResultMap.put("salaryfileList", errorSalaryFileList);
            return validateResultMap;
        }

        // 二层嵌套，校验核算时间是否存在范围包含
        for (DynamicObject calPersonOnHoldObj : calPersonOnHoldList) {

            // The Boolean is unboxed in the check below, so a null status would throw
            // NullPointerException.
            Boolean calOnHoldStatus = calPersonOnHoldObj.getBoolean("caltableonholdstatus");
            // 这里是核算任务的状态而非停缓发单据的状态
            int calPersonStatus = calPersonOnHoldObj.getInt("caltablestatus");
            Date calTaskStartDate = calPersonOnHoldObj.getDate("caltablestartdate");
            Date calTaskEndDate = calPersonOnHoldObj.getDate("caltableenddate");

            // 未停缓发或状态大于已发布时不做校验，时间范围为空的也跳过
            if (!calOnHoldStatus || calPersonStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode() || calTaskStartDate == null || calTaskEndDate == null) {
                continue;
            }
            for (DynamicObject salaryOnHoldObj : salaryFileOnHoldList) {
                Boolean salaryFileOnHoldStatus = salaryOnHoldObj.getBoolean("salaryonholdstatus");
                int salaryFileStatus = salaryOnHoldObj.getInt("salaryfilestatus");
                Date salaryStartDate = salaryOnHoldObj.getDate("startdate");
                Date salaryEndDate = salaryOnHoldObj.getDate("enddate");

                // 未停缓发或状态大于已发布时不做校验，开始日期为空的也跳过
                if (!salaryFileOnHoldStatus || salaryFileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode() || salaryStartDate == null) {
                    continue;
                }

                // The period is contained, not merely overlapping: the task's first day must not
                // fall before the on-hold start, and the on-hold end, if any, must not fall before
                // the task's last day. For example, an on-hold from the 1st to the 31st matches a task
                // from the 5th to the 20th, but not a task from the 25th to the 5th of the next
                // month.
                if (!SWCDateTimeUtils.getDayDate(calTaskStartDate).before(salaryStartDate)
                        && (salaryEndDate == null || !salaryEndDate.before(SWCDateTimeUtils.getDayDate(calTaskEndDate)))) {

                    // 核算期间落在薪资档案停缓发期间内，记录重复项
                    errorCalPersonList.add(calPersonOnHoldObj);
                    // 方便提示的时候使用
                    errorSalaryFileList.add(salaryOnHoldObj);

                    String salaryfileNumber = salaryOnHoldObj.getString("salaryfileinfo.number");
                    String errorContent = "";
                    if (isSave) {
                        errorContent = ResManager.loadKDString("人员薪资档案编号{0}在{1}~{2}存在重复，无法保存。", "OnHoldBillService_24", SWC_HSAS_BUSINESS, new Object[0]);
                    } else {
                        errorContent = ResManager.loadKDString("人员薪资档案编号{0}在{1}~{2}存在重复，无法停缓发。", "OnHoldBillService_25", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    // The message shows the calculation task's period, not the hold's period, in
                    // yyyy/MM/dd form. Identical messages collapse in the set.
                    String errorMsg = MessageFormat.format(errorContent, salaryfileNumber, SWCDateTimeUtils.format(calTaskStartDate, "yyyy/MM/dd"),
                            SWCDateTimeUtils.format(calTaskEndDate, "yyyy/MM/dd"));
                    errorMsgSet.add(errorMsg);
                }
            }
        }
        validateResultMap.put("caltableList", errorCalPersonList);
        validateResultMap.put("salaryfileList", errorSalaryFileList);
        return validateResultMap;
    }

    /**
     * 获取薪资档案单据下返回核算任务明细表异常时的提示信息
     *
     * @param isSave,isDetail,onHoldStatus
     * @return 薪资档案单据下返回核算任务明细表异常时的提示信息
     */
    public static String getCalSalaryFileErrorMsg(boolean isSave, boolean isDetail, int onHoldStatus) {
        // The method returns a template with placeholders still unfilled. The detail variant drops
        // the two leading placeholders, so callers must pass arguments in a different order when
        // isDetail is true.
        String errorContent = "";
        // On save, each of the three named statuses has its own text and any other status gets a
        // generic "cannot save" text. On submit, the save and release statuses share the "already
        // exists" text.
        if (isSave) {
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus) {
                errorContent = ResManager.loadKDString("{0}({1})：核算任务编码{2}在{3}~{4}已{5}，请勿重复保存。", "OnHoldBillService_17", SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent = ResManager.loadKDString("核算任务编码{0}在{1}~{2}已{3}，请勿重复保存。", "OnHoldDetailHelper_10", SWC_HSAS_BUSINESS, new Object[0]);
                }
            } else if (OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                errorContent = ResManager.loadKDString("{0}({1})：核算任务编码{2}在{3}~{4}已存在，请核实停缓发管理列表再进行相应操作。", "OnHoldBillService_20", SWC_HSAS_BUSINESS,
                        new Object[0]);
                if (isDetail) {
                    errorContent = ResManager.loadKDString("核算任务编码{0}在{1}~{2}已存在，请核实停缓发管理列表再进行相应操作。", "OnHoldDetailHelper_13", SWC_HSAS_BUSINESS, new Object[0]);
                }
            } else if (OnHoldStatusEnum.STATUS_TOPAY.getCode() == onHoldStatus) {
                errorContent = ResManager.loadKDString("{0}({1})：核算任务编码{2}在{3}~{4}为{5}，无法保存。", "OnHoldBillService_18", SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent = ResManager.loadKDString("核算任务编码{0}在{1}~{2}为{3}，无法保存。", "OnHoldDetailHelper_11", SWC_HSAS_BUSINESS, new Object[0]);
                }
            } else {
                // 其他状态都走默认的列表上提示语
                errorContent = ResManager.loadKDString("{0}({1})：核算任务编码{2}在{3}~{4}已{5}，无法保存。", "OnHoldBillService_19", SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent = ResManager.loadKDString("核算任务编码{0}在{1}~{2}已{3}，无法保存。", "OnHoldDetailHelper_12", SWC_HSAS_BUSINESS, new Object[0]);
                }
            }
        } else {
            if (OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                errorContent = ResManager.loadKDString("{0}({1})：核算任务编码{2}在{3}~{4}已存在，请核实停缓发管理列表再进行相应操作。", "OnHoldBillService_20", SWC_HSAS_BUSINESS,
                        new Object[0]);
                if (isDetail) {
                    errorContent = ResManager.loadKDString("核算任务编码{0}在{1}~{2}已存在，请核实停缓发管理列表再进行相应操作。", "OnHoldDetailHelper_13", SWC_HSAS_BUSINESS, new Object[0]);
                }
            } else {
                // 其他状态都走默认的列表上提示语
                errorContent = ResManager.loadKDString("{0}({1})：核算任务编码{2}在{3}~{4}已{5}，无法提交。", "OnHoldBillService_21", SWC_HSAS_BUSINESS, new Object[0]);
                if (isDetail) {
                    errorContent = ResManager.loadKDString("核算任务编码{0}在{1}~{2}已{3}，无法提交。", "OnHoldDetailHelper_14", SWC_HSAS_BUSINESS, new Object[0]);
                }
            }
        }
        return errorContent;
    }

    /**
     * 获取薪资档案单据下返回薪资档案对应的核算任务不存在时的提示信息
     *
     * @param isSave,isDetail,onHoldStatus
     * @return 薪资档案单据下返回薪资档案对应的核算任务不存在时的提示信息
     */
    public static String getSalaryFileErrorMsg(boolean isSave, boolean isDetail, int onHoldStatus) {
        // This works like getCalSalaryFileErrorMsg but names the salary file number, and it
        // switches on the raw status codes 0, 1 and 3 instead of enum constants.
        String errorContent = "";
        if (isSave) {
            switch (onHoldStatus) {
                case 0:
                    errorContent = ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}在{3}~{4}已{5}，请勿重复保存。", "OnHoldBillService_13", SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent = ResManager.loadKDString("人员薪资档案编号{0}在{1}~{2}已{3}，请勿重复保存。", "OnHoldDetailHelper_15", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
                case 1:
                    errorContent = ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}在{3}~{4}已存在，请核实停缓发管理列表再进行相应操作。", "OnHoldBillService_16", SWC_HSAS_BUSINESS,
                            new Object[0]);
                    if (isDetail) {
                        errorContent = ResManager.loadKDString("人员薪资档案编号{0}在{1}~{2}已存在，请核实停缓发管理列表再进行相应操作。", "OnHoldDetailHelper_18", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
                case 3:
                    errorContent = ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}在{3}~{4}为{5}，无法保存。", "OnHoldBillService_14", SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent = ResManager.loadKDString("人员薪资档案编号{0}在{1}~{2}为{3}，无法保存。", "OnHoldDetailHelper_16", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
                // 其他状态都走默认的列表上提示语
                default:
                    errorContent = ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}在{3}~{4}已{5}，无法保存。", "OnHoldBillService_15", SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent = ResManager.loadKDString("人员薪资档案编号{0}在{1}~{2}已{3}，无法保存。", "OnHoldDetailHelper_17", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
            }
        } else {
            // On submit, codes 0 and 1 share the "already exists" text, and every other code gets
            // the "cannot submit" text.
            switch (onHoldStatus) {
                case 0:
                case 1:
                    errorContent = ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}在 {3}~{4}已存在，请核实停缓发管理列表再进行相应操作。", "OnHoldBillService_16", SWC_HSAS_BUSINESS,
                            new Object[0]);
                    if (isDetail) {
                        errorContent = ResManager.loadKDString("人员薪资档案编号{0}在 {1}~{2}已存在，请核实停缓发管理列表再进行相应操作。", "OnHoldDetailHelper_18", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
                // 其他状态都走默认的列表上提示语
                default:
                    errorContent = ResManager.loadKDString("{0}({1})：人员薪资档案编号{2}在{3}~{4}已{5}，无法提交。", "OnHoldBillService_7", SWC_HSAS_BUSINESS, new Object[0]);
                    if (isDetail) {
                        errorContent = ResManager.loadKDString("人员薪资档案编号{0}在{1}~{2}已{3}，无法提交。", "OnHoldDetailHelper_19", SWC_HSAS_BUSINESS, new Object[0]);
                    }
                    break;
            }
        }
        return errorContent;
    }

}
