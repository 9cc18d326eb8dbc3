/*
 * Thin wrappers around SWCDataServiceHelper for the personal bank card edit bill entity
 * hsas_perbceditbill. Each call builds its own helper, so the methods share no state and need no
 * call order. Selected fields, filters and ordering pass straight through to the query.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PerBankCardEditBillHelper {

    public static DynamicObjectCollection getEditBillByFilter(String selectFields, QFilter[] filters, String orderBys) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");

        return helper.queryColl(selectFields, filters, orderBys);
    }

    /**
     * Answers only whether any row matches, without loading rows.
     */
    public static boolean getHaveEditBillByFilter(QFilter[] filters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
        return helper.isExists(filters);
    }

    /**
     * Returns a single matching row, with the given ordering passed to the query.
     */
    public static DynamicObject getEditBillDetailByFilter(String selectFields, QFilter[] filters, String orderBys) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
        DynamicObject detailData = helper.queryOne(selectFields, filters, orderBys);

        return detailData;
    }

    public static DynamicObject[] getEditBillDetailArrayByFilter(String selectFields, QFilter[] filters, String orderBys) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
        DynamicObject[] detailData = helper.query(selectFields, filters, orderBys);

        return detailData;
    }

    public static void savePersonalBankCardEditBill(DynamicObject[] billArray) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
        helper.save(billArray);
    }

}
