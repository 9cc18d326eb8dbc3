/*
 * Sets the ignorerefentityids option to hsas_approveschememsg when the delete operation
 * initializes, so references from that entity are not checked on delete.
 */
package kd.swc.hsas.opplugin.web.approve;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.InitOperationArgs;

/**
 * @Description 算薪审批点删除设置放弃引用检查
 */
public class CalApproveBillTplDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void initialize(InitOperationArgs e) {
        getOption().setVariableValue("ignorerefentityids", "hsas_approveschememsg");
    }
}
