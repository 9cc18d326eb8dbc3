// Stand-in for the host platform's data set row meta.
package kd.bos.algo;

/**
 * 数据集的列描述：按顺序的列，列名不分大小写查找。
 */
public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    /**
     * 以列名建列描述。
     */
    public static RowMeta of(String... names) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i]);
        }
        return new RowMeta(fields);
    }

    public Field[] getFields() {
        return fields;
    }

    /**
     * 列名的位置（不分大小写）；没有该列时抛出异常。
     */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + name + " in data set");
    }
}
