// Stand-in for the host platform's filter grid value.
package kd.bos.entity.filter;

import java.io.Serializable;

/**
 * 过滤表格一行中的一个值。
 */
public class FilterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
