/*
 * Helpers for payroll business data that query records through SWCDataServiceHelper, build list
 * filters and keep the effective date ranges of recurring records from clashing. Approved records
 * are grouped by salary file and business item, either into batches or into Guava tables keyed by
 * file id and item id. Those tables then feed dealNeedUpdateBsledData, which cuts older end dates
 * to the day before a new start, and checkUpdateBsledIsOverlap, which tests such a cut against the
 * other records. Other methods find the calculation period with the latest start for non-recurring
 * records, and copy organisation fields from salary files onto non-recurring data. The only state
 * held between calls is the log field.
 */
package kd.swc.hsas.business.bizdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataHelper {
    /**
     * Instance logger used for parse failures in getDateValue and for the rejected parameters in
     * checkUpdateBsledIsOverlap.
     */
    public final Log log = LogFactory.getLog(BizDataHelper.class);



    // 日期选项常量
    private static final String MONTHANDYEAR_OPTION_PRE = "-1";
    /**
     * These option codes, together with the previous-month code above, are compared against
     * value.toString() in buildMonthAndYearsFilter; any other string falls to the default branch.
     */
    private static final String MONTHANDYEAR_OPTION_CUR = "0";
    private static final String MONTHANDYEAR_OPTION_AFTER = "1";
    private static final String MONTHANDYEAR_OPTION_PRE3 = "-3";

    /**
     * 查询符合过滤器的业务数据的id
     * @param helper
     * @param filter
     * @return
     */
    public List<Long> getBizDataIdList(SWCDataServiceHelper helper,QFilter filter) {
        // Only the id column is selected. The helper decides which entity is queried, so the same
        // method serves any business data entity.
        DynamicObject[] bizDataColl = helper.query("id",new QFilter[] {filter});
        // The result is empty when nothing matches, never null, and it keeps the order the query
        // returned.
        List<Long> bizDataIdList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizDataColl) {
            bizDataIdList.add(bizDataObj.getLong("id"));
        }
        return bizDataIdList;
    }
    
    /** 
     * 查询符合条件的业务数据
     * @param helper
     * @param filter
     * @return DynamicObject[] 
     */
    public DynamicObject[] getBizDataColl(SWCDataServiceHelper helper,QFilter filter) {
        // Returns the dates and the salary file and business item ids that the grouping and
        // bsled-update methods read.
        return helper.query("id, bsed, salaryfile.id, bizitem.id,bsled",new QFilter[] {filter});
    }

    /**
     * 审核通过的业务数据按人员和业务项分组，同组数据按序号拆分到不同批次
     * @param auditBizDataList
     * @return
     */
    public List<List<DynamicObject>> getSamePersonSameItemBizDatas(List<DynamicObject> auditBizDataList) {
        // The key joins the salary file id and business item id with "-". Each group keeps the
        // input order, so sorting the input first with sortListData decides which record lands in
        // which batch.
        Map<String, List<DynamicObject>> map = auditBizDataList.stream().collect(Collectors.groupingBy(data -> data.getString("salaryfile.id") + "-" + data.getString("bizitem.id")));

        // Batch n holds the n-th record of every group, so no batch has two records for the same
        // person and item. Example: group A has 3 records and group B has 1, giving batch 0 = {A0,
        // B0}, batch 1 = {A1} and batch 2 = {A2}.
        List<List<DynamicObject>> bizDataList = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            List<DynamicObject> dataList = entry.getValue();
            for (int index = 0, len = dataList.size(); index < len; index++) {
                List<DynamicObject> subList;
                // A new batch is created only when this group is longer than every group seen
                // before. The number of batches equals the size of the largest group.
                if (bizDataList.size() <= index) {
                    subList = new ArrayList<>();
                    bizDataList.add(subList);
                } else {
                    subList = bizDataList.get(index);
                }
                subList.add(dataList.get(index));
            }
        }

        return bizDataList;
    }

    /**
     * 将yyyy-MM-dd格式的字符串解析为日期，解析失败返回null
     * @param strValue
     * @return Object 
     */
    public Object getDateValue(String strValue) {
        Object dataValue = null;
        try {
            // A ParseException is logged and swallowed, so callers get null for unparsable text
            // rather than an exception.
            dataValue = SWCDateTimeUtils.parseDate(strValue, "yyyy-MM-dd");
        } catch (ParseException e1) {
            log.error(e1);
        }
        return dataValue;
    }

    /**
     * 计薪使用次数
     * @param value
     * @return
     */
    public QFilter buildUsageCountOptionFilter(Object value) {
        // The value is either a single option code as a String or a list of codes taken as-is from
        // a multi-select control.
        List<String> valueList = new ArrayList<>(3);
        // 将当前门页面的传的value放到valueList中
        if (SWCObjectUtils.isEmpty(value) || !(value instanceof String)) {
            valueList = (List<String>) value;
        } else {
            String str = value.toString();
            valueList.add(str);
        }

        // 定义4个临时过滤的过滤器
        QFilter filter0 = null;
        QFilter filter1 = null;
        QFilter filter2 = null;
        QFilter filter3 = null;
        // A code that repeats just rebuilds the same filter, and unknown codes are ignored.
        for (String valueStr : valueList) {
            switch (valueStr) {
                // 使用次数为 0: 使用次数等于 0
                case "0":
                    filter0 = new QFilter("usagecount", "=", 0);
                    break;
                // 使用次数为 1: 使用次数等于 1
                case "1":
                    filter1 = new QFilter("usagecount", "=", 1);
                    break;
                // 使用次数大于等于 1:  使用次数大于 =1
                case "2":
                    filter2 = new QFilter("usagecount", ">=", 1);
                    break;
                // 使用次数大于 1:  使用次数大于 1
                case "3":
                    filter3 = new QFilter("usagecount", ">", 1);
                    break;
                default:
                    break;
            }
        }

        // 用于将filter0,filter1,filter2,filter3拼成 filter0 ||filter1||filter2||filter3
        QFilter newFilter = null;
        if (filter0 != null) {
            if (newFilter != null) {
                newFilter.or(filter0);
            } else {
                newFilter = filter0;
            }
        }

        if (filter1 != null) {
            if (newFilter != null) {
                newFilter.or(filter1);
            } else {
                newFilter = filter1;
            }
        }
        
        if (filter2 != null) {
            if (newFilter != null) {
                newFilter.or(filter2);
            } else {
                newFilter = filter2;
            }
        }

        if (filter3 != null) {
            if (newFilter != null) {
                newFilter.or(filter3);
            } else {
                newFilter = filter3;
            }
        }
        
        return newFilter;
    }

    /**
     * 所在月份和年份过滤
     * @param value
     * @return
     */
    public QFilter buildMonthAndYearsFilter(Object value, Boolean isRecur) {
        // Both dates start as now and are changed only by a matched option. For an unknown code,
        // start and end therefore both stay equal to the current moment.
        String str = value.toString();
        Date startDate = new Date();
        Date endDate = new Date();
        // 定义一个日历
        Calendar calendar = Calendar.getInstance();
        switch (str) {
            // 上月
            case MONTHANDYEAR_OPTION_PRE:
                // 调整月减少1
                calendar.add(Calendar.MONTH, -1);
                // 月第一天
                calendar.set(Calendar.DATE, 1);
                // 开始日期
                startDate = calendar.getTime();
                // 设置为月最后一天
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                // 结束日期
                endDate = calendar.getTime();
                break;
            // 本月
            case MONTHANDYEAR_OPTION_CUR:
                // Adding zero months keeps the current month. The end date is then found by moving
                // to the next month and setting day 0, which the lenient Calendar rolls back to
                // the last day of this month.
                calendar.add(Calendar.MONTH, 0);
                // 月第一天
                calendar.set(Calendar.DATE, 1);
                // 开始日期
                startDate = calendar.getTime();
                // 当前月加1,
                calendar.add(Calendar.MONTH, 1);
                // 为月日赋值为0，下个月的第0天，即也就是这个月的最后一天
                calendar.set(Calendar.DATE, 0);
                // 结束日期
                endDate = calendar.getTime();
                break;
            // 下个月
            case MONTHANDYEAR_OPTION_AFTER:
                // 调整月加1
                calendar.add(Calendar.MONTH, 1);
                // 月第一天
                calendar.set(Calendar.DATE, 1);
                // 开始日期
                startDate = calendar.getTime();
                // 设置为月最后一天
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                // 结束日期
                endDate = calendar.getTime();
                break;
            // 最近三个月
            case MONTHANDYEAR_OPTION_PRE3:
                /**
                 * 开始日期为操作日期往前推2个月
                 * 结束日期为操作日期
                 */
                calendar.setTime(endDate);
                calendar.add(Calendar.MONTH, -2);
                // 开始日期
                startDate=calendar.getTime();
                break;
            default:
                break;
        }
        // 重复性: 生效日期早于结束日期，且失效日期晚于开始日期或为空
        // 非重复性: 计算周期与日期范围有交集
        QFilter newFilter = null;
        // isRecur is unboxed, so callers must pass a non-null value. Both branches use strict
        // comparisons against the computed bounds.
        if(isRecur){
            // A recurring record matches when it starts before endDate and either ends after
            // startDate or has no end date at all.
            QFilter filter = new QFilter("bsled", ">", startDate);
            filter.or("bsled", "is null", null);
            newFilter = new QFilter("bsed", "<", endDate);
            newFilter.and(filter);
        }else{
            // A non-recurring record matches through its calculation period, whose start must be
            // before endDate and whose end must be after startDate.
            newFilter = new QFilter("calperiod.startdate", "<", endDate);
            newFilter.and("calperiod.enddate", ">", startDate);
        }
        return newFilter;
    }
    
    /**
     * 获取非重复性业务数据对应的计算周期最大开始时间
     * @param needUpdateList
     * @return Map<Long,Date> 
     */
    public Map<Long, Date> getCalTaskBizDataRel(List<Long> needUpdateList){
        Map<Long,List<DynamicObject>> calBizDataRelMap = getCalPeriodColl(needUpdateList);
        // Returns null, not an empty map, when none of the ids has a period relation. Ids that
        // have no relation are left out of the returned map.
        if(calBizDataRelMap == null || calBizDataRelMap.size() == 0) {
            return null;
        }
        // 非重复性业务数据对应的计算周期最大开始日期
        Map<Long, Date> bizDataAndPeriodMaxStartDateRelMap = new HashMap<>(needUpdateList.size());
        for(Long needUpdateId : needUpdateList) {
            Date calPeriodStartDate = null;
            List<DynamicObject> calPeriodList = calBizDataRelMap.get(needUpdateId);
            if(calPeriodList != null && calPeriodList.size() > 0) {
                for(DynamicObject calBizDataObj : calPeriodList) {
                    Date calPeriodStartDateTemp = calBizDataObj.getDate("calperiod.startdate");
                    // Because of <=, a later relation with the same start date replaces the
                    // earlier one. Example: starts on day 1, day 5 and day 5 keep day 5.
                    if(calPeriodStartDate == null || calPeriodStartDate.compareTo(calPeriodStartDateTemp) <= 0) {
                        calPeriodStartDate = calPeriodStartDateTemp;
                    }
                }
                bizDataAndPeriodMaxStartDateRelMap.put(needUpdateId, calPeriodStartDate);
            }
        }
        return bizDataAndPeriodMaxStartDateRelMap;  
    }
    
    /**
     * 获取非重复性业务数据对应的开始日期最大的计算周期关联数据
     * @param needUpdateList
     * @return Map<Long,DynamicObject> 
     */
    public Map<Long, DynamicObject> getCalPeriodAndBizDataRel(List<Long> needUpdateList){
        Map<Long,List<DynamicObject>> calBizDataRelMap = getCalPeriodColl(needUpdateList);
        // Returns null when no relation exists at all. The map holds the whole relation row, so
        // callers can also read calperiod.id, name and end date.
        if(calBizDataRelMap == null || calBizDataRelMap.size() == 0) {
            return null;
        }
        // 非重复性业务数据对应的开始日期最大的计算周期
        Map<Long, DynamicObject> bizDataAndMaxCalPeriodIdMap = new HashMap<>(needUpdateList.size());
        for(Long needUpdateId : needUpdateList) {
            Date calPeriodStartDate = null;
            DynamicObject calPeriod = null;
            List<DynamicObject> bizDataRelList = calBizDataRelMap.get(needUpdateId);
            if(bizDataRelList == null || bizDataRelList.size() == 0) {
                continue;
            }
            for(DynamicObject calBizDataObj : bizDataRelList) {
                Date calPeriodStartDateTemp = calBizDataObj.getDate("calperiod.startdate");
                // Uses the same latest-start rule as getCalTaskBizDataRel, with ties going to the
                // relation read last.
                if(calPeriodStartDate == null || calPeriodStartDate.compareTo(calPeriodStartDateTemp) <= 0) {
                    calPeriodStartDate = calPeriodStartDateTemp;
                    calPeriod = calBizDataObj;
                }
            }
            bizDataAndMaxCalPeriodIdMap.put(needUpdateId, calPeriod); 
        }
        return bizDataAndMaxCalPeriodIdMap;  
    }

    /**
     * @Description 获取数据的计算周期相关信息
     * @param needUpdateList
     * @return Map<Long,List<DynamicObject>> 
     */
    private Map<Long, List<DynamicObject>> getCalPeriodColl(List<Long> needUpdateList) {
        // Reads the calculation-task relation entity. Each business data id may link to several
        // calculation periods, one row each.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        QFilter filter = new QFilter("bizdataid", "in", needUpdateList);
        String select = "id, bizdataid, calperiod.id, calperiod.name, calperiod.startdate, calperiod.enddate";
        DynamicObjectCollection calBizDataRelColl = helper.queryOriginalCollection(select, new QFilter[] { filter });
        Map<Long,List<DynamicObject>> calBizDataRelMap = new HashMap<>(calBizDataRelColl.size());
        List<DynamicObject> calBizDataRelList = null;
        for(DynamicObject calBizDataRel : calBizDataRelColl) {
            Long bizDataId = calBizDataRel.getLong("bizdataid");
            // getOrDefault followed by put builds a list for each bizdataid in query order. An
            // input id with no relation rows never gets a key.
            calBizDataRelList = calBizDataRelMap.getOrDefault(bizDataId, new ArrayList<>());
            calBizDataRelList.add(calBizDataRel);
            calBizDataRelMap.put(bizDataId, calBizDataRelList);
        }
        return calBizDataRelMap;
    }
    
    

    /**
     * 过滤出不需要关闭的业务数据
     * @param selectedRows
     * @param helper 
     * @return
     */
    public List<Long> filterRejectIdList(ListSelectedRowCollection selectedRows, SWCDataServiceHelper helper) {
        // The cast assumes each selected row's primary key is a Long.
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }

        // 选中数据中审核通过、数据来源为3且未被计薪使用的业务数据
        QFilter filter = new QFilter("auditstatus", "=", "C");
        filter.and(new QFilter("datasources", "in", new String[] {"3"}));
        filter.and("id", "in", bizDataIdList);
        filter.and("usagecount", "<=", 0);
        return getBizDataIdList(helper,filter);
    }

    /**
     * 获取薪资算计期类型
     * @param payRollGroupList
     * @return
     */
    public Map<Long, Set<Long>> getCalPeriodType(List<Long> payRollGroupList) {
        // A payroll group can hold several scene entries, so one group may map to several period
        // type ids. A HashSet merges repeated type ids.
        QFilter filter = new QFilter("id", "in", payRollGroupList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Selecting an entry-level field returns one flat row per payroll scene entry, and all of
        // those rows repeat the group id.
        DynamicObjectCollection periodTypeColl = helper.queryOriginalCollection("id, payrollsceneentry.payrollscene.periodtype.id", new QFilter[] {filter});
        Map<Long, Set<Long>> calPeriodTypeMap = new HashMap<>(periodTypeColl.size());
        Set<Long> periodTypeSet = null;
        for(DynamicObject periodType : periodTypeColl) {
            Long payRollId = periodType.getLong("id");
            periodTypeSet = calPeriodTypeMap.getOrDefault(payRollId, new HashSet<>());
            periodTypeSet.add(periodType.getLong("payrollsceneentry.payrollscene.periodtype.id"));
            calPeriodTypeMap.put(payRollId, periodTypeSet);
        }
        return calPeriodTypeMap;
    }
    
    /**
     * @Description 查询重复性业务数据
     * @param salaryFileIds
     * @param bizItemIds
     * @return Table<Long,Long,List<DynamicObject>> 
     */
    public Table<Long, Long, List<DynamicObject>> getRecurBizData(Set<Long> salaryFileIds, Set<Long> bizItemIds) {
        // Only approved recurring records for the given files and items are loaded. Combinations
        // outside the two sets never appear in the table.
        QFilter filter = new QFilter("auditstatus", "=", "C");
        filter.and("salaryfile.id", "in", salaryFileIds);
        filter.and("bizitem.id", "in", bizItemIds);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        DynamicObject[] bizDataColl = serviceHelper.query("id, salaryfile.id, bizitem.id, bsed, bsled, identifynumber", new QFilter[] {filter});
        // Rows are salary file ids and columns are business item ids, and each cell lists that
        // pair's records in query order.
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        List<DynamicObject> bizDataList = null;
        // 按照人员、业务项对数据分组
        for(DynamicObject bizDataObj : bizDataColl) {
            Long salaryFileId = bizDataObj.getLong("salaryfile.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            bizDataList = table.get(salaryFileId, bizItemId);
            if(bizDataList == null) {
                bizDataList = new ArrayList<>();
            }
            bizDataList.add(bizDataObj);
            table.put(salaryFileId, bizItemId, bizDataList);
        }
        return table;
    }

    /**
     * @Description 处理重复性业务需更新的bsled
     * @param oldRecurBizData
     * @param data
     * @return List<DynamicObject> 
     */
    public List<DynamicObject> dealNeedUpdateBsledData(Table<Long, Long, List<DynamicObject>> oldRecurBizData, DynamicObject data) {
        Long salaryFileId = data.getLong("salaryfile.id");
        Long bizItemId = data.getLong("bizitem.id");
        Date newBsed = data.getDate("bsed");
        Date newBsled = data.getDate("bsled");
        return dealNeedUpdateBsledData(oldRecurBizData, salaryFileId, bizItemId, newBsed, newBsled);
    }
    
    /**
     * @Description 处理重复性业务需更新的bsled
     * @param oldRecurBizData
     * @param salaryFileId
     * @param bizItemId
     * @param newBsed
     * @param newBsled
     * @return List<DynamicObject> 
     */
    public List<DynamicObject> dealNeedUpdateBsledData(Table<Long, Long, List<DynamicObject>> oldRecurBizData, Long salaryFileId, Long bizItemId, Date newBsed, Date newBsled){
        // 处理同一业务项同一人员下已存在数据的bsled更新
        Calendar calendar = Calendar.getInstance();
        // newBsed must not be null. The cut-off is newBsed minus one day, so a new record starting
        // on day 10 sets older records to end on day 9.
        calendar.setTime(newBsed);
        // 业务日期向前推一天
        calendar.add(Calendar.DATE, -1);
        Date updateBlsed = calendar.getTime();
        List<DynamicObject> dynamicObjects = oldRecurBizData.get(salaryFileId, bizItemId);
        // Returns null, not an empty list, when the person and item have no existing records.
        if(dynamicObjects == null) {
            return null;
        }
        List<DynamicObject> needUpdateObjList = new ArrayList<>(dynamicObjects.size());
        // Matching records are changed in place inside the table's lists, and nothing is saved
        // here. The caller must persist the returned objects, and later calls on the same table
        // see the new bsled.
        for(DynamicObject obj : dynamicObjects) {
            Date oldBsed = obj.getDate("bsed");
            Date oldBsled = obj.getDate("bsled");
            // Open-ended old record: it is cut only when the new record is also open-ended and
            // starts later. A new record with an end date leaves it untouched.
            if (oldBsled == null) {
                if(newBsled == null) {
                    if(newBsed.compareTo(oldBsed) > 0) {
                        obj.set("bsled", updateBlsed);
                        needUpdateObjList.add(obj);
                    }
                }
            } else {
                if(newBsled == null) {
                    // Old record with an end date, new record open-ended: it is cut whenever the
                    // new start is on or before the old end. Example: old runs day 1 to day 20 and
                    // the new record starts on day 15, so the old record now ends on day 14.
                    if(newBsed.compareTo(oldBsled) <= 0) {
                        obj.set("bsled", updateBlsed);
                        needUpdateObjList.add(obj);
                    }
                } else {
                    // Both records have end dates: the old one is cut only when the new record
                    // starts inside it after its start and ends on or after its end.
                    if(newBsed.compareTo(oldBsed) > 0 && newBsled.compareTo(oldBsled) >= 0 && newBsed.compareTo(oldBsled) <= 0) {
                        obj.set("bsled", updateBlsed);
                        needUpdateObjList.add(obj);
                    }
                }
            }
        }
        return needUpdateObjList;
    }
    /**
     * @Description 获取更新bsled出错的数据识别号
     * @param bsed
     * @param bsled
     * @param dynamicObjects
     * @param identifyNumber
     * @return List<String> 
     */
    public List<String> getUpdateBsledErrorList(Date bsed, Date bsled, List<DynamicObject> dynamicObjects, String identifyNumber) {
        // The list holds the identify numbers of existing records whose dates cannot coexist with
        // the given range. An empty list means no conflict.
        List<String> errorIdentifyNumList = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject bizData : dynamicObjects) {
            String newIdentifyNum = bizData.getString("identifynumber");
            // Records carrying the given identify number are skipped, so a record is never checked
            // against itself.
            if(SWCStringUtils.equals(identifyNumber, newIdentifyNum)) {
                continue;
            }
            Date oldBsed = bizData.getDate("bsed");
            Date oldBsled = bizData.getDate("bsled");
            boolean flag = checkAddData(bsed, bsled, oldBsed, oldBsled);
            if(!flag) {
                errorIdentifyNumList.add(newIdentifyNum);
            }
        }
        return errorIdentifyNumList;
        
    }
    
    /**
     * @Description 校验新增数据与已存在数据的日期是否允许共存
     * @param bsed
     * @param bsled
     * @param oldBsed
     * @param oldBsled
     * @return boolean 
     */
    private boolean checkAddData(Date bsed, Date bsled, Date oldBsed, Date oldBsled) {
        // Returns true when the new range (bsed, bsled) may coexist with the old range, with a
        // null end meaning open-ended.
        boolean flag = false;
        if (oldBsled == null) {
            // Both open-ended: allowed only when the new start is later. Example: old starts on
            // day 1 and the new record on day 5, so this returns true.
            if(bsled == null) {
                if(bsed.compareTo(oldBsed) > 0) {
                    flag = true;
                }
            } else {
                // A bounded new record against an open-ended old one is allowed only when it ends
                // before the old one starts.
                if(bsled.compareTo(oldBsed) < 0) {
                    flag = true;
                }
            }
        } else {
            if(bsled == null) {
                if(bsed.compareTo(oldBsed) > 0) {
                    flag = true;
                }
            } else {
                // Both bounded: allowed when the new range ends before the old start, or when it
                // starts after the old start and ends on or after the old end. Example: old day 1
                // to day 20 and new day 5 to day 30 gives true, while new day 5 to day 15 gives
                // false.
                if(bsled.compareTo(oldBsed) < 0) {
                    flag = true;
                } else {
                    if(bsed.compareTo(oldBsed) > 0 && bsled.compareTo(oldBsled) >= 0) {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * @Description 查询需更新bsled的数据，按人员、业务项分组
     * @param recurHelper
     * @param salaryFileIdSet
     * @param bizItemIdSet
     * @return Table<Long,Long,Set<DynamicObject>> 
     */
    public Table<Long, Long, Set<DynamicObject>> checkBizDateUpdateBsledFailTable(SWCDataServiceHelper recurHelper, Set<Long> salaryFileIdSet, Set<Long> bizItemIdSet) {
        // Runs the same approved-record query as getRecurBizData, but on the caller's helper and
        // with a Set in each cell, as checkUpdateBsledIsOverlap expects.
        QFilter filter = new QFilter("auditstatus", "=", "C");
        filter.and("salaryfile.id", "in", salaryFileIdSet);
        filter.and("bizitem.id", "in", bizItemIdSet);
        DynamicObject[] failDatas = recurHelper.query("id, salaryfile.id, bizitem.id, bsed, bsled, identifynumber", new QFilter[] {filter});
        Table<Long, Long, Set<DynamicObject>> table = HashBasedTable.create();
        Set<DynamicObject> bizDataIdSet;
        for(DynamicObject updateData : failDatas) {
            Long salaryFileId = updateData.getLong("salaryfile.id");
            Long bizItemId = updateData.getLong("bizitem.id");
            bizDataIdSet = table.get(salaryFileId, bizItemId);
            if(bizDataIdSet == null) {
                bizDataIdSet = new HashSet<>(16);
            }
            bizDataIdSet.add(updateData);
            table.put(salaryFileId, bizItemId, bizDataIdSet);
        }
        return table;
    }
    
    /**
     * @Description 按bsed对数据进行排序
     * @param auditBizDataList
     */
    public void sortListData(List<DynamicObject> auditBizDataList) {
        // Sorts in place by bsed ascending. Whenever either element or either bsed is null, the
        // comparator returns 1.
        auditBizDataList.sort((o1,o2) -> {
            if (o1 == null || o2 == null || o1.getDate("bsed") == null || o2.getDate("bsed") == null) {
                return  1;
            } else {
                return  o1.getDate("bsed").compareTo(o2.getDate("bsed"));
            }
        });
    }

    /**
     * @Description 校验需更新bsled的数据与已存在数据是否不冲突，冲突时返回false
     * @param updateId 需更新bsled的业务数据id
     * @param updateBsledDate 需更新的bsled日期
     * @param updateDataBsed 本次添加数据的bsed
     * @param bizDataIdSet
     * @return boolean 
     */
    public boolean checkUpdateBsledIsOverlap(long updateId, Date updateBsledDate, Date updateDataBsed, Set<DynamicObject> bizDataIdSet){
        // Returns false on the first conflicting record and logs the inputs. When none conflicts,
        // which includes an empty set, it returns true.
        for(DynamicObject oldBizDataObj : bizDataIdSet) {
            long oldDataId = oldBizDataObj.getLong("id");
            Date oldBsed = oldBizDataObj.getDate("bsed");
            Date oldBsled = oldBizDataObj.getDate("bsled");
            // The record being updated is skipped by id, so it is never compared with itself.
            if(oldDataId == updateId) {
                continue;
            }
            // 需更新bsled不为空 && 本次添加数据的bsed <= 已存在数据的bsed && 需更新bsled >= 已存在数据的bsed: 不通过
            // 已存在数据的bsled为空 && 本次添加数据的bsed > 已存在数据的bsed: 不通过
            if(( !(SWCObjectUtils.isEmpty(updateBsledDate)) && (updateDataBsed.compareTo(oldBsed) <= 0) && (updateBsledDate.compareTo(oldBsed) >= 0))
                    || (oldBsled == null && updateDataBsed.compareTo(oldBsed) > 0)) {
                log.info("checkUpdateBsledIsOverlap param => updateId is :" + updateId + ", updateDataBsed is :" + updateDataBsed + ", updateBsledDate is :" + updateBsledDate + ", oldBsed is :" + oldBsed + ", oldBsled is:" + oldBsled);
                return false;
            }
        }
        return true;
    }

    /**
     * 查询业务项的属性分录，业务项不存在时返回null
     * @param bizItemId
     * @return
     */
    public DynamicObjectCollection getBizItemPropInfo(long bizItemId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "=", bizItemId);
        // Loads only the property entries of the item, with each entry's property, status and
        // enable flag.
        DynamicObject bizItemObj = helper.queryOne("bizitempropentry.bizitemprop,bizitempropentry.status,bizitempropentry.enable", new QFilter[] {filter});
        if(SWCObjectUtils.isEmpty(bizItemObj)) {
            return null;
        }
        // Returns the entry collection as loaded, which may be empty if the item has no property
        // entries.
        return bizItemObj.getDynamicObjectCollection("bizitempropentry");
    }

    /**
     * @Description 变更人员信息后更新人员业务数据的组织等信息
     * @param dataEntities
     */
    public void updateFileInfoInBizDataTab(DynamicObject[] dataEntities) {
        List<Long> salaryFileIds = new ArrayList<>(dataEntities.length);
        // The map is keyed by salary file id, so if the same id appears twice in dataEntities, the
        // later entity supplies the values.
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(dataEntities.length);
        for(DynamicObject dataEntity : dataEntities) {
            long salaryFileId = dataEntity.getLong("id");
            salaryFileIds.add(salaryFileId);
            salaryFileMap.put(salaryFileId, dataEntity);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        String selectProperties = "id, salaryfile.id, org, payrollregion, payrollgroup, adminorg, empgroup";
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        // Only non-recurring business data is refreshed here. Recurring records of these files are
        // not touched.
        DynamicObject[] bizDataColl = helper.query(selectProperties, new QFilter[] {filter});
        for(DynamicObject bizData : bizDataColl) {
            long salaryFileId = bizData.getLong("salaryfile.id");
            DynamicObject salaryFileObj = salaryFileMap.get(salaryFileId);
            // Each field is set to the id of the matching reference on the salary file. Every
            // queried record belongs to one of the given files, so the map lookup finds its
            // entity.
            bizData.set("org", salaryFileObj.getLong("org.id"));
            bizData.set("payrollregion", salaryFileObj.getLong("payrollregion.id"));
            bizData.set("payrollgroup", salaryFileObj.getLong("payrollgroup.id"));
            bizData.set("adminorg", salaryFileObj.getLong("adminorg.id"));
            bizData.set("empgroup", salaryFileObj.getLong("empgroup.id"));
        }
        // All changed records are written back in one update call after the loop.
        helper.update(bizDataColl);
    }
}
