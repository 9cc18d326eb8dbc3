package kd.swc.hsas.business.bankoffer.excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分批提供引出数据
 * <p>
 * {@link ExcelHelper#writeData} asks for the data page by page, from page 0 until a page comes back
 * empty. This base class pages the rows given through {@link #addData}; a subclass may load each
 * page from elsewhere by overriding {@link #getBatchData}. Rows are maps of field key to value (or
 * objects with getters for the fields).
 */
public abstract class PageBatchDataProvider {

    /**
     * 默认每批行数
     */
    public static final int DEFAULT_PAGE_SIZE = 1000;

    private final List<Object> data = new ArrayList<>(16);

    /**
     * 追加引出数据
     *
     * @param rows 数据行
     * @return 本提供者
     */
    public PageBatchDataProvider addData(List<?> rows) {
        // Null is ignored; returns this for chaining.
        if (rows != null) {
            data.addAll(rows);
        }
        return this;
    }

    /**
     * 每批行数
     */
    public int getPageSize() {
        return DEFAULT_PAGE_SIZE;
    }

    /**
     * 取一批数据；超出数据范围时为空列表
     *
     * @param pageIndex 批次序号，从 0 开始
     * @return 该批的数据行
     */
    public List<?> getBatchData(int pageIndex) {
        int pageSize = getPageSize();
        int from = pageIndex * pageSize;
        // A negative index gives an empty page instead of an exception.
        if (pageIndex < 0 || from >= data.size()) {
            return Collections.emptyList();
        }
        // With 2500 rows and a page size of 1000, pages 0 to 2 hold 1000, 1000 and 500 rows, and
        // page 3 is empty. Each page is a view of the stored rows, not a copy.
        return data.subList(from, Math.min(from + pageSize, data.size()));
    }
}
