// Stand-in for the host platform's selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * 列表上选中的行。
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /**
     * 各行主键，按行的顺序。
     */
    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < size(); i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }
}
