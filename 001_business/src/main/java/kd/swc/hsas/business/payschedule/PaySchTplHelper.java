/*
 * Queries pay schedules, calculation periods, templates and business-chain data, and turns a
 * template plus a period into start and end dates for every business node of a pay schedule. The
 * date path starts at getSelPayTaskDate, which derives an anchor date from the period and the
 * template settings. getPaySchDate then applies the working-day rule to that anchor, sizes the
 * anchor node, walks successors forward to a fixed terminal id and walks predecessors back from
 * it, returning the backward result. The predecessor map it needs comes from getEntryPreMap on the
 * same chain. The work calendar is a list of maps keyed "workDate" and "dateType". A separate path
 * groups enabled schedules with status C by each day they span, and two methods open follow-up
 * forms after an operation.
 */
package kd.swc.hsas.business.payschedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.WorkCalendarLoadService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless utility: every method is static, so callers pass in all template, period and calendar
 * data, and only the logger is shared.
 */
public class PaySchTplHelper {

    private static final Log logger = LogFactory.getLog(PaySchTplHelper.class);

    /**
     * 全部方案
     */
    public final static String SELECT_SCHEME_ALL = "all";
    /**
     * 我创建的方案
     */
    public final static String SELECT_SCHEME_CREATE = "create";
    /**
     * 与我相关的方案：主要根据跟踪人
     */
    public final static String SELECT_SCHEME_RELATE = "relate";

    /**
     * Action id set on the close callback in showPage, so the calling plugin can recognise the
     * close of the schedule-creation form.
     */
    public final static String ACTION_CREATE_SUCCESS = "action_create_success";

    /**
     * 根据薪酬方案ID，查询薪酬方案数据
     *
     * @param patSchIds
     * @return
     */
    public static DynamicObject[] queryPaySchAllFieldDys(List<Long> patSchIds) {
        // One query with an id-in filter; the field list covers the schedule header, its
        // organisation and period settings, and the message push fields.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        QFilter filter = new QFilter("id", "in", patSchIds);
        String selProps = "name,number,paybizaction,startdate,enddate,tracker,description,createtime,creator,modifytime,modifier,status,disabler,index,enable,issyspreset,org,payrollgrp,payrollgrpv,calperiodtype,calperiod,prepaybizaction,"
            + "calfrequency,paybizproc,payrollsceneisenable,msgtpl,msgpushstep,msgpushnum,receiver";
        return helper.query(selProps, filter.toArray());
    }

    /**
     * 查询薪酬方案数据
     */
    public static DynamicObject[] queryPaySchPartFieldDys(Date date, List<Long> periodIds, Long paySchTplId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        // Keeps only schedules of this template in the given periods whose startdate..enddate
        // range contains the date, inclusive at both ends.
        QFilter filter = new QFilter("calperiod", "in", periodIds);
        filter.and("startdate", "<=", date);
        filter.and("enddate", ">=", date);
        filter.and("payschtpl", "=", paySchTplId);
        String selProps = "name,startdate,enddate,payrollgrp.name,calperiod.name";
        return helper.query(selProps, filter.toArray());
    }

    /**
     * 查询薪酬方案数据
     */
    public static DynamicObject[] queryPaySchPartFieldDys(List<Long> periodIds, Long paySchTplId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        // Same period and template filter as the overload above, without the date condition, and
        // it reads only the date range.
        QFilter filter = new QFilter("calperiod", "in", periodIds);
        filter.and("payschtpl", "=", paySchTplId);
        String selProps = "startdate,enddate";
        return helper.query(selProps, filter.toArray());
    }

    /**
     * 查询期间
     */
    public static DynamicObjectCollection getPeriodDys(Object periodTypeId) {
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter qFilter = new QFilter("periodtypeid", "=", periodTypeId);
        String selProps = "id,name,startdate,enddate";
        // Periods of one period type, ordered by startdate ascending, so list order follows time.
        return periodHelper.queryOriginalCollection(selProps, qFilter.toArray(), "startdate asc");
    }

    /**
     * 查询期间
     */
    public static DynamicObject queryPeriodDy(Object periodId) {
        SWCDataServiceHelper paySchTplHelper = new SWCDataServiceHelper("hsbs_calperiod");
        String selPros = "id,name,startdate,enddate";
        // Single lookup by primary key with the same four fields as the list queries.
        return paySchTplHelper.queryOne(selPros, periodId);
    }

    /**
     * 查询期间
     */
    public static DynamicObject[] queryPeriodDys(List<Long> periodIds) {
        SWCDataServiceHelper paySchTplHelper = new SWCDataServiceHelper("hsbs_calperiod");
        String selPros = "id,name,startdate,enddate";
        QFilter qFilter = new QFilter("id", "in", periodIds);
        return paySchTplHelper.query(selPros, qFilter.toArray());
    }

    /**
     * 查询薪酬方案模板
     */
    public static DynamicObject queryPaySchTplDy(Object paySchTplId) {
        SWCDataServiceHelper paySchTplHelper = new SWCDataServiceHelper("hsas_payscheduletpl");
        // Selects every template field the date methods below read, including the entry rows that
        // carry each node's day count and day type.
        String selPros =
            "org,workplan,payrollgrp,payrollgrpv,payrollscene,calfrequency,calperiodtype,paybizproc,entryentity,paybizaction,actdaynum,actdaytype,"
                + "prepaybizaction,tracker,paybizactiondesc,paybizactionpoint,actdateboundary,actdatetype,perioddateboundary,operation,"
                + "oprationdays,selperiod,everymonthday,isworkday,selworkday,daytype";
        return paySchTplHelper.queryOne(selPros, paySchTplId);
    }

    /**
     * 查询业务链子表信息
     *
     * @param payBizProcId
     * @return
     */
    public static DynamicObjectCollection queryPayBizProcEntry(Long payBizProcId) {
        SWCDataServiceHelper payBizProcHelper = new SWCDataServiceHelper("hsbs_paybizproc");
        String selProps = "entryentity,paybizaction.id,prepaybizaction";
        DynamicObject payBizProcDy = payBizProcHelper.queryOne(selProps, payBizProcId);
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // A missing process record yields an empty collection rather than null, so callers can
        // iterate the result directly.
        if (!SWCObjectUtils.isEmpty(payBizProcDy)) {
            dyColl = payBizProcDy.getDynamicObjectCollection("entryentity");
        }
        return dyColl;
    }

    /**
     * 构建前置节点map(键：业务节点id，值：前置业务节点id列表)
     *
     * @param dyColl
     * @return
     */
    public static Map<Long, List<Long>> getEntryPreMap(DynamicObjectCollection dyColl) {
        // Each chain row maps its paybizaction id to the ids in its prepaybizaction multi-select.
        // A row with no predecessors maps to an empty list, and a later row with the same action
        // id replaces an earlier one. Example: rows A with none and B with A give {A=[], B=[A]}.
        Map<Long, List<Long>> nodeMap = new HashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            DynamicObjectCollection mulBaseData = dyObj.getDynamicObjectCollection("prepaybizaction");
            List<Long> prePayTasks = new ArrayList<Long>(10);
            for (DynamicObject prepaybizaction : mulBaseData) {
                prePayTasks.add(prepaybizaction.getLong("fbasedataid_id"));
            }
            nodeMap.put(dyObj.getLong("paybizaction.id"), prePayTasks);
        }
        return nodeMap;
    }

    /**
     * 查询薪酬方案模板子表、消息接收人信息
     *
     * @param paySchTplDy
     * @return
     */
    public static Map<Long, List<Map<String, Object>>> queryTplSubEntryInfoMap(DynamicObject paySchTplDy) {
        // Runs one SQL query per template entry row, bound to that row's entry id, and stores the
        // result under the row's paybizaction id.
        DynamicObjectCollection dyColl = paySchTplDy.getDynamicObjectCollection("entryentity");
        String querySql =
            "SELECT T1.FDETAILID,T1.FISENABLE,T1.FMSGTPLID,T1.FMSGPUSHSTEP,T1.FMSGPUSHNUM,T1.FMSGPUSHDAYTYPE,T1.FMSGPUSHTIME,T2.FBASEDATAID "
                + " FROM T_HSAS_PAYSCHTPLDETAIL T1 LEFT JOIN T_HSAS_PAYSCHTPLRECEIVER T2 ON T1.FDETAILID = T2.FDETAILID WHERE FENTRYID = ?";
        Map<Long, List<Map<String, Object>>> subEntryMap = new HashMap<Long, List<Map<String, Object>>>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            List<Map<String, Object>> subEntryInfoLists =
                SWCDbUtil.query(SWCConstants.SWC_ROUETE, querySql, new Object[] {dyObj.getLong("id")},
                    rs -> {
                        List<Map<String, Object>> subEntryInfoList = new ArrayList<Map<String, Object>>(dyColl.size());
                        // Starting from 0 makes the first row open a new map, unless that row's
                        // FDETAILID is itself 0.
                        long detailId = 0;
                        Map<String, Object> result = new HashMap<String, Object>(6);
                        List<Long> baseDataIds = new ArrayList<Long>(10);
                        // The join returns one row per receiver. Consecutive rows with the same
                        // FDETAILID fold into one map whose receiver list grows, and a change of
                        // id starts a new map. Example: rows (d1,r1),(d1,r2),(d2,r3) yield two
                        // maps with receivers [r1,r2] and [r3].
                        while (rs.next()) {
                            if (detailId != rs.getLong("FDETAILID")) {
                                detailId = rs.getLong("FDETAILID");
                                result = new HashMap<String, Object>(6);
                                baseDataIds = new ArrayList<Long>(10);
                                result.put("isenable", rs.getString("FISENABLE"));
                                result.put("msgtpl", rs.getLong("FMSGTPLID"));
                                result.put("msgpushstep", rs.getString("FMSGPUSHSTEP"));
                                result.put("msgpushnum", rs.getString("FMSGPUSHNUM"));
                                result.put("msgpushdaytype", rs.getString("FMSGPUSHDAYTYPE"));
                                result.put("msgpushtime", rs.getString("FMSGPUSHTIME"));
                                baseDataIds.add(rs.getLong("FBASEDATAID"));
                                result.put("receiver", baseDataIds);
                                subEntryInfoList.add(result);
                            } else {
                                baseDataIds.add(rs.getLong("FBASEDATAID"));
                                // Re-putting the same list instance keeps the map entry pointing
                                // at the growing receiver list.
                                result.put("receiver", baseDataIds);
                            }
                        }
                        return subEntryInfoList;
                    });
            subEntryMap.put(dyObj.getLong("paybizaction.id"), subEntryInfoLists);
        }
        return subEntryMap;
    }

    /**
     * 根据处理期间开始时间、模板信息，算出用户选择业务节点日期
     *
     * @param paySchTplDy
     * @param startPeriod
     * @param startNextPeriod
     * @return
     */
    public static Date getSelPayTaskDate(DynamicObject paySchTplDy, DynamicObject startPeriod, DynamicObject startNextPeriod) {
        Date payTaskDate = null;
        String payTaskDateType = paySchTplDy.getString("actdatetype");
        // actdatetype other than "1" means a period boundary shifted by a number of days; "1"
        // means a fixed day of the month.
        if (!"1".equals(payTaskDateType)) {
            String periodDateType = paySchTplDy.getString("perioddateboundary");
            // perioddateboundary "0" picks the period start; any other value picks the period end.
            payTaskDate = "0".equals(periodDateType) ? startPeriod.getDate("startdate") : startPeriod.getDate("enddate");
            String op = paySchTplDy.getString("operation");
            int opNum = paySchTplDy.getInt("oprationdays");
            String dayType = paySchTplDy.getString("daytype");
            if ("0".equals(dayType)) {
                // In natural days, operation "0" subtracts and any other value adds. Example: end
                // date 31 Jan, operation "1", 3 days gives 3 Feb.
                payTaskDate = SWCDateTimeUtils.addDay(payTaskDate, opNum * ("0".equals(op) ? -1L : 1L));
            } else {
                // In work days, the calendar is loaded for the year of the boundary date, and the
                // count is delegated to WorkCalendarLoadService with operation "1" as the
                // direction flag.
                List<Map<String, String>> workCalendar =
                    PayScheduleHelper.getWorkCalendar(paySchTplDy.getLong("workplan.id"), SWCDateTimeUtils.getYear(payTaskDate));
                payTaskDate = WorkCalendarLoadService.getWorkDate(payTaskDate, "1".equals(op), opNum, workCalendar, false);
            }
        } else {
            int everyMonthDay = paySchTplDy.getInt("everymonthday");
            int month = 0;
            int year = 0;
            String selPeriodStr = paySchTplDy.getString("selperiod");
            Date startDate = startPeriod.getDate("startdate");
            Date endDate = startPeriod.getDate("enddate");
            // With selperiod "1" and a next period given, the fixed day is placed in the next
            // period. Without a next period, the current period is used whatever selperiod says.
            if (startNextPeriod != null) {
                if ("1".equals(selPeriodStr)) {
                    startDate = startNextPeriod.getDate("startdate");
                    endDate = startNextPeriod.getDate("enddate");
                }
            }
            int startDateDay = SWCDateTimeUtils.getDay(startDate);
            int endDateDay = SWCDateTimeUtils.getDay(endDate);
            int startDateMonth = SWCDateTimeUtils.getMonth(startDate);
            int endDateMonth = SWCDateTimeUtils.getMonth(endDate);
            // When the period lies within one month, the day is capped at the period's last day.
            // Example: period 1–29 Feb with day 31 gives 29 Feb.
            if (startDateMonth == endDateMonth) {
                year = SWCDateTimeUtils.getYear(startDate);
                month = startDateMonth;
                everyMonthDay = everyMonthDay > endDateDay ? endDateDay : everyMonthDay;
            } else if (startDateMonth < endDateMonth) {
                year = SWCDateTimeUtils.getYear(startDate);
                if (everyMonthDay >= startDateDay) {
                    month = startDateMonth;
                } else {
                    month = endDateMonth;
                }
                everyMonthDay = getEveryMonthDay(year, month, everyMonthDay);
            } else {
                // A start month greater than the end month means the period crosses a year end, so
                // the year comes from whichever boundary supplies the month. Example: 16 Dec
                // 2023–15 Jan 2024 with day 10 gives 10 Jan 2024.
                if (everyMonthDay >= startDateDay) {
                    month = startDateMonth;
                    year = SWCDateTimeUtils.getYear(startDate);
                } else {
                    month = endDateMonth;
                    year = SWCDateTimeUtils.getYear(endDate);
                }
                everyMonthDay = getEveryMonthDay(year, month, everyMonthDay);
            }
            // Calendar months are zero-based, hence month - 1. set changes only the year, month
            // and day, so the result keeps the current time of day from getInstance.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, everyMonthDay);
            payTaskDate = calendar.getTime();
        }
        logger.info("初始锚点日期" + SerializationUtils.toJsonString(payTaskDate));
        return payTaskDate;
    }

    /**
     * 取每月固定日
     *
     * @param year
     * @param month
     * @param everyMonthDay
     * @return
     */
    public static int getEveryMonthDay(int year, int month, int everyMonthDay) {
        // Days up to 28 exist in every month and pass through unchanged. Above 28, 31-day months
        // keep the day, February returns 29 in leap years and 28 otherwise, and 30-day months cap
        // at 30. Examples: (2023, 2, 30) gives 28, (2024, 2, 31) gives 29, (2024, 4, 31) gives 30.
        if (everyMonthDay > 28) {
            switch (month) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    return everyMonthDay;
                case 2:
                    return ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) ? 29 : 28;
                case 4:
                case 6:
                case 9:
                case 11:
                    return everyMonthDay > 30 ? 30 : everyMonthDay;
                default:
                    return everyMonthDay;
            }
        }
        return everyMonthDay;
    }

    /**
     * 正向、逆向递归，得到所有业务节点的锚点日期
     *
     * @param paySchTplDy
     * @param selPayTaskDate
     * @param workCalendar
     * @param entryPreMap
     * @return
     */
    public static Map<Long, Map<String, Date>> getPaySchDate(DynamicObject paySchTplDy, Date selPayTaskDate,
        List<Map<String, String>> workCalendar, Map<Long, List<Long>> entryPreMap) {
        logger.info("工作日历数据：" + SerializationUtils.toJsonString(workCalendar));
        // 业务链子表
        DynamicObjectCollection dyColl = paySchTplDy.getDynamicObjectCollection("entryentity");
        // 用户选择的锚点业务节点
        long payTaskId = paySchTplDy.getLong("paybizactionpoint.id");

        // Holds the forward pass: the anchor node plus every node reached by following successors
        // from it.
        Map<Long, Map<String, Date>> paySchDateMapFirst = new HashMap<Long, Map<String, Date>>(dyColl.size());

        // 得到各个业务节点的期限信息
        Map<Long, Map<String, Object>> paySchTplEntryMap = getPaySchTplEntryMap(dyColl);
        logger.info("任务期限信息：" + SerializationUtils.toJsonString(paySchTplEntryMap));

        // 用户选择的锚点接点的开始日期、结束日期
        Map<String, Date> selNodeDateMap = getEntranceNodeDateMap(paySchTplDy, selPayTaskDate, payTaskId, paySchTplEntryMap, workCalendar);
        paySchDateMapFirst.put(payTaskId, selNodeDateMap);
        logger.info("用户选择的锚点的开始日期、结束日期：" + SerializationUtils.toJsonString(selNodeDateMap));

        // 递归得到其他节点的日期
        Map<Long, List<Long>> entryNextMap = getEntryNextMap(dyColl, entryPreMap);
        // Fills successors of the anchor recursively, stopping at the terminal id
        // 1139088905400819712L.
        setEndNodeDateInLoop(payTaskId, selNodeDateMap, entryNextMap, paySchDateMapFirst, paySchTplEntryMap, workCalendar);

        // 锚点为结束节点时，开始、结束日期各后移一天
        if (payTaskId == 1139088905400819712L) {
            // selNodeDateMap is the instance already stored for the anchor, so the shift is
            // visible in the forward map even before the put. The forward pass returns at once for
            // this id, so no successor dates depend on the unshifted range.
            selNodeDateMap.put("endDate", SWCDateTimeUtils.addDay(selNodeDateMap.get("endDate"), 1L));
            selNodeDateMap.put("startDate", SWCDateTimeUtils.addDay(selNodeDateMap.get("startDate"), 1L));
            paySchDateMapFirst.put(payTaskId, selNodeDateMap);
        }

        logger.info("正向递归的开始日期、结束日期：" + SerializationUtils.toJsonString(paySchDateMapFirst));

        // The backward pass starts from the terminal id's forward range and walks predecessors
        // back until it reaches 1139088596750377984L.
        Map<String, Date> endNodeDateMap = paySchDateMapFirst.get(1139088905400819712L);
        Map<Long, Map<String, Date>> paySchDateMapLast = new HashMap<Long, Map<String, Date>>(dyColl.size());
        paySchDateMapLast.put(1139088905400819712L, endNodeDateMap);
        // 得到其他节点的日期
        setAllNodeDateInLoop(1139088905400819712L, endNodeDateMap, entryPreMap, paySchDateMapFirst, paySchDateMapLast, paySchTplEntryMap,
            workCalendar);
        logger.info("逆向递归的开始日期、结束日期：" + SerializationUtils.toJsonString(paySchDateMapLast));
        // Only the backward map is returned. Nodes set by the forward pass keep their forward
        // ranges there, because the backward pass copies them over.
        return paySchDateMapLast;
    }

    /**
     * 使用逆向递归算法计算所有节点的开始日期、结束日期
     *
     * @param payTask
     * @param curNodeDateMap
     * @param entryPreMap
     * @param paySchDateMapFirst
     * @param paySchDateMapLast
     * @param paySchTplEntryMap
     * @param workCalendar
     */
    public static void setAllNodeDateInLoop(Long payTask, Map<String, Date> curNodeDateMap, Map<Long, List<Long>> entryPreMap,
        Map<Long, Map<String, Date>> paySchDateMapFirst, Map<Long, Map<String, Date>> paySchDateMapLast,
        Map<Long, Map<String, Object>> paySchTplEntryMap, List<Map<String, String>> workCalendar) {
        // The backward recursion ends at this id. It also ends at any node whose predecessor list
        // is empty, which is checked before each recursive call below.
        if (payTask == 1139088596750377984L) {
            return;
        }
        List<Long> prePayTasks = entryPreMap.get(payTask);
        for (Long prePayTask : prePayTasks) {
            Map<String, Object> payTaskInfoMap = paySchTplEntryMap.get(prePayTask);
            Integer payTaskDayNum = MapUtils.getInteger(payTaskInfoMap, "payTaskDayNum");
            String payTaskDayType = MapUtils.getString(payTaskInfoMap, "payTaskDayType");
            // Each predecessor ends the day before the current node starts, and its length comes
            // from its own entry: type "0" counts work days back through the calendar, anything
            // else natural days. Example: current start 10 Mar, 3 natural days gives 7–9 Mar.
            Date endDate = SWCDateTimeUtils.addDay(curNodeDateMap.get("startDate"), -1L);
            Date startDate;
            if ("0".equals(payTaskDayType)) {
                startDate = WorkCalendarLoadService.getWorkDate(endDate, false, payTaskDayNum, workCalendar, true);
            } else {
                startDate = SWCDateTimeUtils.addDay(endDate, 1 - payTaskDayNum);
            }
            Map<String, Date> dateInfoMap = new HashMap<String, Date>(16);
            dateInfoMap.put("startDate", startDate);
            dateInfoMap.put("endDate", endDate);

            // A range set by the forward pass always wins over the one just computed.
            Map<String, Date> preSetDateMap = paySchDateMapFirst.get(prePayTask);
            if (preSetDateMap == null || preSetDateMap.isEmpty()) {
                Map<String, Date> preSetDateMapLat = paySchDateMapLast.get(prePayTask);
                if (preSetDateMapLat != null && !preSetDateMapLat.isEmpty()) {
                    Date preSetStartDate = preSetDateMapLat.get("startDate");
                    Date preSetEndDate = preSetDateMapLat.get("endDate");
                    // Otherwise, if another branch already placed this predecessor in the backward
                    // map, the stored range replaces the new one whenever either new bound is
                    // later than the stored bound.
                    if (startDate.after(preSetStartDate) || endDate.after(preSetEndDate)) {
                        dateInfoMap.put("startDate", preSetStartDate);
                        dateInfoMap.put("endDate", preSetEndDate);
                    }
                }
            } else {
                dateInfoMap.put("startDate", preSetDateMap.get("startDate"));
                dateInfoMap.put("endDate", preSetDateMap.get("endDate"));
            }

            paySchDateMapLast.put(prePayTask, dateInfoMap);
            // Recurses only when the predecessor has predecessors of its own, passing a fresh map
            // that holds its final range.
            List<Long> prePrePayTasks = entryPreMap.get(prePayTask);
            if (prePrePayTasks != null && !prePrePayTasks.isEmpty()) {
                Map<String, Date> dateInfo2Map = new HashMap<String, Date>(16);
                dateInfo2Map.put("startDate", dateInfoMap.get("startDate"));
                dateInfo2Map.put("endDate", dateInfoMap.get("endDate"));
                setAllNodeDateInLoop(prePayTask, dateInfo2Map, entryPreMap, paySchDateMapFirst, paySchDateMapLast, paySchTplEntryMap,
                    workCalendar);
            }
        }
    }

    /**
     * 构建后置节点map(键：业务节点id，值：后置业务节点id列表)
     *
     * @param dyColl
     * @param entryPreMap
     * @return
     */
    public static Map<Long, List<Long>> getEntryNextMap(DynamicObjectCollection dyColl, Map<Long, List<Long>> entryPreMap) {
        // For each chain row, every node whose predecessor list contains that row's id becomes a
        // successor, and a node listing itself is skipped. Example: {B=[A], C=[A,B]} gives
        // A=[B,C], B=[C], C=[]. The cost grows with rows times map entries.
        Map<Long, List<Long>> entryNextMap = new HashMap<Long, List<Long>>(entryPreMap.size());
        for (DynamicObject dyObj : dyColl) {
            long payTaskId = dyObj.getLong("paybizaction.id");
            List<Long> nextPayTasks = new ArrayList<Long>(10);
            for (Map.Entry<Long, List<Long>> map : entryPreMap.entrySet()) {
                if (payTaskId != map.getKey() && map.getValue().contains(payTaskId)) {
                    nextPayTasks.add(map.getKey());
                }
            }
            entryNextMap.put(payTaskId, nextPayTasks);
        }
        return entryNextMap;
    }

    /**
     * 使用递归算法计算所有节点的开始日期、结束日期
     *
     * @param payTask
     * @param curNodeDateMap
     * @param entryNextMap
     * @param paySchDateMap
     * @param paySchTplEntryMap
     */
    public static void setEndNodeDateInLoop(Long payTask, Map<String, Date> curNodeDateMap, Map<Long, List<Long>> entryNextMap,
        Map<Long, Map<String, Date>> paySchDateMap, Map<Long, Map<String, Object>> paySchTplEntryMap, List<Map<String, String>> workCalendar) {
        // The forward recursion stops at the terminal id 1139088905400819712L.
        if (payTask == 1139088905400819712L) {
            return;
        }
        List<Long> nextPayTasks = entryNextMap.get(payTask);
        for (Long nextPayTask : nextPayTasks) {
            Map<String, Object> payTaskInfoMap = paySchTplEntryMap.get(nextPayTask);
            Integer payTaskDayNum = MapUtils.getInteger(payTaskInfoMap, "payTaskDayNum");
            String payTaskDayType = MapUtils.getString(payTaskInfoMap, "payTaskDayType");
            // A successor starts the day after the current node ends. With type "0" its end is
            // counted in work days through the calendar, otherwise in natural days. Example:
            // previous end 5 Mar, 3 natural days gives 6–8 Mar.
            Date startDate = SWCDateTimeUtils.addDay(curNodeDateMap.get("endDate"), 1L);
            Date endDate;
            if ("0".equals(payTaskDayType)) {
                endDate = WorkCalendarLoadService.getWorkDate(startDate, true, payTaskDayNum, workCalendar, true);
            } else {
                endDate = SWCDateTimeUtils.addDay(startDate, payTaskDayNum - 1);
            }
            Map<String, Date> dateInfoMap = new HashMap<String, Date>(2);
            dateInfoMap.put("startDate", startDate);
            dateInfoMap.put("endDate", endDate);

            Map<String, Date> preSetDateMap = paySchDateMap.get(nextPayTask);
            // When another branch already placed this successor, each bound keeps the later of the
            // two values. This means a node with several predecessors starts no earlier than the
            // latest computed start. Example: stored 8–10 Mar and new 6–8 Mar give 8–10 Mar.
            if (preSetDateMap != null && !preSetDateMap.isEmpty()) {
                Date preSetStartDate = preSetDateMap.get("startDate");
                Date preSetEndDate = preSetDateMap.get("endDate");
                if (startDate.before(preSetStartDate)) {
                    dateInfoMap.put("startDate", preSetStartDate);
                }
                if (endDate.before(preSetEndDate)) {
                    dateInfoMap.put("endDate", preSetEndDate);
                }
            }

            paySchDateMap.put(nextPayTask, dateInfoMap);
            // Recurses only when this successor has successors, passing a fresh map that holds its
            // final range.
            List<Long> nextNextPayTasks = entryNextMap.get(nextPayTask);
            if (nextNextPayTasks != null && !nextNextPayTasks.isEmpty()) {
                Map<String, Date> dateInfo2Map = new HashMap<String, Date>(2);
                dateInfo2Map.put("startDate", dateInfoMap.get("startDate"));
                dateInfo2Map.put("endDate", dateInfoMap.get("endDate"));
                setEndNodeDateInLoop(nextPayTask, dateInfo2Map, entryNextMap, paySchDateMap, paySchTplEntryMap, workCalendar);
            }
        }
    }

    /**
     * 构建业务链期限信息map(键：业务节点id，值：各期限信息)
     *
     * @param paySchTplEntry
     * @return
     */
    public static Map<Long, Map<String, Object>> getPaySchTplEntryMap(DynamicObjectCollection paySchTplEntry) {
        // Stores each node's day count (actdaynum) and day type (actdaytype) under its
        // paybizaction id. Type "0" means work-day counting in the forward and backward passes,
        // anything else natural days.
        Map<Long, Map<String, Object>> result = new HashMap<Long, Map<String, Object>>(paySchTplEntry.size());
        for (DynamicObject entry : paySchTplEntry) {
            Map<String, Object> taskInfoMap = new HashMap<String, Object>(2);
            int payTaskDayNum = entry.getInt("actdaynum");
            String payTaskDayType = entry.getString("actdaytype");
            taskInfoMap.put("payTaskDayNum", payTaskDayNum);
            taskInfoMap.put("payTaskDayType", payTaskDayType);
            long payTaskId = entry.getLong("paybizaction.id");
            result.put(payTaskId, taskInfoMap);
        }
        // 起始、结束节点按自然日计，期限为1天
        Map<String, Object> taskInfoMap = new HashMap<String, Object>(2);
        // The two fixed ids share this single map instance and overwrite any chain row that
        // carries the same id.
        taskInfoMap.put("payTaskDayNum", 1);
        taskInfoMap.put("payTaskDayType", "1");
        result.put(1139088596750377984L, taskInfoMap);
        result.put(1139088905400819712L, taskInfoMap);

        return result;
    }

    /**
     * 算出用户选择业务节点的开始日期、结束日期
     *
     * @param selPayTaskDate
     * @param payTaskId
     * @param paySchTplEntryMap
     * @param workCalendar
     * @return
     */
    public static Map<String, Date> getEntranceNodeDateMap(DynamicObject paySchTplDy, Date selPayTaskDate, long payTaskId,
        Map<Long, Map<String, Object>> paySchTplEntryMap, List<Map<String, String>> workCalendar) {
        // The anchor first passes through the working-day rule, so every range below is built from
        // the adjusted date.
        Map<String, Date> selPayTaskMap = new HashMap<String, Date>(16);
        // 经过工作日规则处理后的用户选择的业务节点日期
        Date afterWorkDayRuleDate = adjustPayTaskDateByWorkDay(paySchTplDy, selPayTaskDate, workCalendar);
        logger.info("经过工作日规则处理的锚点日期：" + SerializationUtils.toJsonString(afterWorkDayRuleDate));
        // 起始节点的开始日期、结束日期均为锚点日期前一天
        if (payTaskId == 1139088596750377984L) {
            // The node length is not looked up for this id: both dates are set to the day before
            // the adjusted anchor.
            selPayTaskMap.put("endDate", SWCDateTimeUtils.addDay(afterWorkDayRuleDate, -1L));
            selPayTaskMap.put("startDate", SWCDateTimeUtils.addDay(afterWorkDayRuleDate, -1L));
            return selPayTaskMap;
        }
        String payTaskDateBoundary = paySchTplDy.getString("actdateboundary");
        Map<String, Object> taskInfoMap = paySchTplEntryMap.get(payTaskId);
        Integer payTaskDayNum = MapUtils.getInteger(taskInfoMap, "payTaskDayNum");
        String payTaskDayType = MapUtils.getString(taskInfoMap, "payTaskDayType");

        // actdateboundary "0" treats the anchor as the node's start and counts its length forward;
        // any other value treats it as the end and counts backward. Example: anchor 1 Mar 2024
        // with 5 natural days gives 1–5 Mar, or otherwise 26 Feb–1 Mar.
        if ("0".equals(payTaskDateBoundary)) {
            selPayTaskMap.put("startDate", afterWorkDayRuleDate);
            // Here only type "1" counts natural days; every other type goes through the work
            // calendar.
            if ("1".equals(payTaskDayType)) {
                Date endDate = SWCDateTimeUtils.addDay(afterWorkDayRuleDate, payTaskDayNum - 1);
                selPayTaskMap.put("endDate", endDate);
            } else {
                Date endDate = WorkCalendarLoadService.getWorkDate(afterWorkDayRuleDate, true, payTaskDayNum, workCalendar, true);
                selPayTaskMap.put("endDate", endDate);
            }
        } else {
            selPayTaskMap.put("endDate", afterWorkDayRuleDate);
            if ("1".equals(payTaskDayType)) {
                Date startDate = SWCDateTimeUtils.addDay(afterWorkDayRuleDate, 1 - payTaskDayNum);
                selPayTaskMap.put("startDate", startDate);
            } else {
                Date startDate = WorkCalendarLoadService.getWorkDate(afterWorkDayRuleDate, false, payTaskDayNum, workCalendar, true);
                selPayTaskMap.put("startDate", startDate);
            }
        }

        return selPayTaskMap;
    }

    /**
     * 获取用户选择业务节点日期
     *
     * @param paySchTplDy
     * @param payTaskDate
     * @param workCalendar
     * @return
     */
    public static Date adjustPayTaskDateByWorkDay(DynamicObject paySchTplDy, Date payTaskDate, List<Map<String, String>> workCalendar) {
        String payTaskDateType = paySchTplDy.getString("actdatetype");
        // 非每月固定日，直接返回，不处理工作日
        if (!"1".equals(payTaskDateType)) {
            return payTaskDate;
        }
        // selworkday "2" leaves a non-working fixed day unchanged. Other values move it by one
        // working day through getWorkDate: "1" passes true, the flag setEndNodeDateInLoop uses for
        // forward counting, and the rest pass false.
        String selWorkDay = paySchTplDy.getString("selworkday");
        boolean isWorkDaySel = !"2".equals(selWorkDay);
        if (isWorkDaySel) {
            if (!isWorkDay(payTaskDate, workCalendar)) {
                // 调整到最近的工作日，向前/向后
                payTaskDate = WorkCalendarLoadService.getWorkDate(payTaskDate, "1".equals(selWorkDay), 1, workCalendar, true);
            }
        }
        return payTaskDate;
    }

    /**
     * 判断是否为工作日
     *
     * @param date
     * @param workCalendar
     * @return
     */
    public static boolean isWorkDay(Date date, List<Map<String, String>> workCalendar) {
        // An empty calendar is logged and treated as if every day were a working day.
        if (workCalendar.isEmpty()) {
            logger.error("workCalendar isEmpty ! ");
            return true;
        }
        // Dates are compared as yyyy-MM-dd strings in the default time zone. The first calendar
        // entry with that date decides, and dateType "1" means working. A date absent from the
        // calendar counts as a working day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = format.format(date);
        for (Map<String, String> map : workCalendar) {
            String workDateStr = map.get("workDate");
            if (dateStr.equals(workDateStr)) {
                String dateType = map.get("dateType");
                return "1".equals(dateType);
            }
        }
        return true;
    }

    /**
     * 将薪酬方案根据其时间范围填写到日期和方案列表
     *
     * @param orgIds
     * @param payRollGroupId
     * @param payrollSceneId
     * @param calPeriodIds
     * @param selectScheme
     * @param currentUserId
     * @return 日期和方案列表
     */
    public static Map<String, List<DynamicObject>> groupPaySchByDate(List<Long> orgIds, Long payRollGroupId, Long payrollSceneId,
        List<Long> calPeriodIds, String selectScheme, Long currentUserId) {
        // Result keys are yyyy-MM-dd strings. Each value lists every schedule whose range covers
        // that day, so one schedule object appears under several keys.
        Map<String, List<DynamicObject>> dateToPaySch = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        String selPros = "name,number,schedulestatus,org,payrollgrp,payrollscene,calperiod,startdate,endDate,creator,tracker";

        // Database-side filters cover org, group, scene, periods and the create option. The relate
        // option is applied afterward, in memory, by filterResultSet.
        List<QFilter> qfilters = buildQFilter(orgIds, payRollGroupId, payrollSceneId, calPeriodIds, selectScheme, currentUserId);

        // 数据规则的查询
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                "hsas_payschedule", "47150e89000000ac");
        // 没有数据规则时，查询结果为空
        if (authorizedDataRuleQFilter == null) {
            qfilters.add(new QFilter("1", "!=", 1));
        } else {
            qfilters.addAll(authorizedDataRuleQFilter);
        }

        DynamicObject[] query = helper.query(selPros, qfilters.toArray(new QFilter[0]));
        for (DynamicObject dynamicObject : query) {
            if (filterResultSet(selectScheme, currentUserId, dynamicObject)) {
                fillInTheMap(dynamicObject, dateToPaySch);
            }
        }

        return dateToPaySch;
    }

    /**
     * 过滤查询结果以决定是否需要加入基础查询结果「我创建的方案、与我相关的方案」
     *
     * @param selectScheme
     * @param currentUserId
     * @param dynamicObject
     * @return
     */
    private static boolean filterResultSet(String selectScheme, Long currentUserId, DynamicObject dynamicObject) {
        // Only the relate option filters here: the current user id must be among the tracker ids.
        // The all and create options pass every row, since create was already applied in the
        // query.
        boolean flag = false;
        // 与我相关节点：根据进度跟踪人来判断是否和我相关，如果其中有相同id
        if (SWCStringUtils.equals(SELECT_SCHEME_RELATE, selectScheme)) {
            DynamicObjectCollection trackers = dynamicObject.getDynamicObjectCollection("tracker");
            for (DynamicObject tracker : trackers) {
                if (currentUserId.equals(tracker.getLong("fbasedataid_id"))) {
                    flag = true;
                    break;
                }
            }
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * @param orgIds
     * @param payRollGroupId
     * @param payrollSceneId
     * @param calPeriodIds
     * @param selectScheme
     * @param currentUserId
     * @return
     */
    private static List<QFilter> buildQFilter(List<Long> orgIds, Long payRollGroupId, Long payrollSceneId, List<Long> calPeriodIds,
        String selectScheme, Long currentUserId) {
        // A null argument omits its condition, while a non-null list, even an empty one, adds an
        // in filter. Every query is limited to enable "1" and status "C".
        List<QFilter> qfilters = new ArrayList<>(10);
        if (orgIds != null) {
            qfilters.add(new QFilter("org", "in", orgIds));
        }
        if (payRollGroupId != null) {
            qfilters.add(new QFilter("payrollgrp", "=", payRollGroupId));
        }
        if (payrollSceneId != null) {
            qfilters.add(new QFilter("payrollscene", "=", payrollSceneId));
        }
        if (calPeriodIds != null) {
            qfilters.add(new QFilter("calperiod", "in", calPeriodIds));
        }
        if (SWCStringUtils.equals(SELECT_SCHEME_CREATE, selectScheme)) {
            qfilters.add(new QFilter("creator", "=", currentUserId));
        }
        qfilters.add(new QFilter("enable", "=", "1"));
        qfilters.add(new QFilter("status", "=", "C"));
        return qfilters;
    }

    /**
     * 填充Map
     *
     * @param paySchEveryDate 方案
     * @param dateToPaySch 方案时间段和对象List
     */
    private static void fillInTheMap(DynamicObject paySchEveryDate, Map<String, List<DynamicObject>> dateToPaySch) {
        // 获取方案开始结束时间
        Date startDate = paySchEveryDate.getDate("startdate");
        // The loop runs one day at a time from start to end, inclusive. Example: 30 Mar–2 Apr adds
        // the schedule under four keys, and a start after the end adds none.
        Date endDate = paySchEveryDate.getDate("endDate");
        // 获取日期与方案映射
        for (Date d = startDate; SWCDateTimeUtils.dayBefore(d, endDate) || SWCDateTimeUtils.dayEquals(d, endDate); d = SWCDateTimeUtils
            .addDay(d, 1L)) {
            // 获取方案列表
            List<DynamicObject> list = dateToPaySch.computeIfAbsent(SWCDateTimeUtils.format(d, "yyyy-MM-dd"), k -> new ArrayList<DynamicObject>());
            // 添加方案
            list.add(paySchEveryDate);
        }
    }

    /**
     * 展示生成薪酬方案的界面
     *
     * @param args
     */
    public static void showPage(AfterDoOperationEventArgs args, String formId, AbstractFormPlugin iFormPlugin) {
        // Only the first successful id is used, and with no success ids nothing opens.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (successPkIds != null && !successPkIds.isEmpty()) {
            Object paySchTplId = successPkIds.get(0);
            QFilter qFilter = new QFilter("id", "=", paySchTplId);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payscheduletpl");
            String selPros = "calperiodtype.id";
            DynamicObject paySchTplDy = helper.queryOne(selPros, qFilter.toArray());
            // The template's period type and its id are passed to the modal form as custom
            // parameters.
            long periodTypeId = paySchTplDy.getLong("calperiodtype.id");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("periodTypeId", periodTypeId);
            showParameter.setCustomParam("periodTypeName", paySchTplDy.getString("calperiodtype.name"));
            showParameter.setCustomParam("paySchTplId", paySchTplId);
            // Only forms whose id contains hsas_payschtplnewsch get a close callback. It is tagged
            // with ACTION_CREATE_SUCCESS and routed back to the calling plugin by its plugin name.
            if (formId.contains("hsas_payschtplnewsch")) {
                showParameter.setCloseCallBack(new CloseCallBack(iFormPlugin.getPluginName(), ACTION_CREATE_SUCCESS));
            }
            iFormPlugin.getView().showForm(showParameter);
        }
    }

    /**
     * 展示过滤列表
     */
    public static void showFilterListPage(String generateBatch, AbstractFormPlugin iFormPlugin) {
        // A null or empty batch opens nothing.
        if (StringUtils.isEmpty(generateBatch)) {
            return;
        }
        // Opens the pay schedule list in a new main tab, filtered to rows whose generatebatch
        // equals the given value.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_payschedule");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("generatebatch", "=", generateBatch));
        showParameter.setListFilterParameter(listFilterParameter);
        iFormPlugin.getView().showForm(showParameter);
    }
}
