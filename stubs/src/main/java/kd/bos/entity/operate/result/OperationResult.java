// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * 操作结果：是否成功、成功数据的主键、校验信息和插件加入的错误信息、总体提示。
 * <p>
 * 操作结束时，有数据因校验错误被排除、被插件取消、或插件调用 setSuccess(false) 时不成功。
 */
public class OperationResult {

    private boolean success = true;

    private String message;

    private boolean showMessage;

    private int billCount;

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    private Map<Object, String> billNos;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 总体提示，如校验发现错误、操作被取消；没有时为 null。
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /**
     * 交给操作的数据条数。
     */
    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /**
     * 操作成功的数据的主键（保存后为新分配的主键）。
     */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /**
     * 插件加入的错误信息（不含校验信息）。
     */
    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(IOperateInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /**
     * 校验信息和插件加入的错误信息。
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>(validateResult.getValidateErrors());
        infos.addAll(allErrorInfo);
        return infos;
    }

    /**
     * 数据主键 -> 单据编号，由插件给出，供界面提示用。
     */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }
}
