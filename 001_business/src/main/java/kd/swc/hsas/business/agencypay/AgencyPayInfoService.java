package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 代发信息服务
 * <p>
 * The agency pay information of a calculation person is its pay details (hsas_paydetail, the
 * agency pay list) and the pay status that the person shows for them.
 */
public class AgencyPayInfoService {

    /**
     * 调整核算人员的代发信息：未支付的核算人员已没有未废弃的发放明细时，发放状态改为未生成发放明细
     *
     * @param calPersonIdList 核算人员id
     */
    public void adjustAgencyPayInfoPanel(List<Long> calPersonIdList) {
        // A null or empty list returns before any query, so no filter is built on an empty id set.
        if (calPersonIdList == null || calPersonIdList.isEmpty()) {
            return;
        }
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter liveFilter = new QFilter("calpersonid", "in", calPersonIdList);
        // A detail with an empty abandonedstatus counts as live, the same as false. Without the
        // is-null branch, such persons would be moved to UNCREATE.
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        liveFilter.and(abandonedFilter);
        // Only presence matters, so a person with several live details appears once.
        Set<Long> withLiveDetail = new HashSet<>(16);
        for (DynamicObject payDetail : payDetailHelper.query("calpersonid", new QFilter[] {liveFilter})) {
            withLiveDetail.add(payDetail.getLong("calpersonid"));
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Persons that are paying or paid keep their status whatever their details are.
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIdList);
        calPersonFilter.and(new QFilter("paystatus", "=", PayStateEnum.UNPAY.getCode()));
        DynamicObject[] calPersons = calPersonHelper.query("paystatus", new QFilter[] {calPersonFilter});
        List<DynamicObject> toUpdate = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            // One live detail is enough to keep UNPAY.
            if (!withLiveDetail.contains(calPerson.getLong("id"))) {
                calPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
                toUpdate.add(calPerson);
            }
        }
        // Nothing is saved when no person changes.
        if (!toUpdate.isEmpty()) {
            calPersonHelper.update(toUpdate.toArray(new DynamicObject[0]));
        }
    }
}
