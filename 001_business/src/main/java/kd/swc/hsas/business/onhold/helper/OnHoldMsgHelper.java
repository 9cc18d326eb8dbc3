/*
 * Turns on-hold bill ids into messages. Each public entry collects distinct non-zero bill ids.
 * sendMsg then reloads those bills and resolves each bill's person to a user through the person
 * service. It sends one message per bill and writes every outcome back into msgstatus with a
 * single update. dispatchSendMsgTask runs the same path on a pool thread with the caller's request
 * context copied in. reSendFailMsg keeps only failed bills and groups them by the scene their
 * current status maps to.
 */
package kd.swc.hsas.business.onhold.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 停缓发消息
 * <p>
 * Each on-hold bill sends one message to the user of its person, in the message scene of the
 * operation: onholdbillsubmit, onholdbillstoppay or onholdbillrelease. The bill's msgstatus records
 * the outcome: "0" not sent (set when the bill is saved), {@link #MSG_STATUS_SUCCESS} sent,
 * {@link #MSG_STATUS_FAIL} failed, for instance when the person has no user. Failed messages can be
 * sent again with {@link #reSendFailMsg}.
 */
public class OnHoldMsgHelper {

    private static final Log logger = LogFactory.getLog(OnHoldMsgHelper.class);

    /**
     * 消息状态：发送成功
     */
    public static final String MSG_STATUS_SUCCESS = "1";

    /**
     * 消息状态：发送失败
     */
    public static final String MSG_STATUS_FAIL = "2";

    private static final String SCENE_SUBMIT = "onholdbillsubmit";

    private static final String SCENE_STOPPAY = "onholdbillstoppay";

    private static final String SCENE_RELEASE = "onholdbillrelease";

    /**
     * Fields read for each reloaded bill. status feeds both the scene choice and the message text,
     * msgstatus drives the resend filter, and the person and number fields fill the message.
     */
    private static final String BILL_FIELDS = "id,status,msgstatus,caltask.number,salaryfile.number,"
        + "salaryfile.person.id,person.person.name,person.empnumber";

    private OnHoldMsgHelper() {
    }

    /**
     * 向新增与修改的停缓发单发送消息
     *
     * @param scene 消息场景
     * @param savedBills 新增的停缓发单
     * @param updatedBills 修改的停缓发单
     */
    public static void sendOnHoldMsgByBillCollection(String scene, Collection<DynamicObject> savedBills,
        Collection<DynamicObject> updatedBills) {
        // Ids from both collections are merged without duplicates, so a bill that is in both gets
        // only one message.
        List<Long> billIds = new ArrayList<>(16);
        addBillIds(billIds, savedBills);
        addBillIds(billIds, updatedBills);
        sendMsg(scene, billIds);
    }

    /**
     * 在后台线程中向停缓发单发送消息，立即返回
     *
     * @param scene 消息场景
     * @param bills 停缓发单
     */
    public static void dispatchSendMsgTask(String scene, DynamicObject[] bills) {
        // The bills array must not be null here, unlike the collections in
        // sendOnHoldMsgByBillCollection.
        List<Long> billIds = new ArrayList<>(bills.length);
        addBillIds(billIds, Arrays.asList(bills));
        if (billIds.isEmpty()) {
            return;
        }
        // The context is captured on the calling thread, because the pool thread is given the
        // caller's context only through copyAndSet inside the task.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("OnHoldMsgTask", () -> {
            RequestContext.copyAndSet(ctx);
            try {
                sendMsg(scene, billIds);
            } catch (Exception e) {
                logger.error("OnHoldMsgHelper.dispatchSendMsgTask error", e);
            }
        });
    }

    /**
     * 重发发送失败的消息，场景按停缓发单的当前状态：已停发为停发、解薪为解薪，其余为提交
     *
     * @param bills 停缓发单
     */
    public static void reSendFailMsg(DynamicObject[] bills) {
        List<Long> billIds = new ArrayList<>(bills.length);
        addBillIds(billIds, Arrays.asList(bills));
        Map<String, List<Long>> sceneBillIds = new HashMap<>(3);
        // Bills are reloaded, so the filter uses the stored msgstatus rather than the values on
        // the objects passed in.
        for (DynamicObject bill : loadBills(billIds)) {
            if (!MSG_STATUS_FAIL.equals(bill.getString("msgstatus"))) {
                continue;
            }
            // Example: failed bills a and b have the stop-pay status and c has another status.
            // This gives {stoppay:[a,b], submit:[c]}, and sendMsg runs once per scene.
            sceneBillIds.computeIfAbsent(getSceneByStatus(bill.getInt("status")), key -> new ArrayList<>(16))
                .add(bill.getLong("id"));
        }
        sceneBillIds.forEach(OnHoldMsgHelper::sendMsg);
    }

    /**
     * 停缓发单状态对应的消息场景
     */
    private static String getSceneByStatus(int status) {
        // Only the stop-pay and release codes get their own scene; any other status, including
        // unknown ones, falls back to submit.
        if (status == OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
            return SCENE_STOPPAY;
        } else if (status == OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
            return SCENE_RELEASE;
        }
        return SCENE_SUBMIT;
    }

    private static void addBillIds(List<Long> billIds, Collection<DynamicObject> bills) {
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            // A zero id is skipped, and the first-seen order of ids is kept.
            if (id != 0L && !billIds.contains(id)) {
                billIds.add(id);
            }
        }
    }

    private static DynamicObject[] loadBills(List<Long> billIds) {
        // An empty id list returns an empty array without querying the store.
        if (billIds.isEmpty()) {
            return new DynamicObject[0];
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        return helper.query(BILL_FIELDS, new QFilter[] {new QFilter("id", "in", billIds)});
    }

    private static void sendMsg(String scene, List<Long> billIds) {
        // Bills are read again from the store, so bills whose save was rolled back get no message.
        DynamicObject[] bills = loadBills(billIds);
        if (bills.length == 0) {
            return;
        }
        List<Long> personIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Person ids are collected once per bill, so duplicates and zeros are passed to the
            // person service as they are.
            personIds.add(bill.getLong("salaryfile.person.id"));
        }
        Map<Long, Long> personUserMap = getPersonUserMap(personIds);
        String title = getTitle(scene);
        for (DynamicObject bill : bills) {
            Long userId = personUserMap.get(bill.getLong("salaryfile.person.id"));
            // Starts as failed, so a missing user, a zero user and a send exception all end in
            // MSG_STATUS_FAIL.
            String msgStatus = MSG_STATUS_FAIL;
            if (userId != null && userId != 0L) {
                try {
                    MessageCenterServiceHelper.sendMessage(buildMessage(scene, title, bill, userId));
                    msgStatus = MSG_STATUS_SUCCESS;
                } catch (Exception e) {
                    logger.error("OnHoldMsgHelper.sendMsg error, bill = " + bill.getLong("id"), e);
                }
            }
            // The status is set on the reloaded objects, and one update then writes all bills of
            // this call together.
            bill.set("msgstatus", msgStatus);
        }
        new SWCDataServiceHelper("hsas_onholdbill").update(bills);
    }

    private static MessageInfo buildMessage(String scene, String title, DynamicObject bill, Long userId) {
        // The text is filled with name, employee number, file number, task number, and the
        // description of the status read when the bill was loaded.
        String content = MessageFormat.format(
            ResManager.loadKDString("{0}（{1}）：薪资档案{2}在核算任务{3}中的薪资已{4}。", "OnHoldMsgHelper_3",
                "swc-hsas-business"),
            bill.getString("person.person.name"), bill.getString("person.empnumber"),
            bill.getString("salaryfile.number"), bill.getString("caltask.number"),
            OnHoldStatusEnum.getDesc(bill.getInt("status")));
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setTitle(title);
        msgInfo.setContent(content);
        msgInfo.setTag(title);
        msgInfo.setUserIds(Collections.singletonList(userId));
        // Entity number and business id tie the message to the bill, and the scene is passed as
        // the template scene.
        msgInfo.setType("message");
        msgInfo.setEntityNumber("hsas_onholdbill");
        msgInfo.setBizDataId(bill.getLong("id"));
        msgInfo.setTplScene(scene);
        return msgInfo;
    }

    private static String getTitle(String scene) {
        // Scenes other than stop-pay and release get the generic title, matching the submit
        // fallback in getSceneByStatus.
        if (SCENE_STOPPAY.equals(scene)) {
            return ResManager.loadKDString("薪资停发通知", "OnHoldMsgHelper_1", "swc-hsas-business");
        } else if (SCENE_RELEASE.equals(scene)) {
            return ResManager.loadKDString("薪资解薪通知", "OnHoldMsgHelper_2", "swc-hsas-business");
        }
        return ResManager.loadKDString("薪资停缓发通知", "OnHoldMsgHelper_0", "swc-hsas-business");
    }

    /**
     * 人员id -> 用户id，取自人员服务；没有用户的人员不在结果中
     */
    private static Map<Long, Long> getPersonUserMap(List<Long> personIds) {
        Map<Long, Long> personUserMap = new HashMap<>(personIds.size());
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put("person", personIds);
        // The request wraps the ids under the key "person". The reply is read as a "data" map from
        // person id to a map holding "user".
        Map<String, Map<Long, Map<String, Long>>> result = (Map<String, Map<Long, Map<String, Long>>>) HRMServiceHelper
            .invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[] {idMaps});
        // A null reply or a missing "data" entry yields an empty map, so every bill of the call is
        // marked failed.
        Map<Long, Map<String, Long>> userMap = result == null ? null : result.get("data");
        if (userMap != null) {
            // A null "user" value is kept as is, and sendMsg later treats it as no user.
            userMap.forEach((personId, userInfo) -> personUserMap.put(personId, userInfo.get("user")));
        }
        return personUserMap;
    }
}
