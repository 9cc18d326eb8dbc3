package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.ResultCoverProrationService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverSumService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算结果覆盖辅助类
 */
public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 校验有效计算人员
     * @param taskId 核算任务id
     * @param taxCalEnable 是否开启税款计算环节
     * @param calPersons 计算人员
     * @return 有效的计算人员
     */
    public static List<DynamicObject> checkValidCalPersonList(Long taskId,
                                                              Boolean taxCalEnable, DynamicObject[] calPersons) {
        //税款计算环节开关开启，校验计算人的计算状态需要包含：未计算、部分计算、全部计算、预处理异常、推送个税异常、计税异常、拉取个税异常、后处理异常、取消计算异常；
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode()
                , CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode()
                , CalStateEnum.CANCELCAL_ERROR.getCode());
        //税款计算环节开关关闭，校验计算人的计算状态需要包含：未计算、部分计算、全部计算、预处理异常、后处理异常、取消计算异常
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode()
                , CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());
        List<DynamicObject> validCalPersonList;
        // taxCalEnable is unboxed here, so it must not be null.
        if (taxCalEnable) {
            validCalPersonList = Arrays.stream(calPersons).filter(data -> taxOnValidCalStatus.contains(data.getString("calstatus"))).collect(Collectors.toList());
        } else {
            validCalPersonList = Arrays.stream(calPersons).filter(data -> taxOffValidCalStatus.contains(data.getString("calstatus"))).collect(Collectors.toList());
        }
        if (null == validCalPersonList) {
            validCalPersonList = new ArrayList<>(0);
        }
        //校验申报状态
        if (!SWCListUtils.isEmpty(validCalPersonList)) {
            List<Long> personIdList = validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
            Iterator<DynamicObject> iterator = validCalPersonList.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Long personId = next.getLong("id");
                String taxStatus = declareStatusMap.get(personId);
                // Persons whose declare status is "1" are removed from the valid list. Persons
                // with no status in the map stay.
                if (SWCStringUtils.equals("1", taxStatus)) {
                    iterator.remove();
                }
            }
        }
        return validCalPersonList;
    }



    /**
     * 根据计算方案获取人员允许结果覆盖的薪酬项目的分摊记录
     *
     * @param calRuleVid    计算方案版本id
     * @param selectAll     是否全选
     * @return 人员薪酬项目的分摊记录
     */
    public static List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> calPersonsIdList,
                                                               boolean selectAll, Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        // A missing rule version or one with no item entries yields an empty list.
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return new ArrayList<>(0);
        }
        List<Long> itemIdList = new ArrayList<>(10);
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject item : calRuleItemEntry) {
            // Only entries marked with allowresultcover "1" and having a salary item are
            // collected.
            if (SWCStringUtils.equals("1", item.getString("allowresultcover")) && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
                itemIdList.add(item.getLong("salaryitem.id"));
            }
        }

        helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        String fields = "calpersonid,salaryitem.id,salaryitem.calblock,salaryitem.name,startdate,enddate";
        QFilter filter;
        if (selectAll) {
            SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
            List<QFilter> filterList = new ArrayList<>(10);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                    "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
            if (authorizedDataRuleQFilter != null){
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                // When no data-rule filter is returned, this condition matches nothing. A
                // select-all request then finds no persons and returns an empty list.
                filterList.add(new QFilter("1", "!=", 1));
            }
            filter = new QFilter("caltask", "=", taskId);
            filterList.add(filter);
            DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
            if (SWCListUtils.isEmpty(personObjs)) {
                return new ArrayList<>(0);
            }
            List<Long> tempPersonIdList = personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            filter = new QFilter("calpersonid", "in", tempPersonIdList);
        } else{
            // Without select-all, the caller's person ids are used as given, with no data-rule
            // filtering.
            filter = new QFilter("calpersonid", "in", calPersonsIdList);
        }
        // With no cover-enabled items, the item filter is skipped. All proration records of the
        // chosen persons are then returned rather than none.
        if (!SWCListUtils.isEmpty(itemIdList)) {
            filter.and(new QFilter("salaryitem.id", "in", itemIdList));
        }
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return objects.stream().collect(Collectors.toList());
    }

    /**
     * 根据排序方式对详情中的人员进行排序
     */
    public static Map<String, Map<String, String>> sortSumPersonData(Map<String, String> personSortColumnMap, Map<String, Map<String, String>> personDataInfo) {
        Map<String, Map<String, String>> dataMap = new LinkedHashMap<>(16);
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());

        // Keys of personDataInfo must be numeric strings, or parseLong throws.
        List<Long> personIdList = personDataInfo.keySet().stream().map(id -> Long.parseLong(id)).collect(Collectors.toList());

        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        for (String sortKey : sortKeyList) {
            // Each sort value must have the form "column|direction", or split[1] throws. Any
            // direction other than "asc" sorts descending.
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            // This drops the trailing comma. For example, "a asc,b desc," becomes "a asc,b desc".
            // With no sort keys, the order string stays empty and only id is selected.
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return dataMap;
        }
        for (DynamicObject personObj : personObjs) {
            String idStr = personObj.getString("id");
            // The result follows the query order. Persons the query does not return are left out.
            dataMap.put(idStr, personDataInfo.get(idStr));
        }
        return dataMap;
    }

    /**
     * 按任务的排序方式对人员id进行排序
     */
    public static List<Long> getSortedPersonIdList(List<Long> personIdList, Long taskId) {
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        String orderByStr = getOrderByStr(taskId, fieldSb);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            // If no person is found, the input list is returned unchanged and unsorted.
            return personIdList;
        }
        List<Long> idList = Lists.newArrayListWithExpectedSize(personObjs.size());
        for (DynamicObject obj : personObjs) {
            idList.add(obj.getLong("id"));
        }
        return idList;
    }



    /**
     * 对比例分摊数据进行排序,当按比例分摊的时候，需要对明细数据进行排序（因为存在一个人员多条数据的情况）
     * @param personSortColumnMap 排序的字段
     * @param prorationCoverDataList 待排序的按比例分摊的数据
     */
    public static void sortProrationDataList(Map<String, String> personSortColumnMap, List<Map<String, String>> prorationCoverDataList) {
        List<Map<String, String>> dataList = Lists.newArrayListWithCapacity(prorationCoverDataList.size());
        // This mutates the caller's map. The two keys stay removed after the method returns.
        personSortColumnMap.remove("6");
        personSortColumnMap.remove("7");
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());

        // 获取明细数据中不重复的人员id
        Set<Long> personIdSet = new HashSet<>(16);
        // 保存数据
        Map<Long, List<Map<String, String>>> dataMap = new HashMap<>(16);
        for (Map<String, String> map : prorationCoverDataList) {
            String idstr = map.get("idstr");
            // Segment 0 of idstr is the person id. Rows of the same person are grouped in their
            // incoming order.
            String[] split = idstr.split("#");
            long personId = Long.parseLong(split[0]);
            personIdSet.add(personId);
            List<Map<String, String>> list = dataMap.computeIfAbsent(personId, single -> new ArrayList<>(10));
            list.add(map);
        }

        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        for (String sortKey : sortKeyList) {
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        // 对人员进行排序
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return;
        }
        for (DynamicObject personObj : personObjs) {
            Long personId = personObj.getLong("id");
            // 根据排序后的人员id将明细数据重新添加进去
            dataList.addAll(dataMap.get(personId));
        }
        // The list is refilled in place so the caller's reference sees the new order. Rows whose
        // person the query does not return are dropped. If the query returns no one at all, the
        // list is left untouched.
        prorationCoverDataList.clear();
        prorationCoverDataList.addAll(dataList);
    }


    /**
     * 按照排序字段对结果覆盖的数据进行排序
     */
    private static void sortResultCoverData(List<Map<String, String>> collect, List<String> sortKeyList) {
        collect.sort((Map<String, String> v1, Map<String, String> v2) -> {
            int index = sortKeyList.size();
            int compare = 0;
            // index runs from size down to 1, so get(size - index) visits the keys in list order,
            // from 0 to size-1. The first key that differs decides the result.
            for (; index > 0; index--) {
                compare = getCompare(v1, v2, sortKeyList.get(sortKeyList.size() - index));
                if (compare != 0) {
                    break;
                }
            }
            return compare;
        });
    }

    /**
     * 比较两条数据在指定排序字段上的大小，字段值为空时视为相等
     */
    private static int getCompare(Map<String, String> v1, Map<String, String> v2, String sortKey) {
        int compare;
        String[] split = sortKey.split("\\|");
        String column = split[0];
        String sort = split[1];
        if (SWCStringUtils.equals("asc", sort)) {
            // If either value is null, the pair counts as equal on this key, and the next sort key
            // decides. Values are compared as strings, so "10" sorts before "9".
            if (v1.get(column) == null || v2.get(column) == null) {
                compare = 0;
            } else {
                compare = v1.get(column).compareTo(v2.get(column));
            }
        } else {
            if (v2.get(column) == null || v1.get(column) == null) {
                compare = 0;
            } else {
                compare = v2.get(column).compareTo(v1.get(column));
            }
        }
        return compare;
    }

    /**
     * 对比例分摊的数据进行排序，需要处理人员存在多条明细的情况
     */
    public static void sortProrationPersonData(Map<String, String> personSortColumnMap, List<Map<String, String>> personDataList){
        // The sort keys are copied before sortProrationDataList removes keys "6" and "7". So the
        // detail rows are ordered by every key, but the persons are later ordered without those
        // two.
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        // 第一步先对明细的数据进行排序
        sortResultCoverData(personDataList, sortKeyList);
        // 对人员进行排序
        sortProrationDataList(personSortColumnMap, personDataList);
    }

    /**
     * 组装已存在覆盖数据的人员-薪酬项目数据
     * @return 人员id与已存在的薪酬项目id集合的map
     */
    public static Map<Long, Set<Long>> assembleExistPersonItemMap(List<Long> personIdList, List<Long> itemIds, String coverType){
        Map<Long, Set<Long>> existPersonItemMap = new HashMap<>(16);
        QFilter filter = new QFilter("calperson", "in", personIdList);
        SWCDataServiceHelper helper;
        // coverType "2" reads the result cover data. Any other value, including null, reads the
        // proration cover data.
        if (SWCStringUtils.equals("2", coverType)){
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        }
        String fields = "calperson,salaryitem.id";
        if (!SWCListUtils.isEmpty(itemIds)) {
            // Without item ids, every item of the persons is collected.
            filter.and("salaryitem.id", "in", itemIds);
        }
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(objects)) {
            return existPersonItemMap;
        }
        for (DynamicObject obj : objects) {
            long personId = obj.getLong("calperson");
            Set<Long> itemSet = existPersonItemMap.computeIfAbsent(personId, value -> new HashSet<>(16));
            itemSet.add(obj.getLong("salaryitem.id"));
        }
        return existPersonItemMap;
    }

    public static ResultCoverService getResultCoverService(String coverType) {
        // "2" and any value other than "1" both give the sum service.
        if (SWCStringUtils.equals("2", coverType)) {
            return new ResultCoverSumService();
        } else if (SWCStringUtils.equals("1", coverType)) {
            return new ResultCoverProrationService();
        }
        return new ResultCoverSumService();
    }

    /**
     * 读取excel中的内容(标题行数是两行）
     */
    public static void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow){
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)){
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Rows numbered up to 2 are collected as the two header rows. All later rows
                    // are data.
                    if (row.getRowNum() <= 2) {
                        dataHead.add(row.getData());
                    } else {
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Throwable ignored){
        }
    }

    /**
     * 缓存rowsId map
     */
    private static void cacheRowsIdMap(Long taskId, String personPageId, Map<String, String> rowsIdMap) {
        // The cache region is per task, and the key adds the page id, so pages of the same task do
        // not overwrite each other. If no cache is returned, nothing is stored.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "rowsIdMap_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, rowsIdMap);
    }

    /**
     * 将按比例分摊的覆盖数据添加到页面单据体中
     * @param pageRows 一页的行数
     * @param pageIndex 第几页
     * @param precision 精度
     * @param entryEntities 页面中单据体的数据
     */
    private static void addProrationCoverEntryData(Map<String, String> memoChangeData, boolean isView,
                                                   List<String> waitDeletePersonIdList, Map<String, String> rowsIdMap,
                                                   int pageRows, int pageIndex, int precision,
                                                   DynamicObjectCollection entryEntities,
                                                   List<Map<String, String>> coverDataList,
                                                   Map<Long, Set<Long>> existPersonItemMap,
                                                   Map<String, List<Integer>> lockCellMap) {
        // rowIndex starts one before the first absolute row of this page, so the increment at the
        // top of the loop gives the page's first row its own index. For example, pageRows 20 and
        // pageIndex 3 start at 39, and the first row gets 40.
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        try {
            for (Map<String, String> dataMap : coverDataList) {
                rowIndex++;
                Long personId = Long.valueOf(dataMap.get("personid"));
                Long itemId = Long.valueOf(dataMap.get("itemid"));
                DynamicObject singleEntry = entryEntities.addNew();
                singleEntry.set("personid", personId);
                singleEntry.set("filenumber", dataMap.get("filenumber"));
                singleEntry.set("name", dataMap.get("name"));
                singleEntry.set("empnumber", dataMap.get("empnumber"));
                singleEntry.set("itemid", itemId);
                singleEntry.set("itemname", dataMap.get("itemname"));
                singleEntry.set("startdate", SWCDateTimeUtils.parseDate(dataMap.get("startdate"), "yyyy-MM-dd"));
                singleEntry.set("enddate", SWCDateTimeUtils.parseDate(dataMap.get("enddate"), "yyyy-MM-dd"));
                String idStr = dataMap.get("idstr");
                // A value is filled only when the row's idstr is not waiting for deletion. Rows
                // pending deletion are shown without a value.
                if (SWCListUtils.isEmpty(waitDeletePersonIdList) || !waitDeletePersonIdList.contains(idStr)) {
                    String coverValue = dataMap.get("covervalue");
                    // The literal string "null" is treated like an empty value.
                    if (SWCStringUtils.isNotEmpty(coverValue) && !SWCStringUtils.equals("null", coverValue)) {
                        // 根据精度四舍五入
                        singleEntry.set("value", new BigDecimal(coverValue).setScale(precision, RoundingMode.HALF_UP).toPlainString());
                    }
                }
                // The memo is written only in edit mode and only when change data is supplied.
                if (!isView && null != memoChangeData) {
                    singleEntry.set("memo", memoChangeData.get(idStr));
                }
                singleEntry.set("idstr", idStr);
                // This maps the absolute row index, as a string, to the row's idstr.
                rowsIdMap.put(rowIndex + "", idStr);
                Set<Long> itemSet = existPersonItemMap.get(personId);
                if (itemSet == null || itemSet.size() == 0){ continue; }
                // When the person already has cover data for this item, the row's "value" cell
                // index is recorded for locking.
                if (itemSet.contains(itemId)){
                    List<Integer> itemCellList = lockCellMap.computeIfAbsent("value", value -> new ArrayList<>(10));
                    itemCellList.add(rowIndex);
                }
            }
        } catch (ParseException exception) {
            // A date parse error ends the loop. Rows added before it stay in the entry, and the
            // rest of the page is not added.
            logger.error("date parse error", exception);
        }
    }


    /**
     * 获取对比例分摊的相关数据用于批量导入
     */
    public static List<Map<String, String>> getProrationCoverDataForImport(List<Long> personIdList, Long taskId) {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev"); //计算方案版本
        // Select-all is off here, so only the given persons are read. The task must carry a
        // calrulev.
        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"), personIdList, false, taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return new ArrayList<>(0);
        }
        Set<Long> itemIdSet = personProrationItemList.stream().map(single -> single.getLong("salaryitem.id")).collect(Collectors.toSet());

        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdList);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,name";
        QFilter filter = new QFilter("id", "in", itemIdSet);
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Map<Long, String> itemMap = new HashMap<>(16);
        for (DynamicObject obj : objects) {
            itemMap.put(obj.getLong("id"), obj.getString("name"));
        }

        List<Map<String, String>> prorationCoverDataList = new ArrayList<>(personProrationItemList.size());
        for (DynamicObject obj : personProrationItemList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            String personId = obj.getString("calpersonid");
            String itemId = obj.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            // Proration records whose person has no data in personDataMap are skipped.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            StringBuilder rowsIdSb = new StringBuilder();
            // The idstr has the form personId#itemId#startDate#endDate, with both dates in
            // yyyy-MM-dd. Other methods split it on '#' and take segment 0 as the person id.
            // addProrationCoverEntryData also parses the dates back with the same pattern.
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
            String idStr = rowsIdSb.toString();
            personItemMap.put("idstr", idStr);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            // itemname is null when the salary item was not found.
            personItemMap.put("itemname", itemMap.get(Long.parseLong(itemId)));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }

    /**
     * 获取人员和薪资档案之间的映射关系
     */
    public static Map<Long, Long> getProrationPersonSalaryfileMap(List<String> personIdStrList){
        Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
        // An empty or null input returns an empty map without querying.
        if (SWCListUtils.isEmpty(personIdStrList)) {return personSalaryfileMap; }

        Set<Long> personIdSet = new HashSet<>(16);
        for (String idStr : personIdStrList) {
            // Only the person id segment is used. Repeated persons collapse into one id through
            // the set.
            String[] split = idStr.split("#");
            String personId = split[0];
            personIdSet.add(Long.parseLong(personId));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);

        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(dynamicObjects)) {return personSalaryfileMap; }

        for (DynamicObject personObj : dynamicObjects) {
            long personId = personObj.getLong("id");
            long salaryFileId = personObj.getLong("salaryfile.id");
            personSalaryfileMap.put(personId, salaryFileId);
        }
        return personSalaryfileMap;
    }
}
