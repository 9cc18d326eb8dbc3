/*
 * Handles list actions on payroll calculation-person records (hsas_calperson): auditing,
 * unauditing, abandoning or deleting their pay details (hsas_paydetail), and clearing allocation
 * details. It also keeps per-user display settings and sets currency formats on a list control. In
 * doUnAudit, the selected rows are saved with their new statuses first. abandonPayDetail then
 * gives each person a single outcome through getPayDetailUnAuditStatusMap and
 * setPayDetailUnAuditStatus, and dealPayDetailUnAudit saves the abandoned details and deletes the
 * rest. After that come the allocation records and the approval entries. Display settings are read
 * from the page cache, keyed by user and task, and fall back to the database; the result is
 * written back to the cache, including an isLoad=false marker, so a missing setting is not queried
 * again.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsas.business.agencypay.AgencyPayInfoService;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬核算-列表服务
 *
 */
public class HSASCalListService {

    public final Log log = LogFactory.getLog(HSASCalListService.class);

    /**
     * Field name of the pay state on hsas_calperson. It is used both to read the state during
     * unaudit and to reset it afterwards.
     */
    public static final String KEY_PAYSTATE = "paystatus";

    /**
     * Marker in the per-person status map meaning "delete the pay details" rather than "abandon
     * them". It is also the starting value, so any reason code that compares lower as a string
     * replaces it.
     */
    private static final String KEY_DELETE_STATUS = "99";

    /**
     * 审核
     *
     * @param checkedDyObjs
     * @param taxCalEnableStatus
     */
    public void doAudit(DynamicObject[] checkedDyObjs, Boolean taxCalEnableStatus) {

        // Every selected row becomes audited. taxCalEnableStatus is unboxed here, so it must not
        // be null.
        for (DynamicObject dynamicObject : checkedDyObjs) {
            dynamicObject.set("calstatus", CalStateEnum.AUDIT.getCode());
            if (taxCalEnableStatus) {
                // 报税核算确认
                dynamicObject.set("taxstatus", TaxStateEnum.CONFIRM.getCode());
            }
        }

        // All rows are saved in one update, after every status has been set in memory.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        calTableHelper.update(checkedDyObjs);
    }

    /**
     * 反审核
     *
     * @param checkedDyObjs
     * @param allotCalPersonIds
     * @param taxCalEnableStatus
     */
    public void doUnAudit(DynamicObject[] checkedDyObjs, String[] allotCalPersonIds,
        Boolean taxCalEnableStatus) {

        // needUpdateApproveEntId collects rejected rows whose approval entries need resetting. The
        // three lists split the unpaid rows: all unpaid rows, unpaid rows released from hold, and
        // other unpaid rows.
        Set<Long> needUpdateApproveEntId = new HashSet<>(16);
        List<Long> delPayDetailIdsList = new ArrayList<>(checkedDyObjs.length);
        List<Long> prepayPayDetailIdsList = new ArrayList<>(checkedDyObjs.length);
        List<Long> calPersonIds = new ArrayList<>(checkedDyObjs.length);

        for (DynamicObject dynamicObject : checkedDyObjs) {
            String calState = dynamicObject.getString("calstatus");
            String onHoldStatus =
                dynamicObject.getString("onholdstatus");
            String payState = dynamicObject.getString(KEY_PAYSTATE);
            // A row rejected in approval goes back to fully calculated, and its id is queued for
            // updateApproveBillEnt at the end.
            if (CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)) {
                needUpdateApproveEntId.add(dynamicObject.getLong("id"));
                dynamicObject.set("calstatus",
                    CalStateEnum.ALL_CALED.getCode());
            }

            // 已审核，或保留状态且审批通过时才更新
            if (CalStateEnum.AUDIT.getCode().equals(calState)
                || (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)
                    && CalStateEnum.APPROVALED.getCode().equals(calState))) {
                dynamicObject.set("calstatus",
                    CalStateEnum.ALL_CALED.getCode());
            }
            // Only unpaid rows touch pay details. Released on-hold rows have their details marked
            // abandoned by OnHoldBillHelper. The others go through the
            // classify-then-abandon-or-delete path in abandonPayDetail.
            if (String.valueOf(PayStateEnum.UNPAY.getCode()).equals(payState)) {
                calPersonIds.add(dynamicObject.getLong("id"));
                if (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())
                    .equals(onHoldStatus)) {
                    delPayDetailIdsList.add(dynamicObject.getLong("id"));
                } else {
                    prepayPayDetailIdsList.add(dynamicObject.getLong("id"));
                }
            }
            // With tax calculation enabled, this runs after the branches above and overrides them:
            // every row ends fully calculated and the tax status returns to pulled.
            if (taxCalEnableStatus) {
                // 报税核算反确认
                dynamicObject.set("calstatus",
                    CalStateEnum.ALL_CALED.getCode());
                dynamicObject.set("taxstatus",
                    TaxStateEnum.PULLED.getCode());
            }
        }
        // The rows are saved before pay details are handled. This makes the later pay-state reset,
        // done on freshly queried rows, the last write to that field.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        calPersonHelper.update(checkedDyObjs);

        // 废弃或删除付款明细，并重置付款状态
        abandonPayDetail(calPersonIds, delPayDetailIdsList, prepayPayDetailIdsList, calPersonHelper);

        // 记录不是保留状态的记录
        if (!SWCArrayUtils.isEmpty(allotCalPersonIds)) {
            // Each id string is parsed with Long.valueOf, so a non-numeric entry throws
            // NumberFormatException.
            List<Long> allotCalPersonIdList = new ArrayList<>(allotCalPersonIds.length);

            for (String allotCalPersonId : allotCalPersonIds) {
                allotCalPersonIdList.add(Long.valueOf(allotCalPersonId));
            }

            // 查询要保留的列表
            List<Long> releaseObjIds = queryReleaseStatusByIds(allotCalPersonIdList);

            // Only ids that are not released from hold lose their pcs_allotdetail rows. Released
            // ids keep them, and those rows are marked abandoned further down.
            List<Long> notReleaseObjsIds = new ArrayList<>(allotCalPersonIds.length);
            for (String obj : allotCalPersonIds) {
                Long allotCalPersonId = Long.valueOf(obj);
                if (!releaseObjIds.contains(allotCalPersonId)) {
                    notReleaseObjsIds.add(allotCalPersonId);
                }
            }

            // 需要把记录删除
            QFilter calPersonIdFilter = new QFilter("caltableid", "in", notReleaseObjsIds);
            DeleteServiceHelper.delete("pcs_allotdetail", new QFilter[] {calPersonIdFilter});

            // 开启项目成本时，总分明细已无数据则删除总分任务
            boolean enableCost = CostHelper.isEnableCost();
            if (enableCost) {
                // The task is read from the first selected row only, so an empty checkedDyObjs
                // would throw here.
                DynamicObject calPerson = checkedDyObjs[0];
                long taskId = calPerson.getLong("caltask.id");
                if (taskId != 0) {
                    SWCDataServiceHelper allotDetailHelper =
                        new SWCDataServiceHelper("pcs_allotdetail");
                    QFilter filter = new QFilter("caltask.id", "=", taskId);
                    // When no allocation detail is left for the task, the allocation task itself
                    // is deleted, using the same task filter.
                    int count = allotDetailHelper.count(new QFilter[] {filter});
                    if (count < 1) {
                        SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
                        allotTaskHelper.deleteByFilter(new QFilter[] {filter});
                    }
                }
            }

            // 更新总分状态
            if (!releaseObjIds.isEmpty()) {
                OnHoldBillHelper.updateAllotDetailStatus(new HashSet<>(releaseObjIds), new Date(),
                    RequestContext.get().getCurrUserId(), OnHoldStatusEnum.ABANDON.getCode());
            }

            // 更新总分表状态
            updateCalAllotStatus(allotCalPersonIdList);
        }

        // 更新审批标准表状态
        updateApproveBillEnt(needUpdateApproveEntId);
    }

    /**
     * 废弃付款明细(并删除)
     */
    private void abandonPayDetail(List<Long> calPersonIds, List<Long> delPayDetailIdsList, List<Long> prepayPayDetailIdsList, SWCDataServiceHelper calPersonHelper) {
        // Only not-yet-abandoned details of unpaid, non-released rows are loaded. A null
        // abandonedstatus counts as not abandoned.
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", prepayPayDetailIdsList);
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);
        DynamicObject[] payDetailArray = payDetailHelper.query(
                "calpersonid,"
                        + "bankofferstatus,"
                        + "agencypaystate,"
                        + "acctmodifybill,"
                        + "onholdstatus,"
                        + "abandonedstatus,"
                        + "modifytime,"
                        + "modifier,"
                        + "abandonedres,"
                        + "approvebill",
                new QFilter[] {filter});

        // One outcome per calculation person: either a reason code or the delete marker.
        Map<Long, String> payDetailStatusMap = getPayDetailUnAuditStatusMap(payDetailArray);
        List<Long> payDetailIdNeedDelete = new ArrayList<>(10);

        // Abandon flags are set in memory here. Ids to delete are collected, and both are applied
        // in dealPayDetailUnAudit.
        setPayDetailAbandon(payDetailIdNeedDelete, payDetailStatusMap, payDetailArray);

        dealPayDetailUnAudit(payDetailIdNeedDelete, payDetailArray);

        // Pay details of released rows get the on-hold abandon status instead of being classified.
        if (!delPayDetailIdsList.isEmpty()) {
            OnHoldBillHelper.updatePayDetailStatus(new HashSet<>(delPayDetailIdsList), new Date(),
                RequestContext.get().getCurrUserId(), OnHoldStatusEnum.ABANDON.getCode());
        }
        // Every unpaid row, whichever branch its details took, returns to the "not created" pay
        // state.
        QFilter caltableFilter = new QFilter("id", "in", calPersonIds);
        DynamicObject[] caltableDelArr = calPersonHelper.query(KEY_PAYSTATE, new QFilter[]{caltableFilter});
        for (DynamicObject dynamicObject : caltableDelArr) {
            dynamicObject.set(KEY_PAYSTATE, PayStateEnum.UNCREATE.getCode());
        }
        calPersonHelper.update(caltableDelArr);
    }

    private Map<Long, String> getPayDetailUnAuditStatusMap(DynamicObject[] payDetailArray) {
        Map<Long, String> payDetailStatusMap = new HashMap<>(16);
        // The approval bill is keyed by calpersonid. When one person has several details, the bill
        // from the last detail wins.
        Map<Long, DynamicObject> approveBillDyMap = new HashMap<>(16);

        for (DynamicObject payDetail : payDetailArray) {
            approveBillDyMap.put(payDetail.getLong("calpersonid"), payDetail.getDynamicObject("approvebill"));
        }

        for (DynamicObject payDetail : payDetailArray) {
            // Rules are checked in priority order. An invalided bank offer gives
            // OFFER_END_UNAUDIT. Otherwise an account-modify bill gives ACCOUNT_MODIFY_UNAUDIT.
            // Otherwise an approval bill with status "F", whose template is flagged for pay
            // details, gives UNAUDIT. Anything else gets the delete marker.
            if (BankOfferEnum.INVALIDED.getCode().equals(payDetail.getString("bankofferstatus"))) {
                setPayDetailUnAuditStatus(payDetailStatusMap,
                        payDetail.getLong("calpersonid"),
                        PayDetailAbandonReasonEnum.OFFER_END_UNAUDIT.getCode());
            } else if (payDetail.getLong("acctmodifybill.id") != 0L) {
                setPayDetailUnAuditStatus(payDetailStatusMap,
                        payDetail.getLong("calpersonid"),
                        PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_UNAUDIT.getCode());
            } else {
                DynamicObject approveBillDy = approveBillDyMap.get(payDetail.getLong("calpersonid"));
                if (approveBillDy != null) {
                    Long approveBillId = approveBillDy.getLong("id");
                    if (0L != approveBillId) {
                        Long approveBillTplId = approveBillDy.getLong("approvebilltpl.id");
                        // The template is queried once for each pay detail that has an approval
                        // bill, so cost grows with the number of such details.
                        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
                        QFilter qfilter = new QFilter("id", "=", approveBillTplId);
                        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_approvebilltpl");
                        DynamicObject approveBillTplDy = helper.queryOne(selectProperties, new QFilter[]{qfilter});
                        Boolean isPayDetail = ApproveBillService.isPayDetail(approveBillTplDy);
                        String billStatus = approveBillDy.getString("billstatus");
                        log.info("billStatus = " + billStatus + ", isPayDetail = " + isPayDetail);
                        // continue skips the fallback below. Without it, the delete marker would
                        // also be offered for this person, although the lower of the two codes
                        // would still be kept.
                        if ("F".equals(billStatus) && isPayDetail) {
                            setPayDetailUnAuditStatus(payDetailStatusMap,
                                    payDetail.getLong("calpersonid"),
                                    PayDetailAbandonReasonEnum.UNAUDIT.getCode());
                            continue;
                        }
                    }
                }
                // Fallback for a detail with no stronger reason. It only wins if nothing lower was
                // recorded for the person.
                setPayDetailUnAuditStatus(payDetailStatusMap,
                        payDetail.getLong("calpersonid"),
                        KEY_DELETE_STATUS);
            }
        }

        return payDetailStatusMap;
    }

    private void setPayDetailUnAuditStatus(Map<Long, String> payDetailStatusMap, Long calPersonId, String status) {
        // Keeps the lower of the stored and new code as a string comparison, with an absent entry
        // starting at the delete marker. Because the comparison is textual, "10" sorts before "9".
        // One detail with a qualifying reason therefore decides the outcome for all of that
        // person's details.
        String unAuditStatus = payDetailStatusMap.getOrDefault(calPersonId, KEY_DELETE_STATUS);
        payDetailStatusMap.put(calPersonId, unAuditStatus.compareTo(status) < 0 ? unAuditStatus : status);
    }

    private void setPayDetailAbandon(List<Long> payDetailIdNeedDelete, Map<Long, String> payDetailStatusMap, DynamicObject[] payDetailArray) {
        for (DynamicObject payDetail : payDetailArray) {
            // The status is looked up by person, so every detail of the same person gets the same
            // outcome.
            String status = payDetailStatusMap.get(payDetail.getLong("calpersonid"));
            if (KEY_DELETE_STATUS.equals(status)) {
                payDetailIdNeedDelete.add(payDetail.getLong("id"));
            } else {
                payDetail.set("abandonedstatus", Boolean.TRUE);
                payDetail.set("modifytime", new Date());
                payDetail.set("modifier", RequestContext.get().getCurrUserId());
                // The stored reason is the description of the chosen code, not the code itself.
                payDetail.set("abandonedres", PayDetailAbandonReasonEnum.getDesc(status));
            }
        }
    }

    private void dealPayDetailUnAudit(List<Long> payDetailIdNeedDelete, DynamicObject[] payDetailArray) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Every queried detail is saved first, including those about to be deleted. This persists
        // the abandon flags before the delete runs.
        helper.save(payDetailArray);

        if (payDetailIdNeedDelete == null || payDetailIdNeedDelete.isEmpty()) {
            return;
        }

        // The delete only removes details that are not on-hold abandoned, not flagged abandoned,
        // bank offer not exported, and with no account-modify bill. Details failing any of these
        // stay in place.
        QFilter filter = new QFilter("id", "in", payDetailIdNeedDelete);
        filter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);

        filter.and(new QFilter("bankofferstatus", "=", BankOfferEnum.UNDEXPORT.getCode()));

        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        filter.and(modifyBillFilter);

        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 更新审批标准表状态
     */
    public void updateApproveBillEnt(Set<Long> updateEntIds) {

        if (updateEntIds.isEmpty()) {
            return;
        }
        // The SQL gets one placeholder per id, for example three ids give "in (?,?,?)". An empty
        // set returns early above, since "in ()" is not valid SQL.
        StringBuilder stateSql = new StringBuilder(
            "update t_hsas_approvebillent set fauditstatus = '1' where fcaltableid in (");

        Object[] entryIds = updateEntIds.toArray();

        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * 设置总分状态
     */
    private void updateCalAllotStatus(List<Long> allotElimiIds) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");

        // Matches both the rows themselves and any row whose calmainid points at one of them.
        QFilter calPersonFilter = new QFilter("id", "in", allotElimiIds)
                .or("calmainid", "in", allotElimiIds);
        DynamicObject[] calPersonDelArr = calTableHelper.query("allotstatus",
                new QFilter[] {calPersonFilter});

        for (int i = 0; i < calPersonDelArr.length; i++) {
            // Every matched row's allocation status is set to "A" and saved in one update.
            calPersonDelArr[i].set("allotstatus", "A");
        }
        calTableHelper.update(calPersonDelArr);
    }

    public int getCurrencyType(long calTaskId, IFormView formView) {
        Map<String, Object> settingMap = getDisplaySetting(calTaskId, formView);
        // getDisplaySetting returns an empty map unless a loaded setting exists. In that case the
        // original-currency code is the default.
        int currencyType = SWCCurrencyType.ORICURRENCY.getCode();
        if (settingMap.size() > 0) {
            currencyType = (int) settingMap.get("currencytype");
        }
        return currencyType;
    }

    public boolean isShowCurrency(long calTaskId, IFormView formView) {
        Map<String, Object> settingMap = getDisplaySetting(calTaskId, formView);
        // Stays false when no loaded setting exists for this user and task.
        boolean isshowcurrency = false;
        if (settingMap.size() > 0) {
            isshowcurrency = (boolean) settingMap.get("isshowcurrency");
        }
        return isshowcurrency;
    }

    public void setCurrencyFormat(IClientViewProxy clientViewProxy, long calTaskId, String key, IFormView formView) {
        // Currency ids come from the application cache filled for this page.
        List<Long> currencyIds = getCurrencyList(formView.getPageId());
        boolean isShowCurrency = isShowCurrency(calTaskId, formView);
        setCurrencyFormat(clientViewProxy, key, isShowCurrency, currencyIds);
    }

    public void setCurrencyFormat(IClientViewProxy clientViewProxy, String key, boolean isShowCurrency, List<Long> currencyIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
        QFilter filter = new QFilter("id", "in", currencyIds);
        // One client call per currency found. It sends amount precision (ap), sign (cs), price
        // precision (pp) and the flag scs.
        DynamicObject[] dys = helper.query("id,number,amtprecision,priceprecision,sign", new QFilter[] {filter});
        for (DynamicObject dynamicObject : dys) {
            String number = dynamicObject.getString("number");
            Map<String, Object> currencyMap = new HashMap<>();
            String amtprecision = String.valueOf(dynamicObject.getInt("amtprecision"));
            String sign = "";
            // The sign is left empty unless currencies are to be shown, so amounts render without
            // a symbol.
            if (isShowCurrency) {
                sign = dynamicObject.getString("sign");
            }
            String priceprecision = String.valueOf(dynamicObject.getInt("priceprecision"));

            currencyMap.put("ap", amtprecision);
            currencyMap.put("cs", sign);
            currencyMap.put("pp", priceprecision);
            currencyMap.put("scs", Boolean.TRUE);
            clientViewProxy.invokeControlMethod(key, "setCurrencyFmtInfo", new Object[] {number, currencyMap});
        }
    }

    public Map<String, Object> getDisplaySetting(long calTaskId, IFormView view) {
        // The page cache is checked first; a null or empty map counts as a miss.
        Map<String, Object> settingMap = getDisplaySettingCache(calTaskId, view);
        if (settingMap == null || settingMap.size() == 0) {
            Map<String, Object> settingFromDB = getDisplaySettingFromDB(calTaskId);
            if (settingFromDB == null) {
                settingFromDB = new HashMap<>();
                settingFromDB.put("isLoad", Boolean.FALSE);
            }
            // 里面判断，如果从数据里面取出来为空，则放一个为false的，避免每次都进行查询
            updateDisplaySettingCache(calTaskId, view, settingFromDB);
            settingMap = settingFromDB;
        }
        // Only a map flagged isLoad is returned. Example: with no DB row, {isLoad:false} is
        // cached, so the next call finds a non-empty cache, skips the database and returns an
        // empty map.
        if (settingMap != null && settingMap.get("isLoad") != null && (boolean)settingMap.get("isLoad")) {
            return settingMap;
        }
        return new HashMap<>();
    }

    public void updateDisplaySettingCache(long calTaskId, IFormView view, boolean isShowCurrency,
        int currencyType, int rowHeight) {
        // Builds a complete, loaded settings map so the next read serves it from the cache.
        Map<String, Object> map = new HashMap<>();
        map.put("isshowcurrency", isShowCurrency);
        map.put("currencytype", currencyType);
        map.put("rowheight", rowHeight);
        map.put("isLoad", Boolean.TRUE);
        updateDisplaySettingCache(calTaskId, view, map);
    }

    public void updateDisplaySettingCache(long calTaskId, IFormView view, Map<String, Object> map) {
        SWCPageCache pageCache = new SWCPageCache(view);
        String userId = RequestContext.get().getUserId();
        // The key combines user id and task id within the view's page cache. It must match the key
        // built in getDisplaySettingCache, spelling included.
        String key = "dispalySetting_" + userId + "_" + calTaskId;
        pageCache.put(key, map);
    }

    public Map<String, Object> getDisplaySettingCache(long calTaskId, IFormView view) {
        String userId = RequestContext.get().getUserId();
        String key = "dispalySetting_" + userId + "_" + calTaskId;
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, Object> settingMap = new HashMap<>();
        // The cached value is read back as a HashMap.
        settingMap = (Map<String, Object>) pageCache.get(key, settingMap.getClass());
        return settingMap;
    }

    public Map<String, Object> getDisplaySettingFromDB(Long calTaskId) {
        // 获取用户id
        String userIdStr = RequestContext.get().getUserId();
        // An empty user id is treated as user 0 for the query.
        Long userId = SWCStringUtils.isEmpty(userIdStr) ? Long.valueOf(0L) : Long.valueOf(userIdStr);
        // 业务过滤条件
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter userFilter = new QFilter("operateuser.id", "=", userId);
        QFilter[] filters = {taskFilter, userFilter};
        String fields = "isshowcurrency,currencytype,rowheight";

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_displaysetting");
        // At most one setting row is expected per task and user. With no row, only isLoad=false is
        // returned.
        DynamicObject info = helper.queryOne(fields, filters);
        Map<String, Object> map = new HashMap<>();

        if (info != null) {
            map.put("isshowcurrency",info.getBoolean("isshowcurrency"));
            map.put("currencytype",info.getInt("currencytype"));
            map.put("rowheight",info.getInt("rowheight"));
            map.put("isLoad", Boolean.TRUE);
        } else {
            map.put("isLoad", Boolean.FALSE);
        }
        return map;
    }

    private static final Log logger = LogFactory.getLog(HSASCalListService.class);

    public DynamicObject[] queryCalTableForShowDetail (QFilter[] filters) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        // Loads the fields needed to show details: id, employee number, task number, pay and hold
        // status, and period.
        String selectProperties = "id," +
                "salaryfile.employee.empnumber," +
                "caltask.number," +
                "paystatus," +
                "onholdstatus," +
                "belongperiod";

        return helper.query(selectProperties, filters);
    }

    /**
     * 删除付款明细
     * @param notReleasePkList 非保留状态的所有pk
     * @param releasePkList 保留状态的所有pk
     * @param bankOfferInvalidedIds 银行中止
     * @param acctModifyCalTableIds 已生成调整单的所有薪酬核算人pk
     */
    public boolean deletePayDetail(List<Long> notReleasePkList, List<Long> releasePkList, Set<Long> bankOfferInvalidedIds, Set<Long> acctModifyCalTableIds) {

        // Abandoning comes before deleting. The delete filter requires abandonedstatus to be false
        // or null, so details abandoned here are excluded from the delete below.
        if (null != acctModifyCalTableIds && !acctModifyCalTableIds.isEmpty()) {
            setPayDetailAbandonedByAcctModify(acctModifyCalTableIds);
        }

        if (null != bankOfferInvalidedIds && !bankOfferInvalidedIds.isEmpty()) {
            setPayDetailAbandoned(bankOfferInvalidedIds);
        }

        // 删除非保留状态、未导出且无调整单的付款明细
        if (null != notReleasePkList && !notReleasePkList.isEmpty()) {
            // Removes details of non-released persons that are not on-hold abandoned, not
            // abandoned, bank offer not exported, and with no account-modify bill.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            QFilter filter = new QFilter("calpersonid", "in", notReleasePkList);
            filter.and(new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));

            QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
            abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
            filter.and(abandonedFilter);

            filter.and(new QFilter("bankofferstatus", "=", BankOfferEnum.UNDEXPORT.getCode()));

            QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
            filter.and(modifyBillFilter);

            helper.deleteByFilter(new QFilter[]{filter});
        }

        // 更新保留状态的付款明细并调整代发信息
        if (null != releasePkList && !releasePkList.isEmpty()) {
            // Released persons' details get the on-hold abandon status, and their agency pay
            // information is adjusted.
            OnHoldBillHelper.updatePayDetailStatus(new HashSet<>(releasePkList), new Date(),
                RequestContext.get().getCurrUserId(), OnHoldStatusEnum.ABANDON.getCode());
            AgencyPayInfoService service = new AgencyPayInfoService();
            service.adjustAgencyPayInfoPanel(releasePkList);
        }

        // The result is always true; failures inside the helpers are not turned into false.
        return true;
    }

    /**
     * 获取存在调整单的薪酬核算人pk
     * @param list 所有薪酬核算人pk
     * @return
     */
    public Set<Long> acctModifyIds(List<Long> list) {

        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");

        // Finds persons with an active, non-released pay detail that carries an account-modify
        // bill. Each person appears once.
        QFilter filter = new QFilter("calpersonid", "in", list);

        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);

        QFilter releaseFilter = new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        filter.and(releaseFilter);

        QFilter modifyBillFilter = new QFilter("acctmodifybill", "!=", 0L);
        filter.and(modifyBillFilter);

        DynamicObject[] dynamicObjects = calPayDetailHelper.query("calpersonid", new QFilter[]{filter});

        Set<Long> calPersonIds = new HashSet<>(16);

        for (DynamicObject dynamicObject : dynamicObjects) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            calPersonIds.add(calPersonId);
        }

        return calPersonIds;
    }

    /**
     * 获取银行中止的薪酬核算人Ids
     * @param list 所有薪酬核算人pk
     * @return
     */
    public Set<Long> bankOfferInvalidedIds(List<Long> list) {

        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");

        QFilter filter = new QFilter("calpersonid", "in", list);

        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);

        QFilter releaseFilter = new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        filter.and(releaseFilter);

        // Keeps details whose bank offer is past "not exported" and that have no account-modify
        // bill.
        filter.and(new QFilter("bankofferstatus", "!=", BankOfferEnum.UNDEXPORT.getCode()));

        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        filter.and(modifyBillFilter);

        // 再查询经加工 银行中止已导出的数据
        DynamicObject[] dynamicObjects = calPayDetailHelper.query("calpersonid,bankofferstatus", new QFilter[]{filter});
        Set<Long> calPersonIds = new HashSet<>(16);
        // 经加工 银行中止已导出
        Set<Long> calPersonIdBankOfferExports = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            String bankOfferStatus = dynamicObject.getString("bankofferstatus");
            // Details with an exported status are set aside. Any other status marks the person as
            // a candidate.
            if (BankOfferEnum.getBankOfferExportArray().contains(bankOfferStatus)) {
                calPersonIdBankOfferExports.add(calPersonId);
            } else {
                calPersonIds.add(calPersonId);
            }
        }

        // 去除经加工 银行中止已导出数据
        calPersonIds.removeAll(calPersonIdBankOfferExports);

        return calPersonIds;
    }

    /**
     * 获取银行中止已导出的薪酬核算人
     * @param list
     * @return
     */
    public Set<Long> getBankOfferExportedIds(List<Long> list) {
        // 再查询经加工 银行中止已导出的数据
        QFilter unableFilter = new QFilter("calpersonid", "in", list);
        unableFilter.and(new QFilter("bankofferstatus", "in", BankOfferEnum.getBankOfferExportArray()));
        // Only an explicit false abandonedstatus matches here; null does not, unlike the other
        // pay-detail queries in this class.
        unableFilter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] query = calPayDetailHelper.query("calpersonid", new QFilter[]{unableFilter});
        Set<Long> calPersonIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            long calPersonId = dynamicObject.getLong("calpersonid");
            calPersonIds.add(calPersonId);
        }

        return calPersonIds;
    }

    /**
     * 设置薪酬核算人支付明细废弃状态为 是，废弃原因为调整单
     *
     * @param ids 薪酬核算人pks
     */
    private void setPayDetailAbandonedByAcctModify(Set<Long> ids) {
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Selects every detail of these persons by calpersonid, without an abandoned filter, and
        // stamps the account-modify reason with the current time and user.
        QFilter filter = new QFilter("calpersonid", "in", ids);
        DynamicObject[] dynamicObjects = calPayDetailHelper
                .query("id,caltableid,abandonedstatus,abandonedres,modifytime,modifier", new QFilter[]{filter});

        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("abandonedstatus", Boolean.TRUE);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_UNAUDIT.getDesc());
        }
        calPayDetailHelper.update(dynamicObjects);
    }

    /**
     * 设置薪酬核算人支付明细废弃状态为 是，废弃原因为 银行中止或未审核
     *
     * @param ids 薪酬核算人pks
     */
    private void setPayDetailAbandoned(Set<Long> ids) {
        SWCDataServiceHelper calPayDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Selects details by caltableid. The reason is then chosen per detail from its own bank
        // offer status.
        QFilter filter = new QFilter("caltableid", "in", ids);
        DynamicObject[] dynamicObjects = calPayDetailHelper
                .query("id,caltableid,abandonedstatus,abandonedres,bankofferstatus,modifytime,modifier", new QFilter[]{filter});

        // 区分银行中止与普通异常 废弃原因
        for (DynamicObject dynamicObject : dynamicObjects) {
            String bankOfferStatus = dynamicObject.getString("bankofferstatus");
            dynamicObject.set("abandonedstatus", Boolean.TRUE);
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            // An invalided bank offer gets the bank-stop reason; every other status gets the
            // generic unaudit reason.
            if (BankOfferEnum.INVALIDED.getCode().equals(bankOfferStatus)) {
                dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.OFFER_END_UNAUDIT.getDesc());
            } else {
                dynamicObject.set("abandonedres", PayDetailAbandonReasonEnum.UNAUDIT.getDesc());
            }
        }
        calPayDetailHelper.update(dynamicObjects);
    }

    /**
     * 从缓存中获取币别
     *
     * @param pageId
     * @return
     */
    public List<Long> getCurrencyList (String pageId) {
        List<Long> currencyList = new ArrayList<>();
        // The cache region is named per page, so each list page keeps its own currency list.
        ISWCAppCache appCache = SWCAppCache.get("calTableList_" + pageId);
        currencyList = (List<Long>) appCache.get("currencyList", List.class);
        return currencyList;
    }

    /**
     * 获取要保留的数据
     * @param idList
     * @return
     */
    public List<Long> queryReleaseStatusByIds(List<Long> idList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");

        QFilter idsFilter = new QFilter("id", "in", idList);
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus", new QFilter[] {idsFilter});

        // 先过滤出要保留的
        List<Long> releaseList = new ArrayList<>(idList.size());
        // The hold-status code is turned into a string to compare with the stored text value.
        String releaseStatus = OnHoldStatusEnum.STATUS_RELEASE.getCode() + "";

        for (DynamicObject dynamicObject : dynamicObjects) {
            // id,onholdstatus
            Long id = dynamicObject.getLong("id");
            String onHoldStatus = dynamicObject.getString("onholdstatus");

            // Only ids found in the database with the released status are returned; ids not found
            // are left out.
            if (releaseStatus.equals(onHoldStatus)) {
                releaseList.add(id);
            }
        }

        return releaseList;
    }

}
