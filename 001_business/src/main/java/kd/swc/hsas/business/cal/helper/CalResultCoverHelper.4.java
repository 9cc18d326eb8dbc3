package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Static helpers that build string-keyed row maps for the proration cover and calculation result
 * cover views of one payroll calculation task. Each method queries its data through
 * SWCDataServiceHelper on every call and keeps no cache of its own.
 */
public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);


    /**
     * In edit mode (isView false), the rows come from personProrationItemList, and persons whose
     * tax declaration is locked are dropped. In view mode, the rows come from the stored cover
     * records, and locked persons are kept.
     */
    public static List<Map<String, String>> assembleProrationItemCoverDataList(Long taskId,
                                                                               List<DynamicObject> personProrationItemList, boolean isView) {
        Set<Long> personIdSet = personProrationItemList.stream()
                .map(person -> person.getLong("calpersonid")).collect(Collectors.toSet());

        Set<Long> itemIdSet = personProrationItemList.stream()
                .map(data -> data.getLong("salaryitem.id")).collect(Collectors.toSet());
        // 1先查出已锁定/未锁定的人员
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, new ArrayList<>(personIdSet));
        List<Long> lockedPersonIdList = new ArrayList<>(10);
        for (Map.Entry<Long, String> entry : declareStatusMap.entrySet()) {
            // "1" means the tax service reported the declaration as confirmed. A person missing
            // from the map, for example because the service call failed, counts as unlocked.
            if (SWCStringUtils.equals("1", entry.getValue())) {
                lockedPersonIdList.add(entry.getKey());
            }
        }
        // 如果不是查看的话，那么被锁定的人不需要展示
        if (!isView) {
            // Locked persons are removed before the person query, so personDataMap has no entry
            // for them. assembleProrationCoverCacheData then skips their rows even though the
            // edit-mode row list still contains them.
            personIdSet.removeAll(lockedPersonIdList);
        }
        // 2获取配置数据里的按薪资项的比例
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("salaryitem.id", "in", itemIdSet);
        final String fields = "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource";
        long start = System.currentTimeMillis();
        logger.info("queryProrationCoverData begin");
        final DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        logger.info("queryProrationCoverData end cost:{} ms", (System.currentTimeMillis() - start));

        // 3构造比例缓存
        start = System.currentTimeMillis();
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);

        // 4查人员数据
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);
        logger.info("getProrationPersonDataMap cost:{} ms", (System.currentTimeMillis() - start));

        List<DynamicObject> dataList;
        if (isView) {
            // View mode lists only the stored cover records, so items that never had a cover value
            // are not shown.
            dataList = objects.stream().collect(Collectors.toList());
        } else {
            dataList = personProrationItemList;
        }
        return assembleProrationCoverCacheData(isView, prorationCoverMap, personDataMap, dataList);
    }

    private static List<Map<String, String>> assembleProrationCoverCacheData(boolean isView,
                                                                             Map<String, String> prorationCoverMap,
                                                                             Map<String, Map<String, String>> personDataMap,
                                                                             List<DynamicObject> dataList) {
        List<Map<String, String>> prorationCoverDataList = Lists.newArrayListWithExpectedSize(10);
        for (final DynamicObject obj : dataList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            // The two sources name the person field differently. Cover records use "calperson",
            // and the input proration rows use "calpersonid".
            String personId = isView ? obj.getString("calperson")
                : obj.getString("calpersonid");
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            // Rows whose person was filtered out or not found are left out of the result.
            if ((tempPersonMap == null) || (tempPersonMap.size() == 0)) {
                continue;
            }
            String calStatus = tempPersonMap.get("calstatus");
            String itemId = obj.getString("salaryitem.id");
            // The dates must be formatted exactly as in getProrationCoverDataMap. The row key
            // joins person id, item id, start date and end date with '#', for example
            // "101#202#yyyy-MM-dd#yyyy-MM-dd". Any change to the format or separator breaks the
            // lookups into prorationCoverMap.
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"),
                "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            // 组装id
            StringBuilder rowsIdSb = new StringBuilder();
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#')
                .append(endDate);
            String idStr = rowsIdSb.toString();
            // 查看时没有录入比例的数据不用添加到缓存
            if (isView && !prorationCoverMap.containsKey(idStr)) {
                continue;
            }
            personItemMap.put("idstr", idStr);
            personItemMap.put("personid", personId);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("salaryfileid", tempPersonMap.get("salaryfileid"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            personItemMap.put("itemid", itemId);
            personItemMap.put("itemname",
                obj.getString("salaryitem.name"));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            personItemMap.put("calstatus", calStatus);
            personItemMap.put("calblock",
                obj.getString("salaryitem.calblock"));
            String coverValue = prorationCoverMap.get(idStr);
            // An empty cover value leaves the "covervalue" key absent instead of storing an empty
            // string.
            if (SWCStringUtils.isNotEmpty(coverValue)) {
                personItemMap.put("covervalue", coverValue);
            }
            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }

    /**
     * 查人员数据
     */
    public static Map<String, Map<String, String>> getPersonDataMap(Collection<Long> personIdSet) {
        // 4查人员数据
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper
            .queryOriginalCollection("id,salaryfile.id,filenumber,name,empnumber,calstatus", new QFilter[] {filter});
        Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
        for (final DynamicObject personObj : personObjs) {
            String pid = personObj.getString("id");
            final Map<String, String> dataMap = new HashMap<>(3);
            dataMap.put("filenumber", personObj.getString("filenumber"));
            dataMap.put("name", personObj.getString("name"));
            dataMap.put("empnumber", personObj.getString("empnumber"));
            dataMap.put("calstatus", personObj.getString("calstatus"));
            dataMap.put("salaryfileid", personObj.getString("salaryfile.id"));
            personDataMap.put(pid, dataMap);
        }
        return personDataMap;
    }

    private static Map<String, String> getProrationCoverDataMap(final DynamicObjectCollection objects) {
        Map<String, String> prorationCoverMap = Maps.newHashMapWithExpectedSize(10);
        if (!SWCListUtils.isEmpty(objects)) {
            for (final DynamicObject coverObj : objects) {
                StringBuilder idStrSb = new StringBuilder();
                String personId = coverObj.getString("calperson");
                String itemId = coverObj.getString("salaryitem.id");
                String startDate = SWCDateTimeUtils.format(coverObj.getDate("startdate"),
                    "yyyy-MM-dd");
                String endDate =
                    SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd");
                String coverValue = coverObj.getString("covervalue");
                idStrSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#')
                    .append(endDate);
                // If two cover records share the same person, item and period, the later record
                // overwrites the earlier one.
                prorationCoverMap.put(idStrSb.toString(), coverValue);
            }
        }
        return prorationCoverMap;
    }

    /**
     * 汇总人员 计算人员简单数据
     */
    public static Map<String, Map<String, String>> assembleCalPersonSimpleDataMap(
        final List<DynamicObject> validCalPersonList, Long taskId, boolean isView) {
        // LinkedHashMap keeps the order of validCalPersonList in the result.
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(validCalPersonList.size());

        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return calPersonSimpleDataMap;
        }
        List<Long> personIdList =
            validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
        final Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);

        for (final DynamicObject obj : validCalPersonList) {
            final long personId = obj.getLong("id");
            // taxStatus is null when the tax service gave no status for this person. Such a person
            // is not skipped, and "locked" is stored as null.
            final String taxStatus = declareStatusMap.get(personId);
            // 如果不是查看且已经锁定，那么跳过
            if (!isView && SWCStringUtils.equals("1", taxStatus)) {
                continue;
            }
            // If the same person id appears twice, the later row updates the same map instead of
            // adding a second entry.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            // "1"为已锁定，"0"为未锁定
            dataMap.put("locked", taxStatus);
            // 将所有的排序字段都查出来放到dataMap
            if (sortColumnMap != null && sortColumnMap.size() > 0) {
                // Each sort column value is read as "column|…", and only the part before the first
                // '|' is used as a field name. Fields that are already filled, such as name or
                // filenumber, keep their value.
                for (String sortKey : sortColumnMap.values()) {
                    String[] split = sortKey.split("\\|");
                    String column = split[0];
                    if (SWCStringUtils.isEmpty(column)) {
                        continue;
                    }
                    String sortKeyValue = dataMap.get(column);
                    if (SWCStringUtils.isEmpty(sortKeyValue)) {
                        dataMap.put(column, obj.getString(column));
                    }
                }
            }
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }
        return calPersonSimpleDataMap;
    }

    /**
     * The query reads entry-level fields, so each returned row is one salary item line of a
     * calculation table. Per person, the result is keyed by salary item id, and a later line for
     * the same item overwrites an earlier one.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getCalDataMap(Long taskId, List<Long> calResultIdList) {
        // 汇总算薪结果
        // 存储格式为 personId:{salaryItem:{calamountvalue:1000.00}}
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = new HashMap<>(16);
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        final String calTableFields =
            "id,calpersonid,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.isnull";
        QFilter calTableFilter = new QFilter("caltask", "=", taskId);
        calTableFilter.and("id", "in", calResultIdList);
        final DynamicObject[] calTables = helper.queryOriginalArray(calTableFields, new QFilter[] {calTableFilter});

        for (final DynamicObject object : calTables) {
            long personId = object.getLong("calpersonid");
            // The inner map is put back after getOrDefault so that a newly created map is
            // registered for the person.
            Map<Long, Map<String, Object>> dataMap = calDataMap.getOrDefault(personId, new HashMap<>(16));
            Map<String, Object> data = new HashMap<>(16);
            data.put("itemId", object.getLong("hsas_caltableentry.salaryitem"));
            data.put("numvalue", object.getInt("hsas_caltableentry.numvalue"));
            data.put("datevalue", object.getDate("hsas_caltableentry.datevalue"));
            data.put("textvalue", object.getString("hsas_caltableentry.textvalue"));
            data.put("calamountvalue",
                object.getBigDecimal("hsas_caltableentry.calamountvalue"));
            dataMap.put(object.getLong("hsas_caltableentry.salaryitem"), data);
            calDataMap.put(personId, dataMap);
        }
        return calDataMap;
    }

    public static Map<String, String> assemblePersonSortColumnMap(Long calTaskId) {
        CalResultCoverService coverService = new CalResultCoverService();
        return coverService.getPersonSortColumnInfo(calTaskId);
    }

    /**
     * 获取个税申报状态,"1":锁定,"0":未锁定
     */
    public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIdList) {
        logger.info("getCalPersonTaxDeclareStatus begin");
        long start = System.currentTimeMillis();

        Map<Long, String> statusResultMap = new HashMap<>(16);
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return statusResultMap;
        }
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("paydate,country.id", new QFilter[] {filter});
        // taskId must refer to an existing task, because get(0) fails on an empty result.
        String countryId = String.valueOf(taskObjs.get(0).getLong("country.id"));
        Date payDate = taskObjs.get(0).getDate("paydate");

        Map<String, Object> request = new HashMap<>(4);
        request.put("srcType", "1");
        request.put("langCode", Lang.get().getLangTag());
        request.put("data", calPersonIdList);
        request.put("country", countryId);
        request.put("payDate", payDate);

        Map<String, Object> responese;
        try {
            responese = (Map<String, Object>)SWCMServiceUtils.invokeSITService(
                "sitcs", "IndividualTaxCalService",
                "getDataStatus", new Object[] {request});
        } catch (Exception exception) {
            logger.error("getDataStatus error", exception);
            return statusResultMap;
        }

        if ((responese == null) || (responese.size() == 0)) {
            logger.error("个税接口返回null");
            return statusResultMap;
        }

        final Boolean success = (Boolean)responese.get("success");
        if (!success) {
            logger.error("getDataStatus error,msg={}", responese.get("message"));
            return statusResultMap;
        }
        final Map<String, Object> dataMap = (Map<String, Object>)responese.get("data");
        if (null == dataMap || dataMap.size() == 0) {
            logger.error("无个税返回数据");
            return statusResultMap;
        }

        // 解析返回值Key - 计算人员Id(string), Value - Map个税返回值
        Map<String, Object> tempDataMap = null;
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            tempDataMap = (Map<String, Object>)entry.getValue();
            final String srcDataKey = (String)tempDataMap.get("srcDataKey");
            final String dataState = (String)tempDataMap.get("dataStatus");
            final Boolean succ2 = (Boolean)tempDataMap.get("success");
            // Entries that the service marks as unsuccessful are left out of the map and therefore
            // read as unlocked.
            if (!succ2) {
                continue;
            }
            String taxState = "0";
            // dataStatus is parsed as an integer: "30" becomes "1" and "20" becomes "0". A
            // non-numeric value throws, and that exception is not caught here.
            if (SWCStringUtils.isNotEmpty(dataState) && (Integer.parseInt(dataState) >= 25)) {
                // 已申报确认
                taxState = "1";
            }
            // srcDataKey is expected to be the calculation person id sent in "data".
            statusResultMap.put(Long.valueOf(srcDataKey), taxState);
        }
        logger.info("getCalPersonTaxDeclareStatus end cost:{} ms", (System.currentTimeMillis() - start));
        return statusResultMap;
    }

    /**
     * For each person, this writes a "0"/"1" flag under every salary item id. It relies on
     * salaryItemMap already holding "calblock", as filled by assembleSalaryItemData. With tax
     * calculation enabled, items whose calblock is neither "0" nor "1" get no flag at all.
     */
    public static void assembleSelectedSalaryItemData(Long calPayRollTaskId,
        Map<Long, Map<String, String>> salaryItemMap, Map<Long, Map<String, String>> personSimpleDataMap) {
        if ((personSimpleDataMap == null) || (personSimpleDataMap.size() == 0)) {
            return;
        }
        final Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTaskId);

        for (Map.Entry<Long, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {
            for (Map.Entry<Long, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
                final String itemKey = String.valueOf(itemEntry.getKey());
                // 个税相关功能开启
                if (taxCalEnable) {
                    final String calStatus = personEntry.getValue().get("calstatus");
                    final String taxStatus = personEntry.getValue().get("taxstatus");
                    final String calBlock = itemEntry.getValue().get("calblock");
                    // 计算块为1的薪资项
                    if (SWCStringUtils.equals("1", calBlock)) {
                        // 已复核且已申报待确认
                        if (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                            && SWCStringUtils.equals(TaxStateEnum.CONFIRM.getCode(), taxStatus)) {
                            personEntry.getValue().put(itemKey, "0");
                        } else {
                            // 其余状态
                            personEntry.getValue().put(itemKey, "1");
                        }
                    }
                    // 计算块为0的薪资项
                    if (SWCStringUtils.equals("0", calBlock)) {
                        // 1.1 已计税且已回退、已计税且已拉取
                        boolean flag = (SWCStringUtils.equals(CalStateEnum.TAX_CALED.getCode(), calStatus)
                            && SWCStringUtils.equals(TaxStateEnum.GOBACK.getCode(), taxStatus))
                            || (SWCStringUtils.equals(CalStateEnum.TAX_CALED.getCode(), calStatus)
                                && SWCStringUtils.equals(TaxStateEnum.PULLED.getCode(), taxStatus))
                            // 1.2已复核且已申报待确认
                            || (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                                && SWCStringUtils.equals(TaxStateEnum.CONFIRM.getCode(), taxStatus));
                        if (flag) {
                            personEntry.getValue().put(itemKey, "0");
                        } else {
                            // 除以上情况外
                            personEntry.getValue().put(itemKey, "1");
                        }
                    }
                } else {
                    // 个税相关功能关闭，不按个税状态区分
                    personEntry.getValue().put(itemKey, "1");
                }
            }
        }
    }

    /**
     * This fills the maps in salaryItemMap in place, storing every attribute as a string. Every
     * key must already map to a non-null map, otherwise the put calls fail. Ids that are not found
     * keep their maps unchanged.
     */
    public static void assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {
        // 这里组装的薪资项的calblock，datatype，scale，datalength，dataround
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        final String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id";
        QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Map<String, String> itemMap = salaryItemMap.get(obj.getLong("id"));
            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype" + ".storagetype"));
            itemMap.put("scale", obj.getString("dataprecision" + ".scale"));
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround.id"));
        }
    }

    /**
     * With tax calculation enabled, the push, tax and pull error states also count as valid. The
     * result follows the query order, not the order of personIdList, and contains only persons
     * that pass the data permission rules.
     */
    public static List<Long> getValidPersonIdList(List<Long> personIdList, Boolean taxCalEnable) {

        final List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
            CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());

        final List<String> taxOffValidCalStatus =
            Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
                CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());

        final SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        if (!SWCListUtils.isEmpty(personIdList)) {
            QFilter filter = new QFilter("id", "in", personIdList);
            List<QFilter> filterList = new ArrayList<>(10);
            filterList.add(filter);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP");
            if (authorizedDataRuleQFilter != null) {
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                // This condition is always false, so a user without data permission rules gets no
                // persons.
                filterList.add(new QFilter("1", "!=", 1));
            }

            filterList.add(filter);

            DynamicObjectCollection personObjs = calPersonHelper.queryOriginalCollection("id,calstatus",
                filterList.toArray(new QFilter[filterList.size()]));
            if (SWCListUtils.isEmpty(personObjs)) {
                return new ArrayList<>(0);
            }
            List<Long> idList = new ArrayList<>(personObjs.size());
            for (DynamicObject personObj : personObjs) {
                final long personId = personObj.getLong("id");
                final String calStatus = personObj.getString("calstatus");
                final boolean valid =
                    (taxCalEnable && taxOnValidCalStatus.contains(calStatus))
                        || (!taxCalEnable && taxOffValidCalStatus.contains(calStatus));
                if (valid) {
                    idList.add(personId);
                }
            }
            return idList;
        }
        return new ArrayList<>(0);
    }

    /**
     * selectAll takes every person of the task and ignores selectedRowIdList. Otherwise an empty
     * selection returns an empty array without running a query. The sort columns from the task
     * settings are added to the selected fields, so callers can read them from the returned
     * objects.
     */
    public static DynamicObject[] getCalPersonData(List<Long> selectedRowIdList, Long taskId, boolean selectAll,
        String permItemId) {
        final SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields =
            "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        // 查找排序字段并拼接
        final Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append(fields);
        if (sortColumnMap != null && sortColumnMap.size() > 0) {
            for (String sortKey : sortColumnMap.values()) {
                String[] split = sortKey.split("\\|");
                String column = split[0];
                // This is a substring test on the base field list, so a column already named there
                // is not selected twice.
                if (!fields.contains(column)) {
                    fieldSb.append(',').append(column);
                }
            }
        }

        // 按选择全部/所选人员 筛选
        QFilter filter;
        if (selectAll) {
            filter = new QFilter("caltask.id", "=", taskId);
        } else {
            // 如果没有选人，则返回空数组
            if (SWCListUtils.isEmpty(selectedRowIdList)) {
                return new DynamicObject[0];
            }
            filter = new QFilter("id", "in", selectedRowIdList);
        }
        // 重新查找人员的相关信息
        // 添加权限过滤
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
                permItemId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            // This condition is always false, so a user without data permission rules gets an
            // empty array.
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);

        logger.info("getCalPersonData_filter:{}", filterList.toString());
        DynamicObjectCollection dynamicObjects = calPersonHelper.queryOriginalCollection(fieldSb.toString(),
            filterList.toArray(new QFilter[filterList.size()]), "filenumber asc");
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new DynamicObject[0];
        }
        List<DynamicObject> objectList = dynamicObjects.stream().collect(Collectors.toList());
        return objectList.toArray(new DynamicObject[objectList.size()]);
    }

}
