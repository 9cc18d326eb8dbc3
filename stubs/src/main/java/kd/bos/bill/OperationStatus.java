// Stand-in for the host platform's form operation status.
package kd.bos.bill;

/**
 * 表单的操作状态：新增、修改、查看。
 */
public enum OperationStatus {

    ADDNEW(0), EDIT(1), VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
