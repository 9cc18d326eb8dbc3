/*
 * Reads approve-bill templates and bills, and links pay details to a bill. isPayDetail scans a
 * template's referenced-report entries for the pay-detail code. getApproveBillList loads full
 * bills through the caller's helper. updatePayDetail queries the persons' non-abandoned pay
 * details and writes the bill id, the current user and the current time onto each one. The methods
 * share no state and need no call order.
 */
package kd.swc.hsas.business.approve;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ApproveBillTplEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 交付确认单（审批单）服务
 */
public class ApproveBillService {

    private ApproveBillService() {
    }

    /**
     * 审批单模板是否按发放明细审批：模板的引用报表分录中有引用发放明细（referreport 为 "3"）的行
     *
     * @param approveBillTpl 审批单模板（含 schemeentryentity 分录）
     * @return 是否按发放明细审批，模板为空时为否
     */
    public static Boolean isPayDetail(DynamicObject approveBillTpl) {
        if (approveBillTpl == null) {
            return Boolean.FALSE;
        }
        // The first entry whose referreport matches ends the scan; an empty entry collection falls
        // through to false.
        DynamicObjectCollection schemeEntry = approveBillTpl.getDynamicObjectCollection("schemeentryentity");
        for (DynamicObject scheme : schemeEntry) {
            // The code constant sits on the left of equals, so an entry with no referreport simply
            // does not match.
            if (ApproveBillTplEnum.PAY_DETAIL.getCode().equals(scheme.getString("referreport"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 按主键加载完整的审批单（含核算人员分录 calentryentity）
     *
     * @param pkIdList 审批单id
     * @param helper 审批单的数据服务
     * @return 审批单
     */
    public static DynamicObject[] getApproveBillList(List<Long> pkIdList, SWCDataServiceHelper helper) {
        // The bill type comes from the entity the helper was built for, not from this method.
        return helper.loadDynamicObjectArray(pkIdList.toArray());
    }

    /**
     * 将核算人员未废弃的发放明细关联到审批单；审批单id为 0 时解除关联，发放明细恢复为正常状态
     *
     * @param approveBillId 审批单id，0 为不关联
     * @param calPersonIdList 核算人员id
     */
    public static void updatePayDetail(Long approveBillId, List<Long> calPersonIdList) {
        // A null or empty list means no cached persons, so nothing is queried.
        if (calPersonIdList == null || calPersonIdList.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        // A pay detail counts as live when abandonedstatus is false or not set at all.
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);
        DynamicObject[] payDetails = helper.query("approvebill,modifier,modifytime", new QFilter[] {filter});
        if (payDetails.length == 0) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject payDetail : payDetails) {
            // A null bill id is written as 0, the value that leaves the detail unlinked.
            payDetail.set("approvebill", approveBillId == null ? Long.valueOf(0L) : approveBillId);
            payDetail.set("modifier", userId);
            payDetail.set("modifytime", now);
        }
        helper.update(payDetails);
    }
}
