package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Features;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateTimeParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);
    private static String fixedField = "name,filenumber,empnumber";

    /**
     * Fills entryEntities with one page of cover data for coverType "1" (proration) or "2" (sum)
     * and returns the page index actually shown, which may differ from the requested one. Empty
     * results return 1 early, before the row-id map is cached and before any cell is locked.
     */
    public static int getPageData(IClientViewProxy clientService, int precision, String searchText, boolean isView,
        int pageRows, DynamicObjectCollection entryEntities, Integer pageIndex, Long taskId, String personPageId,
        String coverType) {
        Map<String, List<Integer>> lockCellMap = new HashMap<>(16);
        Map<String, String> rowsIdMap = new HashMap<>(16);
        List<String> waitDeletePersonIdList = getWaitDeleteData(personPageId, taskId);
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        // Both view-mode log lines report time measured from this point, including the two lookups
        // above.
        long start = System.currentTimeMillis();
        if (SWCStringUtils.equals("1", coverType)) {
            // 分段覆盖结果
            List<Map<String, String>> curPageProrationCoverDataList = Lists.newArrayListWithExpectedSize(pageRows);
            if (isView) {
                logger.info("getProrationResultCoverViewPersonDataMap begin");
                pageIndex =
                    getProrationResultCoverViewPersonDataMap(curPageProrationCoverDataList, taskId, personPageId,
                        pageRows, pageIndex, searchText);
                logger.info("getProrationResultCoverViewPersonDataMap end cost:{} ms",
                    System.currentTimeMillis() - start);

                if (SWCListUtils.isEmpty(curPageProrationCoverDataList)) {
                    // 当前页没数据，直接返回
                    return 1;
                }

                // 排序
                sortColumnMap.put("6", "itemname|asc");
                sortColumnMap.put("7", "startdate|asc");
                sortProrationPersonData(sortColumnMap, curPageProrationCoverDataList);
                addProrationCoverEntryData(null, true, waitDeletePersonIdList, rowsIdMap, pageRows, pageIndex, precision,
                    entryEntities, curPageProrationCoverDataList, new HashMap<>(0), lockCellMap);
            } else {
                List<Map<String, String>> prorationCoverDataList =
                    getCacheProrationCoverDataList(taskId, personPageId, false);
                List<Map<String, String>> matchProrationPersonDataList =
                    getMatchProrationPersonDataList(prorationCoverDataList, searchText);
                if (matchProrationPersonDataList.size() == 0) {
                    // 当前页没数据，直接返回
                    return 1;
                }

                // 排序
                sortColumnMap.put("6", "itemname|asc");
                sortColumnMap.put("7", "startdate|asc");
                sortProrationPersonData(sortColumnMap, matchProrationPersonDataList);

                // Fewer matches than one page resets to page 1 and shows them all; exactly
                // pageRows matches still go through the paging branch.
                if (matchProrationPersonDataList.size() < pageRows) {
                    // 当前页以下，取当前所有数据
                    pageIndex = 1;
                    curPageProrationCoverDataList.addAll(matchProrationPersonDataList);
                } else {
                    // 第二页以上
                    curPageProrationCoverDataList =
                        getCurPageProrationCoverDataList(matchProrationPersonDataList, pageRows, pageIndex);
                    // Steps back one page at a time until a page has rows; it still tries index 0
                    // before giving up and reporting page 1.
                    while (SWCListUtils.isEmpty(curPageProrationCoverDataList)) {
                        // 当前页没数据，自动减一页
                        if (pageIndex <= 0) {
                            return 1;
                        }
                        pageIndex = pageIndex - 1;
                        curPageProrationCoverDataList =
                            getCurPageProrationCoverDataList(matchProrationPersonDataList, pageRows, pageIndex);
                    }
                }

                Set<Long> personIdSet = new HashSet<>(16);
                Set<Long> itemIdSet = new HashSet<>(16);
                for (Map<String, String> singleData : curPageProrationCoverDataList) {
                    // Both ids are parsed from strings, so a missing or non-numeric personid or
                    // itemid stops the page with a NumberFormatException.
                    personIdSet.add(Long.valueOf(singleData.get("personid")));
                    itemIdSet.add(Long.valueOf(singleData.get("itemid")));
                }
                Map<Long, Set<Long>> existPersonItemMap =
                    assembleExistPersonItemMap(new ArrayList<>(personIdSet), new ArrayList<>(itemIdSet), "2");
                Map<String, String> memoChangeData = getMemoChangeData(personPageId, taskId);
                // 添加到视图
                addProrationCoverEntryData(memoChangeData, false, waitDeletePersonIdList, rowsIdMap, pageRows, pageIndex,
                    precision, entryEntities, curPageProrationCoverDataList, existPersonItemMap, lockCellMap);
            }
        } else if (SWCStringUtils.equals("2", coverType)) {
            // 合计覆盖结果
            // 构造列
            Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
            // 构造数据
            Map<Long, Map<Long, Object>> itemDataMap = new HashMap<>(16);
            if (isView) {
                Map<String, Map<String, String>> matchPersonDataMap =
                    Maps.newLinkedHashMapWithExpectedSize(pageRows);
                logger.info("getSumResultCoverViewPersonDataMap begin");
                pageIndex = getResultCoverViewPersonDataMap(itemDataMap, matchPersonDataMap, taskId, personPageId,
                    pageRows, pageIndex, searchText);
                logger.info("getSumResultCoverViewPersonDataMap end cost:{} ms", System.currentTimeMillis() - start);

                if (matchPersonDataMap.size() == 0) {
                    // 当前页没数据，直接返回
                    return 1;
                }
                // The person order follows the iteration order of the linked map filled by the
                // view query.
                List<Long> personIdList = matchPersonDataMap.keySet().stream().map(single -> {
                    return Long.parseLong(single);
                }).collect(Collectors.toList());
                // 添加到视图
                addSumCoverEntryData(null, rowsIdMap, precision, isView, pageRows, entryEntities, pageIndex,
                    salaryItemMap, matchPersonDataMap, personIdList, itemDataMap, lockCellMap, new HashMap<>(0));
            } else {
                // 人员数据
                Map<String, Map<String, String>> personSimpleDataMap =
                    getCachePersonSimpleDataMap(taskId, personPageId, isView);
                // Sorting happens before the search filter, so the matched map keeps the sorted
                // order that paging relies on.
                personSimpleDataMap = sortSumPersonData(sortColumnMap, personSimpleDataMap);
                Map<String, Map<String, String>> matchPersonDataMap =
                    getMatchSumPersonDataMap(personSimpleDataMap, searchText);
                List<Long> personIdList2;
                if (matchPersonDataMap.size() == 0) {
                    // 当前页没数据，直接返回
                    return 1;
                }

                if (matchPersonDataMap.size() < pageRows) {
                    // 当前页以下，取当前所有数据
                    pageIndex = 1;
                    personIdList2 = matchPersonDataMap.keySet().stream()
                        .map(personId -> Long.valueOf(personId)).collect(Collectors.toList());
                } else {
                    // 第二页以上
                    personIdList2 = getCurPagePersonIdList(matchPersonDataMap, pageRows, pageIndex);
                    while (SWCListUtils.isEmpty(personIdList2)) {
                        // 当前页没数据，自动减一页
                        if (pageIndex <= 0) {
                            return 1;
                        }
                        pageIndex = pageIndex - 1;
                        personIdList2 = getCurPagePersonIdList(matchPersonDataMap, pageRows, pageIndex);
                    }
                }
                List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> {
                    return Long.valueOf(id);
                }).collect(Collectors.toList());
                Map<String, Map<String, Object>> changeData = getSumChangeData(personPageId, taskId);
                Map<String, String> memoChangeData = getMemoChangeData(personPageId, taskId);
                // Built only for the ids on the current page, combining unsaved changes with the
                // pending deletions.
                itemDataMap = assembleSalaryItemDataMap(waitDeletePersonIdList, changeData, personIdList2, itemIds);
                Map<Long, Set<Long>> existPersonItemMap =
                    assembleExistPersonItemMap(personIdList2, itemIds, "1");
                // 添加到视图
                addSumCoverEntryData(memoChangeData, rowsIdMap, precision, isView, pageRows, entryEntities, pageIndex,
                    salaryItemMap, matchPersonDataMap, personIdList2, itemDataMap, lockCellMap, existPersonItemMap);
            }
        }
        // Reached only when the page has data; the early returns above skip caching the row-id
        // map.
        cacheRowsIdMap(taskId, personPageId, rowsIdMap);
        // Cells are locked only when the page added at least one lock entry.
        if (!lockCellMap.isEmpty()) {
            // The grid lock call takes a sorted int array of row indexes per salary item number,
            // so each collected list is sorted and unboxed first.
            Map<String, int[]> lastLockCellMap = new HashMap<>(16);
            for (Map.Entry<String, List<Integer>> salaryItemNumberEntry : lockCellMap.entrySet()) {
                String salaryItemNumber = salaryItemNumberEntry.getKey();
                int[] cellRowList =
                    salaryItemNumberEntry.getValue().stream().sorted().mapToInt(Integer::intValue).toArray();
                lastLockCellMap.put(salaryItemNumber, cellRowList);
            }
            SWCGridUtils.lockCell(clientService, "entryentity", lastLockCellMap, true);
        }

        // 返回当前页
        return pageIndex;
    }

    /**
     * 构造固定列和动态列
     *
     * @param entityMetadata 分录entry实体元数据metadata
     * @param salaryItemMap  薪酬项目信息
     * @param coverType      覆盖方式
     */
    private static List<EntryParamContainer> createEntryBuildParam(int precision, EntityMetadata entityMetadata,
        Map<String, Map<String, String>> salaryItemMap, String coverType, boolean isView) {
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        copyAndExport.setCopyable(true);
        copyAndExport.setExportable(true);
        List<EntryParamContainer> allContainer = new ArrayList<>(10);
        // 添加固定列
        addFixedField(entityMetadata, copyAndExport, allContainer);
        if (SWCStringUtils.equals("1", coverType)) {
            // 分段覆盖
            addProrationTypeField(precision, entityMetadata, copyAndExport, allContainer, isView);
        } else if (SWCStringUtils.equals("2", coverType)) {
            // 合计覆盖
            addSumTypeField(precision, entityMetadata, copyAndExport, allContainer, salaryItemMap, isView);
        }
        return allContainer;
    }

    /**
     * Builds one column per salary item, keyed "key_" plus the item id. An empty or null item map
     * adds no columns at all, not even the memo column.
     */
    private static void addSumTypeField(int precision, EntityMetadata entityMetadata, Features copyAndExport,
        List<EntryParamContainer> allContainer, Map<String, Map<String, String>> salaryItemMap, boolean isView) {
        // Item columns carry the full lock list only in view mode; the memo column exists only
        // outside view mode.
        String lock = isView ? "new,edit,view,submit,audit" : "";
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            // 数据为空
            return;
        }
        if (!isView) {
            // 是否查看结果，创建备注列
            String memoStr = ResManager.loadKDString("备注", "CalResultCoverHelper_7", "swc-hsas-business",
                new Object[0]);
            TextFieldParamContainer memo =
                getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, copyAndExport,
                    lock, 255);
            allContainer.add(memo);
        }
        // 数据
        for (Map.Entry<String, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
            String itemId = "key_" + itemEntry.getKey();
            Map<String, String> itemMap = itemEntry.getValue();
            String dataType = itemMap.get("datatype");
            String itemName = itemMap.get("itemname");
            // Both values are parsed for every item, so a missing datalength or scale fails even
            // for date and amount items.
            int dataLength = Integer.parseInt(itemMap.get("datalength"));
            int scale = Integer.parseInt(itemMap.get("scale"));
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType)) {
                DateTimeParamContainer dateField =
                    getDateParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, lock);
                dateField.setRegionType(1);
                allContainer.add(dateField);
            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                DecimalFieldParamContainer amountField =
                    getDecimalFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport,
                        precision, lock);
                allContainer.add(amountField);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                DecimalFieldParamContainer decimalField =
                    getDecimalFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport,
                        scale, lock);
                allContainer.add(decimalField);
            } else {
                TextFieldParamContainer textField =
                    getTextFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, lock,
                        dataLength);
                allContainer.add(textField);
            }
        }
    }

    /**
     * The item id, item name and segment dates are locked in every status; only the cover value
     * and memo follow the view-mode lock.
     */
    private static void addProrationTypeField(int precision, EntityMetadata entityMetadata, Features copyAndExport,
        List<EntryParamContainer> allContainer, boolean isView) {
        String lock = isView ? "new,edit,view,submit,audit" : "";
        // 隐藏字段 项目id
        TextFieldParamContainer itemId =
            getTextFieldParamContainer("itemid", "itemid", "180px", true, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(itemId);
        // 薪酬项目
        String itemNameStr = ResManager.loadKDString("薪酬项目", "CalResultCoverHelper_3", "swc-hsas-business",
            new Object[0]);
        TextFieldParamContainer itemName =
            getTextFieldParamContainer("itemname", itemNameStr, "180px", false, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(itemName);
        // 分段开始日期
        String startDateStr =
            ResManager.loadKDString("分段开始日期", "CalResultCoverHelper_4", "swc-hsas-business", new Object[0]);
        DateTimeParamContainer startDate =
            getDateParamContainer("startdate", startDateStr, "180px", false, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit");
        allContainer.add(startDate);
        // 分段结束日期
        String endDateStr = ResManager.loadKDString("分段结束日期", "CalResultCoverHelper_5", "swc-hsas-business",
            new Object[0]);
        DateTimeParamContainer endDate =
            getDateParamContainer("enddate", endDateStr, "180px", false, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit");
        allContainer.add(endDate);
        // 覆盖值
        String coverValueStr = ResManager.loadKDString("覆盖值", "CalResultCoverHelper_6", "swc-hsas-business",
            new Object[0]);
        DecimalFieldParamContainer coverValue =
            getDecimalFieldParamContainer("value", coverValueStr, "180px", false, entityMetadata, copyAndExport,
                precision, lock);
        allContainer.add(coverValue);
        if (!isView) {
            // 是否查看结果，创建备注列
            String memoStr = ResManager.loadKDString("备注", "CalResultCoverHelper_7", "swc-hsas-business",
                new Object[0]);
            TextFieldParamContainer memo =
                getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, copyAndExport, lock, 255);
            allContainer.add(memo);
        }
    }

    /**
     * Adds the hidden id and person id columns, then file number, name and employee number in that
     * order.
     */
    private static void addFixedField(EntityMetadata entityMetadata, Features copyAndExport,
        List<EntryParamContainer> allContainer) {
        // 隐藏字段 id
        TextFieldParamContainer id =
            getTextFieldParamContainer("idstr", "idstr", "180px", true, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(id);
        // 隐藏字段 人员id
        TextFieldParamContainer personId =
            getTextFieldParamContainer("personid", "personid", "180px", true, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(personId);
        // 档案编号
        String numberStr = ResManager.loadKDString("档案编号", "CalResultCoverHelper_0", "swc-hsas-business",
            new Object[0]);
        TextFieldParamContainer fileNumber =
            getTextFieldParamContainer("filenumber", numberStr, "180px", false, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(fileNumber);
        // 姓名
        String nameStr = ResManager.loadKDString("姓名", "CalResultCoverHelper_1", "swc-hsas-business",
            new Object[0]);
        TextFieldParamContainer name = getTextFieldParamContainer("name", nameStr, "180px", false, entityMetadata,
            copyAndExport, "new,edit,view,submit,audit", 200);
        allContainer.add(name);
        // 工号
        String empNumberStr = ResManager.loadKDString("工号", "CalResultCoverHelper_2", "swc-hsas-business",
            new Object[0]);
        TextFieldParamContainer empNumber = getTextFieldParamContainer("empnumber", empNumberStr, "180px", false,
            entityMetadata, copyAndExport, "new,edit,view,submit,audit", 200);
        allContainer.add(empNumber);
    }

    private static DecimalFieldParamContainer getDecimalFieldParamContainer(String key, String name, String width,
        boolean hide, EntityMetadata entityMetadata, Features features, int scale, String lock) {
        DecimalFieldParamContainer field = new DecimalFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        // 设置为0显示
        field.setZeroShow(true);
        // 允许为空
        field.setEnableNull(true);
        field.setScale(scale);
        // Precision always leaves 13 integer digits on top of the scale; a scale of 2 gives
        // precision 15, a scale of 0 gives 13.
        field.setPrecision(13 + scale);
        field.setLock(lock);
        field.setTextAlign("right");
        // Only columns created with hide set change their visibility; callers use it for idstr,
        // personid and itemid.
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    private static DateParamContainer getDateParamContainer(String key, String name, String width, boolean hide,
        EntityMetadata entityMetadata, Features features, String lock) {
        DateParamContainer field = new DateParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lock);
        field.setRegionType(1);
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    private static TextFieldParamContainer getTextFieldParamContainer(String key, String name, String width,
        boolean hide, EntityMetadata entityMetadata, Features copyAndExport, String lock, int dataLength) {
        TextFieldParamContainer field = new TextFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lock);
        field.setMaxLength(dataLength);
        // The key is matched as a substring of the comma-joined list, so name, filenumber and
        // empnumber become frozen columns, while keys such as itemname, idstr or memo are not
        // contained and scroll normally.
        if (fixedField.contains(key)) {
            field.setFixed(true);
        }
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(copyAndExport);
        return field;
    }

    /**
     * Loads the selected calculation persons limited by the data rules for the given permission
     * item, ordered by file number ascending.
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> selectedRowIdList, String permItemId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,"
            + "salaryfile.id,caltask.country.id";
        QFilter idCondition = new QFilter("id", "in", selectedRowIdList);
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
                permItemId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            // With no data-rule filter the condition 1 != 1 matches no row, so the query returns
            // an empty collection instead of every selected person.
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The id condition is added after the permission filters and applied together with them.
        filterList.add(idCondition);
        logger.info("getCalPersonData_filter:{}", filterList.toString());
        return calPersonHelper.queryOriginalCollection(fields, filterList.toArray(new QFilter[filterList.size()]),
            "filenumber asc");
    }

    /**
     * Returns cache-format proration cover rows either for the whole task or for the selected
     * idstr values only.
     */
    public static List<Map<String, String>> assembleSelectedProrationCoverDataList(Long taskId,
        List<String> selectedIdStrList, boolean exportAll) {
        SWCDataServiceHelper helper =
            new SWCDataServiceHelper("hsas_proratecoverdata");
        // 构造过滤条件
        QFilter filter;
        if (exportAll) {
            filter = new QFilter("caltaskid", "=", taskId);
        } else {
            filter = getProrationQFilterByIdstrList(selectedIdStrList);
        }
        String fields = "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,"
            + "startdate,enddate,covervalue,datasource";
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // 人员id集合
        Set<Long> personIdSet =
            objects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());
        // 转过的数据
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);
        Map<String, String> prorationCoverDataMap = new HashMap<>(16);
        if (exportAll) {
            prorationCoverDataMap.putAll(prorationCoverMap);
        } else {
            // Every selected idstr gets a key even when the query found no row for it, in which
            // case its value is null.
            selectedIdStrList
                .stream().forEach(idstr -> prorationCoverDataMap.put(idstr, prorationCoverMap.get(idstr)));
        }
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);
        List<DynamicObject> dataList = objects.stream().collect(Collectors.toList());
        return assembleProrationCoverCacheData(true, prorationCoverDataMap, personDataMap, dataList);
    }

}
