// Replacement of the shared payroll base library's report field node value object.
package kd.swc.hsbp.business.report;

import java.io.Serializable;

/**
 * 报表的一个可选字段：标识、名称、查询字段（取数时的字段别名），以及是否用作更多过滤。
 */
public class RptShowNodeVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final String name;

    private final String queryField;

    private final boolean moreFilter;

    public RptShowNodeVo(String key, String name, String queryField, boolean moreFilter) {
        this.key = key;
        this.name = name;
        this.queryField = queryField;
        this.moreFilter = moreFilter;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getQueryField() {
        return queryField;
    }

    public boolean isMoreFilter() {
        return moreFilter;
    }
}
