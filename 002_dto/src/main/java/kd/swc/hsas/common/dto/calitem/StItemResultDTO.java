/*
 * Extends the shared item result with data source, entry id and proportion. Segment results are
 * nested as children of this same type, so parent and child results share one structure.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.ArrayList;
import java.util.List;

/**
 * 薪酬项目的结果：数据来源、核算分录 id 与折算比例；按段计算时各段结果作为子结果。
 */
public class StItemResultDTO extends BaseItemResultDTO {

    private static final long serialVersionUID = 1L;

    /** 数据来源，如 "4" 手工录入、"7" 未计算、"9" 混合 */
    private String dataSource;

    /** 核算结果分录 id */
    private long entryId;

    /** 折算比例 */
    private String proportion;

    /**
     * Final and created empty with room for four entries, so it is never null; it grows if more
     * children are added.
     */
    private final List<StItemResultDTO> childItemResults = new ArrayList<>(4);

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getProportion() {
        return proportion;
    }

    public void setProportion(String proportion) {
        this.proportion = proportion;
    }

    /**
     * Returns the live list, not a copy, so callers can add or clear children directly.
     */
    public List<StItemResultDTO> getChildItemResults() {
        return childItemResults;
    }

    /**
     * 加一个分段的结果；有分段时本结果是各段的汇总。
     */
    public void addChildItemResult(StItemResultDTO childItemResult) {
        childItemResults.add(childItemResult);
    }
}
