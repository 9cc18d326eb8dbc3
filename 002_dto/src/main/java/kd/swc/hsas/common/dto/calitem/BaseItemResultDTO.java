/*
 * Holds the fields every item result shares. The class is abstract, so only subclasses are
 * instantiated, and each declares its own serial version. The result is stored as text whatever
 * its data type, so readers must convert itemResult according to dataType. Start and end dates
 * bound the period segment, and prorationIndex tells segments apart.
 */
package kd.swc.hsas.common.dto.calitem;

import java.io.Serializable;
import java.util.Date;

/**
 * 核算结果中一个项目的结果：项目、数据类型、结果值（文本）、所属期间段与计算块。各类项目的结果在此之上
 * 加上自己的字段。
 */
public abstract class BaseItemResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 项目 id */
    private Long itemId;

    /** 数据类型（显示类型） */
    private String dataType;

    /** 结果值 */
    private String itemResult;

    /** 开始日期 */
    private Date startDate;

    /** 结束日期 */
    private Date endDate;

    /** 计算块 */
    private String calBlock;

    /** 分段序号，未分段为 0 */
    private int prorationIndex;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getItemResult() {
        return itemResult;
    }

    public void setItemResult(String itemResult) {
        this.itemResult = itemResult;
    }

    /**
     * Date is mutable and stored as given, so changing the passed Date afterwards also changes
     * this result.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }

    /**
     * Primitive int, so an unset index reads as 0, the same as an unsegmented result.
     */
    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }
}
