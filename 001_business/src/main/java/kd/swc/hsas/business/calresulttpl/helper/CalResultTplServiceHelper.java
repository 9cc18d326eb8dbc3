/*
 * Reads and writes calculation-result templates (entity hsas_calresulttpl).
 * getCalResultTplIsDefaultInfo returns the enabled, default-flagged templates linked to any of the
 * given payroll groups, optionally leaving out one template id. updateCalResultDefaultInfo writes
 * an array of such objects back, so a caller can query, change the flags, then update.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultTplServiceHelper {

    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, long calResultTpl) {
        DynamicObject[] payrollgroup;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "in", payRollGroupIds);
        filter.and("enable", "=", "1");
        filter.and("isdefault", "=", "1");
        // A zero id skips the exclusion, so every enabled default template of those groups is
        // returned, loaded with only id and isdefault.
        if (calResultTpl != 0) {
            filter.and("id", "!=", calResultTpl);
        }
        String fields = "id,isdefault";
        payrollgroup = helper.query(fields, new QFilter[]{filter}, null);
        return payrollgroup;
    }

    public void updateCalResultDefaultInfo(DynamicObject[] payrollgroup){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        helper.update(payrollgroup);
    }
}
