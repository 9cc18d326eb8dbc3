/*
 * Supports the payroll-task form, its list and its copy flow. It fills the task form from a chosen
 * period and the calculation rule's version, and checks that the referenced payroll group, scene,
 * rules, list view and period are still usable. It also builds a new task from an existing one and
 * saves it in its own transaction. Other helpers build default names, run counts, grouping keys
 * and org-permission filters, and handle result-cover settings when the rule version changes. The
 * methods keep no state of their own; each one reads the task object or form model it is given and
 * reports back through a return value, a form notification, the page cache or the app cache.
 */
package kd.swc.hsas.business.payrolltask.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * 工资核算组核算任务相关操作
 */
public class PayRollTaskService {

    /**
     * Fields whose referenced object names are joined, in this order, to form the default task
     * name in getCalPayRollTaskDefaultName.
     */
    private static final String[] PAYROLL_TASK_NAME_PART_ARR = {"payrollgroup", "payrollscene", "period"};

    /**
     * 日志记录定义
     */
    private static final Log logger = LogFactory.getLog(PayRollTaskService.class);

    /**
     * 构造方法私有化，要生成实例通过createInstance()方法
     */
    private PayRollTaskService() {
    }

    /**
     * 创建工资核算组核算任务实体信息工具类实例方法
     * 
     * @return PayRollTaskService 工资核算组核算任务相关服务类实例
     */
    public static PayRollTaskService createInstance() {
        // Each call returns a new instance; the class has no instance fields, so any instance
        // behaves the same as any other.
        return new PayRollTaskService();
    }

    /**
     * 获取工资核算组分录信息数据显示参数
     * 
     * @param payRollGrpId
     *            当前选中工资核算组的ID
     * @param selectedDate
     *            选择日期，用于查询工资核算组版本
     * @return 工资核算组分录信息数据显示参数
     */
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(long payRollGrpId, Date selectedDate) {
        // 查询工资核算组版本
        Long payRollGrpVId = PayRollTaskHelper.queryCurrentTimePayRollGrpVId(payRollGrpId, selectedDate);

        // 创建显示表单参数
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollgrpschis", false);
        // Fixed popup size for the list of group version scene entries.
        StyleCss css = new StyleCss();
        css.setWidth("700px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        // 设置界面缺省过滤条件
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("payrollgroupv", "in", payRollGrpVId));
        // Together with the version filter added above, the list shows only entries of the group
        // version that is current on the selected date; the plain group id is also passed as a
        // custom parameter so the opened list can read it.
        showParameter.setCustomParam("payRollGrpId", payRollGrpId);
        return showParameter;
    }

    /**
     * 校验期间类型和期间信息
     * 
     * @param periodTypeDyObj
     *            期间类型信息对象
     * @return 校验结果
     *         1. 如果校验通过，返回期间ID列表;
     *         2. 期间类型为空，则返回null；若期间类型被禁用，则返回描述字符串。
     */
    public Object checkPeriodTypeAndGetPeriodPkIdList(DynamicObject periodTypeDyObj) {
        // The return type is Object because there are three outcomes: null when no period type is
        // given, a message String when the type is disabled, and a List of period ids otherwise.
        if (SWCObjectUtils.isEmpty(periodTypeDyObj)) {
            return null;
        }
        // An enable value of "0" marks the period type as disabled, so its periods must not be
        // offered.
        if ("0".equals(periodTypeDyObj.getString("enable"))) {
            String format = ResManager.loadKDString("“期间类型”：%s被禁用，无法使用期间数据。",
                "PayRollTaskService_0", "swc-hsas-business", new Object[0]);
            // The disabled type's name is put into the localized message template.
            return String.format(format, periodTypeDyObj.getString("name"));
        }
        // Each row of the period type's entry collection is one period, and its primary key is the
        // id later used to filter the period F7.
        DynamicObjectCollection periodInfos = periodTypeDyObj.getDynamicObjectCollection("entryentity");
        // Sized to the entry count, since every row adds exactly one id.
        List<Long> periodInfoIds = Lists.newArrayListWithExpectedSize(periodInfos.size());
        for (DynamicObject periodInfo : periodInfos) {
            // The cast assumes the entry primary keys are Long values.
            periodInfoIds.add((Long)periodInfo.getPkValue());
        }
        // An empty entry collection yields an empty list, not null, so callers still treat the
        // result as a valid list.
        return periodInfoIds;
    }

    /**
     * 检查核算名单规则在期间结束日期前是否有可用版本
     * 
     * @param calListRuleID
     *            核算名单规则ID
     * @param endDate
     *            期间结束日期
     * @return 无可用版本时返回错误提示，否则返回null
     */
    public String checkCalListRuleV(Long calListRuleID, Date endDate) {
        // A count of zero means the list rule has no version that is usable up to the period end
        // date, so the user gets a message; any other count returns null.
        if (PayRollTaskHelper.queryCalListRuleVCount(calListRuleID, endDate) == 0) {
            return ResManager.loadKDString("该薪资核算场景上的核算名单规则无可用版本，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_1", "swc-hsas-business", new Object[0]);
        }
        return null;
    }

    /**
     * 设置期间和计算规则版本字段相关的数据
     * 
     * @param currView
     *            当前页面视图
     * @param periodInfo
     *            期间对象数据实体
     */
    public void setDateAboutPeriodAndCalRuleV(IFormView currView, DynamicObject periodInfo, long calRuleId) {
        // Each pair maps a task form field (index 0) to the period field (index 1) that supplies
        // its date value.
        String[][] dateKeyValueArr =
            {{"payrollyearshow", "periodyear"}, {"payrolldate", "perioddate"}, {"STARTDATE", "startdate"},
                {"ENDDATE", "enddate"}, {"exratedate", "ratedate"}, {"paydate", "paydate"}};
        int currIndex = 0;
        int valueIndex = 1;
        IDataModel dataModel = currView.getModel();
        for (int i = 0; i < dateKeyValueArr.length; i++) {
            // For example, pair {"ENDDATE", "enddate"} copies the period's enddate into the form's
            // ENDDATE field.
            dataModel.setValue(dateKeyValueArr[i][currIndex], periodInfo.getDate(dateKeyValueArr[i][valueIndex]));
        }
        // The period end date drives the rule-version lookup, the F7 filter and the group-version
        // check below, so those steps run only after the date fields are set.
        Date endDate = periodInfo.getDate("enddate");
        // 设置薪资年和薪资月
        setPayrollYearAndMonth(dataModel, periodInfo.getDate("perioddate"));

        // 设置计算规则版本
        setCalRuleV(currView, calRuleId, endDate);

        // 设置计算规则版本F7的过滤条件
        setCalRuleVF7Filter(currView, calRuleId, endDate);

        // 校验薪资核算组版本条件
        verifyPayrollGrpV(currView, endDate);
    }

    /**
     * 设置薪资年和薪资月
     * 
     * @param dataModel
     *            当前界面模型信息
     * @param payRollDate
     *            薪资日期
     */
    private void setPayrollYearAndMonth(IDataModel dataModel, Date payRollDate) {
        // A null payroll date clears both year and month so that values left from a previous
        // period do not remain.
        if (payRollDate != null) {
            int year = SWCDateTimeUtils.getYear(payRollDate);
            // The month is treated as 1-based, since Calendar.set below is given month - 1.
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            dataModel.setValue("payrollyear", year);

            // 获取年份为year，月份为month时的时间对象元素
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, 1);

            // Only the numeric year and month are written to the model; the Calendar built above
            // is not read afterwards.
            dataModel.setValue("payrollmonth", month);
        } else {
            dataModel.setValue("payrollyear", "");
            dataModel.setValue("payrollmonth", "");
        }
    }

    /**
     * 设置计算规则版本
     * <p>
     * 系统根据薪资核算场景上的计算规则和期间结束日期进行匹配，显示计算规则在该日期时的可用版本。
     * </p>
     * 
     * @param currView
     *            当前页面视图
     * @param calRuleId
     *            计算规则ID
     * @param endDate
     *            期间结束日期
     */
    public void setCalRuleV(IFormView currView, long calRuleId, Date endDate) {
        IDataModel model = currView.getModel();
        // A zero rule id means the scene has no calculation rule, so the version field is locked
        // and emptied instead of being looked up.
        if (calRuleId == 0L) {
            // 禁用计算规则版本
            currView.setEnable(Boolean.FALSE, "calrulev");

            // 清空计算规则版本字段值
            model.setValue("calrulev", null);
        } else {
            // Looks up the rule versions that apply up to the period end date; the first element
            // of the result is taken as the default.
            DynamicObject[] calRuleVersionArr = PayRollTaskHelper.queryCalRuleVersionArr(calRuleId, endDate);
            if (calRuleVersionArr != null && calRuleVersionArr.length > 0) {
                // The version is set by id, and the model resolves it into the referenced object.
                currView.getModel().setValue("calrulev", calRuleVersionArr[0].getLong("id"));
            } else {
                // 清空计算规则字段值
                model.setValue("calrulev", null);
                // 记录计算规则版本F7为空标记
                currView.getPageCache().put("isCalRuleVF7Null", "true");
                // No version exists by the end date: the field is emptied, the page cache flag
                // "isCalRuleVF7Null" is set for other form logic to read, and the user is warned.
                String msg = ResManager.loadKDString("计算规则在薪资截止日期前不存在已生效的数据版本，建议重新配置计算规则版本信息或更改期间。",
                    "PayRollTaskService_2", "swc-hsas-business", new Object[0]);
                // The field is still enabled after this branch, so the user can pick a version by
                // hand.
                currView.showTipNotification(msg);
            }
            // 启用计算规则版本
            currView.setEnable(Boolean.TRUE, "calrulev");
        }
    }

    /**
     * 设置计算规则版本F7的过滤条件
     * 
     * @param currView
     *            当前页面视图
     * @param calRuleId
     *            计算规则ID
     * @param endDate
     *            期间结束日期
     */
    public void setCalRuleVF7Filter(IFormView currView, long calRuleId, Date endDate) {
        // The version F7 filter is built here independently of setCalRuleV; with a zero rule id
        // nothing is changed, and any earlier filter stays on the control.
        BasedataEdit calRuleVF7 = (BasedataEdit)currView.getControl("calrulev");
        if (calRuleId != 0L) {
            logger.info("PayRollTaskService.setCalRuleVF7Filter,calRuleId = {}", calRuleId);
            // Only versions with a valid data status that belong to the given rule (boid) are
            // offered.
            QFilter qFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            // The history helper then adds its own version conditions to the same filter.
            qFilter.and("boid", "=", calRuleId);
            // 设置历史版本过滤
            BaseDataHisHelper.addHisVerFilter(qFilter);
            // 设置生效时间过滤条件
            if (null != endDate) {
                // Versions that take effect after the period end are excluded; with a null end
                // date any effective date is allowed.
                qFilter.and("bsed", "<=", endDate);
            }
            // 进行设置
            calRuleVF7.setQFilter(qFilter);
            logger.info("PayRollTaskService.setCalRuleVF7Filter,qFilter = {}", qFilter);
        }

    }

    /**
     * 校验薪资核算组版本
     * 
     * @param currView
     *            当前页面视图
     * @param endDate
     *            期间结束日期
     */
    public void verifyPayrollGrpV(IFormView currView, Date endDate) {
        IDataModel dataModel = currView.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        // Reads the group version already on the task; without one there is nothing to check.
        DynamicObject payrollGrpV = dataEntity.getDynamicObject("payrollgroupv");
        if (!SWCObjectUtils.isEmpty(payrollGrpV)) {
            Date bsed = payrollGrpV.getDate("bsed");
            // Both dates must be present to compare; a missing date skips the warning.
            if (endDate != null && bsed != null) {
                // The end date is moved to 23:59:59 of its own day, so a version that takes effect
                // at any time on the last day of the period does not trigger the tip.
                endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
                endDate = SWCDateTimeUtils.getDateWithoutMinTs(endDate);

                // 版本生效日期晚于期间结束日期时提示
                if (bsed.after(endDate)) {
                    // Only a tip is shown, and the group version is left as it is, so saving is
                    // not blocked here.
                    currView.showTipNotification(ResManager.loadKDString("所选薪资核算组版本在薪资起止日期范围内无效，可能会出现错误数据，"
                        + "建议重新维护薪资核算组版本或选择其他期间。", "PayRollTaskService_3", "swc-hsas-business",
                        new Object[0]));
                }
            }
        }
    }

    /**
     * 工资核算组核算任务是否启用校验和相应场景分录、规则信息获取
     * 
     * @param pkId
     *            当前选择的工资核算组行数据ID
     * @return 返回值如下：
     *         1. null： 表示工资核算组行数据禁用状态或其它
     *         2. List<String>：表示工资核算组核算任务启用状态下，校验失败，其中String为错误提示
     *         3. Map<String, Long>：表示工资核算组核算任务启用状态下，校验成功，其中Map<String, long>为缺省自动带出数据(ID)
     */
    public static Object checkAndGetPayRollGroupInfo(Long pkId) {
        // A null id returns null, the same result as a disabled group row.
        if (null != pkId) {
            // An empty map from the helper means the row gives nothing to default, so null is
            // returned.
            Map<String, Long> resultMap = PayRollTaskHelper.querySceneAndGroupDetailInfoMap(pkId);
            // 判空返回
            if (resultMap.isEmpty()) {
                return null;
            }

            // Collects one message for each missing part; all failures are reported together, not
            // only the first one.
            List<String> errMsgList = new ArrayList<>(2);
            String errMsg = null;
            // 判断工资核算场景是否有效
            if (resultMap.get("payrollscene") == null) {
                // Uses the normal save-time message (isQuicklyCreate = false) for an unusable
                // scene.
                errMsgList.add(getFieldErrMsgWhenSaveMap(false).get("payrollscene.id"));
            }
            // 判断计算名单视图是否为空
            if (resultMap.get("callistviewv") == null) {
                // 核算名单显示方案所在位置
                Long calListViewLocation = resultMap.get("calListViewLocation");
                // The message names where the list view should have come from: the group's scene
                // entry or the scene itself.
                if (CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.equals(calListViewLocation)) {
                    errMsg = ResManager.loadKDString(
                        "该薪资核算组的薪资核算场景分录上核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                        "PayRollTaskService_4", "swc-hsas-business", new Object[0]);
                } else {
                    errMsg = ResManager.loadKDString("该薪资核算场景上的核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                        "PayRollTaskService_5", "swc-hsas-business", new Object[0]);
                }
                errMsgList.add(errMsg);
            }
            // A missing list rule adds its own message as well.
            if (resultMap.get("callistrule") == null) {
                errMsg = ResManager.loadKDString("该薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                    "PayRollTaskService_11", "swc-hsas-business", new Object[0]);
                errMsgList.add(errMsg);
            }
            if (!errMsgList.isEmpty()) {
                // 表示工资核算组核算任务启用状态下，校验失败，其中String为错误提示
                return errMsgList;
            } else {
                // On success the helper-only keys are removed, so the returned map holds just the
                // ids that default into the form.
                resultMap.remove("callistrule");
                resultMap.remove("calListViewLocation");
                // 表示工资核算组核算任务启用状态下，校验成功，其中Map<String, Long>为缺省自动带出数据(ID)
                return resultMap;
            }
        }
        // Reached only for a null id.
        return null;
    }

    /**
     * 获取动态对象字段的ID
     * 
     * @param dyObj
     *            动态对象
     * @param proName
     *            属性名
     * @return 字段的ID
     */
    public Long getDyObjFieldId(DynamicObject dyObj, String proName) {
        // Reads the id of the referenced field through "<proName>.id"; a zero id, meaning no
        // reference, returns null just like a null object.
        if (null != dyObj) {
            Long pkId = (Long)dyObj.getLong(proName + ".id");
            if (0 != pkId.longValue()) {
                return pkId;
            }
        }
        return null;
    }

    /**
     * 获取动态对象字段的ID
     * 
     * @param dyObj
     *            动态对象
     * @return 字段的ID
     */
    public Long getFieldPkId(DynamicObject dyObj) {
        // Same as getDyObjFieldId, but reads the object's own id.
        if (null != dyObj) {
            Long pkId = (Long)dyObj.getLong("id");
            if (0 != pkId.longValue()) {
                return pkId;
            }
        }
        return null;
    }

    /**
     * 获取当前主键数据
     * 
     * @param pkId
     *            主键ID
     * @return 当前主键数据,如果是主键为空或零，返回null
     */
    public Long getPkId(Object pkId) {
        // Returns the id only when it is a non-zero Long or Integer; an Integer is widened to
        // Long, and null, zero or any other type gives null.
        Long currPkId = null;
        // The assignments inside the condition fill currPkId while testing it: for Long 5 the
        // first test sets currPkId to 5 and fails, the Integer test does not apply, and 5 is
        // returned.
        if (null != pkId && !(pkId instanceof Long && (currPkId = (Long)pkId) == 0L)
            && !(pkId instanceof Integer && (currPkId = (Long)((Integer)pkId).longValue()) == 0L)) {
            return currPkId;
        }
        return null;
    }

    /**
     * 工资核算任务是否允许修改校验
     * <p>
     * 1、如果校验通过，则返回null；<br>
     * 2、如果校验失败，则返回描述异常字符串。<br>
     * 校验逻辑如下：<br>
     * (1)如果计算任务状态为"已创建"或"未计算"状态，则可以进行列表头的修改（"未计算"状态下全部修改除外）。 <br>
     * (2)其它状态下，根据主键ID查询核算人员，如果存在相应的数据，则提示重新进入页面。
     * </p>
     * 
     * @param taskPkId
     *            工资薪金核算任务主键ID
     * @return 校验结果
     */
    public String checkAllowModified(Long taskPkId, Boolean isAllModify) {
        // A null status means the task is not saved yet, or was not found, so any change is
        // allowed.
        String taskStatus = PayRollTaskHelper.queryTaskStatusByTaskId(taskPkId);
        // 新增或其它情形，返回null
        if (taskStatus == null) {
            return null;
        }
        // "未计算"状态下不允许全部修改
        if (CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus) && Boolean.TRUE.equals(isAllModify)) {
            // In the "uncalculated" state only a partial edit is allowed; a full modify is refused
            // with the re-enter message.
            String format = ResManager.loadKDString("当前薪资核算任务已进行过核算名单操作，请退出当前页面后重新进入。", "PayRollTaskService_6",
                "swc-hsas-business", new Object[0]);
            return format;
        } else if (CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus)
            || CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
            // "Created", and "uncalculated" with a partial edit, may be edited.
            return null;
        } else {
            // In any other state the answer depends on whether calculation persons exist, and both
            // outcomes return a message, so editing is never allowed there.
            int calPersonCount = PayRollTaskHelper.queryCalPersonCountByTaskId(taskPkId);
            if (calPersonCount > 0) {
                // Persons exist: the page probably shows old data, so the user is asked to reopen
                // it.
                String format = ResManager.loadKDString("当前薪资核算任务已进行过核算名单操作，请退出当前页面后重新进入。", "PayRollTaskService_6",
                    "swc-hsas-business", new Object[0]);
                return format;
            } else {
                // No persons but a later state: the user is told the rule for when editing is
                // allowed.
                String format = ResManager
                    .loadKDString("只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。", "PayRollTaskService_7",
                        "swc-hsas-business", new Object[0]);
                return format;
            }
        }
    }

    /**
     * 校验薪资项目中是否有工资条项目
     * 
     * @param calRuleVObj
     *            计算规则版本对象
     * @return 结果验证
     *         <p>
     *         1. 如果计算规则版本存在工资条项目，返回true；
     *         2. 如果计算规则版本不存在工资条项目，返回false。
     *         </p>
     */
    public boolean verifyHasPayoutItem(DynamicObject calRuleVObj) {
        // A null version, or one with no entries, has no payslip items and gives false.
        if (null != calRuleVObj) {
            // 获取计算规则版本的分录信息
            DynamicObjectCollection calRuleVEnt = calRuleVObj.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject ent : calRuleVEnt) {
                boolean isPayOutItem = ent.getBoolean("ispayoutitem");
                if (isPayOutItem) {
                    // Stops at the first entry marked as a payslip item.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查期间类型信息并设置period的F7过滤条件
     * 
     * @param plugIn
     *            当前的插件对象
     * @return 结果验证 <p>
     *         1. 如果设置了期间的过滤条件，则返回false；
     *         2. 否则返回true。
     *         </p>
     */
    public boolean checkPeriodTypeInfoAndSetFilterForPeriod(AbstractFormPlugin plugIn, Long periodTypeId) {
        // 查询薪资核算场景对应期间类型的信息
        DynamicObject periodTypeInfo = PayRollTaskHelper.queryPeriodTypeInfo(periodTypeId);
        // The three result types of checkPeriodTypeAndGetPeriodPkIdList are handled here; only the
        // id-list case returns false.
        Object result = checkPeriodTypeAndGetPeriodPkIdList(periodTypeInfo);
        if (result == null) {
            // No period type: no filter is set and true is returned.
            return true;
        } else if (result instanceof String) {
            // A disabled period type shows its message as an error and leaves the period F7
            // without a filter.
            plugIn.getView().showErrorNotification((String)result);
            return true;
        } else if (result instanceof List) {
            // Limits the period F7 to the ids of the periods in this period type.
            QFilter qFilter = new QFilter("id", "in", result);
            // 设置period的过滤条件
            BasedataEdit periodEditF7 = (BasedataEdit)plugIn.getControl("period");
            periodEditF7.setQFilter(qFilter);
            return false;
        }
        // Reached only if the result is of some other type.
        return true;
    }

    /**
     * 获取最大核算次数放置入核算名称里面
     * 
     * @param dataEntity
     *            动态数据实体对象
     * @return 下一核算次数，薪资核算组、薪资核算场景或期间为空时返回null
     */
    public String getCalCount(DynamicObject dataEntity) {
        // A null task type counts tasks of every type for the same group, scene and period.
        QFilter filter = getGrpSceneAndPeriodFilter(dataEntity, null);
        if (filter != null) {
            int maxCount = PayRollTaskHelper.queryTotalCalCount(filter);
            // The next run number is the highest existing count plus one, e.g. a maximum of 2
            // gives "3".
            return (maxCount + 1) + "";
        } else {
            // When group, scene or period is not set yet, null is returned and the caller decides
            // the default.
            return null;
        }
    }

    /**
     * 获取组装后的核算任务数据查询过滤条件
     * <p>
     * 组合工资核算组、工资核算场景和期间3个条件进行查询。
     * </p>
     * 
     * @param dataEntity
     *            动态数据实体对象
     * @return 组装后的核算任务数据查询过滤条件
     */
    private QFilter getGrpSceneAndPeriodFilter(DynamicObject dataEntity, String taskType) {
        long payRollGroupId;
        long payRollSceneId;
        long payPeriodId;
        // The assignments inside the condition read each id in turn; the first zero id stops the
        // check and returns null, so the query is only built when all three are set.
        if ((payRollGroupId = dataEntity.getLong("payrollgroup.id")) == 0L
            || (payRollSceneId = dataEntity.getLong("payrollscene.id")) == 0L
            || (payPeriodId = dataEntity.getLong("period.id")) == 0L) {
            return null;
        } else {
            return getGrpSceneAndPeriodFilter(payRollGroupId, payRollSceneId, payPeriodId, taskType);
        }
    }
    
    /**
     * Builds the filter for tasks with the same group, scene and period that are not discarded,
     * optionally limited to one task type.
     */
    public static QFilter getGrpSceneAndPeriodFilter(long payRollGroupId, long payRollSceneId, long payPeriodId, String taskType) {
        // 工资核算组
        QFilter filter = new QFilter("payrollgroup", "=", payRollGroupId);
        // 工资核算场景
        filter.and("payrollscene", "=", payRollSceneId);
        // 期间
        filter.and("period", "=", payPeriodId);
        // 核算任务类型
        if (taskType != null) {
            // Only added when a type is given; null means any type.
            filter.and("tasktype", "=", taskType);
        }
        // 核算任务数据状态不是废弃的
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        // Discarded tasks are excluded, so they neither count toward run numbers nor count as
        // duplicates.
        return filter;
    }
    

    /**
     * 新增工资核算任务
     * <p>
     * 根据参数，做相应的数据保存动作(另存任务)
     * </p>
     * 
     * @param srcTaskInfoDyObj
     *            被复制的核算任务实体对象
     * @return 校验失败时为错误信息Map，保存成功时包含新核算任务的名称和ID
     */
    public Map<String, String> addPayrollTask(DynamicObject srcTaskInfoDyObj) {
        // 获取标准工资核算任务数据领域模型
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // A new, empty task instance is created from the entity metadata and then filled from the
        // source task.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = (DynamicObject)type.createInstance();
        // Copies the fields from the source and sets the initial state; the number and ids below
        // are set on the already filled object.
        fillCalTaskDy(srcTaskInfoDyObj, calTask);
        String calCount = this.getCalCount(srcTaskInfoDyObj);
        // No count could be computed because group, scene or period was missing, so numbering
        // starts at 1.
        if (calCount == null) {
            calCount = "1";
        }

        calTask.set("calcount", calCount);
        // 生成编号
        String number = CodeRuleHelper.getNumber(calTask, null);
        calTask.set("number", number);
        // One generated id is used both as the primary key and as the master id.
        long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
        calTask.set("masterid", payrollTaskId);
        calTask.set("id", payrollTaskId);
        // The order of this list is the order of the checks, and an index in it is reported back,
        // e.g. a failure at index 0 marks the payroll group field.
        List<String> orderFieldList = Arrays.asList(new String[] {
            "payrollgroup.id", "payrollscene.id", "calrule.id", "periodtype.id", "callistrule.id"});
        // Saving happens only if validation gives an empty map; otherwise the error-mark map is
        // returned to the caller unchanged.
        Map<String, String> resultMap = this.checkFieldsBeforeSaveDataAndGetErrMap(calTask, orderFieldList);
        if (resultMap.isEmpty()) {
            // 启动新事务保存数据
            TXHandle txHandle = TX.requiresNew();
            try {
                calTaskHelper.saveOne(calTask);
            } catch (Exception e) {
                // On failure the new transaction is marked for rollback, and the exception is
                // logged and wrapped in a KDBizException for the caller.
                txHandle.markRollback();
                logger.error("PayRollTaskService.addPayrollTask error: ", e);
                throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
            } finally {
                // The handle is closed in finally whether or not saving failed.
                txHandle.close();
            }
            // On success the same, previously empty map carries the new task's name and id, so
            // callers tell success from failure by the "id" key.
            resultMap.put("name", calTask.getString("name"));
            resultMap.put("id", payrollTaskId + "");
        }
        return resultMap;
    }

    /**
     * 批量填充核算任务对象数据
     * 
     * @param srcTaskInfoDyObj
     *            源核算任务信息对象
     * @param calTask
     *            目标核算任务信息对象
     */
    private void fillCalTaskDy(DynamicObject srcTaskInfoDyObj, DynamicObject calTask) {
        // The name is taken as it is from the source; run count, number and ids are set by the
        // caller afterwards.
        calTask.set("name", srcTaskInfoDyObj.getString("name"));
        calTask.set("simplename", "");
        // The new task starts with no calculation persons.
        calTask.set("calpersoncount", 0);
        calTask.set("handlestate", "0");
        // 设置子表的查看详细字段为“未查看”
        calTask.set("viewdetailfield", "0");
        calTask.set("tasktype", srcTaskInfoDyObj.getString("tasktype"));
        // 复制源核算任务信息对象薪资核算组信息
        DynamicObject payrollGroupInfo = srcTaskInfoDyObj.getDynamicObject("payrollgroup");
        DynamicObject payrollGroupVInfo = srcTaskInfoDyObj.getDynamicObject("payrollgroupv");
        // 设置薪资核算组和国家ID
        calTask.set("payrollgroup", payrollGroupInfo);
        // The group version and the scene version must be present on the source, because their
        // fields are read here without a null check.
        calTask.set("country", payrollGroupVInfo.getLong("country.id"));

        // 复制源核算任务信息对象的薪资核算场景信息
        DynamicObject payrollSceneInfo = srcTaskInfoDyObj.getDynamicObject("payrollscene");
        DynamicObject payrollSceneVInfo = srcTaskInfoDyObj.getDynamicObject("payrollscenev");
        calTask.set("payrollscene", payrollSceneInfo);
        calTask.set("payrollscenev", payrollSceneVInfo);
        calTask.set("callistviewv", srcTaskInfoDyObj.getDynamicObject("callistviewv"));

        // 复制源核算任务信息对象的期间信息
        DynamicObject periodInfo = srcTaskInfoDyObj.getDynamicObject("period");
        calTask.set("period", periodInfo);
        calTask.set("isautoaddperson", srcTaskInfoDyObj.getBoolean("isautoaddperson"));

        // 复制源核算任务信息对象的跟踪者信息
        copyMulBaseDataField(srcTaskInfoDyObj, calTask, "tracker");
        calTask.set("description", srcTaskInfoDyObj.getString("description"));

        // 复制源核算任务信息对象的计算规则信息
        calTask.set("calrule", payrollSceneVInfo.getDynamicObject("calrule"));
        // The rule itself comes from the scene version, but the rule version comes from the source
        // task.
        calTask.set("calrulev", srcTaskInfoDyObj.getDynamicObject("calrulev"));

        // 获取薪资核算场景下的期间类型信息
        DynamicObject periodTypeInfo = payrollSceneVInfo.getDynamicObject("periodtype");
        // The period type also comes from the scene version, not from the source task.
        calTask.set("periodtype", periodTypeInfo);

        // 从源期间信息中获取期间计算频率
        calTask.set("calfrequency", periodInfo.getLong("periodcalfrequency.id"));

        // 从源期间信息中获取期间日期相关信息
        calTask.set("STARTDATE", periodInfo.getDate("startdate"));
        // The date fields are copied from the period, not from the source task, so they match the
        // period that is set.
        calTask.set("ENDDATE", periodInfo.getDate("enddate"));
        calTask.set("exratedate", periodInfo.getDate("ratedate"));
        calTask.set("paydate", periodInfo.getDate("paydate"));

        // 获取期间类型分录中的期间日期
        Date payRollDate = periodInfo.getDate("perioddate");
        // Without a period date, the payroll year, month, date and year display stay unset.
        if (payRollDate != null) {
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear", payrollYear);
            // 获取年份为year，月份为month时的时间对象元素
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, so month 3 is set as index 2, on day 1 of that
            // month.
            calendar.set(payrollYear, month - 1, 1);
            calTask.set("payrollmonth", month);
            calTask.set("payrolldate", payRollDate);
            // The year display is set only for a non-zero year; it is a Date built from the
            // Calendar above, and its time of day comes from the moment the Calendar was created.
            if (payrollYear != 0) {
                calendar.set(Calendar.YEAR, payrollYear);
                // 设置薪资核算年份
                calTask.set("payrollyearshow", calendar.getTime());
            }
        }
        // 设置薪资核算组版本和组织
        calTask.set("payrollgroupv", payrollGroupVInfo);
        // The owning org is taken from the group version, which is also what the org-permission
        // filter checks.
        calTask.set("org", payrollGroupVInfo.getDynamicObject("org"));
        // 设置核算完成后操作
        calTask.set("aftercal", payrollSceneVInfo.getString("aftercal"));
        // The new-task method is set to a fixed value and no task template history is linked,
        // because this task is created by copying.
        calTask.set("tasknewmethod", "1");
        calTask.set("tasknewtplhis", null);
        // 任务状态初始化为"created"(已创建)
        calTask.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        // Audit fields are reset, so the copy is recorded as created now by the current user and
        // never modified.
        calTask.set("createtime", new Date());
        calTask.set("creator", RequestContext.get().getCurrUserId());
        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);
        // Status "A", enabled and not system-preset are the initial values of a new task.
        calTask.set("status", "A");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);
        calTask.set("enable", "1");
        calTask.set("index", 0);
        calTask.set("issyspreset", "0");
        // The proration flag is worked out again from the group version id and the scene id, not
        // copied from the source.
        calTask.set("ishandleproration",
            PayRollTaskHelper.getProrationCalValue(payrollGroupVInfo.getLong("id"), payrollSceneInfo.getLong("id")));
    }

    /**
     * 复制两个相同的多基础资料字段
     * 
     * @param srcTaskInfoDyObj
     *            源核算任务信息对象
     * @param targetCalTask
     *            目标核算任务信息对象
     * @param mulBaseDataField
     *            待复制的多基础资料字段名称
     */
    public void copyMulBaseDataField(DynamicObject srcTaskInfoDyObj, DynamicObject targetCalTask,
        String mulBaseDataField) {
        // 获取源核算任务信息对象的多基础资料字段
        DynamicObjectCollection multiDataColl = srcTaskInfoDyObj.getDynamicObjectCollection(mulBaseDataField);

        // 判空
        if (SWCListUtils.isEmpty(multiDataColl)) {
            // Nothing to copy; the target field is left as it is.
            return;
        }

        // 获取多基础资料引用类型
        MulBasedataProp mulBasedataProp =
            (MulBasedataProp)targetCalTask.getDataEntityType().getProperties().get(mulBaseDataField);
        // 获取单个基础资料引用类型
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        // 获取基础资料属性
        BasedataProp baseDataProp = (BasedataProp)subEntityType.getProperties().get("fbasedataid");
        // 获取多基础资料行集合
        DynamicObjectCollection rows = (DynamicObjectCollection)mulBasedataProp.getValue(targetCalTask);
        // New rows are appended to the target collection and existing rows are kept; each row
        // holds one base-data object, which is loaded from cache by the id of the source row.
        for (DynamicObject dataDyObj : multiDataColl) {
            DynamicObject baseDataObj = dataDyObj.getDynamicObject("fbasedataid");
            // The cast assumes the referenced base data has a Long primary key.
            Long currentUserId = (Long)baseDataObj.getPkValue();
            // 获取目标核算任务信息对象的多基础资料字段，并新增一行数据
            DynamicObject newRow = new DynamicObject(subEntityType);
            // The row is added to the collection before its value is set; setting it afterwards
            // still fills the row held in the collection.
            rows.add(newRow);
            // 加载基础资料对象
            DynamicObject newBaseDataObj =
                BusinessDataServiceHelper.loadSingleFromCache(currentUserId, baseDataProp.getDynamicComplexPropertyType());
            // 赋值基础资料
            baseDataProp.setValue(newRow, newBaseDataObj);
        }
    }

    /**
     * 调用hscs服务为工资核算任务自动添加核算人员
     * 
     * @param calTaskId
     *            工资核算任务id
     * @return 服务返回的提示信息，任务id为空或加锁失败时返回null
     */
    public String autoAddCalPerson(Long calTaskId) {
        // A missing or zero task id does nothing and returns null, the same as a failed lock.
        if (calTaskId == null || calTaskId == 0L) {
            return null;
        }
        // 加锁
        CalPayRollTaskMutex calPayRollTaskMutex =
            PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.OP_AUTO_ADDCALPERSON.getOperationKey());
        // 加锁成功
        if (calPayRollTaskMutex == null) {
            // A null mutex from tryLock means the lock was taken; a non-null one means another
            // operation holds it.
            logger.info(
                "PayRollTaskService.autoAddCalPerson: begin to add person automatically, and the start time: "
                    + SWCDateTimeUtils.format(new Date()));
            // Calls the remote calculation-person service to add persons for the new task; its
            // returned text is passed back unchanged to the caller.
            String errorInfo = (String)SWCMServiceUtils.invokeSWCService(
                "hscs", "ICalPersonService", "addCalPersonWhenCreateTask", new Object[] {calTaskId});
            logger.info(String.format("autoAddCalPerson end,calTaskId = %s", calTaskId));
            return errorInfo;
        } else {
            // The lock could not be taken, so no persons are added; this is only logged and null
            // is returned.
            logger.info(String.format("autoAddCalPerson lock error ,calTaskId = %s", calTaskId));
            return null;
        }

    }

    /**
     * 检查核算任务列表保存时必录字段
     * 
     * @param fieldObj
     *            核算任务实体对象
     * @return 警告信息
     */
    public static Map<String, Object> checkFieldsMustInput(Object fieldObj) {
        // 如果实体对象为空，提示信息为空。
        if (SWCObjectUtils.isEmpty(fieldObj)) {
            // An empty object gives an empty map, which callers treat as no warning.
            return new HashMap<>(0);
        }

        // 用于返回警告信息Map
        Map<String, Object> resultMap = new HashMap<>(2);

        // Any non-empty object gives the same result: a message asking for a valid name, plus a
        // field tip on "name".
        StringBuilder tipHead = new StringBuilder();
        FieldTip nameTip = getFieldTip(Boolean.FALSE, "name");
        tipHead.append(ResManager.loadKDString("请按要求填写“名称”。", "PayRollTaskService_8",
            "swc-hsas-business", new Object[0]));
        resultMap.put("errMsg", tipHead.toString());
        // Callers read "errMsg" for the text and "FieldTip" for the control tip.
        resultMap.put("FieldTip", nameTip);
        return resultMap;
    }

    /**
     * Builds an info-level, unsuccessful tip on one field, with a delete rule that names the same
     * field and the action "isChange".
     */
    private static FieldTip getFieldTip(Boolean isHide, String fieldName) {
        FieldTip fieldTip =
            new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, fieldName, ResManager
                .loadKDString("数据已存在", "PayRollTaskService_9", "swc-hsas-business", new Object[0]));
        // Marked as not successful so the tip appears as a failed check.
        fieldTip.setSuccess(false);
        DeleteRule deleteRule = new DeleteRule();
        deleteRule.setAction("isChange");
        deleteRule.setFields(Collections.singletonList(fieldName));
        fieldTip.setDeleteRule(deleteRule);
        return fieldTip;
    }

    /**
     * 保存核算任务前各个字段校验
     * 
     * @param calTaskDy
     *            核算任务
     * @param orderFieldList
     *            按照校验顺序的字段列表
     * @return 错误标记字段名与错误信息的Map
     */
    public Map<String, String> checkFieldsBeforeSaveDataAndGetErrMap(DynamicObject calTaskDy,
        List<String> orderFieldList) {
        // An empty map means every check passed; on failure it holds "isSaveErrorMark" (the form
        // field to mark) and "SaveErrorField" (the key for the message maps).
        Map<String, String> errFieldMap = new HashMap<>(16);
        // Nothing to check with no field list or no task, so an empty map is returned.
        if (SWCListUtils.isEmpty(orderFieldList) || calTaskDy == null) {
            return errFieldMap;
        }

        // 保存时分录字段校验顺序
        List<String> allOrderFieldList = new ArrayList<>(orderFieldList);
        // The two list-view keys are appended after the caller's fields so that
        // checkCalListViewValid can return size or size + 1 as an index into this combined list.
        allOrderFieldList
            .addAll(Arrays.asList(new String[] {CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
                CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString()}));
        // 获取期间结束日期
        Date endDate = calTaskDy.getDate("ENDDATE");

        // The checks run in order and the first failure decides the reported field.
        String errField = null;
        // 校验字段是否有效
        int errorIndex = this.checkFieldValid(orderFieldList, calTaskDy);
        // Field checks come first; only if all pass is the list view checked. E.g. with five
        // fields, a group-entry list-view failure gives index 5, which is the
        // CAL_LIST_VIEW_IN_GROUP key.
        if (errorIndex >= 0 || (errorIndex = this.checkCalListViewValid(calTaskDy, orderFieldList.size())) >= 0) {
            // 设置错误标记字段
            if (errorIndex == 0) {
                // Index 0 is the payroll group field in the callers' order; any other failing
                // index is shown on the scene field.
                errFieldMap.put("isSaveErrorMark", "payrollgroup");
            } else {
                errFieldMap.put("isSaveErrorMark", "payrollscene");
            }
            // Turns the failing index into its key, which matches a key in the save and copy
            // message maps.
            errField = allOrderFieldList.get(errorIndex);
        } else if (checkPeriodExist(calTaskDy)) {
            // A deleted period is marked on the period field.
            errFieldMap.put("isSaveErrorMark", "period");
            errField = "period.id";
        } else if (verifyCalListRuleV(calTaskDy, endDate)) {
            // A missing list-rule version is also shown on the period field, since changing the
            // period changes the end date used for the lookup.
            errFieldMap.put("isSaveErrorMark", "period");
            errField = "callistrulev.id";
        } else if (verifyCalRuleV(calTaskDy, endDate)) {
            // An unusable rule version is marked on the version field itself.
            errFieldMap.put("isSaveErrorMark", "calrulev");
            errField = "calrulev.id";
        }

        if (errField != null) {
            // Set only when some check failed.
            errFieldMap.put("SaveErrorField", errField);
        }
        return errFieldMap;
    }

    /**
     * 核算任务 期间数据判断
     * 
     * @param payrollTask
     *            核算任务
     * @return 是否存在问题：true存在期间问题|false不存在期间问题
     */
    private boolean checkPeriodExist(DynamicObject payrollTask) {
        DynamicObject period = payrollTask.getDynamicObject("period");
        // The task's period reference is read without a null check, so a period must be set.
        Object pkValue = period.getPkValue();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        // Returns true when the period id no longer exists in the period entity.
        return !helper.isExists(pkValue);
    }

    /**
     * 核算名单规则可用判断 与期间结束日期
     * 
     * @param calTaskDy
     *            核算任务
     * @param endDate
     *            期间结束日期数据
     * @return true:表示不可用，false表示可用
     */
    private boolean verifyCalListRuleV(DynamicObject calTaskDy, Date endDate) {
        DynamicObject payRollSceneVInfo = calTaskDy.getDynamicObject("payrollscenev");
        Long calListRuleID;
        // Reports a problem only when the scene version exists, names a list rule, and that rule
        // has no version up to the end date; a missing scene version or rule id counts as no
        // problem here.
        return !SWCObjectUtils.isEmpty(payRollSceneVInfo) && ((calListRuleID = payRollSceneVInfo.getLong("callistrule.id"))
            != 0L && PayRollTaskHelper.queryCalListRuleVCount(calListRuleID, endDate) == 0);
    }

    /**
     * 判断所选 计算规则版本 对所选期间来说是否可用
     * 
     * @param payrollTaskObj
     *            核算任务
     * @param endDate
     *            期间结束日期
     * @return {@code true(不可用)|false(可用)}
     */
    public boolean verifyCalRuleV(DynamicObject payrollTaskObj, Date endDate) {
        // Having no rule version at all counts as unusable.
        DynamicObject calRuleVObj = payrollTaskObj.getDynamicObject("calrulev");
        if (SWCObjectUtils.isEmpty(calRuleVObj)) {
            logger.info("PayRollTaskHelper.verifyCalRuleV,calRuleVId is empty.");
            return true;
        }

        // The version's effective date is compared with the period end date below.
        Date bsed = calRuleVObj.getDate("bsed");
        // 判断所选 计算规则 是否可用
        boolean isCurrEntityEffective =
            PayRollTaskHelper.isCurrEntityEffective("hsas_calrule",
                payrollTaskObj.getLong("calrulev.id"));

        // The result is true (unusable) when the version takes effect after the period end, or
        // when the referenced version is no longer effective; with either date missing only the
        // effective check counts.
        logger.info(
            "PayRollTaskHelper.verifyCalRuleV,calRuleVId = {}, endDate = {}, bsed = {}, isCurrEntityEffective={}",
            calRuleVObj.get("id"), endDate, bsed, isCurrEntityEffective);

        // true:不可用，则提示
        return ((null != endDate && null != bsed) && endDate.before(bsed))|| !isCurrEntityEffective;
    }

    /**
     * 校验字段值的有效性
     * <p>
     * 注：主要用于保存操作，避免在单据保存或者分录编辑时由于主表和分录引用字段失效而导致保存报错的情形。
     * </p>
     * 
     * @param orderFieldList
     *            按照校验顺序的字段列表
     * @param dataEntity
     *            核算任务数据实体
     * @return -1表示有效，否则返回验证失败对应orderFieldList中字段的索引值
     */
    public int checkFieldValid(List<String> orderFieldList, DynamicObject dataEntity) {
        // No fields to check counts as valid.
        if (SWCListUtils.isEmpty(orderFieldList)) {
            return -1;
        }
        long fieldNameId;
        // Gives the entity to check for each field key; version keys map to their main entity.
        Map<String, String> fieldAndEntityMap = this.getFieldAndEntityMap();
        // 按顺序校验各字段的有效性，版本字段校验是否生效，其余字段校验是否审核且可用
        for (int i = 0; i < orderFieldList.size(); i++) {
            // Fields are checked in list order, and the index of the first failure is returned so
            // the caller can map it to a message.
            String fieldName = orderFieldList.get(i);
            String entityName = fieldAndEntityMap.get(fieldName);
            // Version fields ("...v.id") need only be currently effective.
            if (fieldName.endsWith("v.id")) {
                // E.g. "payrollgroupv.id" is checked against hsas_payrollgrp using the task's
                // group-version id.
                if (!PayRollTaskHelper.isCurrEntityEffective(entityName,
                    dataEntity.getLong(fieldName))) {
                    return i;
                }
            } else if ("callistrule.id".equals(fieldName)) {
                // The list rule is read from the scene version, not from the task; a zero id skips
                // the check, so a missing rule passes here.
                if ((fieldNameId = getFieldNameIdFromSceneV(dataEntity, fieldName)) != 0L
                    && !PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, fieldNameId)) {
                    return i;
                }
            } else if (!PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName,
                dataEntity.getLong(fieldName))) {
                // Other references must be audited and enabled.
                return i;
            }
        }
        // -1 means every listed field passed.
        return -1;
    }

    /**
     * 从工资核算场景的版本字段中取出某字段id
     * 
     * @param dataEntity
     *            核算任务实体
     * @param fieldNameId
     *            工资薪金核算场景的版本字段中的某个字段的id
     * @return 字段真实id如果工资薪金核算场景的版本字段不存在或者不存在这个这个字段或者值为空,则为0
     */
    private long getFieldNameIdFromSceneV(DynamicObject dataEntity, String fieldNameId) {
        // Returns 0 when there is no scene version, the same as a scene version that has no value
        // for the field.
        DynamicObject payRollSceneVInfo = dataEntity.getDynamicObject("payrollscenev");
        if (SWCObjectUtils.isEmpty(payRollSceneVInfo)) {
            return 0;
        }
        return payRollSceneVInfo.getLong(fieldNameId);
    }

    /**
     * 判断核算名单显示方案是否可用。 <br>
     * 优先使用薪资核算组分录上的方案，否则使用薪资核算场景上的方案。<br>
     * 
     * @param dataEntity
     *            动态数据实体对象
     * @param size
     *            已校验字段个数
     * @return 错误标记序号
     */
    public int checkCalListViewValid(DynamicObject dataEntity, int size) {
        // -1 means usable; otherwise size marks a group-entry problem and size + 1 a scene
        // problem.
        int errIndex = -1;
        long payRollGrpVId = dataEntity.getLong("payrollgroupv.id");
        long payRollSceneId = dataEntity.getLong("payrollscene.id");
        // 查询分录里的计算名单显示方案版本
        long calListViewId = PayRollTaskHelper.queryCalListViewInPayRollGrpScV(payRollGrpVId, payRollSceneId);
        // A non-zero id from the group's scene entry means the group entry is the source, and that
        // also decides which index is reported.
        boolean isCalListViewInGrp = (calListViewId != 0L);
        // 如果分录里的计算名单显示方案不为空，则使用分录里的方案。否则使用场景里的方案。
        boolean isCalListViewValid =
            calListViewId != 0L || (calListViewId = dataEntity.getDynamicObject("payrollscenev").getLong("callistview.id")) != 0L;
        // Fails when no list view is found, when it is not audited and enabled, or when the task's
        // list-view version is no longer effective.
        if (!isCalListViewValid
            || !PayRollTaskHelper.isCurrEntityAuditedAndEnable(
                "hsas_callistview", calListViewId)
            || !PayRollTaskHelper.isCurrEntityEffective("hsas_callistview",
                dataEntity.getLong("callistviewv.id"))) {
            // The index is chosen by where the list view came from, so the message points the user
            // at the right place to fix it.
            if (isCalListViewInGrp) {
                // 工资核算组
                errIndex = size;
            } else {
                // 工资核算场景
                errIndex = size + 1;
            }
        }
        return errIndex;
    }

    /**
     * 获取字段和实体的对应关系
     * 
     * @return 字段和实体的对应关系
     */
    public Map<String, String> getFieldAndEntityMap() {
        // Keys are the field paths used in the caller's check-order lists; version keys point to
        // their main entity, as checkFieldValid requires.
        Map<String, String> fieldAndEntityMap = new HashMap<>(16);
        fieldAndEntityMap.put("payrollgroup.id", "hsas_payrollgrp");
        fieldAndEntityMap.put("payrollgroupv.id", "hsas_payrollgrp");
        fieldAndEntityMap.put("payrollscene.id", "hsas_payrollscene");
        fieldAndEntityMap.put("payrollscenev.id", "hsas_payrollscene");
        fieldAndEntityMap.put("calrule.id", "hsas_calrule");
        fieldAndEntityMap.put("periodtype.id", "hsbs_calperiodtype");
        fieldAndEntityMap.put("callistrule.id", "hsas_callistrule");
        fieldAndEntityMap.put("callistview.id", "hsas_callistview");
        return fieldAndEntityMap;
    }

    /**
     * 核算任务 复制 无效字段所对应的错误信息 Map
     * <p>
     * 注：包含所有复制方式
     * </p>
     * 
     * @return 字段和错误信息的对应关系
     */
    public Map<String, String> getFieldErrMsgWhenCopyMap() {
        // Messages used when copying a task; keys match the check-order field paths and the two
        // list-view keys, so an index from the checks can be looked up here.
        Map<String, String> fieldErrMsgWhenCopyMap = new HashMap<>(16);
        fieldErrMsgWhenCopyMap.put("payrollgroup.id",
            ResManager.loadKDString("被复制的核算任务的薪资核算组不可用，请重新选择。", "PayRollTaskService_12",
                "swc-hsas-business", new Object[0]));
        // Version fields report deletion, not unavailability.
        fieldErrMsgWhenCopyMap.put("payrollgroupv.id",
            ResManager.loadKDString("被复制的核算任务的薪资核算组版本已删除，请重新选择。", "PayRollTaskService_13",
                "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscene.id",
            ResManager.loadKDString("被复制的核算任务的薪资核算场景不可用，请重新选择。", "PayRollTaskService_14",
                "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscenev.id",
            ResManager.loadKDString("被复制的核算任务的薪资核算场景版本已删除，请重新选择。", "PayRollTaskService_15",
                "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("calrule.id",
            ResManager.loadKDString("被复制的核算任务的计算规则不可用。", "PayRollTaskService_16",
                "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("periodtype.id",
            ResManager.loadKDString("被复制的核算任务的期间类型不可用。", "PayRollTaskService_17",
                "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrule.id",
            ResManager.loadKDString("被复制的核算任务的薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_18", "swc-hsas-business", new Object[0]));
        // The two list-view keys separate a group-entry list view from a scene list view, matching
        // the index chosen in checkCalListViewValid.
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
            ResManager.loadKDString("被复制的核算任务的薪资核算组的薪资核算场景分录上核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_19", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString(),
            ResManager.loadKDString("被复制的核算任务的薪资核算场景上的核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_20", "swc-hsas-business", new Object[0]));
        return fieldErrMsgWhenCopyMap;
    }

    /**
     * 核算任务 新增或修改 无效字段所对应的错误信息 Map
     * 
     * @param isQuicklyCreate
     *            是否快速创建任务 <br>
     *            为true时，为快速创建任务时的提示信息；<br>
     *            为false时，为基础界面创建或编辑单据时的提示信息。
     * @return 字段和错误信息的对应关系
     */
    public static Map<String, String> getFieldErrMsgWhenSaveMap(boolean isQuicklyCreate) {
        // The keys set in both modes cover every SaveErrorField value that
        // checkFieldsBeforeSaveDataAndGetErrMap can produce, including period.id, callistrulev.id
        // and calrulev.id.
        Map<String, String> fieldErrMsgWhenCopyMap = new HashMap<>(16);
        fieldErrMsgWhenCopyMap.put("payrollgroup.id", ResManager.loadKDString("薪资核算组不可用。", "PayRollTaskService_21",
            "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscenev.id", ResManager.loadKDString("薪资核算场景版本已删除，请重新选择。",
            "PayRollTaskService_22", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscene.id", ResManager.loadKDString("薪资核算场景不可用。", "PayRollTaskService_23",
            "swc-hsas-business", new Object[0]));

        // 快速创建任务
        if (isQuicklyCreate) {
            // Quick creation has no form where the user picked these values, so the messages point
            // to the scene as their source.
            fieldErrMsgWhenCopyMap.put("periodtype.id",
                ResManager.loadKDString("薪资核算场景上的期间类型不可用。", "PayRollTaskService_24", "swc-hsas-business",
                    new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrule.id",
                ResManager.loadKDString("薪资核算场景上的计算规则不可用。", "PayRollTaskService_25", "swc-hsas-business",
                    new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrulev.id",
                ResManager.loadKDString("薪资核算场景上的计算规则在薪资截止日期前不存在已生效的数据版本，建议重新配置计算规则版本信息或更改期间。",
                    "PayRollTaskService_26", "swc-hsas-business", new Object[0]));
        } else {
            // Only the form-based mode includes group-version and "partmodify" messages; quick
            // creation has no key for them.
            fieldErrMsgWhenCopyMap.put("payrollgroupv.id",
                ResManager.loadKDString("薪资核算组版本已删除，请重新选择。", "PayRollTaskService_27",
                    "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("periodtype.id",
                ResManager.loadKDString("期间类型不可用。", "PayRollTaskService_28", "swc-hsas-business",
                    new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrule.id",
                ResManager.loadKDString("计算规则不可用。", "PayRollTaskService_29", "swc-hsas-business",
                    new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrulev.id",
                ResManager.loadKDString("计算规则在薪资截止日期前不存在已生效的数据版本，建议重新配置计算规则版本信息或更改期间。",
                    "PayRollTaskService_30", "swc-hsas-business", new Object[0]));
            // "partmodify" is the message for a partial edit, where the period cannot be changed,
            // so it does not suggest changing the period.
            fieldErrMsgWhenCopyMap.put("partmodify",
                ResManager.loadKDString("计算规则在薪资截止日期前不存在已生效的数据版本，建议重新配置计算规则版本信息。",
                    "PayRollTaskService_36", "swc-hsas-business", new Object[0]));
        }
        // These keys are set for both creation modes.
        fieldErrMsgWhenCopyMap.put("period.id", ResManager.loadKDString("所选的期间已被删除，请重新选择期间。",
            "PayRollTaskService_31", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrule.id",
            ResManager.loadKDString("薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_32", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrulev.id",
            ResManager.loadKDString("薪资核算场景上的核算名单规则无可用版本，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_33", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap
            .put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
                ResManager.loadKDString(
                    "薪资核算组的薪资核算场景分录上核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                    "PayRollTaskService_34", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString(),
            ResManager.loadKDString("薪资核算场景上的核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_35", "swc-hsas-business", new Object[0]));

        // 以下为保存时的错误类型
        fieldErrMsgWhenCopyMap.put("SaveErrorForTaskAdd",
            ResManager.loadKDString("请先创建该薪资核算组、薪资核算场景、期间的常规薪资核算任务。", "PayRollTaskService_37",
                "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("comfirm_before_save_common_task",
            ResManager.loadKDString("已存在相同薪资核算组、薪资核算场景、期间的常规薪资核算任务，该任务中的核算人员不可添加到新核算任务中，"
                + "确定继续？", "PayRollTaskService_38", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("comfirm_before_save_common_task_tpl",
            ResManager.loadKDString("已存在相同薪资核算组、薪资核算场景的核算任务模板，若继续新建则可能重复创建核算任务，确定继续？",
                "PayRollTaskService_39", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("task_names_before_save_common_task",
            ResManager.loadKDString("已存在的常规核算任务如下：", "PayRollTaskService_40", "swc-hsas-business",
                new Object[0]));
        fieldErrMsgWhenCopyMap.put("task_tpl_names_before_save_common_task_tpl",
            ResManager.loadKDString("已存在的核算任务模板如下：", "PayRollTaskService_41", "swc-hsas-business",
                new Object[0]));
        return fieldErrMsgWhenCopyMap;
    }

    /**
     * 获取核算任务默认名称，公式：薪资核算组-薪资核算场景-期间
     * 
     * @param dataEntity
     *            动态数据实体对象
     * @return 工资核算组-薪资核算场景-期间
     */
    public String getCalPayRollTaskDefaultName(DynamicObject dataEntity) {
        // Missing parts are skipped, so with only a group "G" and a period "P" the name becomes
        // "G-P".
        StringJoiner defaultPayRollTaskNameSJ = new StringJoiner("-");
        DynamicObject dynamicObject;
        for (String field : PAYROLL_TASK_NAME_PART_ARR) {
            dynamicObject = dataEntity.getDynamicObject(field);
            if (!SWCObjectUtils.isEmpty(dynamicObject)) {
                // payrollgroup.name payrollscene.name period.name
                defaultPayRollTaskNameSJ.add(dynamicObject.getString("name"));
            }
        }
        // 工资核算组-薪资核算场景-期间
        String defaultPayRollTaskName = defaultPayRollTaskNameSJ.toString();
        // When no part is present the name is the empty string.
        if (SWCStringUtils.isEmpty(defaultPayRollTaskName)) {
            // Names are cut to their first 50 characters, e.g. a 63-character join keeps only 50
            // of them.
            defaultPayRollTaskName = "";
        } else if (defaultPayRollTaskName.length() > 50) {
            // 50字以后的内容舍弃
            defaultPayRollTaskName = defaultPayRollTaskName.substring(0, 50);
        }
        return defaultPayRollTaskName;
    }

    /**
     * 工资核算组、核算场景、期间组合字段
     * 
     * @param calTaskDyObj
     *            核算任务数据实体对象
     * @return 工资核算组、核算场景、期间组合字段
     */
    public String getPayRollGrpSceneAndPeriodKey(DynamicObject calTaskDyObj) {
        // Returns null unless the object exists and all three ids are non-zero; the assignments in
        // the condition read each id only after the one before it passed.
        String key = null;
        long payrollGrpId;
        long payrollSceneId;
        long periodId;
        // 判空返回
        if (!SWCObjectUtils.isEmpty(calTaskDyObj) && (payrollGrpId = calTaskDyObj.getLong("payrollgroup.id")) != 0L
            && (payrollSceneId = calTaskDyObj.getLong("payrollscene.id")) != 0L
            && (periodId = calTaskDyObj.getLong("period.id")) != 0L) {
            // E.g. group 11, scene 22 and period 33 give the key "11,22,33".
            key = payrollGrpId + "," + payrollSceneId + "," + periodId;
        }
        return key;
    }

    /**
     * 设置所属组织授权过滤方案
     *
     * @param qFilters
     *            过滤条件列表，无全部组织权限时追加组织过滤条件
     */
    public static void setOrgAuthorFilter(List<QFilter> qFilters) {
        // Reads the orgs the current user may use for the payroll-task entity, with the app and
        // permission ids fixed here.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
            "hsas_calpayrolltask", "47150e89000000ac");
        // With all-org permission, or no result at all, no filter is added and the list is not
        // limited by org.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            logger.info("PayRollTaskService.setOrgAuthorFilter: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
            // Limits rows to tasks whose org is in the permitted set.
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilters.add(permFilter);
        }
    }

    /**
     * 检查计算规则版本变更后工资项目的结果覆盖设置是否变动,若变动,则将此次变动可覆盖的工资项的id放入应用缓存中
     *
     * @param calTaskId
     *            核算任务id
     * @param calRuleVid
     *            新的计算规则版本id
     * @return {@code false} 未变动 | {@code true} 变动了,已缓存此次变动可覆盖的工资项目的itemId集合
     */
    public boolean checkResultCoverChanged(long calTaskId, long calRuleVid) {
        // The version stored on the task is the old one; calRuleVid is the new one being applied.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        DynamicObject taskObj = helper.queryOne("calrulev.id", new QFilter[] {taskFilter});
        // An unknown task has nothing to compare, so false is returned.
        if (taskObj == null) {
            return false;
        }
        long oldCalRuleVid = taskObj.getLong("calrulev.id");

        // Both the old and the new version ids are looked up in hsas_calrule.
        helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filterv = new QFilter("id", "=", oldCalRuleVid);
        QFilter filter = new QFilter("id", "=", calRuleVid);

        // 查询出旧计算规则和新计算规则
        final DynamicObject[] ruleVObjs = helper.query(
            "id,calruleitementry,calruleitementry.salaryitem,calruleitementry.allowresultcover", new QFilter[] {filterv},
            "modifytime desc");
        final DynamicObject[] ruleObjs =
            helper.query("id,calruleitementry,calruleitementry.salaryitem,calruleitementry.allowresultcover", new QFilter[] {filter});
        // If either version is not found, the change cannot be compared and is treated as
        // unchanged.
        if (ruleVObjs.length == 0 || ruleObjs.length == 0) {
            return false;
        }

        final DynamicObjectCollection calRuleVItemEntry = ruleVObjs[0].getDynamicObjectCollection("calruleitementry");
        final DynamicObjectCollection calRuleItemEntry = ruleObjs[0].getDynamicObjectCollection("calruleitementry");

        // Any version without item entries makes the check report no change.
        if (calRuleVItemEntry.size() == 0 || calRuleItemEntry.size() == 0) {
            return false;
        }

        // Maps salary item id to its allow-cover flag; Collectors.toMap throws
        // IllegalStateException if two entries have the same salary item id.
        final Map<Long, String> allowResultCoverVMap = calRuleVItemEntry.stream()
            .collect(Collectors.toMap(key -> key.getLong("salaryitem.id"), value -> value.getString("allowresultcover")));

        final Map<Long, String> allowResultCoverMap = calRuleItemEntry.stream()
            .collect(Collectors.toMap(key -> key.getLong("salaryitem.id"), value -> value.getString("allowresultcover")));

        List<Long> itemIdList = new ArrayList<>(10);

        // Each item in the old version is compared with the same item in the new version.
        for (Map.Entry<Long, String> entry : allowResultCoverVMap.entrySet()) {
            String curValue = allowResultCoverMap.get(entry.getKey());

            // Items that are missing from the new version, or have no flag there, are skipped.
            if (SWCStringUtils.isEmpty(curValue)) {
                continue;
            }

            // Only a change from allowed ("1") to not allowed ("0") is collected; e.g. item 101
            // with "1" in the old version and "0" in the new one is listed.
            if (SWCStringUtils.equals("1", entry.getValue()) && SWCStringUtils.equals("0", curValue)) {
                itemIdList.add(entry.getKey());
            }
        }

        // Both the cache region and the key contain the task id, so readers must format both
        // strings the same way to get the list back.
        if (itemIdList.size() > 0) {
            ISWCAppCache appCache = SWCAppCache.get(String.format("cal_task_check_value_cache_key_%s", calTaskId));
            String cacheKey = String.format("cal_task_check_cache_key_%s", calTaskId);
            appCache.put(cacheKey, itemIdList);
            return true;
        }

        // No item lost its cover permission.
        return false;
    }

    /**
     * 删除核算任务中对应核算人员的 薪资结果工资项值覆盖数据 与 薪资结果假勤值覆盖数据
     * 
     * @param calTaskId
     *            核算任务id
     * @param itemIdList
     *            工资项id集合
     */
    public void deleteItemCoverData(long calTaskId, List<Long> itemIdList) {
        // Deletes the override data of the listed salary items for every calculation person of the
        // task.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        // Only person ids are needed to build the delete filter.
        DynamicObject[] persons = helper.queryOriginalArray("id", new QFilter[] {filter});

        // With no persons there is nothing to delete, and no delete is issued.
        if (persons.length == 0) {
            return;
        }

        List<Long> perosnIdList = Arrays.stream(persons).map(single -> single.getLong("id")).collect(Collectors.toList());

        // 删除工资项值覆盖数据
        helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // Matches override rows of these persons and these salary items.
        filter = new QFilter("calperson", "in", perosnIdList);
        filter.and("salaryitem.id", "in", itemIdList);
        helper.deleteByFilter(new QFilter[] {filter});

        // 删除假勤值覆盖数据
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // The same filter is reused on the attendance override entity, so that entity is matched
        // on the same calperson and salaryitem fields.
        helper.deleteByFilter(new QFilter[] {filter});
    }

}
