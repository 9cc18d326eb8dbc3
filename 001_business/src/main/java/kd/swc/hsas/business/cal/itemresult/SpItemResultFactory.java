/*
 * Builds the support item result DTOs for one calculation table by querying hsas_caltable for its
 * support item entries. createItemResultDTOList filters on the table id and on a non-zero support
 * entry id. getcalTableSpDataEntry then fetches the entry fields, and getList turns each returned
 * row into an OtherItemResultDTO tagged as a support item. Values are formatted by data type in
 * the same way as the salary item factory does, while the result period comes from the dates given
 * to the constructor.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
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
 * 支持项目结果集信息
 *
 */
public class SpItemResultFactory extends BaseItemResultFactory {

    /**
     * Scale per data precision id; every NUM support item's precision id must be present, because
     * the value is unboxed into setScale.
     */
    private Map<Long, Integer> dataPrecisionMap;
    /**
     * Period dates applied to every support item result; no per-row dates are read from the
     * entries.
     */
    private Date startDate;
    private Date endDate;

    public SpItemResultFactory(Long calTableId, Boolean isProration, Map<Long, Integer> dataPrecisionMap, DynamicObject currency, Date startDate, Date endDate) {
        super(calTableId,isProration,currency);
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "=", getCalTableId());
        //只取存在支持项目分录的数据
        filter.and(new QFilter("hsas_calspentry.id", "!=", 0L));
        // No order is requested, so the result order follows the query.
        DynamicObjectCollection calTableSpDataEntry = getcalTableSpDataEntry(helper, filter, null);
        //封装
        return getList(calTableSpDataEntry, dataTypeMap);
    }


    /**
     * Each query row carries one support entry through its hsas_calspentry-prefixed fields and
     * becomes one DTO.
     */
    private List<BaseItemResultDTO> getList(DynamicObjectCollection calTableSpDataEntry, Map<Long, String> dataTypeMap){
        //封装
        List<BaseItemResultDTO> dtoList = new ArrayList<>(10);
        for (DynamicObject entry : calTableSpDataEntry)  {
            Long itemId = entry.getLong("hsas_calspentry.supportitem.id");
            Long dataType = entry.getLong("hsas_calspentry.supportitem.dataType.id");
            String itemName = entry.getString("hsas_calspentry.supportitem.name");
            String calBlock = entry.getString("hsas_calspentry.spcalblock");

            // The data type id is mapped to a show type and then to SaveDataTypeEnum, whose code
            // is stored on the DTO.
            String showType = dataTypeMap.get(dataType);
            SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);
            String itemResult = getSpResultDataByDataType(dataTypeEnum, entry);
            OtherItemResultDTO itemResultDTO = new OtherItemResultDTO();
            // Unlike the salary item results, the entry's calculation block is passed into the
            // base data here.
            setBaseItemResultData(itemResultDTO, itemId, dataTypeEnum.getCodeByEnum(), itemResult, startDate, endDate, calBlock);
            itemResultDTO.setItemEnum(CalResultItemEnum.SUPPORTITEM);
            itemResultDTO.setItemName(itemName);
            itemResultDTO.setItemNumber(entry.getString("hsas_calspentry.supportitem.number"));
            // Support items have no proration split, so the index is fixed at 0 and no child
            // results are added.
            itemResultDTO.setProrationIndex(0);
            dtoList.add(itemResultDTO);
        }
        return dtoList;
    }

    /**
     * 获取算薪表中的支持项目信息
     */
    private DynamicObjectCollection getcalTableSpDataEntry(SWCDataServiceHelper helper, QFilter filter, String orderBy){
        // Lists the entry fields that getList and getSpResultDataByDataType read from each row,
        // along with the ids and proration fields.
        String selectFields ="id,calmainid,hsas_calspentry.sptextvalue,hsas_calspentry.spnumvalue,hsas_calspentry.spdatevalue,hsas_calspentry.id,"
                + "hsas_calspentry.supportitem.id,hsas_calspentry.supportitem.name,hsas_calspentry.supportitem.dataType.id,"
                + "hsas_calspentry.supportitem.number,hsas_calspentry.supportitem.dataprecision.id,"
                + "hsas_calspentry.supportitem.dataround.id,"
                + "hsas_calspentry.spproratetype,hsas_calspentry.spstartdate,hsas_calspentry.spenddate,"
                + "hsas_calspentry.spcalblock,hsas_calspentry.spcalamountvalue";
        return helper.queryOriginalCollection(selectFields, new QFilter[]{filter}, orderBy);
    }


    /**
     * 根据数据类型，将算薪结果的各属性转为String返回
     */
    private String getSpResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry){
        // Unhandled types, and DATE rows without a date, return an empty string.
        String value = "";
        switch (dataTypeEnum){
            case NUM:
                Long id = entry.getLong("hsas_calspentry.supportitem.dataprecision.id");
                // NUM values use the item's precision scale and the rounding mode that the
                // inherited getRoundingMode gives for its rounding id.
                Integer scale = dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("hsas_calspentry.supportitem.dataround.id");
                BigDecimal numValue = entry.getBigDecimal("hsas_calspentry.spnumvalue");
                BigDecimal bigDecimal = numValue.setScale(scale, getRoundingMode(dataRoundId));
                value = bigDecimal.toPlainString();
                break;
            case DATE:
                Date dateValue = entry.getDate("hsas_calspentry.spdatevalue");
                if(dateValue != null){
                    value = SWCDateTimeUtils.format(dateValue,"yyyy-MM-dd");
                }
                break;
            case TEXT:
                value = entry.getString("hsas_calspentry.sptextvalue");
                break;
            case AMOUNT:
                BigDecimal amountValue = entry.getBigDecimal("hsas_calspentry.spcalamountvalue");
                // AMOUNT ignores the item's precision and rounds half-up to the currency's
                // amtprecision; for example, 3.14159 at precision 2 gives 3.14.
                int itemScale = getCurrency().getInt("amtprecision");
                value = amountValue.setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                break;
            default:break;
        }
        return value;
    }

}
