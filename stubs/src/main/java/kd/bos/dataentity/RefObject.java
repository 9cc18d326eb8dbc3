// Stand-in for the host platform's out-parameter holder.
package kd.bos.dataentity;

/**
 * 引用对象：用作输出参数，调用方读取被调方放入的值。
 *
 * @param <T> 值类型
 */
public class RefObject<T> {

    private T value;

    public RefObject() {
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
