/*
 * Sorts the people of one calculation task into five work groups by their current calculation
 * state and the mode configured for that state, and sets each person's new "calstatus" in place on
 * the passed objects. Before sorting, it reads lists of people who failed the tax-file check from
 * an app cache keyed by task id. Those people get a failure detail row in the caller's
 * calDetailList instead of a group. The caller receives a map of id lists, one per group, and
 * decides what to run for each.
 */
package kd.swc.hsas.business.cal.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class DefaultCalPersonSplit implements CalPersonSplit {
    // 单例模式
    private final static DefaultCalPersonSplit INSTANCE = new DefaultCalPersonSplit();

    /**
     * The class has no instance fields, so this one shared instance can serve every caller.
     */
    public static DefaultCalPersonSplit getInstance() {
        return INSTANCE;
    }

    /**
     * 根据计算方式将核算人员分组
     */
    @Override
    public Map<String, List<Long>> splitCalPersonByCalMode(DynamicObject[] calPersonArray, Map<String, String> calModeMap, DynamicObjectCollection calDetailList, boolean openTaxCal, Long calTaskId,
                                                           Long calRecordId) {
        // Each list below collects person ids for one group; all five are put into the result even
        // when empty.
        Map<String, List<Long>> calModeGroupIdListMap = new HashMap<>(5);
        List<Long> calOrReCalIdList = new ArrayList<>(10);// 计算
        List<Long> onlyPreCalIdList = new ArrayList<>(10);// 预算
        List<Long> afterCalIdList = new ArrayList<>(10);// 后算
        List<Long> pushTaxIdList = new ArrayList<>(10);// 推送个税
        // 个税档案检查
        ISWCAppCache cache = SWCAppCache.get(String.format("caltask_notaxfile_%s", calTaskId));
        // The cache holds these lists under fixed keys for this task; a missing key yields null,
        // handled below.
        List<Long> noTaxFileIdList = cache.get("noTaxFileList", List.class);
        List<Long> noAuditTaxFileIdList = cache.get("noAuditTaxFileList", List.class);
        // The keys are removed right after reading, so the check results are used once: a second
        // call for the same task finds nothing and lets everyone through to sorting.
        cache.remove("noTaxFileList");
        cache.remove("noAuditTaxFileList");
        if (noTaxFileIdList == null) {
            noTaxFileIdList = new ArrayList<>(0);
        }
        if (noAuditTaxFileIdList == null) {
            noAuditTaxFileIdList = new ArrayList<>(0);
        }
        String noTaxFileMsg = ResManager.loadKDString("薪资档案未关联个税档案。", "PreCalCheckService_0", "swc-hsas-business");
        String noAuditTaxFileMsg = ResManager.loadKDString("个税档案不是已审核，请先提交审核。", "PreCalCheckService_1", "swc-hsas-business");
        // The detail entity type is looked up once and reused for every failure row built in the
        // loop.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        List<Long> pullTaxIdList = new ArrayList<>(10);// 拉取个税

        String calState = null;
        String calMode = null;
        // A person whose state matches none of the branches below, for example one already in
        // CALING, joins no group and keeps the same status.
        for (DynamicObject calPerson : calPersonArray) {
            // 1、个税档案检查
            if (noTaxFileIdList.contains(calPerson.getLong("id"))) {
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, noTaxFileMsg));
                continue;
            }
            if (noAuditTaxFileIdList.contains(calPerson.getLong("id"))) {
                calDetailList.add(getCalDetail(calPerson, type, calTaskId, calRecordId, noAuditTaxFileMsg));
                continue;
            }
            // 2、核算状态、产生新的核算结果，将核算状态更新为计算中
            calState = calPerson.getString("calstatus");
            if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                // 2.1、未核算
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                calMode = calModeMap.get("uncalstate");
                // Only mode "4" sends an uncalculated person to the full run; any other value,
                // including a missing "uncalstate" entry, means only the pre-calculation.
                if (SWCStringUtils.equals(calMode, "4")) {
                    // 2.1.1、预算、个税、后算
                    calOrReCalIdList.add(calPerson.getLong("id"));
                } else {
                    // 2.1.2、预算
                    onlyPreCalIdList.add(calPerson.getLong("id"));
                }
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                // 2.2、部分核算
                calMode = calModeMap.get("partialcaledstate");
                // For partly calculated people, mode "1" reruns the pre-calculation, mode "2"
                // continues from the step after it, and any other value, including null,
                // recalculates fully.
                if (SWCStringUtils.equals(calMode, "1")) {
                    // 2.2.1、只预算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    onlyPreCalIdList.add(calPerson.getLong("id"));
                } else if (SWCStringUtils.equals(calMode, "2")) {
                    // 2.2.2、预算之后的步骤
                    if (openTaxCal) {
                        // 更新状态为预算完成，用来推送个税
                        calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                        // The status is set to the state that the following step expects to start
                        // from, so the group and the status always name the same next step.
                        pushTaxIdList.add(calPerson.getLong("id"));
                    } else {
                        // 更新状态为个税核算完成，用来后算
                        calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                        afterCalIdList.add(calPerson.getLong("id"));
                    }
                } else {
                    // 2.2.3、预算、个税（不一定）、后算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    calOrReCalIdList.add(calPerson.getLong("id"));
                }
            } else if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                // 2.3、预算、个税（不一定）、后算已完成
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                // Fully calculated people are always recalculated in full; no mode entry is read
                // for them.
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())) {
                // 2.4、预算报错
                calMode = calModeMap.get("errorstate");
                // All error states share the single "errorstate" mode, so one setting decides how
                // every failed person is retried.
                if (SWCStringUtils.equals(calMode, "1")) {
                    // 2.4.1、预算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    onlyPreCalIdList.add(calPerson.getLong("id"));
                } else {
                    // 2.4.2、预算、个税（不一定）、后算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    calOrReCalIdList.add(calPerson.getLong("id"));
                }
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PUSHTAX_ERROR.getCode())//推送个税报错
                    || SWCStringUtils.equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())) {//个税算报错
                // Push and compute tax errors share one branch; in mode "2" both restart at
                // pushing tax, not at computing it.
                calMode = calModeMap.get("errorstate");
                if (SWCStringUtils.equals(calMode, "1")) {
                    // 2.5.1、预算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    onlyPreCalIdList.add(calPerson.getLong("id"));
                } else if (SWCStringUtils.equals(calMode, "2")) {
                    // 个税报错了，更新状态为预算完成，用来重新推送个税
                    calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                    pushTaxIdList.add(calPerson.getLong("id"));
                } else {
                    // 2.5.3、预算、个税（不一定）、后算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    calOrReCalIdList.add(calPerson.getLong("id"));
                }
            } else if (SWCStringUtils.equals(calState, CalStateEnum.PULLTAX_ERROR.getCode())) {//拉取个税报错
                calMode = calModeMap.get("errorstate");
                if (SWCStringUtils.equals(calMode, "1")) {
                    // 2.5.1、预算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    onlyPreCalIdList.add(calPerson.getLong("id"));
                } else if (SWCStringUtils.equals(calMode, "2")) {
                    // 拉取个税报错了，更新状态为预算完成，用来重新拉取个税
                    calPerson.set("calstatus", CalStateEnum.PRECAL_CALED.getCode());
                    // A pull error in mode "2" restarts at pulling tax, so it goes to its own list
                    // rather than the push list.
                    pullTaxIdList.add(calPerson.getLong("id"));
                } else {
                    // 2.5.3、预算、个税（不一定）、后算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    calOrReCalIdList.add(calPerson.getLong("id"));
                }
            } else if (SWCStringUtils.equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                calMode = calModeMap.get("errorstate");
                if (SWCStringUtils.equals(calMode, "1")) {
                    // 2.5.1、预算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    onlyPreCalIdList.add(calPerson.getLong("id"));
                } else if (SWCStringUtils.equals(calMode, "2")) {
                    // 后算报错了，更新状态为个税核算完成，用来重新后算
                    calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                    // After-calculation errors in mode "2" resume at the after-calculation with
                    // status TAX_CALED; tax settings are not checked on this path.
                    afterCalIdList.add(calPerson.getLong("id"));
                } else {
                    // 2.5.3、预算、个税（不一定）、后算
                    calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    calOrReCalIdList.add(calPerson.getLong("id"));
                }
            }
        }
        // 未打开个税核算时，将待推送、待拉取个税的核算人员转为后算
        if (!openTaxCal) {
            // Example: with tax calculation off, push ids [1, 2] and pull id [3] become
            // after-calculation ids [.., 1, 2, 3], and both tax lists are left empty in the
            // result.
            afterCalIdList.addAll(pushTaxIdList);
            afterCalIdList.addAll(pullTaxIdList);
            pushTaxIdList.clear();
            pullTaxIdList.clear();
        }
        // The map keys are fixed strings the caller looks up, so renaming one breaks the caller
        // silently.
        calModeGroupIdListMap.put("calOrReCalIdList", calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList", onlyPreCalIdList);
        calModeGroupIdListMap.put("afterCalIdList", afterCalIdList);
        calModeGroupIdListMap.put("pushTaxIdList", pushTaxIdList);
        calModeGroupIdListMap.put("pullTaxIdList", pullTaxIdList);
        return calModeGroupIdListMap;
    }

    /**
     * Builds an unsaved failure detail row for one person; it only creates the object, and the
     * caller's collection owns it from then on.
     */
    private DynamicObject getCalDetail(DynamicObject calPerson, DynamicObjectType type, Long calTaskId, Long calRecordId, String failMsg) {
        DynamicObject calDetail = (DynamicObject) type.createInstance();
        calDetail.set("calpersonid", calPerson.getLong("id"));
        // The salary file id is read through the person's "salaryfile" reference, so that property
        // must be loaded on the passed object.
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("record", calRecordId);
        // Batch 0 marks a row that belongs to no calculation batch, since it failed before any
        // batch was formed.
        calDetail.set("batch", 0L);
        calDetail.set("caltask", calTaskId);
        calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
        calDetail.set("failtype", FailureTypeEnum.CHECK_FAIL.getCode());
        calDetail.set("errorelement", "-");
        calDetail.set("failmsg", failMsg);
        // Creator and modifier are both the current request user; the two times come from separate
        // Date calls and can differ by a few milliseconds.
        calDetail.set("creator", RequestContext.get().getCurrUserId());
        calDetail.set("createtime", new Date());
        calDetail.set("modifier", RequestContext.get().getCurrUserId());
        calDetail.set("modifytime", new Date());
        return calDetail;
    }
}
