// Stand-in for the host platform's operation service plug-in base.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * 操作插件：登记在某实体的某操作上，操作按下列顺序调用它的事件（各事件默认不做什么）：
 * onPreparePropertys、initialize、onAddValidators、（校验）、beforeExecuteOperationTransaction、
 * 事务内的 beginOperationTransaction、（操作自身的动作）、endOperationTransaction，
 * 事务提交后的 afterExecuteOperationTransaction；事务内出错时在回滚后调用 rollbackOperation。
 */
public abstract class AbstractOperationServicePlugIn {

    /** 本次操作的参数。 */
    protected OperateOption operateOption;

    private OperationResult operationResult;

    /**
     * 由操作调用：交给插件本次操作的参数和结果。
     */
    public void setContext(OperateOption option, OperationResult result) {
        this.operateOption = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    /**
     * 本次操作的结果，插件可加入错误信息或改变成功与否。
     */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }
}
