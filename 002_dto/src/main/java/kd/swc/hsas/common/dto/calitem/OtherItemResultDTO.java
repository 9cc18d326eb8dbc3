/*
 * Extends the shared item result with the item's category, number and name, which the other result
 * types lack, plus an error flag for data fetching.
 */
package kd.swc.hsas.common.dto.calitem;

import kd.swc.hsbp.common.enums.CalResultItemEnum;

/**
 * 支持项目、取数项目等其他项目的结果，带项目的类别、编码与名称。
 */
public class OtherItemResultDTO extends BaseItemResultDTO {

    private static final long serialVersionUID = 1L;

    /** 项目类别 */
    private CalResultItemEnum itemEnum;

    /** 项目编码 */
    private String itemNumber;

    /** 项目名称 */
    private String itemName;

    /** 取数是否出错 */
    private Boolean error;

    /**
     * Category from CalResultItemEnum; null if never set.
     */
    public CalResultItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * Boxed Boolean: null means the flag was never set, so test for null before unboxing.
     */
    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }
}
