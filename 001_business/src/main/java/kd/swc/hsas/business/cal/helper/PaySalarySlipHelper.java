/*
 * Validates and applies the settings of a salary-slip release dialog, tells the calling page what
 * to confirm, and releases or recovers salary slips for payroll tasks and calculation records. The
 * dialog flow runs setSalaryViewValue, checkValue, then showOperationConfirm or
 * setBoxInfoToParentView, which hand a CalSalarySlipViewDTO and a message back to the parent view.
 * Release runs a lock check, then checkEncrypt, which stores the encryption settings in the page
 * cache, then setCalSalarySlipView, which reads them back, then CalSalarySlipService. The
 * remaining static methods build query filters, choose confirm forms and resolve per-task release
 * rules and default slip views from payroll group and scene data.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.CalSalarySlipService;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PaySalarySlipHelper {

    private static final Log LOG = LogFactory.getLog(PaySalarySlipHelper.class);

    private static final String UN_PAY = "1";

    private static final String UN_CREATE = "2";

    private static final String SELECTLIST = "selectList";

    private static final String VIEW = "view";

    private static final String USEOLDVIEW = "useoldview";

    /**
     * The values of these public keys are the same strings that getPaySalConfirm uses as custom
     * parameter names on the confirm form.
     */
    public static final String UN_PAY_COUNT = "unPayCount";

    public static final String PAYED_COUNT = "payedCount";

    public static final String CAL_PERSON_COUNT = "calPersonTotalCount";

    public static final String SOURCE = "source";

    public static final String SOURCE_PAY_ROLL_TASK = "payRollTask";

    public static final String SOURCE_CAL_PERSON = "calPerson";

    public static final String PAY_ROLL_TASK_COUNT = "payRollTaskCount";

    /**
     * A null view clears caption and remark. Otherwise only an enabled view with this id is read,
     * and a view whose issendbyauto flag is false is rejected and the salaryview field is blanked.
     * For an accepted view, its default title and end note become caption and remark, and an empty
     * value becomes null rather than an empty string.
     */
    public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView) {
        if (null != salaryView) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("id", "=", salaryView.get("id")));
            DynamicObject viewObject = helper.queryOriginalOne("defaulttitle,autoendnote,isshowpayflow,issendbyauto,issendbymail", new QFilter[]{filter});
            boolean isSend = viewObject.getBoolean("issendbyauto");
            if (!isSend) {
                view.showErrorNotification(ResManager.loadKDString("暂不支持邮件发布，请重新选择显示方案。", "PaySalarySlipHelper_0", "swc-hsas-business", new Object[0]));
                model.setValue("salaryview", "");
                return;
            }
            model.setValue("caption", SWCStringUtils.isEmpty(viewObject.getString("defaulttitle")) ? null : viewObject.getString("defaulttitle"));
            model.setValue("remark", SWCStringUtils.isEmpty(viewObject.getString("autoendnote")) ? null : viewObject.getString("autoendnote"));
        } else {
            model.setValue("caption", null);
            model.setValue("remark", null);
        }
    }

    /**
     * Picks the confirm message from the paystatus custom parameter. PAID sends no message.
     * UNCREATE with the pay flow shown sends condition "2". Any other case sends condition "1".
     * Example: paystatus UNCREATE with isshowpayflow false goes to the else branch, skips the
     * bank-card check and still gets condition "1".
     */
    public static void showOperationConfirm(IFormView view, IDataModel model, String useview) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String paystatus = (String) formShowParameter.getCustomParam("paystatus");
        Boolean isShowPayFlow = (Boolean) model.getValue("isshowpayflow");
        if (PayStateEnum.PAID.getCode().equals(paystatus)) {
            setBoxInfoToParentView(view, model, null, useview);
        }
        if (!PayStateEnum.PAID.getCode().equals(paystatus)) {
            if (PayStateEnum.UNCREATE.getCode().equals(paystatus) && isShowPayFlow) {
                setBoxInfoToParentView(view, model, "2", useview);
            } else {
                if (isShowPayFlow) {
                    Long id = (Long) formShowParameter.getCustomParam("id");
                    String number = (String) formShowParameter.getCustomParam("number");
                    // The single record passed through the id custom parameter is checked for pay
                    // details that require a bank card but have none. If one exists, the parent
                    // gets only isOk and a message naming the number parameter, with no
                    // calSalarySlipView, and release cannot continue.
                    if (!getNotCardCalPeesonIds(Collections.singletonList(id)).isEmpty()) {
                        String msg = String.format(ResManager.loadKDString("档案编号为%s的核算记录生成的发放明细银行卡信息不完整，无法发布工资条。", "PaySalarySlipHelper_9", "swc-hsas-business", new Object[0]), number);
                        view.getPageCache().put("isClose", "1");
                        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
                        returnData.put("isOk", Boolean.TRUE);
                        returnData.put("content", msg);
                        view.returnDataToParent(returnData);
                        view.close();
                        return;
                    }
                }
                setBoxInfoToParentView(view, model, "1", useview);
            }
        }
    }

    /**
     * Condition "1" gives the unpaid prompt and "2" the no-pay-details prompt. Any other value,
     * including null for paid records, leaves content null, so the parent receives only the view
     * DTO and the useview flag.
     */
    public static void setBoxInfoToParentView(IFormView view, IDataModel model, String condition, String useview) {
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
        DynamicObject dyObj = model.getDataEntity();
        String msg = null;
        if ("1".equals(condition)) {
            msg = ResManager.loadKDString("所选核算记录未完成付款，是否继续?", "PaySalarySlipHelper_2", "swc-hsas-business", new Object[0]);
        } else if ("2".equals(condition)) {
            msg = ResManager.loadKDString("所选核算记录未生成发放明细，员工端工资条发放明细信息将为空，是否继续？", "PaySalarySlipHelper_3", "swc-hsas-business", new Object[0]);
        }
        // The isClose marker is written to the page cache before the dialog closes, the same as in
        // the bank-card branch of showOperationConfirm.
        view.getPageCache().put("isClose", "1");
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("content", msg);
        returnData.put("calSalarySlipView", getCalSalarySlipViewDTO(dyObj));
        returnData.put("useview", useview);
        view.returnDataToParent(returnData);
        view.close();
    }

    /**
     * Reads the salaryslip_encrypt salary parameter. A missing parameter or a missing encryptlevel
     * fails with a setup message. On success, encryptlevel and a fixed encrypttype of "1" are
     * written to the page cache, where setCalSalarySlipView later reads them, so this check must
     * run first in the same view.
     */
    public static boolean checkEncrypt(IFormView view) {
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip_encrypt");
        String encryptLevel = "";
        if (paramMap != null && paramMap.get("encryptlevel") != null) {
            encryptLevel = paramMap.get("encryptlevel").toString();
            String encryptType = "1";
            view.getPageCache().put("encryptlevel", encryptLevel);
            view.getPageCache().put("encrypttype", encryptType);
            // Level "1" also requires at least one record in hsas_secretkey. The filter array is
            // empty, so every key record counts.
            if ("1".equals(encryptLevel)) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
                if (helper.count(new QFilter[0]) == 0) {
                    view.showErrorNotification(ResManager.loadKDString("发布工资条失败，请先进行工资条安全设置。", "PaySalarySlipHelper_5", "swc-hsas-business", new Object[0]));
                    return false;
                }
            }
            return true;
        }
        view.showErrorNotification(ResManager.loadKDString("为保证数据安全，请先前往薪酬基础服务-薪酬领域参数进行工资条加密的相关参数设置。", "PaySalarySlipHelper_4", "swc-hsas-business", new Object[0]));
        return false;
    }

    /**
     * TRUE means another process holds the salary-slip parameter lock, so the caller must stop.
     * Only the presence of lock info is checked, and no lock is taken here.
     */
    public static Boolean checkSalarySlipParameterLock(IFormView view) {
        DLockInfo lockInfo = DLock.getLockInfo("salaryslipparameterlock");
        if (null != lockInfo) {
            view.showErrorNotification(ResManager.loadKDString("正在进行工资条数据加密方式配置，请稍后再试。", "PaySalarySlipHelper_8", "swc-hsas-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Releases the payroll-task lock for each task id under the caller's operation key. An empty
     * list releases nothing.
     */
    public static void unSalarySlipLock(List<Long> calTaskIds, String key) {
        for (Long calTaskId : calTaskIds) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), key);
        }
    }

    /**
     * Returns the data-rule filters that limit hsas_calperson records to what the current user may
     * see. Callers merge them in with getQFilterArray.
     */
    public static List<QFilter> getPermFilter() {
        return SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
    }

    /**
     * The result holds the given array followed by the list's filters, in that order.
     */
    public static QFilter[] getQFilterArray(QFilter[] qFilters, List<QFilter> filters) {
        return (QFilter[]) ArrayUtils.addAll(qFilters, filters.toArray());
    }

    /**
     * Records one release: the chosen view, the id of its current history version and the caption
     * and remark entered. The version is found by business id (boid), data status 0, 1 or 2, and
     * the history-version filter. Creator and modifier are the current user, and both times share
     * one timestamp. Nothing is written when no view is selected.
     */
    public static void saveSalarySlipReleaseRecord(IDataModel model) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
        DynamicObject viewObjct = (DynamicObject) model.getValue("salaryview");
        if (viewObjct != null) {
            QFilter filter = new QFilter("boid", "=", viewObjct.get("id"));
            filter.and(new QFilter("datastatus", "in", new String[]{"1", "2", "0"}));
            BaseDataHisHelper.addHisVerFilter(filter);
            DynamicObject viewV = helper.queryOriginalOne("id", new QFilter[]{filter});
            helper = new SWCDataServiceHelper("hsas_releasesalsliprecord");
            DynamicObject object = helper.generateEmptyDynamicObject();
            Date operateDate = new Date();
            object.set("salaryview", model.getValue("salaryview"));
            object.set("salaryviewv", viewV.get("id"));
            object.set("caption", model.getValue("caption"));
            object.set("remark", model.getValue("remark"));
            object.set("creator", RequestContext.get().getCurrUserId());
            object.set("modifier", RequestContext.get().getCurrUserId());
            object.set("createtime", operateDate);
            object.set("modifytime", operateDate);
            helper.saveOne(object);
        }
    }

    /**
     * Returns the calculation-record ids whose live (not abandoned) pay details require a bank
     * card but have card id 0. The set drops duplicates when a record has several such details. An
     * empty result means no listed record lacks a card.
     */
    public static Set<Long> getNotCardCalPeesonIds(List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        QFilter bankCardFilter = new QFilter("ismustbankcard", "=", Boolean.TRUE);
        bankCardFilter.and(new QFilter("perbankcard.id", "=", 0L));
        filter.and(bankCardFilter);
        DynamicObjectCollection notCardCol = helper.queryOriginalCollection("id,calpersonid", new QFilter[]{filter});
        return notCardCol.stream().map(data -> Long.valueOf(data.getLong("calpersonid"))).collect(Collectors.toSet());
    }

    /**
     * Both checks always run, so an empty caption and a missing view each show their own error
     * before false is returned.
     */
    public static boolean checkValue(IDataModel model, IFormView view) {
        DynamicObject dyObj = model.getDataEntity();
        DynamicObject salaryView = dyObj.getDynamicObject("salaryview");
        String caption = dyObj.getString("caption");
        boolean isLegal = true;
        if (StringUtils.isEmpty(caption)) {
            String msg = ResManager.loadKDString("请填写 “工资条标题”", "PaySalarySlipHelper_7", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(msg);
            isLegal = false;
        }
        if (null == salaryView) {
            String msg = ResManager.loadKDString("请填写 “工资条显示方案”", "PaySalarySlipHelper_6", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(msg);
            isLegal = false;
        }
        return isLegal;
    }

    /**
     * Builds the DTO from the dialog entity. The view version id comes from salaryview.sourcevid,
     * and the expiry date comes from getInvalidDate. Message entries are built only when the view
     * has push notify on: each linked message template becomes one entry with its channel and the
     * fixed scene hsas_releasesalaryslip. If push notify is off, the list stays empty.
     */
    public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject dyObj) {
        Long salaryViewId = dyObj.getLong("salaryview.id");
        Long salaryviewvId = dyObj.getLong("salaryview.sourcevid");
        int invalidDay = dyObj.getInt("salaryview.validduration");
        Boolean isunlimited = Boolean.valueOf(dyObj.getBoolean("salaryview.isunlimited"));
        Date invalidDate = getInvalidDate(invalidDay, isunlimited);
        String caption = dyObj.getString("caption");
        String remark = dyObj.getString("remark");
        Boolean ispushnotify = Boolean.valueOf(dyObj.getBoolean("salaryview.ispushnotify"));
        List<CalSalarySlipMSGDTO> msgdtos = new ArrayList<>(10);
        if (ispushnotify.booleanValue()) {
            List<Long> msgIds = new ArrayList<>();
            DynamicObjectCollection msgs = dyObj.getDynamicObjectCollection("salaryview.msgtemplate");
            for (DynamicObject msg : msgs) {
                Long id = Long.valueOf(msg.getLong("fbasedataid_id"));
                msgIds.add(id);
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("msg_template");
            QFilter filter = new QFilter("id", "in", msgIds);
            DynamicObject[] query = helper.query("msgchannel,msgscenevalue", new QFilter[]{filter});
            for (DynamicObject msg : query) {
                String channel = msg.getString("msgchannel");
                String msgscene = "hsas_releasesalaryslip";
                CalSalarySlipMSGDTO msgdto = new CalSalarySlipMSGDTO();
                msgdto.setNotifyType(channel);
                msgdto.setTplScenel(msgscene);
                msgdtos.add(msgdto);
            }
        }
        return new CalSalarySlipViewDTO(salaryViewId, salaryviewvId, caption, remark, invalidDate, msgdtos);
    }

    /**
     * The unlimited flag overrides the day count by forcing -1, and -1 maps to a fixed end
     * timestamp parsed from a constant string. Otherwise the date is now plus invalidDay days; for
     * example, 30 with unlimited false gives now plus 30 days. If parsing fails, the error is
     * logged and addDay runs with -1.
     */
    public static Date getInvalidDate(int invalidDay, Boolean isunlimited) {
        if (isunlimited.booleanValue()) {
            invalidDay = -1;
        }
        if (invalidDay == -1) {
            String dataString = "2099-12-31 23:59:59";
            try {
                return SWCDateTimeUtils.parseDate(dataString);
            } catch (ParseException parseException) {
                LOG.error("datetime convert error");
            }
        }
        return SWCDateTimeUtils.addDay(new Date(), invalidDay);
    }

    /**
     * Stores the DTO under the view key and the flag under the useoldview key in the page cache.
     */
    public static void setDataToPageCache(IFormView view, CalSalarySlipViewDTO dto, Boolean useView) {
        SWCPageCache cache = new SWCPageCache(view);
        cache.put(VIEW, dto);
        cache.put(USEOLDVIEW, useView);
    }

    /**
     * Fills in the DTO's encryption level and type from the cache strings that checkEncrypt wrote.
     * The DTO is changed in place, and nothing is returned.
     */
    public static void setCalSalarySlipView(IFormView view, CalSalarySlipViewDTO dto) {
        SWCPageCache cache = new SWCPageCache(view);
        String encryptlevel = cache.get("encryptlevel", String.class);
        String encrypttype = cache.get("encrypttype", String.class);
        dto.setEncryptLevel(EncryptLevelEnum.getEncryptLevelEnumByCode(encryptlevel));
        dto.setEncryptType(EncryptTypeEnum.getEncryptTypeEnumByCode(encrypttype));
    }

    /**
     * Returns false without sending when the parameter lock is held or encryption is not set up.
     * In both cases the task locks taken under OP_CREATESALARY are released here first. The DTO
     * must get its encryption settings before the operation DTO wraps it.
     */
    public static boolean releaseSalarySlip(IFormView view, CalSalarySlipViewDTO calSalarySlipViewDTO, List<Long> taskIdList, List<Long> calList, Boolean isUseOldView, Boolean isPayUnCreate, Boolean isPayCreate) {
        if (checkSalarySlipParameterLock(view).booleanValue()) {
            releaseTaskLock(taskIdList);
            return false;
        }
        if (!checkEncrypt(view)) {
            releaseTaskLock(taskIdList);
            return false;
        }
        setCalSalarySlipView(view, calSalarySlipViewDTO);
        CalSalarySlipService salarySlipService = new CalSalarySlipService();
        CalSalarySlipOperationDTO dto = new CalSalarySlipOperationDTO(calSalarySlipViewDTO, taskIdList, calList, isUseOldView, isPayUnCreate, isPayCreate);
        // Errors from sending are logged and false is returned; sendSalarySlip releases the task
        // locks itself.
        try {
            salarySlipService.sendSalarySlip(dto);
        } catch (Exception e) {
            LOG.error("release salaryslip error" + e);
            return false;
        }
        return true;
    }

    /**
     * Does the same as unSalarySlipLock, with the operation key fixed to OP_CREATESALARY.
     */
    private static void releaseTaskLock(List<Long> taskIdList) {
        taskIdList.forEach(taskId ->
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_CREATESALARY.getOperationKey())
        );
    }

    /**
     * Failures are only logged, so the caller cannot tell a failed recovery from a successful one.
     */
    public static void recoverSalarySlip(List<Long> taskIdList, List<Long> calList) {
        CalSalarySlipService salarySlipService = new CalSalarySlipService();
        try {
            salarySlipService.recoverSalarySlip(taskIdList, calList);
        } catch (Exception e) {
            LOG.error("recover salaryslip error" + e);
        }
    }

    /**
     * Works out, for each payroll task, which stage a salary slip may be released at. Tasks of
     * type "2" get APPROVE at once. Every other task gets the value on its payroll group version's
     * scene entry whose scene matches the task's scene. When that value is empty, the task's scene
     * version value is used instead.
     */
    public static Map<Long, ReleaseSalarySlipEnum> getReleaseSalarySlip(List<Long> taskIdList) {
        Map<Long, ReleaseSalarySlipEnum> result = new HashMap<>(taskIdList.size());
        SWCDataServiceHelper calPayRollTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskIdFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] calPayRollTasks = calPayRollTaskHelper.query("tasktype,payrollscene,payrollgroupv,payrollscenev.releasesalaryslip", new QFilter[]{taskIdFilter});
        Set<Long> payRollGroupVIDs = new HashSet<>(calPayRollTasks.length);
        Map<Long, Map<Long, Long>> payRollTaskGroupScenev = new HashMap<>(calPayRollTasks.length);
        Map<Long, DynamicObject> calPayRollTaskPayRollSceneVersion = new HashMap<>(calPayRollTasks.length);
        // Each inner map holds exactly one pair, group version id to scene id, so the nested loops
        // below handle one group and scene per task.
        for (DynamicObject calPayRollTask : calPayRollTasks) {
            if (SWCStringUtils.equals("2", calPayRollTask.getString("tasktype"))) {
                result.put(calPayRollTask.getLong("id"), ReleaseSalarySlipEnum.APPROVE);
                continue;
            }
            long payRollGroupVID = calPayRollTask.getLong("payrollgroupv.id");
            payRollGroupVIDs.add(payRollGroupVID);
            Map<Long, Long> payRollGroupScene = new HashMap<>();
            payRollGroupScene.put(payRollGroupVID, calPayRollTask.getLong("payrollscene.id"));
            payRollTaskGroupScenev.put(calPayRollTask.getLong("id"), payRollGroupScene);
            calPayRollTaskPayRollSceneVersion.put(calPayRollTask.getLong("id"), calPayRollTask.getDynamicObject("payrollscenev"));
        }
        SWCDataServiceHelper calPayRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter payRollGroupVIDFilter = new QFilter("id", "in", payRollGroupVIDs);
        DynamicObject[] calPayRollGroupVersions = calPayRollGroupHelper.query("payrollsceneentry.releasesalaryslip,payrollsceneentry.payrollscene,payrollsceneentry.payrollscene.releasesalaryslip", new QFilter[]{payRollGroupVIDFilter});
        Set<Map.Entry<Long, Map<Long, Long>>> payRollTaskGroupScenevEntrySet = payRollTaskGroupScenev.entrySet();
        // Example: a task in group version 7 with scene 3 finds group version 7 and walks its
        // entries until one has scene 3. If no entry matches, the iterator runs out, continue l1
        // moves to the next group version, and the task gets no entry in the result.
        for (Map.Entry<Long, Map<Long, Long>> payRollTaskGroupScenevEntry : payRollTaskGroupScenevEntrySet) {
            Long calPayRollTaskId = payRollTaskGroupScenevEntry.getKey();
            Map<Long, Long> payRollGroupScene = payRollTaskGroupScenevEntry.getValue();
            Set<Map.Entry<Long, Long>> payRollGroupSceneEntrySet = payRollGroupScene.entrySet();
            for (Map.Entry<Long, Long> payRollGroupSceneEntry : payRollGroupSceneEntrySet) {
                Long payRollGroupVID = payRollGroupSceneEntry.getKey();
                l1:
                for (DynamicObject calPayRollGroupVersion : calPayRollGroupVersions) {
                    if (payRollGroupVID.longValue() == calPayRollGroupVersion.getLong("id")) {
                        DynamicObjectCollection payRollSceneEntry = calPayRollGroupVersion.getDynamicObjectCollection("payrollsceneentry");
                        Iterator iterator = payRollSceneEntry.iterator();
                        DynamicObject dynamicObject;
                        do {
                            if (!iterator.hasNext())
                                continue l1;
                            dynamicObject = (DynamicObject) iterator.next();
                        } while (payRollGroupSceneEntry.getValue().longValue() != dynamicObject.getLong("payrollscene.id"));
                        String releaseSalarySlip = dynamicObject.getString("releasesalaryslip");
                        if (SWCStringUtils.isNotEmpty(releaseSalarySlip)) {
                            result.put(calPayRollTaskId, ReleaseSalarySlipEnum.getReleaseSalarySlipEnum(releaseSalarySlip));
                            continue;
                        }
                        result.put(calPayRollTaskId, ReleaseSalarySlipEnum.getReleaseSalarySlipEnum(calPayRollTaskPayRollSceneVersion.get(calPayRollTaskId).getString("releasesalaryslip")));
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null enum gives the always-true 1 = 1 filter, so every calculation record passes. AUDIT
     * and APPROVE allow the calculation states from the enum's lists, and PAY requires the enum's
     * pay state. Any other constant is logged and also gets the always-true filter.
     */
    public static QFilter getCanReleaseSalaryCalPersonFilter(ReleaseSalarySlipEnum releaseSalarySlipEnum) {
        QFilter qFilter;
        if (releaseSalarySlipEnum == null)
            return new QFilter("1", "=", Integer.valueOf(1));
        switch (releaseSalarySlipEnum) {
            case AUDIT:
                qFilter = new QFilter("calstatus", "in", ReleaseSalarySlipEnum.getAuditCalState());
                break;
            case APPROVE:
                qFilter = new QFilter("calstatus", "in", ReleaseSalarySlipEnum.getApproveCalState());
                break;
            case PAY:
                qFilter = new QFilter("paystatus", "=", ReleaseSalarySlipEnum.getPayState());
                break;
            default:
                LOG.error("未知枚举值{}", releaseSalarySlipEnum);
                qFilter = new QFilter("1", "=", Integer.valueOf(1));
                break;
        }
        return qFilter;
    }

    /**
     * Matches records whose salary slip has not been released or whose release failed.
     */
    public static QFilter getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter() {
        QFilter salaryUnPayFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASEFAILED.getCode());
        salaryUnPayFilter.or(new QFilter("salarystatus", "=", ReleaseStateEnum.UNRELEASE.getCode()));
        return salaryUnPayFilter;
    }

    /**
     * Matches records whose salary slip was recovered or is invalid.
     */
    public static QFilter getCanReleaseSalaryCalPersonSalaryStatusPayedFilter() {
        QFilter salaryPayedFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RECOVERED.getCode());
        salaryPayedFilter.or(new QFilter("salarystatus", "=", ReleaseStateEnum.INVALID.getCode()));
        return salaryPayedFilter;
    }

    /**
     * Chooses the modal form from the two counts. With no paid records it is
     * hsas_paysalaryconfirm, which includes (0, 0). With only paid records it is
     * hsas_paysalarypromptbox. With both, for example (3, 2), it is hsas_manybothpayconfirm.
     */
    public static FormShowParameter getReleaseSalaryViewForm(int unPayCount, int payedCount) {
        String formId;
        if (payedCount == 0) {
            formId = "hsas_paysalaryconfirm";
        } else if (unPayCount == 0) {
            formId = "hsas_paysalarypromptbox";
        } else {
            formId = "hsas_manybothpayconfirm";
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * Finds the default slip view id for a task. The payroll group version's entry for the task's
     * scene comes first. If there is no such entry or it has no view, the task's scene version
     * view is used, and 0 is returned when that scene version cannot be found.
     */
    public static Long getDefaultSalarySlipView(Long calTaskPayRollTaskId) {
        SWCDataServiceHelper calPayRollTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calPayRollTask = calPayRollTaskHelper.queryOne("tasktype,payrollscene,payrollgroupv,payrollscenev.salaryslipview", calTaskPayRollTaskId);
        Long payRollGroupVid = Long.valueOf(calPayRollTask.getLong("payrollgroupv.id"));
        Long payRollSceneId = Long.valueOf(calPayRollTask.getLong("payrollscene.id"));
        SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject payRollGroupVersion = payRollGroupHelper.queryOne("payrollsceneentry.payrollscene,payrollsceneentry.salaryslipview", payRollGroupVid);
        // break l1 leaves the if block when no scene entry matches, which sends control to the
        // scene-version fallback below.
        l1:
        if (payRollGroupVersion != null) {
            DynamicObjectCollection payRollSceneEntries = payRollGroupVersion.getDynamicObjectCollection("payrollsceneentry");
            Iterator iterator = payRollSceneEntries.iterator();
            DynamicObject payRollSceneEntry;
            do {
                if (!iterator.hasNext())
                    break l1;
                payRollSceneEntry = (DynamicObject) iterator.next();
            } while (payRollSceneId.longValue() != payRollSceneEntry.getLong("payrollscene.id"));
            DynamicObject salarySlipView = payRollSceneEntry.getDynamicObject("salaryslipview");
            if (salarySlipView != null)
                return Long.valueOf(salarySlipView.getLong("id"));
        }
        long payRollScenevId = calPayRollTask.getLong("payrollscenev.id");
        SWCDataServiceHelper payRollSceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        DynamicObject payRollSceneVDynamicObject = payRollSceneHelper.queryOne("salaryslipview", Long.valueOf(payRollScenevId));
        if (payRollSceneVDynamicObject != null)
            return Long.valueOf(payRollSceneVDynamicObject.getLong("salaryslipview.id"));
        return Long.valueOf(0L);
    }

    /**
     * Builds the modal hsas_paysalconfirm form with the counts and the source passed as custom
     * parameters. The parameter names match the public key constants above.
     */
    public static FormShowParameter getPaySalConfirm(int unPayNum, int payedNum, int calPersonCount, String source, int calPayRollTaskCount) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_paysalconfirm");
        parameters.setCustomParam("unPayCount", Integer.valueOf(unPayNum));
        parameters.setCustomParam("payedCount", Integer.valueOf(payedNum));
        parameters.setCustomParam("calPersonTotalCount", Integer.valueOf(calPersonCount));
        parameters.setCustomParam("source", source);
        parameters.setCustomParam("payRollTaskCount", Integer.valueOf(calPayRollTaskCount));
        return parameters;
    }
}
