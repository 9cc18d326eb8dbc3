/*
 * Builds business item results for one calculation table from its hsas_calbsentry rows. It loads
 * the table's entry rows, and when proration is on it groups them by business item, sorted by
 * proration index. Each row is converted into a BsItemResultDTO. Values are formatted by data
 * type: numbers are truncated to the item's scalelimit and amounts to the table currency's
 * amtprecision, and dates use yyyy-MM-dd.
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
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * The type Bs item result factory.
 *
 */
public class BsItemResultFactory extends BaseItemResultFactory {

    /**
     * Instantiates a new Base item result factory.
     *
     * @param calTableId  the cal table id 薪资核算单Id
     * @param isProration 是否按天折算
     * @param currency    薪资核算表采用的币别
     */
    public BsItemResultFactory(Long calTableId,  Boolean isProration,DynamicObject currency) {
        super(calTableId, isProration,currency);
    }

    /**
     * dataTypeMap turns the business item's data type id into the show type used both for
     * formatting and as the DTO's data type.
     */
    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "=", getCalTableId());
        // Only rows with a non-zero entry id are kept, so a table without entries gives an empty
        // list.
        filter.and(new QFilter("hsas_calbsentry.id", "!=", 0L));
        DynamicObjectCollection calTableBsItemEntry = getCalTableBsItemEntry(helper, filter, null);
        return getList(calTableBsItemEntry, dataTypeMap);
    }

    /**
     * Gets list.
     *
     * @param calTableBsItemEntry the cal table bs item entry
     * @param dataTypeMap         the data type map
     * @return the list
     */
    private List<BaseItemResultDTO> getList(DynamicObjectCollection calTableBsItemEntry, Map<Long,
            String> dataTypeMap) {
        List<BaseItemResultDTO> dtoList = new ArrayList<>(10);
        // Without proration the rows are processed in query order.
        List<DynamicObject> bsEntryList = calTableBsItemEntry;
        if (isProration()) {
            // Grouping keeps business items in first-seen order. For example, rows X(idx 3), Y(idx
            // 1), X(idx 1) are emitted as X(1), X(3), Y(1).
            Map<Long, List<DynamicObject>> entryListMap = new LinkedHashMap<>(calTableBsItemEntry.size());
            //按不同项目分类
            for (DynamicObject entry : calTableBsItemEntry) {
                List<DynamicObject> entryList = entryListMap.computeIfAbsent(entry.getLong("hsas_calbsentry.bizitem.id"), key -> new LinkedList<>());
                entryList.add(entry);
            }


            //同项目内按折算列进行排序
            bsEntryList = new LinkedList<>();
            for (List<DynamicObject> entryList : entryListMap.values()) {
                // The stable sort keeps equal proration indexes in query order within one item.
                entryList.sort(Comparator.comparingInt(o -> o.getInt("hsas_calbsentry.bsprorationindex")));
                bsEntryList.addAll(entryList);
            }
        }
        for (DynamicObject entry : bsEntryList) {
            Long itemId = entry.getLong("hsas_calbsentry.bizitem.id");

            Long dataType = entry.getLong("hsas_calbsentry.bizitem.datatype.id");

            Date startDate = entry.getDate("hsas_calbsentry.bsstartdate");
            Date endDate =  entry.getDate("hsas_calbsentry.bsenddate");
            String calBlock = entry.getString("hsas_calbsentry.bscalblock");

            // Unlike the other-item results, the raw showType string is stored on the DTO, not an
            // enum code.
            String showType = dataTypeMap.get(dataType);
            SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);
            String itemResult = getBsResultDataByDataType(dataTypeEnum, entry);

            BsItemResultDTO itemResultDTO = new BsItemResultDTO();
            // The real business item id is stored here, so callers can key results by item.
            setBaseItemResultData(itemResultDTO, itemId, showType, itemResult, startDate, endDate, calBlock);
            // The proration index is copied so the per-item order set above is visible on each
            // DTO.
            itemResultDTO.setProrationIndex(entry.getInt("hsas_calbsentry.bsprorationindex"));
            dtoList.add(itemResultDTO);

        }
        return dtoList;
    }

    /**
     * Gets cal table bs item entry.
     *
     * @param helper  the helper
     * @param filter  the filter
     * @param orderBy the order by
     * @return the cal table bs item entry
     */
    private DynamicObjectCollection getCalTableBsItemEntry(SWCDataServiceHelper helper, QFilter filter,
                                                           String orderBy) {
        // Every property path read in getList and getBsResultDataByDataType is listed here,
        // including bizitem.scalelimit, which the NUM case needs.
        String selectFields = "id,calmainid,hsas_calbsentry.bizitem,hsas_calbsentry.bstextvalue,hsas_calbsentry.bsnumvalue" +
                ",hsas_calbsentry.bsdatevalue,hsas_calbsentry.bscalamountvalue,hsas_calbsentry.bsoriamountvalue," +
                "hsas_calbsentry.bsoricurrency,hsas_calbsentry.id,hsas_calbsentry.bizitem.name,hsas_calbsentry" +
                ".bizitem.id," +
                "hsas_calbsentry.bizitem.number,hsas_calbsentry.bsproratetype,hsas_calbsentry" +
                ".bizitem.datatype.id,hsas_calbsentry.bizitem.scalelimit"
                + ",hsas_calbsentry.bsstartdate,hsas_calbsentry.bsenddate,hsas_calbsentry.bscalblock,hsas_calbsentry.bsprorationindex";
        return helper.queryOriginalCollection(selectFields, new QFilter[] {filter}, orderBy);

    }

    /**
     * Gets bs result data by data type.
     *
     * @param saveDataTypeEnum 数据类型
     * @param entry            一条录入
     * @return the bs result data by data type 根据数据类型
     */
    private String getBsResultDataByDataType(SaveDataTypeEnum saveDataTypeEnum,
                                             DynamicObject entry) {
        String value = "";
        switch (saveDataTypeEnum) {
            case NUM:
                BigDecimal numValue = entry.getBigDecimal("hsas_calbsentry.bsnumvalue");
                // scalelimit is read as a string and parsed, so it has to hold an integer text.
                int numScale = Integer.parseInt(
                        entry.getString("hsas_calbsentry.bizitem.scalelimit"));
                // ROUND_DOWN truncates toward zero. At scale 2, 3.789 gives 3.78 and -3.789 gives
                // -3.78.
                value = numValue.setScale(numScale, BigDecimal.ROUND_DOWN).toPlainString();
                break;
            case DATE:
                Date dateValue = entry.getDate("hsas_calbsentry.bsdatevalue");
                if (dateValue != null) {
                    value = SWCDateTimeUtils.format(dateValue, "yyyy-MM-dd");
                }
                break;
            case TEXT:
                value = entry.getString("hsas_calbsentry.bstextvalue");
                break;
            case AMOUNT:
                // The calculated amount is used, not the original-currency amount that is also
                // selected.
                BigDecimal amountValue = entry.getBigDecimal("hsas_calbsentry.bscalamountvalue");
                int amountScale = getCurrency().getInt("amtprecision");
                // Amounts are truncated to the currency precision. At amtprecision 2, 10.999 gives
                // 10.99.
                value = amountValue.setScale(amountScale, BigDecimal.ROUND_DOWN).toPlainString();
                break;
            default:
                // Unlisted data types return an empty string.
                break;
        }
        return value;
    }
}
