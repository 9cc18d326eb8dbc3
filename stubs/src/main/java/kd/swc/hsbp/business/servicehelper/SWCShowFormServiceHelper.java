// Replacement of the shared payroll base library's form showing helper.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 操作结果页（hsbp_operationresult）的打开参数。
 */
public class SWCShowFormServiceHelper {

    private SWCShowFormServiceHelper() {
    }

    /**
     * 模态打开的操作结果页：标题为操作名，提示信息 title，失败明细 errMsgList（有明细时 hasMore 为真）。
     */
    public static FormShowParameter getOperationResultParameter(String operateName, String title,
            List<String> errMsgList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("hsbp_operationresult");
        parameter.setCaption(operateName);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("errorMsg", title);
        boolean hasMore = errMsgList != null && !errMsgList.isEmpty();
        parameter.setCustomParam("hasMore", hasMore);
        parameter.setCustomParam("failList", hasMore ? new ArrayList<>(errMsgList) : null);
        return parameter;
    }
}
