/*
 * Runs HSASCalListService against persons and pay details saved with EntityStore, and an approve
 * entry inserted with raw SQL on the "swc" route. The first test audits one person, then unaudits
 * four persons in different states. It reads back stored statuses, pay details and the approve
 * entry. The second test saves a display setting for the current user and task plus a currency,
 * and puts the currency id in the page cache under the view's page id. It then checks the currency
 * type, the control call that setCurrencyFormat records, and that the setting stays cached for the
 * page until updateDisplaySettingCache changes it.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;

/**
 * Audit and unaudit of calculation results: the statuses, and what becomes of the pay details of
 * unpaid persons (abandoned when one of a person's details must be kept, else deleted; released
 * persons' details abandoned) and of the approve entries of persons not passed; and the result
 * list's display setting and currency format.
 */
class CalResultJobsTest {

    private static final long BASE = 722_000L;

    /**
     * Used for the approve-entry table, which these tests write and read with plain SQL only.
     */
    private static final DBRoute ROUTE = DBRoute.of("swc");

    @Test
    void auditAndUnauditSettleStatusesPayDetailsAndApproveEntries() {
        DynamicObject toAudit = calPerson(BASE + 1, CalStateEnum.ALL_CALED, null, "0");
        // The status is read back from the store, not from toAudit, to show it was saved.
        new HSASCalListService().doAudit(new DynamicObject[] {toAudit}, Boolean.TRUE);
        assertEquals(CalStateEnum.AUDIT.getCode(), stored("hsas_calperson", BASE + 1).getString("calstatus"));
        assertEquals(TaxStateEnum.CONFIRM.getCode(), stored("hsas_calperson", BASE + 1).getString("taxstatus"));

        // Person BASE + 10 has two details, one with bank offer status "4" and one with "1".
        DynamicObject stoppedOffer = calPerson(BASE + 10, CalStateEnum.AUDIT, null, "1");
        payDetail(BASE + 20, BASE + 10, "4", null);
        payDetail(BASE + 21, BASE + 10, "1", null);
        DynamicObject plain = calPerson(BASE + 11, CalStateEnum.AUDIT, null, "1");
        // A plain person's only detail; the asserts expect it deleted.
        payDetail(BASE + 22, BASE + 11, "1", null);
        // Hold status "1" is set on both the person and its detail; the asserts expect the detail
        // abandoned with its own reason.
        DynamicObject releasedApproved = calPerson(BASE + 12, CalStateEnum.APPROVALED, "1", "1");
        payDetail(BASE + 23, BASE + 12, "1", "1");
        DynamicObject notPassed = calPerson(BASE + 13, CalStateEnum.APPROVALED_NOT_PASS, null, "3");
        // The entry links to the person by fcaltableid = BASE + 13, with audit status "2"; unaudit
        // is expected to set it to "1".
        DB.execute(ROUTE, "insert into t_hsas_approvebillent (fentryid, fid, fauditstatus, fcaltableid) "
            + "values (?, ?, ?, ?)", new Object[] {BASE + 30, BASE + 31, "2", BASE + 13});

        new HSASCalListService().doUnAudit(new DynamicObject[] {stoppedOffer, plain, releasedApproved, notPassed},
            null, Boolean.FALSE);

        // All four persons return to ALL_CALED, whatever state they started in.
        for (long id = BASE + 10; id <= BASE + 13; id++) {
            assertEquals(CalStateEnum.ALL_CALED.getCode(), stored("hsas_calperson", id).getString("calstatus"));
        }
        assertEquals("0", stored("hsas_calperson", BASE + 10).getString("paystatus"));
        assertEquals("0", stored("hsas_calperson", BASE + 12).getString("paystatus"));
        // Pay status "3" is kept, while persons BASE + 10 and BASE + 12 are reset to "0"; BASE +
        // 11 is not checked.
        assertEquals("3", stored("hsas_calperson", BASE + 13).getString("paystatus"));
        // A stopped bank offer keeps all details of that person, abandoned with its reason.
        for (long id : new long[] {BASE + 20, BASE + 21}) {
            assertTrue(stored("hsas_paydetail", id).getBoolean("abandonedstatus"));
            assertEquals("银行中止后反审核", stored("hsas_paydetail", id).getString("abandonedres"));
        }
        assertNull(EntityStore.find("hsas_paydetail", BASE + 22));
        assertEquals("停发", stored("hsas_paydetail", BASE + 23).getString("abandonedres"));
        // The lambda yields null when no row matches, so a deleted entry fails the equality
        // instead of throwing.
        assertEquals("1", DB.query(ROUTE, "select fauditstatus from t_hsas_approvebillent where fentryid = ?",
            new Object[] {BASE + 30}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void listDisplayFollowsTheUsersSettingOnceLoadedForThePage() {
        long taskId = BASE + 40;
        DynamicObject setting = obj("hsas_displaysetting", BASE + 41);
        setting.set("caltask", obj("hsas_calpayrolltask", taskId));
        // Bound to the current user, so the service finds this setting for the request that runs
        // the test.
        setting.set("operateuser", obj("bos_user", RequestContext.get().getCurrUserId()));
        setting.set("isshowcurrency", Boolean.TRUE);
        setting.set("currencytype", 2);
        EntityStore.save(setting);
        DynamicObject currency = obj("bd_currency", BASE + 42);
        currency.set("number", "CNY");
        currency.set("amtprecision", 2);
        currency.set("priceprecision", 4);
        currency.set("sign", "¥");
        EntityStore.save(currency);
        FormView view = new FormView(new FormShowParameter(), null);
        // The key joins "calTableList_" and the view's page id; setCurrencyFormat takes currency
        // BASE + 42 from this list.
        SWCAppCache.get("calTableList_" + view.getPageId()).put("currencyList",
            Collections.singletonList(BASE + 42));
        HSASCalListService service = new HSASCalListService();

        assertEquals(2, service.getCurrencyType(taskId, view));
        ClientViewProxy proxy = new ClientViewProxy();
        service.setCurrencyFormat(proxy, taskId, "billlistap", view);
        // A recorded call holds the control key, the method name and an argument array; argument 0
        // is the currency number, argument 1 a map holding the sign under "cs".
        Object[] call = proxy.getControlMethodCalls().get(0);
        assertEquals(Arrays.asList("billlistap", "setCurrencyFmtInfo", "CNY"), Arrays.asList(call[0], call[1],
            ((Object[]) call[2])[0]));
        assertEquals("¥", ((Map<?, ?>) ((Object[]) call[2])[1]).get("cs"));

        // The page keeps its setting until the list updates it.
        EntityStore.delete("hsas_displaysetting", BASE + 41);
        // The stored setting is gone, yet 2 is still returned, so the value comes from the
        // per-page cache.
        assertEquals(2, service.getCurrencyType(taskId, view));
        // Sets show-currency false and type 1, and both are read back at once; the trailing 20 is
        // not checked.
        service.updateDisplaySettingCache(taskId, view, false, 1, 20);
        assertEquals(1, service.getCurrencyType(taskId, view));
        assertEquals(false, service.isShowCurrency(taskId, view));
    }

    /**
     * Saves the person and also returns it, because the service calls take the objects while the
     * asserts reload the stored rows.
     */
    private static DynamicObject calPerson(long id, CalStateEnum state, String onHoldStatus, String payStatus) {
        DynamicObject calPerson = obj("hsas_calperson", id);
        calPerson.set("calstatus", state.getCode());
        calPerson.set("onholdstatus", onHoldStatus);
        calPerson.set("paystatus", payStatus);
        EntityStore.save(calPerson);
        return calPerson;
    }

    private static void payDetail(long id, long calPersonId, String bankOfferStatus, String onHoldStatus) {
        DynamicObject detail = obj("hsas_paydetail", id);
        detail.set("calpersonid", calPersonId);
        detail.set("bankofferstatus", bankOfferStatus);
        // A null hold status is stored as "0"; every detail starts out not abandoned, with account
        // modify bill 0.
        detail.set("onholdstatus", onHoldStatus == null ? "0" : onHoldStatus);
        detail.set("abandonedstatus", Boolean.FALSE);
        detail.set("acctmodifybill", 0L);
        EntityStore.save(detail);
    }

    private static DynamicObject stored(String entity, long id) {
        return EntityStore.find(entity, id);
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
