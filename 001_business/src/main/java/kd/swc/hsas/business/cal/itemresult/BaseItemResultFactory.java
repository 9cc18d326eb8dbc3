package kd.swc.hsas.business.cal.itemresult;

import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;

/**
 * The type Base item result factory.
 */
public abstract class BaseItemResultFactory {

    /**
     * 薪资核算Id
     */
    private Long calTableId;

    /**
     * 是否按天折算
     */
    private Boolean isProration;

    /**
     * 薪资核算单采用的币别
     */
    private DynamicObject currency;

    /**
     * Instantiates a new Base item result factory.
     *
     * @param calTableId the cal table id 薪资核算单Id
     * @param isProration the is proration 是否按天折算
     * @param currency the currency 薪资核算单采用的币别
     */
    public BaseItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency) {
        // The values are stored as given; subclasses read the currency through getCurrency and
        // call amtprecision on it, so it has to be non-null when amounts are built.
        this.calTableId = calTableId;
        this.isProration = isProration;
        this.currency = currency;
    }

    /**
     * Gets cal table id.
     *
     * @return the cal table id  薪资核算单Id
     */
    Long getCalTableId() {
        return calTableId;
    }

    /**
     * 获取薪资核算表采用的币别
     * Gets  currency.
     *
     * @return the currency
     */
    DynamicObject getCurrency(){
        return currency;
    }
    /**
     * Create item result dto list 每一个子类产生具体的itemResultDto的列表
     *
     * @return the list
     */
    public abstract List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap);

    /**
     * 封装公共字段
     *
     * @param itemResultDTO 项目结果集DTO
     * @param itemId 项目Id
     * @param showType 项目数据类型
     * @param itemResult 项目结果
     * @param startDate 起始日期
     * @param endDate 结束日期
     * @param calBlock 校验块
     */
    protected void setBaseItemResultData(BaseItemResultDTO itemResultDTO, Long itemId, String showType, String itemResult, Date startDate, Date endDate, String calBlock) {
        // Only the common fields are set here; subclass-specific fields such as proration index
        // are left for the caller.
        itemResultDTO.setItemId(itemId);
        itemResultDTO.setDataType(showType);
        itemResultDTO.setItemResult(itemResult);
        itemResultDTO.setStartDate(startDate);
        itemResultDTO.setEndDate(endDate);
        itemResultDTO.setCalBlock(calBlock);
    }

    /**
     * Gets rounding mode.
     *
     * @param dataRoundId the data round id
     * @return the rounding mode
     */
    protected RoundingMode getRoundingMode(long dataRoundId) {
        // Maps a rounding-option id to a RoundingMode. Any id not listed, including 0 from an
        // empty reference, gives HALF_UP.
        if (dataRoundId == 1010L) {
            // 四舍五入
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020L) {
            // 舍去不要
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030L) {
            // 向上进一位
            return RoundingMode.UP;
        } else {
            return RoundingMode.HALF_UP;
        }
    }

    /**
     * Is proration boolean.
     *
     * @return the boolean
     */
    public Boolean isProration() {
        // This returns the Boolean object, and callers that unbox it in an if statement need it to
        // be non-null.
        return isProration;
    }
}
