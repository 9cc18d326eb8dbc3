// Stand-in for the host platform's filter of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 列表过滤参数：过滤条件列表（可直接修改）、另设的单个过滤条件和排序。
 */
public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    private QFilter filter;

    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        if (qFilters != null) {
            this.qFilters.addAll(qFilters);
        }
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /**
     * 列表实际使用的全部条件：过滤条件列表加上单个过滤条件。
     */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}
