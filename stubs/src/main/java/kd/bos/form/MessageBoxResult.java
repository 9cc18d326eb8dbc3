// Stand-in for the host platform's message box result.
package kd.bos.form;

/**
 * 消息框的按钮结果，值为按钮编号。
 */
public enum MessageBoxResult {

    Cancel(2), Yes(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
