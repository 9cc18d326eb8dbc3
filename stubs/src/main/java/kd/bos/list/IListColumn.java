// Stand-in for the host platform's column of a list.
package kd.bos.list;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;

/**
 * 列表列：能把自己要查询的字段加入查询字段集。
 */
public interface IListColumn {

    /**
     * 把本列的查询字段加入 fieldSet（按字段名）。
     *
     * @param entityType 列表所列实体
     * @param flags      其余标志只随调用传递
     */
    void addFieldSet(Map<String, ListField> fieldSet, EntityType entityType, boolean... flags);
}
