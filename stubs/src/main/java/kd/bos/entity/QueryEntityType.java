// Stand-in for the host platform's query entity type (a view joining several entities).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.mulentities.QuerySelectField;

/**
 * 查询实体类型：有一组选出字段（别名与显示名）。
 */
public class QueryEntityType extends MainEntityType {

    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
