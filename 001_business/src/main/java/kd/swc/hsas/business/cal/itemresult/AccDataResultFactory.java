/*
 * Builds accumulator results for one calculation person. It reads that person's hsas_accdetails
 * rows and turns each row's initial and current values into a string according to the
 * accumulator's data type and precision. Each result becomes an AccItemResultDTO carrying the
 * accumulator id and period dates. The person's calstatus, taken from calPersonObj, and each row's
 * update strategy together decide whether the current value is added. It is shared by every row.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class AccDataResultFactory extends BaseItemResultFactory {

    /**
     * 核算人员Id
     */
    private Long calPersonId;

    /**
     * 核算人员
     */
    private DynamicObject calPersonObj;

    /**
     * Instantiates a new Base item result factory.
     *
     * @param calTableId the cal table id
     * @param isProration 是否按天折算
     * @param currency 薪资核算表采用的币别
     * @param calPersonId the cal person id
     * @param calPersonObj the cal person obj
     */
    public AccDataResultFactory(Long calTableId, Boolean isProration,DynamicObject currency,
        Long calPersonId,DynamicObject calPersonObj) {
        super(calTableId, isProration,currency);
        this.calPersonId = calPersonId;
        // calPersonObj is read in getCalResultDataByDataType for its calstatus, so it is expected
        // to be the record of the person identified by calPersonId.
        this.calPersonObj = calPersonObj;
    }

    /**
     * dataTypeMap maps a data type id to the show type code that SaveDataTypeEnum.getDataType
     * resolves. Rows are selected by person id alone, and a null order-by leaves them in query
     * order.
     */
    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter filter = new QFilter("calpersonid", "=", calPersonId);
        DynamicObjectCollection calTableAccDataEntry = getCalTableAccDataEntry(helper, filter, null);
        return getList(calTableAccDataEntry,dataTypeMap);
    }

    /**
     * Gets cal table acc data entry.
     *
     * @param helper the helper
     * @param filter the filter
     * @param orderBy the order by
     * @return the cal table acc data entry
     */
    private DynamicObjectCollection getCalTableAccDataEntry(SWCDataServiceHelper helper, QFilter filter,
        String orderBy) {
        // The getters in getList and getCalResultDataByDataType read these exact property paths,
        // so a new path read there belongs in this list too.
        String selectFields =
            "id,accresult.acc.id,accresult.acc.datatype.id,accresult.acc.dataprecision.scale,accresult.acc.dataround.id,initvalue,currentvalue,accresult.startdate,accresult.enddate,accresult.acc.updatestrategy";
        return helper.queryOriginalCollection(selectFields, new QFilter[] {filter}, orderBy);
    }

    /**
     * Gets list.
     *
     * @param calTableAccDataEntry the cal table acc data entry
     * @param dataTypeMap the data type map
     * @return the list
     */
    private List<BaseItemResultDTO> getList(DynamicObjectCollection calTableAccDataEntry,
        Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> dtoList = new ArrayList<>(10);
        // These statuses, combined with update strategy "2", make an accumulator report only its
        // initial value. The list is built once per call and shared by all rows.
        List<String> calStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
            CalStateEnum.PRECAL_CALED.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(),
            CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.TAX_CALED.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode());
        for (DynamicObject entry : calTableAccDataEntry) {
            Long accId = entry.getLong("accresult.acc.id");
            Long dataTypeId = entry.getLong("accresult.acc.datatype.id");
            String showType = dataTypeMap.get(dataTypeId);
            SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);

            // Types other than NUM and AMOUNT come back as an empty string.
            String resultValue = getCalResultDataByDataType(dataTypeEnum, entry, calStatusList);
            Date startDate = entry.getDate("accresult.startdate");
            Date endDate = entry.getDate("accresult.enddate");
            // The DTO is filled directly rather than through setBaseItemResultData, with the
            // accumulator id as item id.
            AccItemResultDTO itemResultDTO = new AccItemResultDTO();
            itemResultDTO.setItemId(accId);
            itemResultDTO.setItemResult(resultValue);
            itemResultDTO.setStartDate(startDate);
            itemResultDTO.setEndDate(endDate);
            dtoList.add(itemResultDTO);

        }
        return dtoList;
    }

    /**
     * Gets cal result data by data type.
     *
     * @param dataTypeEnum the data type enum 数据类型
     * @param entry the entry
     * @param calStatusList the cal status list
     * @return the cal result data by data type 根据数据类型
     */
    private String getCalResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry, List<String> calStatusList) {
        String value = "";
        // The update strategy differs per row, while calStatus comes from the single person object
        // and is the same for every row.
        String updatestrategy = entry.getString("accresult.acc.updatestrategy");
        String calStatus = calPersonObj.getString("calstatus");
        switch (dataTypeEnum) {
            case NUM:
                Integer scale = entry.getInt("accresult.acc.dataprecision.scale");
                Long dataRoundId = entry.getLong("accresult.acc.dataround.id");
                BigDecimal initValue = entry.getBigDecimal("initvalue");
                BigDecimal currentValue = entry.getBigDecimal("currentvalue");
                BigDecimal numValue = null;
                // Example: init 100.5 and current 20.257. With strategy "2" and a status in the
                // list the value is 100.5. Otherwise it is 120.757, which at scale 2 becomes
                // 120.75 under round id 1020 (DOWN) and 120.76 under 1010 or any unmapped id
                // (HALF_UP).
                if ("2".equals(updatestrategy) && calStatusList.contains(calStatus)) {
                    numValue = initValue;
                } else {
                    numValue = initValue.add(currentValue);
                }
                // Scale and rounding come from the accumulator's own precision and rounding
                // settings, mapped through getRoundingMode.
                BigDecimal bigDecimal = numValue.setScale(scale, getRoundingMode(dataRoundId));
                value = bigDecimal.toPlainString();
                break;
            case AMOUNT:
                initValue = entry.getBigDecimal("initvalue");
                currentValue = entry.getBigDecimal("currentvalue");
                BigDecimal amountValue = null;
                // The same rule as NUM decides whether the current value is included.
                if ("2".equals(updatestrategy) && calStatusList.contains(calStatus)) {
                    amountValue = initValue;
                } else {
                    amountValue = initValue.add(currentValue);
                }
                // Amounts ignore the accumulator's precision and rounding settings. They use the
                // table currency's amtprecision with HALF_UP, so 120.757 at precision 2 gives
                // 120.76.
                int itemScale = getCurrency().getInt("amtprecision");
                value = amountValue.setScale(itemScale,RoundingMode.HALF_UP).toPlainString();
                break;
            // Any other data type leaves the value empty.
            default:
                break;
        }
        return value;
    }
}
