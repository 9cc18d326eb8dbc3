/*
 * Runs donothing_resend on three pay details of one task and reads what the operation leaves in
 * the SWCAppCache entry keyed by the option's pageId. That entry holds an isError flag, a JSON map
 * from task id to the gathered result-row ids, and a JSON list of every result-row id seen. A
 * fourth detail, for a result row already passed in, is stored but not passed to the operation.
 */
package kd.swc.hsas.opplugin.validator.resendpaydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Resending pay details: persons whose every live pay detail may be paid again are gathered per
 * task in the page's cache; any other person is left out and flags an error.
 */
class CalResultJobsTest {

    private static final long BASE = 721_000L;

    @Test
    void resendablePersonsAreGatheredPerTask() {
        // Result rows 721011, 721012 and 721013: the first detail has paystate "1" and no approval
        // bill, the second has an approval bill in status B, and the third one in status C; only
        // 721011 ends up gathered.
        DynamicObject open = payDetail(BASE + 1, BASE + 11, "1", null);
        DynamicObject approving = payDetail(BASE + 2, BASE + 12, "0", "B");
        DynamicObject approved = payDetail(BASE + 3, BASE + 13, "0", "C");
        // A second detail of result row 721013, changed to on-hold status "2" and saved again
        // because payDetail had already stored it.
        DynamicObject secondOfApproved = payDetail(BASE + 4, BASE + 13, "1", null);
        secondOfApproved.set("onholdstatus", "2");
        EntityStore.save(secondOfApproved);
        OperateOption option = OperateOption.create();
        String pageId = "resend" + BASE;
        option.setVariableValue("pageId", pageId);

        OperationServiceHelper.executeOperate("donothing_resend", "hsas_paydetail",
            new DynamicObject[] {open, approving, approved}, option);

        ISWCAppCache cache = SWCAppCache.get(pageId);
        assertTrue(cache.get("isError", Boolean.class));
        JSONObject perTask = JSON.parseObject(cache.get("calTaskPersonIdMap", String.class));
        // The map's one key is the task id 721100 as a string, and its list holds only 721011.
        assertEquals(Collections.singleton(String.valueOf(BASE + 100)), perTask.keySet());
        assertEquals(Collections.singletonList(BASE + 11),
            perTask.getJSONArray(String.valueOf(BASE + 100)).toJavaList(Long.class));
        // The total is checked with containsAll, so it may hold more ids than these three.
        List<Long> total = JSON.parseArray(cache.get("totalCalPersonSet", String.class), Long.class);
        assertTrue(total.containsAll(Arrays.asList(BASE + 11, BASE + 12, BASE + 13)));
    }

    /**
     * Stores a detail of task BASE+100 that is not abandoned, with agencypaystate "0" and
     * bankofferstatus "1". An approval bill with id detail id + 50 (e.g. 721053 for 721003) is
     * attached only when approveStatus is not null.
     */
    private static DynamicObject payDetail(long id, long calPersonId, String payState, String approveStatus) {
        DynamicObject detail = new DynamicObject(new DynamicObjectType("hsas_paydetail"));
        detail.set("id", id);
        detail.set("caltask", obj("hsas_calpayrolltask", BASE + 100));
        detail.set("calpersonid", calPersonId);
        detail.set("paystate", payState);
        detail.set("agencypaystate", "0");
        detail.set("bankofferstatus", "1");
        detail.set("abandonedstatus", Boolean.FALSE);
        if (approveStatus != null) {
            DynamicObject bill = obj("hsas_approvebill", id + 50);
            bill.set("billstatus", approveStatus);
            detail.set("approvebill", bill);
        }
        EntityStore.save(detail);
        return detail;
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
