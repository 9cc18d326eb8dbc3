// Stand-in for the host platform's selected field of a query entity.
package kd.bos.entity.mulentities;

import java.io.Serializable;

/**
 * 查询实体的一个选出字段：别名与显示名。
 */
public class QuerySelectField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String alias;

    private final String displayName;

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
