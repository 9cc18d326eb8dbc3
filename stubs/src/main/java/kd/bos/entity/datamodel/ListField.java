// Stand-in for the host platform's field queried by a list.
package kd.bos.entity.datamodel;

/**
 * 列表查询的一个字段（可为 "基础资料.属性" 这样的路径）。
 */
public class ListField {

    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
