// Stand-in for the host platform's data set field.
package kd.bos.algo;

/**
 * 数据集的一列：列名。
 */
public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
