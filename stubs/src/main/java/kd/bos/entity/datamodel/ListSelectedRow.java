// Stand-in for the host platform's selected row of a list.
package kd.bos.entity.datamodel;

/**
 * 列表上选中的一行：主键、名称、编码。
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    private String name;

    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String name, String number) {
        this(primaryKeyValue);
        this.name = name;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
