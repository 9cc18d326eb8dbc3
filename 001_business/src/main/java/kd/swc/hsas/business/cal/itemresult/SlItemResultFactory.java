/*
 * Builds the salary item result DTOs for one calculation table from its salary item entry rows.
 * createItemResultDTOList takes one of two paths depending on isCalResult. Normally it groups rows
 * by salary item and walks the items in the order of the calculation rule's item entries. Each
 * group becomes a parent DTO, with the group's remaining proration rows attached as children. When
 * isCalResult is the string false, every row instead becomes a flat DTO with source code 7. Both
 * paths use createItemResultDTO, which formats the value by data type and fills in dates, entry
 * id, proration index and proportion.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资项目结果集信息
 *
 */
public class SlItemResultFactory extends BaseItemResultFactory {

    /**
     * Rows read through salaryitem.id, slprorationindex, resultcover, the value fields and the
     * proration dates; several rows may share one salary item, one per proration segment.
     */
    private DynamicObjectCollection salaryItemEntry;
    private DynamicObject calRule;
    /**
     * Scale per data precision id, looked up for NUM items; it must hold the precision id of every
     * NUM item, because the looked-up Integer is unboxed into setScale.
     */
    private Map<Long, Integer> dataPrecisionMap;
    private Date startDate;
    private Date endDate;
    /**
     * Not set by the constructor, so call setIsCalResult before building: only the exact string
     * false selects the uncalculated path, while null or any other value keeps the grouped path.
     */
    private String isCalResult;
    /**
     * Proportion scale per salary item id; items absent here get no proportion on their DTOs.
     */
    private Map<Long, Integer> proportionScaleMap;

    public SlItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency, DynamicObjectCollection salaryItemEntry, DynamicObject calRule, Map<Long, Integer> dataPrecisionMap, Date startDate, Date endDate, Map<Long, Integer> proportionScaleMap) {
        super(calTableId, isProration, currency);
        this.salaryItemEntry = salaryItemEntry;
        this.calRule = calRule;
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
        this.proportionScaleMap = proportionScaleMap;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> dtoList = new ArrayList<>(10);
        if(!SWCStringUtils.equals(isCalResult, Boolean.FALSE.toString())) {
            //存在重复薪资项目的处理
            Map<Long, String> salaryItemDataSourceMap = getSalaryItemDataSourceMap();
            // Group every entry row under its salary item id, so that repeated rows of one item
            // end up in one list.
            Map<Long, List<DynamicObject>> salaryItemListMap = new HashMap<>(16);
            for (DynamicObject salaryItemResult : salaryItemEntry) {
                Long salaryItemId = salaryItemResult.getLong("salaryitem.id");
                List<DynamicObject> salaryItemList = salaryItemListMap.computeIfAbsent(salaryItemId, key -> new ArrayList<>(10));
                salaryItemList.add(salaryItemResult);
            }
            // The rule map is a LinkedHashMap, so items are emitted in rule order; rows whose item
            // is not in the rule are never emitted, and rule items with no rows are skipped just
            // below.
            for (Map.Entry<Long, String> entry : salaryItemDataSourceMap.entrySet()) {
                Long salaryItemId = entry.getKey();
                List<DynamicObject> salaryItemList = salaryItemListMap.get(salaryItemId);
                String dataSource = entry.getValue();
                if (CollectionUtils.isEmpty(salaryItemList)) {
                    continue;
                }
                // Sorting by proration index makes the lowest-index row the parent; for example,
                // indices 2, 0, 1 give parent 0 with children 1 then 2.
                salaryItemList.sort(Comparator.comparingInt(o -> o.getInt("slprorationindex")));

                //加入所有薪资项目，同一薪资项目，子集为其分摊，父级为其最终结果
                StItemResultDTO itemResultDTO = createItemResultDTO(salaryItemList.get(0), salaryItemId, dataSource, dataTypeMap);
                dtoList.add(itemResultDTO);
                boolean hasManualInput = false;//存在人工覆盖输入
                boolean hasFormula = false;//存在公式计算
                String childDataSource;
                // Each later row becomes a child: a covered row gets source code 4 whatever the
                // rule says, and any other row keeps the rule's source.
                for (int index = 1; index < salaryItemList.size(); index++) {
                    if (salaryItemList.get(index).getBoolean("resultcover")) {
                        childDataSource = "4";
                        hasManualInput = true;
                    } else {
                        childDataSource = dataSource;
                        hasFormula = true;
                    }
                    itemResultDTO.addChildItemResult(createItemResultDTO(salaryItemList.get(index), salaryItemId, childDataSource, dataTypeMap));
                }
                // The parent's source depends only on its children. Covered and uncovered children
                // together give 9, and only covered children give 4. Otherwise, including a
                // single-row item, the parent keeps the rule source; for example, a covered child
                // at index 1 and an uncovered one at index 2 yield 9.
                if(hasFormula && hasManualInput){
                    itemResultDTO.setDataSource("9");
                }else if(hasManualInput){
                    itemResultDTO.setDataSource("4");
                }
            }
        } else {
            //未算薪时全部按未计算来源处理
            for (DynamicObject salaryItemResult : salaryItemEntry) {
                Long salaryItemId = salaryItemResult.getLong("salaryitem.id");
                StItemResultDTO itemResultDTO = createItemResultDTO(salaryItemResult, salaryItemId, "7", dataTypeMap);
                dtoList.add(itemResultDTO);
            }
        }
        return dtoList;
    }


    /**
     * 薪资分摊数据加入薪资结果
     */
    private StItemResultDTO createItemResultDTO(DynamicObject itemProration, Long salaryItemId, String dataSource, Map<Long, String> dataTypeMap){
        //1、已知数据
        Long dataType = itemProration.getLong("salaryitem.datatype.id");
        // Row-level proration dates take precedence; a null date falls back to the factory's
        // period date.
        Date startDate = itemProration.getDate("slstartdate");
        Date endDate = itemProration.getDate("slenddate");
        if(startDate == null){
            startDate = this.startDate;
        }
        if(endDate == null){
            endDate = this.endDate;
        }
        // dataTypeMap translates the data type id into the show type that SaveDataTypeEnum
        // resolves, and that enum's code is what the DTO stores.
        String showType = dataTypeMap.get(dataType);
        SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);

        //2、数据精度
        String itemResult = getCalResultDataByDataType(dataTypeEnum, itemProration);


        //3、封装结果
        StItemResultDTO itemResultDTO = new StItemResultDTO();
        setBaseItemResultData(itemResultDTO, salaryItemId, dataTypeEnum.getCodeByEnum(), itemResult, startDate, endDate, null);
        itemResultDTO.setDataSource(dataSource);
        itemResultDTO.setEntryId(itemProration.getLong("id"));
        itemResultDTO.setProrationIndex(itemProration.getInt("slprorationindex"));
        Integer scale = proportionScaleMap.get(itemProration.getLong("salaryitem.id"));
        // Proportion is set only for non-covered rows whose item has a configured scale; it is
        // rounded half-up to that scale, e.g. 0.125 at scale 2 gives 0.13.
        if(!SWCStringUtils.equals(dataSource, "4") && scale != null) {
            itemResultDTO.setProportion(itemProration.getBigDecimal("proportion").setScale(scale, RoundingMode.HALF_UP).toPlainString());
        }
        return itemResultDTO;
    }

    /**
     * 构建薪资项目来源Map<薪资项目ID,来源>
     */
    private Map<Long, String> getSalaryItemDataSourceMap() {
        // Without a rule the map is empty, so the grouped path returns an empty list.
        if (calRule == null) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection itemEntry = calRule.getDynamicObjectCollection("calruleitementry");
        Map<Long, String> map = new LinkedHashMap<>(16);
        for (DynamicObject item : itemEntry) {
            map.put(item.getLong("salaryitem.id"), item.getString("datasource"));
        }
        return map;
    }

    /**
     * 根据数据类型，将算薪结果的各属性转为String返回
     */
    private String getCalResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry) {
        // Types outside the four handled cases, and DATE rows with no date, leave the value as an
        // empty string.
        String value = "";
        switch (dataTypeEnum) {
            case NUM:
                Long id = entry.getLong("salaryitem.dataprecision.id");
                // NUM rounding takes the scale from the item's precision id and the mode from the
                // inherited getRoundingMode for its rounding id.
                Integer scale = dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal numValue = entry.getBigDecimal("numvalue");
                BigDecimal bigDecimal = numValue.setScale(scale, getRoundingMode(dataRoundId));
                value = bigDecimal.toPlainString();
                break;
            case DATE:
                Date dateValue = entry.getDate("datevalue");
                if(dateValue != null){
                    value = SWCDateTimeUtils.format(dateValue,"yyyy-MM-dd");
                }
                break;
            case TEXT:
                value = entry.getString("textvalue");
                break;
            case AMOUNT:
                BigDecimal amountValue = entry.getBigDecimal("calamountvalue");
                // AMOUNT always rounds half-up to the currency's amount precision; for example,
                // 10.005 at precision 2 gives 10.01.
                int itemScale = getCurrency().getInt("amtprecision");
                value = amountValue.setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                break;
            default:
                break;
        }
        return value;
    }

    public String getIsCalResult() {
        return isCalResult;
    }

    public void setIsCalResult(String isCalResult) {
        this.isCalResult = isCalResult;
    }
}
