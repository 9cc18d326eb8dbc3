// Stand-in for the host platform's text field property.
package kd.bos.entity.property;

/**
 * 文本字段，有最大长度。
 */
public class TextProp extends FieldProp {

    private int maxLenth;

    public TextProp() {
        setPropertyType(String.class);
    }

    /**
     * 最大长度（字符数）。
     */
    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
