/*
 * Builds, for each calculated person, a list of row maps that show the segmented (prorated)
 * results of salary items, business items and fetch items. The change reason for each segment
 * comes from getProrationRecordData. That method first reads which business and fetch items each
 * salary item's formula depends on. It then reads the proration records into a map of person, item
 * unique code, date range and reason names. The private getProrationResult loads the calculation
 * table rows keyed by person. The public method then walks their three entry collections, formats
 * each segmented entry and looks up its reason through getChangeReasonName.
 */
package kd.swc.hsas.business.cal.prorationresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ProrationResultColEnum;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 分段计算结果取数服务：返回薪酬项目、业务项目、取数项目的分段计算结果。
 */
public class ProrationResultService {
    private final Log log = LogFactory.getLog(ProrationResultService.class);

    /**
     * Returns person id to rows, where each row is keyed by ProrationResultColEnum codes; only
     * salary item rows also carry "idstr". Persons in calPersonIdList without a calculation result
     * row get no entry. A person with a result but no proration record gets rows whose change
     * reason is an empty string. amtPrecision is applied only to salary item values.
     */
    public Map<Long, List<Map<String, Object>>> getProrationResult(List<Long> calPersonIdList,
        List<Long> calResultIdList, Long calRuleVid, String calVersionNo, int amtPrecision) {
        log.info("getProrationResult begin,calRuleVId = {}", calRuleVid);
        // Built before the rows so that every row can look up its change reason by person, item
        // unique code and date range.
        Map<Long, Map<String, Map<String, String>>> itemProrationEventRelMap =
            getProrationRecordData(calPersonIdList, calRuleVid, calVersionNo);
        // 逻辑功能需求--返回分段计算结果集
        Map<Long, DynamicObject> calResultMap = getProrationResult(calResultIdList);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(calResultMap.size());
        List<Map<String, Object>> rowList = null;
        Map<String, Object> rowMap = null;
        Map<String, Map<String, String>> itemEventRelMap = null;
        DynamicObjectCollection entryList = null;
        String dateRange = null;
        for (Map.Entry<Long, DynamicObject> entry : calResultMap.entrySet()) {
            Long personId = entry.getKey();
            // Null when the person has no proration record; getChangeReasonName then yields an
            // empty string for every row of this person.
            itemEventRelMap = itemProrationEventRelMap.get(personId);
            // 将薪酬项目、业务项目、取数项目的分段计算结果封装为集合
            rowList = new ArrayList<>(10);
            // The sort key is the item number with the segment index appended as text. The sorted
            // entries are collected into a new collection, so the loaded entity's own entry
            // collection is not reordered.
            entryList = entry.getValue().getDynamicObjectCollection("hsas_caltableentry");
            // 将薪酬项目按照项目编码正排，再按照分段编号正排
            entryList = entryList.stream().sorted(Comparator.comparing(
                obj -> obj.getString("salaryitem.number") + obj.getInt("slprorationindex")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
            for (DynamicObject item : entryList) {
                // Only segmented entries produce rows, so a person whose entries all have index 0
                // still gets an empty list.
                if (item.getInt("slprorationindex") == 0) {
                    continue; // 当前薪酬项目未参与分段计算
                }
                // The key must come from the same HandleProrationHelper.getDataRange call used in
                // getProrationRecordData, or the reason lookup below finds nothing.
                dateRange =
                    HandleProrationHelper.getDataRange(item.getDate("slstartdate"),
                        item.getDate("slenddate"));
                rowMap = new HashMap<>(9);
                // The dates are formatted once and reused for both the date columns and the idstr
                // key.
                String slStartDate = SWCDateTimeUtils.format(item.getDate("slstartdate"), "yyyy-MM-dd");
                String slEndDate = SWCDateTimeUtils.format(item.getDate("slenddate"), "yyyy-MM-dd");
                rowMap.put(ProrationResultColEnum.ITEMTYPE.getCode(),
                    ResManager.loadKDString("薪酬项目", "ProrationResultService_0", "swc-hsas-business", new Object[0]));
                rowMap.put(ProrationResultColEnum.ITEMNUMBER.getCode(),
                    item.getString("salaryitem.number"));
                rowMap.put(ProrationResultColEnum.ITEMNAME.getCode(),
                    item.getString("salaryitem.name"));
                rowMap.put(ProrationResultColEnum.PRORATIONINDEX.getCode(),
                    String.valueOf(item.getInt("slprorationindex")));
                rowMap.put(ProrationResultColEnum.DATATYPE.getCode(),
                    DataTypeEnum.getNameByDbId(item.getLong("salaryitem.datatype.id")));
                // The amount is rounded to amtPrecision with the rounding mode tied to the item's
                // dataround setting; see dealScale.
                rowMap.put(ProrationResultColEnum.RESULTVALUE.getCode(),
                    dealScale(item.getBigDecimal("calamountvalue"), amtPrecision, item.getLong("salaryitem.dataround.id")));
                rowMap.put(ProrationResultColEnum.STARTDATE.getCode(), slStartDate);
                rowMap.put(ProrationResultColEnum.ENDDATE.getCode(), slEndDate);
                rowMap.put(ProrationResultColEnum.CHANGEREASON.getCode(), getChangeReasonName(dateRange,
                    itemEventRelMap, item.getString("salaryitem.uniquecode")));
                rowMap.put(ProrationResultColEnum.RESULTCOVER.getCode(),
                    item.getBoolean("resultcover"));
                // The row identity is personId#salaryItemId#start#end, for example
                // 1001#2002#<start>#<end>, so two segments of one item differ only in their dates.
                StringBuilder idStrSb = new StringBuilder();
                idStrSb.append(personId).append('#').append(item.getLong("salaryitem.id"))
                        .append('#').append(slStartDate).append('#').append(slEndDate);
                rowMap.put("idstr", idStrSb.toString());
                rowList.add(rowMap);
            }
            // Business item segments are built the same way, except that the value depends on the
            // item's data type, no precision is applied and result cover is always false.
            entryList = entry.getValue().getDynamicObjectCollection("hsas_calbsentry");
            // 将业务项目按照项目编码正排，再按照分段编号正排
            entryList = entryList.stream().sorted(Comparator.comparing(
                obj -> obj.getString("bizitem.number") + obj.getInt("bsprorationindex")))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            for (DynamicObject item : entryList) {
                if (item.getInt("bsprorationindex") == 0) {
                    continue;
                }
                dateRange = HandleProrationHelper.getDataRange(item.getDate("bsstartdate"), item.getDate("bsenddate"));
                rowMap = new HashMap<>(9);
                rowMap.put(ProrationResultColEnum.ITEMTYPE.getCode(),
                    ResManager.loadKDString("业务项目", "ProrationResultService_1", "swc-hsas-business", new Object[0]));
                rowMap.put(ProrationResultColEnum.ITEMNUMBER.getCode(), item.getString("bizitem.number"));
                rowMap.put(ProrationResultColEnum.ITEMNAME.getCode(), item.getString("bizitem.name"));
                rowMap.put(ProrationResultColEnum.PRORATIONINDEX.getCode(), String.valueOf(item.getInt("bsprorationindex")));
                rowMap.put(ProrationResultColEnum.DATATYPE.getCode(), DataTypeEnum.getNameByDbId(item.getLong("bizitem.datatype.id")));
                rowMap.put(ProrationResultColEnum.RESULTVALUE.getCode(), getBsItemValue(item, item.getLong("bizitem.datatype.id")));
                rowMap.put(ProrationResultColEnum.STARTDATE.getCode(), SWCDateTimeUtils.format(item.getDate("bsstartdate"), "yyyy-MM-dd"));
                rowMap.put(ProrationResultColEnum.ENDDATE.getCode(), SWCDateTimeUtils.format(item.getDate("bsenddate"), "yyyy-MM-dd"));
                rowMap.put(ProrationResultColEnum.CHANGEREASON.getCode(), getChangeReasonName(dateRange,
                    itemEventRelMap, item.getString("bizitem.uniquecode")));
                rowMap.put(ProrationResultColEnum.RESULTCOVER.getCode(), Boolean.FALSE);
                rowList.add(rowMap);
            }
            // Fetch item segments follow the business item pattern, reading the bc-prefixed date
            // and value fields with the ftprorationindex segment number.
            entryList = entry.getValue().getDynamicObjectCollection("hsas_calbcentry");
            // 将取数项目按照项目编码正排，再按照分段编号正排
            entryList = entryList.stream().sorted(Comparator.comparing(
                obj -> obj.getString("fetchitem.number") + obj.getInt("ftprorationindex")))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            for (DynamicObject item : entryList) {
                if (item.getInt("ftprorationindex") == 0) {
                    continue;
                }
                dateRange = HandleProrationHelper.getDataRange(item.getDate("bcstartdate"), item.getDate("bcenddate"));
                rowMap = new HashMap<>(9);
                rowMap.put(ProrationResultColEnum.ITEMTYPE.getCode(),
                    ResManager.loadKDString("取数项目", "ProrationResultService_2", "swc-hsas-business", new Object[0]));
                rowMap.put(ProrationResultColEnum.ITEMNUMBER.getCode(), item.getString("fetchitem.number"));
                rowMap.put(ProrationResultColEnum.ITEMNAME.getCode(), item.getString("fetchitem.name"));
                rowMap.put(ProrationResultColEnum.PRORATIONINDEX.getCode(), String.valueOf(item.getInt("ftprorationindex")));
                rowMap.put(ProrationResultColEnum.DATATYPE.getCode(), DataTypeEnum.getNameByDbId(item.getLong("fetchitem.datatype.id")));
                rowMap.put(ProrationResultColEnum.RESULTVALUE.getCode(), getFtItemValue(item, item.getLong("fetchitem.datatype.id")));
                rowMap.put(ProrationResultColEnum.STARTDATE.getCode(), SWCDateTimeUtils.format(item.getDate("bcstartdate"), "yyyy-MM-dd"));
                rowMap.put(ProrationResultColEnum.ENDDATE.getCode(), SWCDateTimeUtils.format(item.getDate("bcenddate"), "yyyy-MM-dd"));
                rowMap.put(ProrationResultColEnum.CHANGEREASON.getCode(), getChangeReasonName(dateRange,
                    itemEventRelMap, item.getString("fetchitem.uniquecode")));
                rowMap.put(ProrationResultColEnum.RESULTCOVER.getCode(), Boolean.FALSE);
                rowList.add(rowMap);
            }
            // The list is stored even when it is empty, so every loaded calculation result has an
            // entry.
            result.put(personId, rowList);
        }
        log.info("getProrationResult end,calRuleVId = {}", calRuleVid);
        return result;
    }

    /**
     * 处理数字保留小数位
     * @param itemValue
     * @param amtPrecision
     * @param dataRoundId
     * @return
     */
    private String dealScale(BigDecimal itemValue, int amtPrecision, long dataRoundId) {
        // setScale rounds to amtPrecision places, for example 12.345 with precision 2 and a
        // half-up mode gives 12.35. toPlainString keeps large or small values out of exponent
        // notation.
        return itemValue.setScale(amtPrecision, BankOfferHelper.getRoundingMode(dataRoundId)).toPlainString();
    }

    /**
     * 获取业务项目结果值
     * @param item
     * @param dataTypeId
     * @return
     */
    private String getBsItemValue(DynamicObject item, long dataTypeId) {
        // Numeric and amount types read their own decimal fields, and dates are formatted as
        // yyyy-MM-dd; any other data type falls back to the text field.
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            return item.getBigDecimal("bsnumvalue").toPlainString();
        } else if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            return item.getBigDecimal("bscalamountvalue").toPlainString();
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            return SWCDateTimeUtils.format(item.getDate("bsdatevalue"), "yyyy-MM-dd");
        }
        return item.getString("bstextvalue");
    }

    /**
     * 获取取数项目结果值
     * @param item
     * @param dataTypeId
     * @return
     */
    private String getFtItemValue(DynamicObject item, long dataTypeId) {
        // Unlike business items there is no amount branch, so only numeric and date types leave
        // the text field.
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            return item.getBigDecimal("bcnumvalue").toPlainString();
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            return SWCDateTimeUtils.format(item.getDate("bcdatevalue"), "yyyy-MM-dd");
        }
        return item.getString("bctextvalue");
    }

    /**
     * 根据日期范围获取事件名称
     * @param dateRange
     * @param itemEventRelMap
     * @param uniqueCode
     * @return
     */
    private String getChangeReasonName(String dateRange, Map<String, Map<String, String>> itemEventRelMap, String uniqueCode) {
        // A null map means the person had no proration record at all.
        if (itemEventRelMap == null) {
            return "";
        }
        Map<String, String> dateRangeMap = itemEventRelMap.get(uniqueCode);
        // 若无定薪事件，说明是默认的日期范围，或当前日期范围不存在定薪事件
        if (dateRangeMap == null) {
            return "";
        }
        // Returns null when the item has records but none for this exact date range.
        return dateRangeMap.get(dateRange);
    }
    
    /**
     * 获取分段记录表薪酬项目及日期范围与事件的对应关系
     * @param calPersonIdList
     * @return personId与薪酬项目统一编码、日期范围的变动原因对应关系
     */
    private Map<Long, Map<String, Map<String, String>>> getProrationRecordData(List<Long> calPersonIdList, Long calRuleVid, String calVersionNo) {
        Map<String, String> bsItemRelMap = new HashMap<>(16); // 公式依赖的业务项目与薪酬项目统一编码的关系
        Map<String, String> ftItemRelMap = new HashMap<>(16); // 公式依赖的取数项目与薪酬项目统一编码的关系
        // Both relation maps are filled before the records are read, because dealItemProration
        // uses them inside the record loop.
        dealFormulaDependItemRelData(calRuleVid, calVersionNo, bsItemRelMap, ftItemRelMap);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        // The records are filtered only by person id; the rule version and version number take
        // part only through the formula dependency maps.
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        String fields =
            "calpersonid,salaryitem.uniquecode,startdate,enddate,prorationevent.changereason.name";
        DynamicObject[] result = helper.query(fields, new QFilter[] {filter});
        Map<Long, Map<String, Map<String, String>>> itemProrationEventRelMap =
            new HashMap<>(16);
        Map<String, Map<String, String>> itemMap = null;
        DynamicObjectCollection prorationEventList = null;
        Map<String, String> dateRangeMap = null;
        Set<String> changeReasonNameSet = null;
        String reasonName = null;
        String slUniqueCode = null;
        String dateRange = null;
        for (DynamicObject obj : result) {
            slUniqueCode = obj.getString("salaryitem.uniquecode");
            // getOrDefault does not insert the new maps, so the put calls below must store them
            // back into the nested maps.
            itemMap = itemProrationEventRelMap.getOrDefault(obj.getLong("calpersonid"), new HashMap<>());
            dateRangeMap = itemMap.getOrDefault(slUniqueCode, new HashMap<>());
            prorationEventList = obj.getDynamicObjectCollection("prorationevent");
            // The record's multi-valued proration event field can hold several events. Their
            // change reason names are deduplicated in a set and joined with commas, for example
            // two events with reasons A and A give "A". With reasons A and B the order in the
            // joined text follows the set's iteration order.
            changeReasonNameSet =
                prorationEventList.stream().map(event -> event
                    .getDynamicObject("fbasedataid").getString("changereason.name")).collect(Collectors.toSet());
            reasonName = SWCListUtils.join(changeReasonNameSet, ",");
            dateRange = HandleProrationHelper.getDataRange(obj.getDate("startdate"), obj.getDate("enddate"));
            // A later record for the same person, item and date range replaces the earlier reason.
            dateRangeMap.put(dateRange, reasonName);
            itemMap.put(slUniqueCode, dateRangeMap);
            // Gives the same reason and date range to every business and fetch item that this
            // salary item's formula depends on, so their rows show it too.
            dealItemProration(bsItemRelMap, slUniqueCode, itemMap, reasonName, dateRange);
            dealItemProration(ftItemRelMap, slUniqueCode, itemMap, reasonName, dateRange);
            itemProrationEventRelMap.put(obj.getLong("calpersonid"), itemMap);
        }
        return itemProrationEventRelMap;
    }

    /**
     * itemStr is a comma-separated list of unique codes. For example, with "B1,B2" both B1 and B2
     * get dateRange mapped to reasonName in the same person's map. If several salary items with
     * the same range depend on one item, the last record processed wins.
     */
    private void dealItemProration(Map<String, String> itemRelMap, String slUniqueCode, Map<String, Map<String, String>> itemMap, String reasonName, String dateRange) {
        String itemStr = itemRelMap.get(slUniqueCode);
        if (SWCStringUtils.isEmpty(itemStr)) {
            return;
        }
        String[] itemArr = itemStr.split(",");
        Map<String, String> dateRangeMap = null;
        for (String uniqueCode : itemArr) {
            dateRangeMap = itemMap.getOrDefault(uniqueCode, new HashMap<>());
            dateRangeMap.put(dateRange, reasonName);
            itemMap.put(uniqueCode, dateRangeMap);
        }
    }

    /**
     * 处理薪酬项目公式依赖的取数项目和业务项目数据
     * @param calRuleVid
     * @param calVersionNo
     * @param bsItemRelMap
     * @param ftItemRelMap
     */
    private void dealFormulaDependItemRelData(Long calRuleVid, String calVersionNo,
        Map<String, String> bsItemRelMap, Map<String, String> ftItemRelMap) {
        // Reads the formula version ids for the given rule version and version number from the
        // calculation version entity. It then reads those formulas' dependency strings.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        QFilter filter = new QFilter("calrulev.id", "=", calRuleVid);
        filter.and("calversionno", "=", calVersionNo);
        filter.and("datatype", "=", "1");
        DynamicObjectCollection calVersionData =
            helper.queryOriginalCollection("formulav.id", new QFilter[] {filter});
        Set<Long> formulaVidSet = calVersionData.stream().map(obj -> obj.getLong("formulav.id")).collect(Collectors.toSet());
        // The same helper is reused by switching its entity name, so the second query targets the
        // formula entity.
        helper.setEntityName("hsas_formula");
        filter = new QFilter("id", "in", formulaVidSet);
        DynamicObjectCollection formulaData =
            helper.queryOriginalCollection("salaryitem.uniquecode,dependonbsitem,dependonftitem", new QFilter[] {filter});
        String bsItemStr = null;
        String ftItemStr = null;
        for (DynamicObject formula : formulaData) {
            bsItemStr = formula.getString("dependonbsitem");
            ftItemStr = formula.getString("dependonftitem");
            if (SWCStringUtils.isNotEmpty(bsItemStr)) {
                // Keyed by the formula's salary item unique code; if two formulas name the same
                // salary item, the later one replaces the earlier one.
                bsItemRelMap.put(formula.getString("salaryitem.uniquecode"), bsItemStr);
            }
            if (SWCStringUtils.isNotEmpty(ftItemStr)) {
                ftItemRelMap.put(formula.getString("salaryitem.uniquecode"), ftItemStr);
            }
        }
    }

    /**
     * 根据薪酬核算结果获取分段计算结果
     * 查询薪酬项目、业务项目、取数项目的分段结果信息
     * @param calResultIdList
     * @return
     */
    private Map<Long, DynamicObject> getProrationResult(List<Long> calResultIdList) {
        log.info("getProrationResult begin");
        QFilter filter = new QFilter("id", "in", calResultIdList);
        String fields = queryFields();
        long st = System.currentTimeMillis();
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        DynamicObject[] coll = null;
        try {
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable", fields,
                    new QFilter[] {filter}, null, 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stopwatch.stop();
        if (coll == null) {
            coll = new DynamicObject[0];
        }
        log.info("getProrationResult end");
        long ed = System.currentTimeMillis();
        log.info("step2-->dataquery-end");
        log.info("query time:" + (ed - st));
        // Collectors.toMap throws IllegalStateException on a duplicate key, so the ids must
        // resolve to at most one result row per person.
        return Arrays.asList(coll).stream().collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
    }

    /**
     * 获取查询字段内容
     * @return
     */
    private String queryFields() {
        // The field list has to cover every property read by the public method and the value
        // helpers, across all three entry collections; a property left out here is not loaded for
        // those reads.
        StringBuilder sb = new StringBuilder();
        sb.append(
            "id,calpersonid,salaryitem.name,salaryitem.number,salaryitem.uniquecode,salaryitem.datatype.id,salaryitem.dataround.id,calamountvalue,slstartdate,slenddate,slprorationindex,resultcover,");
        sb.append(
            "bctextvalue,bcnumvalue,bcdatevalue,fetchitem.name,fetchitem.number,fetchitem.id,fetchitem.uniquecode,fetchitem.datatype.id,bcstartdate,bcenddate,ftprorationindex,");
        sb.append(
            "bizitem.datatype.id,bizitem.name,bizitem.number,bizitem.uniquecode,bstextvalue,bsnumvalue,bsdatevalue,bscalamountvalue,bsstartdate,bsenddate,bsprorationindex");
        return sb.toString();
    }

}
