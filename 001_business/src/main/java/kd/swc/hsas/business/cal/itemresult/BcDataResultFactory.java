/*
 * Builds "other item" results for one calculation table from its hsas_calbcentry rows. It loads
 * the table's entry rows, and when proration is on it regroups them by fetch item, sorted by
 * proration index. Each row then becomes an OtherItemResultDTO whose value is formatted by data
 * type. A row without a fetch item becomes an error-flagged DTO with no other fields. Results
 * carry no item id; they carry the fetch item's name and number and are tagged as system items.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 其他项目工厂
 */
public class BcDataResultFactory extends BaseItemResultFactory {

    /**
     * Instantiates a new Base item result factory.
     *
     * @param calTableId the cal table id
     * @param isProration 是否按天折算
     * @param currency 薪资核算表采用的币别
     */
    public BcDataResultFactory(Long calTableId, Boolean isProration, DynamicObject currency) {
        super(calTableId, isProration,currency);
    }

    /**
     * The returned list keeps the row order produced here, which getList does not change.
     */
    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "=", getCalTableId());
        // Only rows whose entry id is non-zero are kept, so a table with no entries yields an
        // empty list.
        filter.and(new QFilter("hsas_calbcentry.id", "!=", 0L));
        DynamicObjectCollection calTablebcDataEntry = getCalTableBcDataEntry(helper, filter, null);
        // Without proration the query order is used unchanged.
        List<DynamicObject> bcEntryList = calTablebcDataEntry;
        if (isProration()) {
            // LinkedHashMap keeps items in first-seen order. For example, rows A(idx 2), B(idx 1),
            // A(idx 1) come out as A(1), A(2), B(1).
            Map<Long, List<DynamicObject>> entryListMap = new LinkedHashMap<>(bcEntryList.size());
            // 按不同项目分类
            for (DynamicObject entry : bcEntryList) {
                List<DynamicObject> entryList = entryListMap.computeIfAbsent(entry.getLong("hsas_calbcentry.fetchitem.id"), key -> new LinkedList<>());
                entryList.add(entry);
            }
            // 同项目内按折算列进行排序
            bcEntryList = new LinkedList<>();
            for (List<DynamicObject> entryList : entryListMap.values()) {
                // List.sort is stable, so rows with equal proration index keep their query order.
                entryList.sort(Comparator.comparingInt(o -> o.getInt("hsas_calbcentry.ftprorationindex")));
                bcEntryList.addAll(entryList);
            }
        }
        return getList(bcEntryList, dataTypeMap);
    }

    /**
     * Gets list.
     *
     * @param calTablebcDataEntry the cal table bc data entry
     * @param dataTypeMap the data type map
     * @return the list
     */
    private List<BaseItemResultDTO> getList(List<DynamicObject> calTablebcDataEntry, Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> dtoList = new ArrayList<>(10);
        for (DynamicObject entry : calTablebcDataEntry) {
            Long fetchItemId = entry.getLong("hsas_calbcentry.fetchitem.id");
            OtherItemResultDTO itemResultDTO = new OtherItemResultDTO();
            // A zero fetch item id produces a DTO with only the error flag set, still added so the
            // list length matches the row count.
            if (fetchItemId == 0L) {
                itemResultDTO.setError(Boolean.TRUE);
                dtoList.add(itemResultDTO);
                continue;
            }
            Long dataType = entry.getLong("hsas_calbcentry.fetchitem.datatype.id");
            String showType = dataTypeMap.get(dataType);
            String name = entry.getString("hsas_calbcentry.fetchitem.name");
            Date startDate = entry.getDate("hsas_calbcentry.bcstartdate");
            Date endDate = entry.getDate("hsas_calbcentry.bcenddate");
            SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);

            String itemResult = getBcResultDataByDataType(dataTypeEnum, entry);
            String calBlock = entry.getString("hsas_calbcentry.bccalblock");
            // itemId为空
            setBaseItemResultData(itemResultDTO, null, dataTypeEnum.getCodeByEnum(), itemResult, startDate, endDate, calBlock);
            itemResultDTO.setItemEnum(CalResultItemEnum.SYSITEM);
            itemResultDTO.setItemName(name);
            itemResultDTO.setItemNumber(entry.getString("hsas_calbcentry.fetchitem.number"));
            itemResultDTO.setError(Boolean.FALSE);
            // The proration index travels with the DTO so consumers can see the per-item order set
            // above.
            itemResultDTO.setProrationIndex(entry.getInt("hsas_calbcentry.ftprorationindex"));
            dtoList.add(itemResultDTO);

        }
        return dtoList;
    }

    /**
     * Gets cal table bc data entry.
     *
     * @param helper the helper
     * @param filter the filter
     * @param orderBy the order by
     * @return the cal table bc data entry
     */
    private DynamicObjectCollection getCalTableBcDataEntry(SWCDataServiceHelper helper, QFilter filter,
        String orderBy) {
        // Each property path read by getList or getBcResultDataByDataType must appear in this
        // selection.
        String selectFields =
            "id,calmainid,hsas_calbcentry.bctextvalue,hsas_calbcentry.bcnumvalue,hsas_calbcentry.bcdatevalue,hsas_calbcentry.id,hsas_calbcentry.fetchitem.id,hsas_calbcentry.fetchitem.name,hsas_calbcentry.fetchitem.datatype.id,hsas_calbcentry.bcproratetype,hsas_calbcentry.fetchitem.number,hsas_calbcentry.bcstartdate,hsas_calbcentry.bcenddate,hsas_calbcentry.bccalblock,hsas_calbcentry.ftprorationindex";
        return helper.queryOriginalCollection(selectFields, new QFilter[] {filter}, orderBy);
    }

    /**
     * Gets bc result data by data type.
     *
     * @param dataTypeEnum the data type enum 数据类型
     * @param entry the entry
     * @return the bc result data by data type  根据数据类型
     */
    private String getBcResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry) {
        String value = "";
        switch (dataTypeEnum) {
            case NUM:
                // NUM is printed with toPlainString and no rescaling, so the stored scale is kept
                // and exponent forms such as 1E+3 print as 1000.
                BigDecimal decimal = entry.getBigDecimal("hsas_calbcentry.bcnumvalue");
                value = decimal.toPlainString();
                break;
            case DATE:
                Date date = entry.getDate("hsas_calbcentry.bcdatevalue");
                if (date != null) {
                    // A null date leaves the value empty. Otherwise it is formatted as yyyy-MM-dd.
                    value = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
                }
                break;
            case TEXT:
                value = entry.getString("hsas_calbcentry.bctextvalue");
                break;
            // Types other than NUM, DATE and TEXT give an empty string.
            default:
                break;
        }
        return value;
    }
}
