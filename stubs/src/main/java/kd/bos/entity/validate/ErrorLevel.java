// Stand-in for the host platform's validation error level.
package kd.bos.entity.validate;

/**
 * 校验信息的级别。Warning 只是提示，数据仍参与操作；Error 使该数据不参与操作；FatalError
 * 同样使它不参与操作，并且后面的校验器不再校验它。
 */
public enum ErrorLevel {

    Warning(1),

    Error(2),

    FatalError(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
