package kd.swc.hsas.business.approve;

import kd.sdk.swc.hsas.common.events.approve.ApproveOverViewDealEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveOverViewDealExtService;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 审批单概览显示值的默认扩展实现
 * <p>
 * Serves the overview value types that the project does not compute itself (any value type other
 * than count, sum and average). The project has no figure for such a type: the preview shows the
 * same sample figure as a count, and a real bill keeps a value that is already set, otherwise
 * shows {@link #NO_VALUE}. A registered extension replaces this implementation.
 */
public class DefaultApproveOverViewDealExtService implements IApproveOverViewDealExtService {

    /**
     * 无概览值时的显示
     */
    public static final String NO_VALUE = "-";

    /**
     * 预览时的示例值
     */
    private static final String PREVIEW_VALUE = "8,888";

    @Override
    public void dealOverViewValue(ApproveOverViewDealEvent approveOverViewDealEvent) {
        // Preview is checked first, so a preview always shows the sample figure, even when a value
        // was already set.
        if (SWCStringUtils.equals("preview", approveOverViewDealEvent.getType())) {
            approveOverViewDealEvent.setValue(PREVIEW_VALUE);
        } else if (SWCStringUtils.isEmpty(approveOverViewDealEvent.getValue())) {
            approveOverViewDealEvent.setValue(NO_VALUE);
        }
    }
}
