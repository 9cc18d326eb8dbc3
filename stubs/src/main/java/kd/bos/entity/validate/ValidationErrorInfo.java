// Stand-in for the host platform's validation message.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 一条校验信息：数据的主键和序号、级别（{@link ErrorLevel} 的名称）和文本。
 */
public class ValidationErrorInfo implements IOperateInfo {

    private Object pkValue;

    private int dataEntityIndex = -1;

    private String errorLevel = ErrorLevel.Error.name();

    private String message;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(Object pkValue, int dataEntityIndex, ErrorLevel errorLevel, String message) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.errorLevel = errorLevel.name();
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    /**
     * 数据在传给操作的数据中的序号；不是由校验器产生的信息为 -1。
     */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    /**
     * 是否使数据不参与操作（级别为 Error 或 FatalError）。
     */
    public boolean isError() {
        return !ErrorLevel.Warning.name().equals(errorLevel);
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return errorLevel + " [" + pkValue + "] " + message;
    }
}
