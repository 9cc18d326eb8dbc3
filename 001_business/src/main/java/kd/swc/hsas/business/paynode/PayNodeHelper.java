/*
 * Computes pay node times for calculation periods and looks them up again for business item
 * groups. The two buildTimeByTimeRule overloads work as a pair. The Consumer version opens a
 * per-year work calendar cache, runs the caller's code and then drops the cache. Inside that run,
 * the Date version turns a PayNodeTimeConfig and a period list into a node date through
 * getCalPeriodTime or getWorkCalendarTime, and replaceTime then sets the clock time. buildRuleDesc
 * renders the same config as localized text, while queryPayNodeTime and its batch form find a node
 * for a business item group, fall back to a node set for all items of the org and period type, and
 * read start and end times from the current scheme's entries for a period number. The remaining
 * methods build shared query filters, choose VIEW or EDIT for a form, and select the periods that
 * lie within a scheme's range.
 */
package kd.swc.hsas.business.paynode;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.WorkCalendarLoadService;
import kd.swc.hsas.common.enums.PayNodeRuleEnum;
import kd.swc.hsas.common.vo.PayNodeTimeConfig;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class PayNodeHelper {

    /**
     * 组合节点记录表单标识
     */
    public static final String PAY_NODE_GRP_HIS = "paynodegrphis";
    /**
     * 核算周期类型
     */
    private static final String CAL_PERIOD_TYPE = "calperiodtype";
    /**
     * 核算周期开始时间
     */
    public static final String CAL_PERIOD_START_DATE = "startdate";
    /**
     * 核算周期截止时间
     */
    public static final String CAL_PERIOD_END_DATE = "enddate";
    /**
     * 核算周期
     */
    private static final String CAL_PERIOD = "period";
    /**
     * 工作日历
     */
    private static final String WORK_CALENDAR = "workcalendar";
    /**
     * 支付日期
     */
    private static final String CAL_PERIOD_PAY = "paydate";
    /**
     * 
     * 基本信息+组合方案分录+组合节点组合结果分录查询字段
     */
    private static final String FIELD_SELECT = "paynodegrp,entryentity.calperiod,subentryentity.paynode,subentryentity.starttime,subentryentity.endtime";
    /**
     * 
     * 结算节点反查所需字段
     */
    private static final String FIELD_SELECT_PAY_NODE = "entryentity,entryentity.bizitem,entryentity.bizitem.id, paynodegrp,paynodegrpent";
    /**
     * 
     * 结算节点组合
     */
    private static final String PAY_NODE_GRP = "paynodegrp";
    /**
     * 
     * 组合结果分录——开始日期
     */
    private static final String START_TIME = "starttime";
    /**
     * 
     * 组合结果分录——结束日期
     */
    private static final String END_TIME = "endtime";
    /**
     * 
     * 对所有业务项目进行配置
     */
    private static final String KEY_BIZALLCFG = "bizallcfg";
    /**
     * 
     * 结算节点类型
     * 
     */
    private static final String PAY_NODE_TYPE = "paynodetype";
    /**
     * 
     * 结算节点类型业务项目不同
     */
    private static final String BIZ_HOLD = "bizhold";
    /**
     * 
     * 薪酬福利点
     */
    private static final String CREATE_ORG = "createorg";
    /**
     * 
     * 核算周期类型ID
     */
    private static final String CAL_PERIOD_TYPE_ID = "calperiodtype.id";

    /**
     * 按年份缓存的工作日历
     */
    private static Map<Integer, List<Map<String, String>>> yearWorkCalendarMap;

    /**
     * 利用一个锚点时间来计算所有的节点的时间 为了优化性能加速工作日历数据加载，将工作日历数据做成缓存，减少对数据库的访问
     * 
     * @param workDayBuilder 处理时间的方法
     */
    public static synchronized void buildTimeByTimeRule(Consumer<Void> workDayBuilder) {
        // Opens a fresh per-year cache for this run. loadYearWorkCalendar reads this map, so the
        // Date overload of buildTimeByTimeRule must only run inside workDayBuilder, where the map
        // is not null. The method is synchronized on the class, so only one run owns the static
        // map at a time.
        yearWorkCalendarMap = new HashMap<>();
        // The consumer receives null and is used only for its side effects; every work calendar
        // load it triggers goes through the shared cache.
        workDayBuilder.accept(null);
        // Drops the cache after the run, so calendar data is not kept between runs and a later run
        // never sees years loaded earlier.
        yearWorkCalendarMap = null;
    }

    /**
     * 根据核算周期和节点时间设置规则，计算出当前核算周期的节点时间
     * 
     * @param wpId              工作日历方案ID
     * @param payNodeTimeConfig 节点时间设置
     * @param calPeriods        核算周期列表
     * @param index             核算周期的下标
     */
    public static Date buildTimeByTimeRule(Long wpId, PayNodeTimeConfig payNodeTimeConfig,
        List<DynamicObject> calPeriods, int index) {
        // A missing config, or one with auto-create switched off, yields no node time; the caller
        // gets null rather than an exception.
        if (payNodeTimeConfig == null || !payNodeTimeConfig.getAutoCreateEnable()) {
            // 例外处理
            return null;
        }

        Date result = null;
        String payNodeRule = payNodeTimeConfig.getPayNodeRule();

        // A null rule would make this string switch throw NullPointerException. The period and
        // paydate rules read a date field of the period, while workcalendar picks a day of the
        // month.
        switch (payNodeRule) {
            case CAL_PERIOD:
            case CAL_PERIOD_PAY:
                // Both period-based rules share getCalPeriodTime, which itself switches the field
                // to paydate for the paydate rule.
                result = getCalPeriodTime(wpId, calPeriods.get(index), payNodeTimeConfig);
                break;
            case WORK_CALENDAR:
                DynamicObject calPeriod = calPeriods.get(index);
                String workRule = payNodeTimeConfig.getWorkRule();
                // With nextperiod, the node for period index is placed using the dates of period
                // index - 1.
                if (SWCStringUtils.equals("nextperiod", workRule)) {
                    // 如果是 核算周期下一期，要用下标为calPeriods.get(index - 1)的时间计算，因为calPeriods.get(index)
                    // 是下一期的
                    if (index == 0) {// 第一个核算周期没有上一期，不计算
                        return null;
                    }
                    calPeriod = calPeriods.get(index - 1);
                }
                // Example: a period of Apr 1 to Apr 30 with work calendar day 15 gives Apr 15
                // before any holiday shift.
                result = getWorkCalendarTime(calPeriod, payNodeTimeConfig);
                if (payNodeTimeConfig.getHolidayEnable()) {// 是否非自然日的配置
                    boolean isBiggerDays = true;
                    // Any holiday way other than before moves the date to a later working day.
                    if (SWCStringUtils.equals("before", payNodeTimeConfig.getHolidayWay())) {
                        isBiggerDays = false;
                    }
                    // The cached calendar is chosen by the year of result, so result must be
                    // non-null here.
                    List<Map<String, String>> workCalendar = loadYearWorkCalendar(result, wpId);
                    // Passes a step of 1 and true as the last flag. The offset call in
                    // getCalPeriodTime differs: it passes the configured day count and false.
                    result = WorkCalendarLoadService.getWorkDate(result, isBiggerDays, 1, workCalendar, true);
                }
                break;
            default:
                break;
        }
        // Every non-null result from any branch gets the configured clock time. An unknown rule
        // leaves result null, and replaceTime then returns null.
        return replaceTime(result, payNodeTimeConfig.getSpecificTime());
    }

    /**
     * 按工作日历中规定的对照日期对照核算周期的日期，如果当月没有所需日，按当月最后一天计算，跨月周期则按周期开始时间的所在月一直即可
     * 
     * @param calPeriod         核算周期
     * @param payNodeTimeConfig 节点设置
     * @return 当期节点时间
     */
    private static Date getWorkCalendarTime(DynamicObject calPeriod, PayNodeTimeConfig payNodeTimeConfig) {
        // Only the period's start and end dates are read. Whether they share a month decides
        // between the same-month branch and the cross-month branch.
        Date calPeriodStartDate = calPeriod.getDate(CAL_PERIOD_START_DATE);
        Date calPeriodEndDate = calPeriod.getDate(CAL_PERIOD_END_DATE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calPeriodStartDate);
        // Calendar is lenient by default, so a day beyond the month's length rolls into the next
        // month; for example, day 31 on an April start gives May 1. The month checks below detect
        // that rollover.
        calendar.set(Calendar.DATE, payNodeTimeConfig.getWorkCalDay());
        // 不跨月
        if (SWCDateTimeUtils.getMonth(calPeriodStartDate) == SWCDateTimeUtils.getMonth(calPeriodEndDate)) {
            // 不是配置日期所在月，就取月末
            if (SWCDateTimeUtils.getMonth(calPeriodStartDate) != (calendar.get(Calendar.MONTH) + 1)) {
                // Calendar.MONTH is zero-based, hence the + 1 in the check above. Example: for a
                // period of Apr 1 to Apr 30 with day 31, the rolled date is May 1, and month 5
                // differs from 4, so the date is reset to Apr 30, the last day of April.
                calendar.setTime(calPeriodStartDate);
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
            }
        } else { // 跨月
            // Example for a period of Jan 21 to Feb 20: day 10 gives Jan 10, which is before the
            // start, so the date moves into the end month as Feb 10. Day 25 gives Jan 25, which is
            // kept.
            if (calendar.getTime().getTime() < calPeriodStartDate.getTime()) {// 当期核算周期开始时间大于当前落在的工作日日历的日期
                calendar.setTime(calPeriodEndDate);
                calendar.set(Calendar.DATE, payNodeTimeConfig.getWorkCalDay());
            } else {// 落在开始所在月
                // Example for a period of Feb 21 to Mar 20 in a non-leap year with day 31: Feb 31
                // rolls to Mar 3, which is not before the start. Its month is 3, not 2, so the
                // date becomes Feb 28.
                if (SWCDateTimeUtils.getMonth(calPeriodStartDate) != (calendar.get(Calendar.MONTH) + 1)) {
                    calendar.setTime(calPeriodStartDate);
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                }
            }

        }

        // The time of day still comes from the period's start or end date; buildTimeByTimeRule
        // replaces it afterwards.
        return calendar.getTime();
    }

    /**
     * 按照配置规则计算节点时间
     * 
     * @param calPeriod         核算周期
     * @param payNodeTimeConfig 节点时间设置
     * @return 节点时间
     */
    private static Date getCalPeriodTime(Long wpId, DynamicObject calPeriod, PayNodeTimeConfig payNodeTimeConfig) {
        // The configured field name picks which date of the period serves as the anchor, and it is
        // lowercased before the read.
        String calPeriodField = payNodeTimeConfig.getCalPeriodField();
        if (SWCStringUtils.equals(CAL_PERIOD_PAY, payNodeTimeConfig.getPayNodeRule())) {
            // The paydate rule always anchors on the period's pay date, whatever field is
            // configured.
            calPeriodField = "paydate";
        }
        Date result = calPeriod.getDate(calPeriodField.toLowerCase());
        String dateType = payNodeTimeConfig.getDateType();
        // The offset must be set here, since intValue is called on it directly. Any fractional
        // part of the BigDecimal is dropped.
        int calPeriodDays = payNodeTimeConfig.getCalPeriodDays().intValue();
        String calPeriodWay = payNodeTimeConfig.getCalPeriodWay();
        boolean isBiggerDays = true;
        // Only before counts backwards; any other way moves forward.
        if (SWCStringUtils.equals("before", calPeriodWay)) {
            isBiggerDays = false;
        }
        // Working-day offsets are counted on the work calendar, while natural-day offsets are
        // plain date arithmetic.
        if (SWCStringUtils.equals("work", dateType)) {
            List<Map<String, String>> workCalendar = loadYearWorkCalendar(result, wpId);
            // Counts calPeriodDays working days from the anchor in the chosen direction, with
            // false as the last flag, unlike the holiday shifts.
            result = WorkCalendarLoadService.getWorkDate(result, isBiggerDays, calPeriodDays, workCalendar, false);
        } else {// 自然日
            // With a zero natural-day offset, the anchor is returned unchanged and the holiday
            // adjustment is skipped as well, even when it is enabled.
            if (calPeriodDays != 0) {// 如果偏移量不是0，才计算日期

                if (isBiggerDays) {
                    // Example: an anchor of Mar 10 with offset 3 gives Mar 13 for after, or Mar 7
                    // for before.
                    result = SWCDateTimeUtils.addDay(result, calPeriodDays);
                } else {
                    result = SWCDateTimeUtils.addDay(result, -calPeriodDays);
                }

                if (payNodeTimeConfig.getHolidayEnable()) {// 是否非自然日的配置
                    // The calendar year comes from the shifted date, so an offset that crosses
                    // into a new year loads that year.
                    List<Map<String, String>> workCalendar = loadYearWorkCalendar(result, wpId);
                    // Here only after moves forward and any other holiday way moves backward,
                    // which is the reverse of the default in the workcalendar branch of
                    // buildTimeByTimeRule.
                    result = WorkCalendarLoadService.getWorkDate(result,
                        SWCStringUtils.equals("after", payNodeTimeConfig.getHolidayWay()), 1, workCalendar, true);
                }
            }
        }

        return result;
    }

    /**
     * 加载3年的工作日历数据，按年份缓存
     */
    private static List<Map<String, String>> loadYearWorkCalendar(Date result, Long wpId) {
        // The map is the one opened by the Consumer overload, and computeIfAbsent loads at most
        // once per year per run. The key holds only the year, so a later call in the same run and
        // year reuses the calendar loaded for the first wpId seen.
        int year = SWCDateTimeUtils.getYear(result);
        return yearWorkCalendarMap.computeIfAbsent(year,
            key -> WorkCalendarLoadService.loadThreeYearWorkCalendar(result, wpId));
    }

    /**
     * 将节点时间替换成指定的时间
     * 
     * @param date
     * @param specificTime 指定的时间（当天的秒数，转换成时分秒）
     * @return
     */
    public static Date replaceTime(Date date, Integer specificTime) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // specificTime counts seconds since midnight and must be non-null, since it is unboxed
        // here. Example: 30600 gives hour 8, second 0 and minute (30600 - 28800 - 0) / 60 = 30, so
        // 08:30:00; 3725 gives 01:02:05.
        int hour = specificTime / 3600;
        int second = specificTime % 60;
        int minute = (specificTime - (hour * 3600) - second) / 60;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Milliseconds are not set, so any milliseconds already in date remain.
        calendar.set(Calendar.SECOND, second);
        return calendar.getTime();
    }

    /**
     * 根据节点时间设置生成文字描述
     * 
     * @param payNodeTimeConfig 节点时间设置
     * @return 文字描述串
     */
    public static String buildRuleDesc(PayNodeTimeConfig payNodeTimeConfig) {
        // An empty string, not null, is returned for a missing config, for an unknown rule, or for
        // a workcalendar rule without a work rule.
        String ruleDesc = "";

        if (Objects.isNull(payNodeTimeConfig)) {
            return ruleDesc;
        }

        String payNodeRule = payNodeTimeConfig.getPayNodeRule();
        BigDecimal calPeriodDays = payNodeTimeConfig.getCalPeriodDays();
        String calPeriodDateType = payNodeTimeConfig.getDateType();
        // A null rule would make this switch throw. The case labels match the values of
        // CAL_PERIOD, WORK_CALENDAR and CAL_PERIOD_PAY.
        switch (payNodeRule) {
            // 按照核算周期--PayNodeTimeConfigPlugin_8--以{0}为时间锚点，{1}偏移{2}{3}
            case "period":
                // The four arguments are the anchor field, the direction, the offset and the day
                // type, with text from PayNodeRuleEnum, and a null offset is shown as 0.
                // MessageFormat formats numbers with the locale's grouping, so 1000 appears as
                // 1,000.
                ruleDesc = MessageFormat
                    .format(
                        ResManager.loadKDString("以{0}为时间锚点，{1}偏移{2}{3}", "PayNodeTimeConfigPlugin_8",
                            "swc-hsbs-formplugin", new Object[0]),
                        PayNodeRuleEnum.getDesc(payNodeTimeConfig.getCalPeriodField()),
                        PayNodeRuleEnum.getDesc(payNodeTimeConfig.getCalPeriodWay()),
                        calPeriodDays == null ? 0 : calPeriodDays, PayNodeRuleEnum.getDesc(calPeriodDateType));

                //如果是自然日的话，要计算非工作日具体的规则
                if (SWCStringUtils.equals(calPeriodDateType, "natural") && payNodeTimeConfig.getHolidayEnable()) {
                    // Holiday text is appended only for natural-day offsets. This mirrors
                    // getCalPeriodTime, which applies the holiday shift only in its natural-day
                    // branch.
                    ruleDesc = buildHolidayRule(ruleDesc, payNodeTimeConfig);
                }
                break;
            // 按照工作日历 --- PayNodeTimeConfigPlugin_10  --对照工作日历，在{0}找每月{1}日
            case "workcalendar":
                // Without a work rule there is nothing to describe, so the empty string is
                // returned early.
                if (StringUtils.isEmpty(payNodeTimeConfig.getWorkRule())) {
                    return ruleDesc;
                }
                ruleDesc = MessageFormat.format(
                    ResManager.loadKDString("对照工作日历，在{0}找每月{1}日", "PayNodeTimeConfigPlugin_10", "swc-hsbs-formplugin",
                        new Object[0]),
                    PayNodeRuleEnum.getDesc(payNodeTimeConfig.getWorkRule()), payNodeTimeConfig.getWorkCalDay());

                //启用非工作日规则时，追加非工作日的描述
                if (payNodeTimeConfig.getHolidayEnable()) {
                    // Unlike the other two rules, the holiday text here does not depend on the day
                    // type. This matches buildTimeByTimeRule, which applies the shift whenever
                    // holidays are enabled.
                    ruleDesc = buildHolidayRule(ruleDesc, payNodeTimeConfig);
                }
                break;
            //以支付日期 -- PayNodeTimeConfigPlugin_9 --以当前期间的支付日期为锚点，{0}偏移{1}{2}
            case "paydate":
                // Same as the period case but without the anchor field, since the anchor here is
                // always the pay date.
                ruleDesc = MessageFormat
                    .format(
                        ResManager.loadKDString("以当前期间的支付日期为锚点，{0}偏移{1}{2}", "PayNodeTimeConfigPlugin_9",
                            "swc-hsbs-formplugin", new Object[0]),
                        PayNodeRuleEnum.getDesc(payNodeTimeConfig.getCalPeriodWay()),
                        calPeriodDays == null ? 0 : calPeriodDays, PayNodeRuleEnum.getDesc(calPeriodDateType));

                //如果是自然日的话，要计算非工作日具体的规则
                if (SWCStringUtils.equals(calPeriodDateType, "natural") && payNodeTimeConfig.getHolidayEnable()) {
                    ruleDesc = buildHolidayRule(ruleDesc, payNodeTimeConfig);
                }
                break;
            default:
                break;
        }

        return ruleDesc;
    }

    /**
     * 追加非工作日规则的描述
     */
    private static String buildHolidayRule(String ruleDesc, PayNodeTimeConfig payNodeTimeConfig) {
        String holidayWay = payNodeTimeConfig.getHolidayWay();
        // Nothing is appended when no holiday way is set, so the enabled flag alone does not
        // change the text.
        if (SWCStringUtils.isNotEmpty(holidayWay)) {
            ruleDesc = ruleDesc + MessageFormat.format(
                ResManager.loadKDString("，如遇非工作日，{0}取最近的工作日", "PayNodeTimeConfigPlugin_11", "swc-hsbs-formplugin", new Object[0]),
                PayNodeRuleEnum.getDesc(holidayWay));
        }
        return ruleDesc;
    }

    /**
     * 
     * 根据入参查询结算节点开始日期、结束日期
     * 
     * @return Map<String,Object>
     */
    public static Map<String, Object> queryPayNodeTime(Map<String, Object> params) {
        // ID
        Object id = params.get("id");
        // 业务项目组
        Object bizItemGroupId = params.get("bizitemgroupid");
        // 核算周期
        Object periodNumber = params.get("periodnumber");
        // 核算周期类型
        Object calperiodtypeId = params.get("calperiodtype");
        // 组织
        Object orgId = params.get("org");

        DynamicObject bizItemGroup = null;

        Map<String, Object> resultMap = Maps.newHashMap();
        // The result always carries the request id; starttime and endtime are added only when a
        // matching scheme entry is found.
        resultMap.put("id", id);
        SWCDataServiceHelper payNodeHelper = new SWCDataServiceHelper("hsas_paynode");
        List<QFilter> filters = getAvailableFilters();
        // First tries a node whose own entries list the business item group. getAvailableFilters
        // returns a new list on each call, so adding to it does not touch other queries.
        filters.add(new QFilter("entryentity.bizitem.id", "in", bizItemGroupId));
        // 根据业务项目反查结算节点
        DynamicObject payNodeDy = payNodeHelper.queryOne(FIELD_SELECT_PAY_NODE, filters.toArray(new QFilter[0]));
        // 如果为空
        if (Objects.isNull(payNodeDy)) {
            // The fallback starts from a fresh list, so the business item condition is dropped.
            filters = getAvailableFilters();
            // 对所有业务项目进行设置的结算节点 业务项目不同
            QFilter allCfgQFilter = new QFilter(KEY_BIZALLCFG, "=", "1");
            QFilter typeQFilter = new QFilter(PAY_NODE_TYPE, "=", BIZ_HOLD);
            QFilter ORGQFilter = new QFilter(CREATE_ORG, "=", orgId);
            // The period type comes from the params when given, otherwise from the business item
            // group's record. If neither yields one, the set stays empty when the group filter is
            // built.
            Set<Object> calperiodtypeIds = new HashSet<>(16);
            if (Objects.nonNull(calperiodtypeId)) {
                calperiodtypeIds.add(calperiodtypeId);
            } else {
                SWCDataServiceHelper bizItemGroupHelper = new SWCDataServiceHelper("hsbs_bizitemgroup");
                List<QFilter> bigFilters = new ArrayList<>(10);
                bigFilters.add(new QFilter("id", "=", bizItemGroupId));
                bizItemGroup = bizItemGroupHelper.queryOne("calperiodtype", bigFilters.toArray(new QFilter[0]));

                if (Objects.nonNull(bizItemGroup)) {
                    calperiodtypeIds.add(bizItemGroup.getLong("calperiodtype.id"));
                }
            }

            // Restricts the query to nodes whose group belongs to one of these period types.
            QFilter payNodegrpQFilter = getPayNodegrpQFilter(calperiodtypeIds);
            filters.add(allCfgQFilter);
            filters.add(typeQFilter);
            filters.add(payNodegrpQFilter);
            filters.add(ORGQFilter);
            // The fallback node must be set for all business items, be of the bizhold type and
            // belong to the given org.
            payNodeDy = payNodeHelper.queryOne(FIELD_SELECT_PAY_NODE, filters.toArray(new QFilter[0]));
        }

        if (Objects.isNull(payNodeDy)) {
            return resultMap;
        }

        SWCDataServiceHelper payNodeScmHelper = new SWCDataServiceHelper("hsas_paynodescm");
        filters = getAvailableFilters();
        // Looks up the current version of the scheme for the node's group.
        filters.add(new QFilter(PAY_NODE_GRP, "=", payNodeDy.getDynamicObject(PAY_NODE_GRP).getPkValue()));
        filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        DynamicObject payNodeGrpDy = payNodeScmHelper.queryOne(FIELD_SELECT, filters.toArray(new QFilter[0]));
        // 如果查询结算节点组合方案为空
        if (Objects.isNull(payNodeGrpDy)) {
            return resultMap;
        }

        DynamicObjectCollection dys = payNodeGrpDy.getDynamicObjectCollection("entryentity");
        String calPeriodNumber;
        for (DynamicObject dyEnt : dys) {
            calPeriodNumber = dyEnt.getDynamicObject("calperiod").getString("number");
            // periodNumber is compared as text through String.valueOf, so a null param is compared
            // as the text null.
            if (StringUtils.equals(calPeriodNumber, String.valueOf(periodNumber))) {
                DynamicObjectCollection subDys = dyEnt.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subDyEnt : subDys) {
                    // Within the matching period, the sub-entry for the node's own group entry
                    // supplies the times, and the first match returns at once.
                    if (payNodeDy.get("paynodegrpent.id").equals(subDyEnt.get("paynode.id"))) {
                        resultMap.put(START_TIME, subDyEnt.getDate(START_TIME));
                        resultMap.put(END_TIME, subDyEnt.getDate(END_TIME));
                        return resultMap;
                    }
                }
            }
        }

        // When no period or sub-entry matches, the map holds only the id.
        return resultMap;
    }

    /**
     * Runs the per-request lookup of queryPayNodeTimeBatch against maps built there, without
     * further queries. It tries the node for the business item group, then the all-item node
     * passed in, then the current scheme for that node's group, and finally the period and
     * sub-entry match. Returns a map with the id and, when found, starttime and endtime.
     */
    private static Map<String, Object> queryPayNodeTimeCore(String id, Long bizItemGroupId, String periodNumber,
        DynamicObject payNodeALL, Map<Long, DynamicObject> payNodeDyMap,
        Map<Long, DynamicObject> payNodeGrpDyMap) {
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("id", id);

        getAvailableFilters();

        DynamicObject payNodeDy = payNodeDyMap.get(bizItemGroupId);
        // 找不到业务项目对应的节点时，使用对所有业务项目配置的节点
        if (Objects.isNull(payNodeDy)) {
            payNodeDy = payNodeALL;
        }

        if (Objects.isNull(payNodeDy)) {
            return resultMap;
        }

        // 如果查询结算节点组合方案为空
        DynamicObject payNodeGrpDy = payNodeGrpDyMap.get(payNodeDy.get(PAY_NODE_GRP + ".id"));
        // The scheme map is keyed by paynodegrp.id, so a node whose group has no current scheme
        // gets only the id.
        if (Objects.isNull(payNodeGrpDy)) {
            return resultMap;
        }

        String calPeriodNumber;
        DynamicObjectCollection dys = payNodeGrpDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject dyEnt : dys) {
            calPeriodNumber = dyEnt.getDynamicObject("calperiod").getString("number");
            // Unlike queryPayNodeTime, the period number arrives as a String and is compared
            // directly.
            if (StringUtils.equals(calPeriodNumber, periodNumber)) {
                DynamicObjectCollection subDys = dyEnt.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subDyEnt : subDys) {
                    if (payNodeDy.get("paynodegrpent.id").equals(subDyEnt.get("paynode.id"))) {
                        resultMap.put(START_TIME, subDyEnt.getDate(START_TIME));
                        resultMap.put(END_TIME, subDyEnt.getDate(END_TIME));
                        return resultMap;
                    }
                }
            }
        }

        return resultMap;
    }

    /**
     * 
     * 批量根据入参查询结算节点开始日期、结束日期
     * @param params
     * 
     * @return List<Map<String,Object>>
     */
    public static List<Map<String, Object>> queryPayNodeTimeBatch(List<Map<String, Object>> params) {
        // Groups requests by org so that each org's node and scheme queries run only once. orgId
        // is parsed through String.valueOf, so a missing value fails with NumberFormatException.
        Map<Long, List<Map<String, Object>>> groupOrgParams = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            List<Map<String, Object>> groupOrgParam =
                groupOrgParams.computeIfAbsent(Long.parseLong(String.valueOf(param.get("orgId"))),
                    k -> new ArrayList<>(10));
            groupOrgParam.add(param);
        }

        // Results follow the HashMap's org order, not the input order; each result carries its
        // request id.
        List<Map<String, Object>> resultList = Lists.newArrayListWithCapacity(10);
        for (Map.Entry<Long, List<Map<String, Object>>> entrySet : groupOrgParams.entrySet()) {
            Long orgId = entrySet.getKey();
            List<Map<String, Object>> param = entrySet.getValue();
            // 根据业务项目反查结算节点
            SWCDataServiceHelper payNodeHelper = new SWCDataServiceHelper("hsas_paynode");
            // 根据业务项目反查结算节点
            List<QFilter> filters = getAvailableFilters();

            // 对所有业务项目进行设置的结算节点 业务项目不同
            QFilter allCfgQFilter = new QFilter(KEY_BIZALLCFG, "=", "1");
            QFilter typeQFilter = new QFilter(PAY_NODE_TYPE, "=", BIZ_HOLD);
            QFilter ORGQFilter = new QFilter(CREATE_ORG, "=", orgId);
            // Collects every period type requested for this org, including null if some request
            // has none.
            Set<Object> calPeriodTypeIds = param.stream().map(m -> m.get("calperiodtype")).collect(Collectors.toSet());

            QFilter payNodeGrpQFilter = getPayNodegrpQFilter(calPeriodTypeIds);
            filters.add(allCfgQFilter);
            filters.add(typeQFilter);
            filters.add(payNodeGrpQFilter);
            filters.add(ORGQFilter);

            // Fetches all all-item nodes for this org and these period types in one query.
            DynamicObject[] payNodes = payNodeHelper.query(FIELD_SELECT_PAY_NODE, filters.toArray(new QFilter[0]));

            Map<Long, DynamicObject> pnMap = new HashMap<>(16);
            // 结算节点组合id
            List<Object> paynodegrpIds = new ArrayList<>(10);
            if (!SWCArrayUtils.isEmpty(payNodes)) {
                List<DynamicObject> list = Arrays.asList(payNodes);
                // Keys each node by the period type of its group; when two nodes share a type, the
                // later one wins.
                pnMap = list.stream().collect(
                    Collectors.toMap(r -> r.getLong("paynodegrp.calperiodtype.id"), r -> r, (k1, k2) -> k2));
                // The groups of these nodes are collected so that their schemes come back in the
                // same scheme query below.
                paynodegrpIds
                    .addAll(list.stream().map(item -> item.getDynamicObject(PAY_NODE_GRP).getPkValue())
                        .collect(Collectors.toList()));
            }

            List<Long> bizItemGroupIds = new ArrayList<>(10);
            for (Map<String, Object> map : param) {
                // A null bizitemgroupid already fails here, since String.valueOf(null) gives the
                // text null, which Long.parseLong rejects.
                bizItemGroupIds.add(Long.valueOf(Long.parseLong(String.valueOf(map.get("bizitemgroupid")))));
            }

            List<QFilter> filters2 = getAvailableFilters();
            // This query has no org condition, so a business item group's node is found whatever
            // org created it.
            filters2.add(new QFilter("entryentity.bizitem.id", "in", bizItemGroupIds));
            // 根据业务项目反查结算节点
            DynamicObject[] payNodeDys = payNodeHelper.query(FIELD_SELECT_PAY_NODE, filters2.toArray(new QFilter[0]));
            Map<Long, DynamicObject> payNodeDyMap = new HashMap<>(16);
            for (DynamicObject payNodeDy : payNodeDys) {
                DynamicObjectCollection entrys = payNodeDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    // Each business item in a node's entries maps to that node; if several nodes
                    // list the same item, the last one read wins.
                    payNodeDyMap.put(entry.getLong("bizitem.id"), payNodeDy);
                    // The group id is added once per entry, so the list may hold repeats, which do
                    // not change the result of the in condition.
                    paynodegrpIds.add(payNodeDy.getDynamicObject(PAY_NODE_GRP).getPkValue());
                }

            }

            SWCDataServiceHelper payNodeScmHelper = new SWCDataServiceHelper("hsas_paynodescm");
            filters = getAvailableFilters();
            filters.add(new QFilter("paynodegrp", "in", paynodegrpIds));
            // Only current scheme versions are loaded.
            filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            DynamicObject[] payNodeGrpDys =
                payNodeScmHelper.query(FIELD_SELECT, filters.toArray(new QFilter[0]));

            Map<Long, DynamicObject> payNodeGrpDyMap = new HashMap<>(16);
            for (DynamicObject payNodeGrpDy : payNodeGrpDys) {
                // If two current schemes share a group id, the later one replaces the earlier one.
                payNodeGrpDyMap.put(payNodeGrpDy.getLong("paynodegrp.id"), payNodeGrpDy);
            }

            for (Map<String, Object> map : param) {
                Object id = map.get("id");
                // 业务项目组
                Object bizItemGroupId = map.get("bizitemgroupid");
                // 核算周期
                Object periodNumber = map.get("periodnumber");

                // bizItemGroupId与periodNumber都不能为空
                if (Objects.isNull(bizItemGroupId) || Objects.isNull(periodNumber)) {
                    // Throwing here stops the whole batch, including the results already built for
                    // other requests.
                    throw new KDBizException("param is unexpect");
                }

                // The request id is passed as text, and bizitemgroupid and periodnumber are cast
                // to Long and String, so callers must pass those types. The all-item node is
                // picked by the request's period type.
                Map<String, Object> result = queryPayNodeTimeCore(String.valueOf(id), (Long)bizItemGroupId,
                    (String)periodNumber, pnMap.get(map.get("calperiodtype")), payNodeDyMap, payNodeGrpDyMap);
                resultList.add(result);
            }
        }

        return resultList;
    }

    /**
     * 
     * 获取已审核且已启用数据的过滤器
     * 
     * @return List<QFilter>
     */
    public static List<QFilter> getAvailableFilters() {
        // Filters on approved status C and enable 1. A fresh mutable list is returned so that each
        // caller can add its own conditions.
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        return Lists.newArrayList(qFilterEnable, qFilterStatus);
    }

    /**
     * Finds another all-item bizhold node of the same org whose group has the same period type as
     * this node's group history. Returns null when the node has no group history or is not set for
     * all business items, so only all-item nodes get a lookup.
     */
    public static DynamicObject getSameCons(DynamicObject payNode) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynode");
        if (payNode.getDynamicObject(PAY_NODE_GRP_HIS) == null) {
            return null;
        }
        if (payNode.getBoolean(KEY_BIZALLCFG)) {
            List<QFilter> filters = PayNodeHelper.getAvailableFilters();
            filters.add(new QFilter(KEY_BIZALLCFG, "=", "1"));
            filters.add(new QFilter("paynodetype", "=", "bizhold"));
            // Excludes the node itself, so an existing record does not match its own row.
            filters.add(new QFilter("id", "!=", payNode.getPkValue()));
            filters.add(new QFilter("createorg.id", "=", payNode.getDynamicObject("createorg").getPkValue()));
            filters.add(PayNodeHelper.periodQFilter(payNode));
            return helper.queryOne(filters.toArray(new QFilter[] {}));
        }
        return null;
    }

    /**
     * 按当前结算节点的核算周期类型查询结算节点组合，生成过滤器
     * 
     * @param currPayNode
     */
    private static QFilter periodQFilter(DynamicObject currPayNode) {
        // The period type comes from the node's group history record, not from the current group.
        Long calPeriodTypeId = currPayNode.getDynamicObject(PAY_NODE_GRP_HIS).getLong(CAL_PERIOD_TYPE_ID);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynodegrp");
        QFilter qFilter = new QFilter(CAL_PERIOD_TYPE, "=", calPeriodTypeId);
        // addHisCurrFilter is called for its effect on qFilter. The groups it finds are turned
        // into an id list for an in condition on paynodegrp.id.
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject[] payNodeGrp = helper.query(new QFilter[] {qFilter});
        List<Object> pkIds = Arrays.stream(payNodeGrp).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // If no group has this period type, the id list is empty.
        return new QFilter("paynodegrp.id", "in", pkIds);
    }

    /**
     * 按核算周期类型查询结算节点组合，生成过滤器
     * 
     * @param calPeriodTypeIds
     */
    private static QFilter getPayNodegrpQFilter(Set<Object> calPeriodTypeIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynodegrp");
        // Same as periodQFilter but for a set of period types; both lookup paths use it for the
        // all-item fallback.
        QFilter qFilter = new QFilter(CAL_PERIOD_TYPE, "in", calPeriodTypeIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject[] payNodeGrp = helper.query(new QFilter[] {qFilter});
        List<Object> pkIds = Arrays.stream(payNodeGrp).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        return new QFilter("paynodegrp.id", "in", pkIds);
    }

    // 反序列化
    public static Serializable deserialize(byte[] value) {
        // Uses Java serialization from commons-lang; a null byte array gives null instead of an
        // error.
        return value == null ? null : (Serializable)SerializationUtils.deserialize(value);
    }

    // 序列化
    public static Object serialize(Serializable value) {
        // Returns the byte array from Java serialization, typed as Object.
        return SerializationUtils.serialize(value);
    }

    /**
     * 获取视图制定状态 VIEW or EDIT，若是EDIT需要满足 1）当前用户有编辑权限 2）可编辑的数据状态
     * 
     * @param view
     */
    public static int getOperationStatus(IFormView view) {
        // 视图
        if (OperationStatus.VIEW.equals(view.getFormShowParameter().getStatus())) {
            // A form opened in view mode stays read-only, and no permission check is made.
            return OperationStatus.VIEW.getValue();
        }
        // 编辑权限
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The permission check uses the current user's id and the form's entity id with fixed
        // codes; without that permission the form is view-only.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", view.getEntityId(),
            "4715a0df000000ac");
        if (!permFlag) {
            return OperationStatus.VIEW.getValue();
        }

        // With permission granted, the record's own state decides.
        return getViewOperationStatusByModel(view);
    }

    /**
     * 获取当前 View 可操作的状态
     * 
     * @param view
     */
    private static int getViewOperationStatusByModel(IFormView view) {
        String entityId = view.getEntityId();
        // Entity ids containing his are treated as history records and are judged by datastatus
        // instead of status.
        if (entityId.contains("his")) {
            return getViewOperationStatusByModelForHis(view.getModel());
        }
        return getViewOperationStatusByModelForCurr(view.getModel());
    }
    
    /**
     * 获取结算节点单据可操作的状态 -- 当前单据
     * 
     * @param dataModel
     */
    private static int getViewOperationStatusByModelForCurr(IDataModel dataModel) {
        DynamicObject dataEntity = dataModel.getDataEntity();
        String status = dataEntity.getString("status");
        // 单据状态为A才可修改
        if ("A".equals(status)) {
            return OperationStatus.EDIT.getValue();
        }
        return OperationStatus.VIEW.getValue();
    }
    
    /**
     * 获取结算节点单据可操作的状态 -- 历史单据
     * 
     * @param dataModel
     */
    private static int getViewOperationStatusByModelForHis(IDataModel dataModel) {
        DynamicObject dataEntity = dataModel.getDataEntity();
        String status = dataEntity.getString("datastatus");
        // 数据状态为-5才可修改
        if ("-5".equals(status)) {
            return OperationStatus.EDIT.getValue();
        }
        return OperationStatus.VIEW.getValue();
    }

    /**
     * 获取单据核算周期类型下的所有核算周期
     */
    private static DynamicObjectCollection selectCalPeriods(DynamicObject payNodeScm) {
        // The period type comes from the scheme's group history, and queryOne loads the full type
        // record so that its period entries can be read.
        DynamicObject calPeriodType = payNodeScm.getDynamicObject("paynodegrphis.calperiodtype");
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        DynamicObject calPeriodWithEntity = swcDataServiceHelper.queryOne(calPeriodType.getPkValue());
        // Each entry row is one calculation period with its start and end dates.
        return calPeriodWithEntity.getDynamicObjectCollection("entryentity");
    }

    /**
     * 获取时间范围之内全部核算周期
     * 
     * @param view
     * @param model
     * @param isHis
     */
    public static List<DynamicObject> getPeriods(IFormView view, IDataModel model, boolean isHis) {
        // Returns the periods between the scheme's start and end periods, in the order of the
        // stored entries.
        DynamicObject payNodeScm = model.getDataEntity();
        DynamicObject startCalPeriod = payNodeScm.getDynamicObject("startcalperiod");
        DynamicObject endCalPeriod = payNodeScm.getDynamicObject("endcalperiod");
        // bsed is used only for history records, to drop periods that ended before it.
        Date bsed = payNodeScm.getDate("bsed");
        Date startCalPeriodDate = null;
        Date endCalPeriodDate = null;
        if (startCalPeriod != null) {
            startCalPeriodDate = startCalPeriod.getDate(CAL_PERIOD_START_DATE);
        }
        if (endCalPeriod != null) {
            endCalPeriodDate = endCalPeriod.getDate(CAL_PERIOD_END_DATE);
        }

        // The period list is cached on the page under a fixed key, so later calls reuse the list
        // loaded on the first call even if the scheme's period type changes meanwhile.
        Serializable cache = PayNodeCacheHelper.getFromPageCache(view, "calperiods");
        DynamicObjectCollection calPeriods;
        if (cache == null) {
            calPeriods = selectCalPeriods(payNodeScm);
            PayNodeCacheHelper.putToPageCache(view, "calperiods", calPeriods);
        } else {
            calPeriods = (DynamicObjectCollection)cache;
        }
        List<DynamicObject> result = Lists.newArrayList();
        for (DynamicObject calPeriod : calPeriods) {
            Date startDate = calPeriod.getDate(CAL_PERIOD_START_DATE);
            Date endDate = calPeriod.getDate(CAL_PERIOD_END_DATE);
            // Example: with an end period ending Dec 31, a period ending Jan 31 of the next year
            // is dropped, while one ending Nov 30 is kept.
            if (notMatch(bsed, endCalPeriodDate, endDate, isHis)) {
                continue;
            }
            // A period is dropped when it starts before the start period does; a missing date on
            // either side keeps it.
            if (startDate != null && startCalPeriodDate != null && startCalPeriodDate.getTime() > startDate.getTime()) {
                continue;
            }
            result.add(calPeriod);
        }
        return result;
    }

    /**
     * 判断核算周期是否不在范围内：历史单据生效日期晚于周期截止时间，或周期截止时间晚于结束核算周期的截止时间
     */
    private static boolean notMatch(Date bsed, Date endCalPeriodDate, Date endDate, boolean isHis) {
        // 历史单据生效日期截至时间都不为空的情况下，生效日期>核算周期截至时间，核算周期不符合
        if (isHis && endDate != null && bsed != null && bsed.getTime() > endDate.getTime()) {
            // Example: a history record effective Mar 15 drops a period ending Feb 28 but keeps
            // one ending Mar 31.
            return true;
        }
        if (endDate == null) {
            // A period without an end date is kept, and so is every period when no end period is
            // set.
            return false;
        }
        if (endCalPeriodDate == null) {
            return false;
        }
        // Only an end date strictly later than the end period's end date counts as out of range;
        // equal dates are kept.
        return endCalPeriodDate.getTime() < endDate.getTime();
    }

}
