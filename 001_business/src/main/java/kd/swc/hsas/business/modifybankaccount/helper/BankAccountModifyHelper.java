/*
 * Builds bank-account modification bills for pay details, turns them into saved-and-submitted
 * bills (group key "2") or bills passed directly to BankAccountModifyServiceHelper (group key
 * "3"), and then notifies the affected persons. generateBankAccountModifyBill is the main path. It
 * turns grouped rows plus page-cache JSON into bills and hands them to genBankAccountModifyBill,
 * which saves or applies them and links pay details in one transaction. That method then submits
 * the saved bills to workflow and sets their status in a second transaction. Notices go out only
 * when that chain returns null. The other public methods are single-entity queries and deletes,
 * scoped by id sets or by the current user's message-template rows.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.swc.hsas.business.service.BankAccountModifyServiceHelper;
import kd.swc.hsas.common.constants.BankAccountModifyConstants;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BankAccountModifyHelper implements BankAccountModifyConstants {
    private static Log LOG = LogFactory.getLog(BankAccountModifyHelper.class);

    /**
     * Loads the pay details with the given ids, reading only the salary file, person, employee,
     * bank card and payroll group references.
     */
    public static DynamicObject[] getPayDetailInfoArr(Set<Long> pkIdSet) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter payDetailFilter = new QFilter("id", "in", pkIdSet);
        return payDetailHelper.query("id,salaryfilehis.id,salaryfilehis.person.id,salaryfilehis.employee.id," +
                "perbankcard.id,payrollgroup.id", new QFilter[]{payDetailFilter});
    }

    /**
     * Returns the single personal bank card row with this id, with its holder name, relation, card
     * number, bank and source version fields.
     */
    public static DynamicObject queryPersonBankAccountInfo(Long primaryKey) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_perbankcard");
        QFilter qFilter = new QFilter("id", "=", primaryKey);

        return helper.queryOne("id,username,accountrelation.id,bankcardnum,bankdeposit.id,sourcevid", qFilter.toArray());
    }

    /**
     * Each outer key of entryEntityGroup is a handling group, and each inner list becomes one bill
     * whose entries are its rows. Only keys "2" and "3" reach the save or direct-apply step; bills
     * built under any other key are built but neither saved nor applied. pageCache is read for
     * "last<payDetailId>" and "first<payDetailId>" JSON entries. Returns null on success, or an
     * error text from genBankAccountModifyBill.
     */
    public static String generateBankAccountModifyBill(Map<String, Map<String, List<DynamicObject>>> entryEntityGroup,
                                                       IPageCache pageCache) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");
        Date nowDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, DynamicObjectCollection> acctModifyBillListMap = Maps.newHashMapWithExpectedSize(2);
        // Pay detail id to the id of the bill that now covers it, written back into the pay
        // details by updateOldPayDetail.
        Map<Long, Long> oldPayDetailAndRelatedModifyBillMap = new HashMap<>();
        // Pay detail id to person id, with one pay detail per distinct notice key; this is the
        // input of sendNoticeIfNotHandedByEmployeeHimself.
        Map<Long, Long> payDetailAndPersonMap = new HashMap<>();
        // Used as a set of keys from getRepeatedMsgKey, so rows with the same person, auditor and
        // account data yield only one notice.
        Map<String, Integer> calRepeatedMsgMap = new HashMap<>();
        int index = 0;
        // One bill per inner list across all groups. For example, {"2": {a:[3 rows], b:[1 row]},
        // "3": {c:[2 rows]}} gives 3, so three ids are allocated in one call and consumed through
        // index in iteration order.
        int sumSize = entryEntityGroup.values().stream()
                .map(Map::size)
                .reduce(0, Integer::sum);
        // With no lists there is nothing to build, and callers get null, the same value that
        // signals success.
        if (sumSize == 0) {
            return null;
        }
        long[] ids = DB.genLongIds("hsas_acctmodifybill", sumSize);
        for (Map.Entry<String, Map<String, List<DynamicObject>>> entryEntityGroupMapEntry : entryEntityGroup.entrySet()) {
            DynamicObjectCollection acctModifyBillList = new DynamicObjectCollection();
            for (List<DynamicObject> entityList : entryEntityGroupMapEntry.getValue().values()) {
                long id = ids[index++];
                DynamicObject bankAccountModifyBill = helper.generateEmptyDynamicObject();
                // The bill number is drawn from the code rule using the empty bill, before any of
                // its fields are set.
                String number = CodeRuleHelper.getNumber(bankAccountModifyBill, null);
                bankAccountModifyBill.set("id", id);
                bankAccountModifyBill.set("billno", number);
                bankAccountModifyBill.set("creator", currUserId);
                bankAccountModifyBill.set("createtime", nowDate);
                // Header values come from the first row only: get(0) throws on an empty list, and
                // later rows never affect modifier, handler or acctmodifyway.
                DynamicObject dyObj = entityList.get(0);
                bankAccountModifyBill.set("modifier", dyObj.getLong("auditor.id"));
                bankAccountModifyBill.set("handler", dyObj.getLong("auditor.id"));
                bankAccountModifyBill.set("acctmodifyway", dyObj.getString("acctmodifyway"));
                // Status starts at "A"; group "2" bills are switched to "B" only after every
                // workflow trigger succeeds.
                bankAccountModifyBill.set("billstatus", "A");
                bankAccountModifyBill.set("updatestatus", "N");
                // The bill's own entry collection is filled in the loop below, so rows added to it
                // become the bill's entries.
                DynamicObjectCollection modifyDetailCollection = bankAccountModifyBill.getDynamicObjectCollection("entryentity");
                bankAccountModifyBill.set("entryentity", modifyDetailCollection);
                int seqNum = 0;
                for (DynamicObject entityData : entityList) {
                    DynamicObject modifyDetailEntity = helper.generateEmptyEntryDynamicObject("entryentity");
                    // seq is taken before the modify-way check, so a row dropped by the continue
                    // below still uses up a number.
                    modifyDetailEntity.set("seq", seqNum++);
                    modifyDetailEntity.set("acctmodifyreason", entityData.getLong("acctmodifyreason.id"));
                    modifyDetailEntity.set("attachmentfield", entityData.getDynamicObjectCollection("attachmentfield"));
                    modifyDetailEntity.set("salaryfilehis", entityData.get("salaryfilehis.id"));
                    long payDetailId = entityData.getLong("paydetail.id");
                    modifyDetailEntity.set("paydetail", entityData.getDynamicObject("paydetail"));
                    modifyDetailEntity.set("caltask", entityData.get("paydetail.caltask.id"));
                    modifyDetailEntity.set("perbankcard", entityData.get("paydetail.perbankcard.id"));
                    String currModifyWay = entityData.getString("acctmodifyway");
                    // Way "3" needs the last cached edit. A row without a "last<payDetailId>"
                    // entry is left out of the bill entirely, and gets no notice and no pay-detail
                    // link.
                    if ("3".equals(currModifyWay)) {
                        String lastModifyInfoJsonStr = pageCache.get("last" + payDetailId);
                        if (lastModifyInfoJsonStr == null) {
                            continue;
                        }
                        String perBankCardProps = SWCHisBaseDataHelper.getSelectProperties("hrpi_perbankcard");
                        Map<String, Object> lastModifyInfoJSONObject = SWCJSONUtils.jsonToMap(lastModifyInfoJsonStr);
                        // The cached "perbankcard" value must be present and numeric, because its
                        // string form is parsed with Long.parseLong.
                        Long modifyPerBankCardId = Long.parseLong(lastModifyInfoJSONObject.get("perbankcard") + "");
                        // Builds the card by id with the property list SWCHisBaseDataHelper gives
                        // for hrpi_perbankcard, and stores it as this row's new card.
                        DynamicObject perBankCardObject =
                                helper.generateDynamicObject("hrpi_perbankcard", modifyPerBankCardId, perBankCardProps);
                        modifyDetailEntity.set("modifyperbankcard", perBankCardObject);

                    }
                    long currAuditor = entityData.getLong("auditor.id");
                    long personId = entityData.getLong("salaryfilehis.person.id");

                    // Notices are collected unless the bill's first row uses way "1"; the check
                    // reads dyObj, not the current row.
                    if (!SWCStringUtils.equals(dyObj.getString("acctmodifyway"), "1")) {
                        String repeatedMsgKey = getRepeatedMsgKey(pageCache, entityData, payDetailId, currAuditor, personId);
                        // The first pay detail with a given key wins; later rows with the same
                        // person, auditor and account data add no extra notice.
                        if (calRepeatedMsgMap.get(repeatedMsgKey) == null) {
                            payDetailAndPersonMap.put(payDetailId, personId);
                            calRepeatedMsgMap.put(repeatedMsgKey, 1);
                        }
                    }
                    // Records the link for every kept entry of a saved bill, direct or indirect,
                    // so updateOldPayDetail marks all of them.
                    if ("2".equals(entryEntityGroupMapEntry.getKey()) || "3".equals(entryEntityGroupMapEntry.getKey())) {
                        oldPayDetailAndRelatedModifyBillMap.put(payDetailId, id);
                    }
                    modifyDetailCollection.add(modifyDetailEntity);
                }
                acctModifyBillList.add(bankAccountModifyBill);
            }
            acctModifyBillListMap.put(entryEntityGroupMapEntry.getKey(), acctModifyBillList);
        }
        // null means the save, workflow submission and status update all succeeded, and only then
        // are notices sent.
        String errorLevel = genBankAccountModifyBill(helper,acctModifyBillListMap,oldPayDetailAndRelatedModifyBillMap);
        if(errorLevel==null) {
            sendNoticeIfNotHandedByEmployeeHimself(payDetailAndPersonMap);
        }
        return errorLevel;
    }



    /**
     * The key is person, auditor, receiver name, payroll relation, account and bank, joined by
     * commas; person 11 and auditor 22 start it as "11,22,". The four account parts come from the
     * "first<payDetailId>" cache JSON when present, otherwise from the row's current fields.
     */
    private static String getRepeatedMsgKey(IPageCache pageCache, DynamicObject entityData, long payDetailId, long currAuditor, long personId) {
        StringBuilder repeatedMsgKey = new StringBuilder();
        repeatedMsgKey.append(personId).append(',').append(currAuditor).append(',');
        String firstModifyInfoJsonStr = pageCache.get("first" + payDetailId);
        if (firstModifyInfoJsonStr != null) {
            Map<String, Object> firstModifyInfoJson = SWCJSONUtils.jsonToMap(firstModifyInfoJsonStr);
            repeatedMsgKey.append(firstModifyInfoJson.get("receivername")).append(',')
                    .append(firstModifyInfoJson.get("payrollacrel")).append(',')
                    .append(firstModifyInfoJson.get("bankaccount")).append(',')
                    .append(firstModifyInfoJson.get("bebank"));
        } else {
            repeatedMsgKey.append(entityData.getString("receivername")).append(',')
                    .append(entityData.getLong("payrollacrel.id")).append(',')
                    .append(entityData.getString("bankaccount")).append(',')
                    .append(entityData.getLong("bebank.id"));
        }
        return repeatedMsgKey.toString();
    }

    /**
     * The first transaction saves group "2" bills, applies group "3" bills, then links pay
     * details; any exception there rolls all three back and returns "system error". Workflow
     * submission and the status change run afterwards as separate steps, so a failure in them
     * returns its own text while the saved bills and links stay.
     */
    private static String genBankAccountModifyBill(SWCDataServiceHelper helper, Map<String, DynamicObjectCollection> acctModifyBillListMap, Map<Long, Long> oldPayDetailAndRelatedModifyBillMap) {
        DynamicObjectCollection billHandledIndirectly = acctModifyBillListMap.get("2");
        DynamicObjectCollection billHandledDirectly = acctModifyBillListMap.get("3");
        // requiresNew opens a transaction of its own, independent of any transaction the caller
        // holds.
        TXHandle txHandle = TX.requiresNew();
        try{
            genBankAccountModifyBill(helper,billHandledIndirectly);
            handleModifyBillDirectly(billHandledDirectly);
            updateOldPayDetail(oldPayDetailAndRelatedModifyBillMap);
        } catch(Exception e){
            LOG.error("generate bill of modifying bank account failed",e);
            txHandle.markRollback();
            return "system error";
        } finally {
            txHandle.close();
        }
        try {//提交失败没关系,生成变更单据失败了要所有回滚
            submitBillToWorkFlow(billHandledIndirectly);
        } catch (Exception e) {
            LOG.error("generate work flow failed after generating bank account bill", e);
            return "work flow generate error";
        }
        // Reached only if every workflow trigger succeeded; returns null or "system error".
        return updateBillStatusHandledIndirectlyToSubmit(helper, billHandledIndirectly);
    }

    /**
     * Null or empty input counts as success. Status "B" is set on the in-memory bills, which are
     * then saved in a fresh transaction, and a save failure returns "system error".
     */
    private static String updateBillStatusHandledIndirectlyToSubmit(SWCDataServiceHelper helper, DynamicObjectCollection billHandledIndirectly) {
        if(billHandledIndirectly==null||billHandledIndirectly.size()==0){
            return null;
        }
        for (DynamicObject dynamicObject : billHandledIndirectly) {
            dynamicObject.set("billstatus","B");
        }
        TXHandle txHandle = TX.requiresNew();
        try{
            helper.save(billHandledIndirectly);
        } catch(Exception e){
            LOG.error("modify modifying bank account bill status failed",e);
            txHandle.markRollback();
            return "system error";
        } finally {
            txHandle.close();
        }
        return null;
    }

    /**
     * Skips null or empty input; otherwise passes all direct bills to the service as one array,
     * and any exception propagates into the caller's transaction.
     */
    private static void handleModifyBillDirectly(DynamicObjectCollection billHandledDirectly) {
        Optional.ofNullable(billHandledDirectly).filter(list -> list.size() > 0)
                .ifPresent(list -> BankAccountModifyServiceHelper.bankAccountModify(list.toArray(new DynamicObject[0])));

    }

    /**
     * Saves all indirect bills in one call, skipping null or empty input.
     */
    private static void genBankAccountModifyBill(SWCDataServiceHelper helper, DynamicObjectCollection billHandledIndirectly) {
        Optional.ofNullable(billHandledIndirectly).filter(list -> list.size()>0).ifPresent(helper::save);
    }

    /**
     * Triggers the "submit" process of hsas_acctmodifybill once per bill, passing the id as a
     * string. An exception on one bill stops the remaining triggers and reaches the caller.
     */
    private static void submitBillToWorkFlow(DynamicObjectCollection billHandledIndirectly) {
        if(billHandledIndirectly==null||billHandledIndirectly.size()==0){
            return;
        }
        for (DynamicObject acctModifyBill : billHandledIndirectly) {
            long billId = acctModifyBill.getLong("id");
            WorkflowServiceHelper.tryTriggerProcess(billId+"", "submit", "hsas_acctmodifybill",null);
        }
    }

    /**
     * Writes each pay detail's new bill id into its acctmodifybill field. An empty map skips the
     * query, and an empty result skips the update.
     */
    private static void updateOldPayDetail(Map<Long, Long> payDetailMapHandledIndirectly) {
        if(payDetailMapHandledIndirectly.size()==0){
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id","in",payDetailMapHandledIndirectly.keySet());
        DynamicObject[] payDetailDyObj = helper.query("id,acctmodifybill", filter.toArray());
        if(payDetailDyObj.length==0){
            return;
        }
        for (DynamicObject payDetailInfo : payDetailDyObj) {
            long payDetailId = payDetailInfo.getLong("id");
            payDetailInfo.set("acctmodifybill",payDetailMapHandledIndirectly.get(payDetailId));
        }
        helper.update(payDetailDyObj);
    }

    /**
     * Resolves person ids to platform users through the hrpi person service, whose "data" result
     * maps person id to a map holding "user". Then, for each template row of the current user, it
     * sends one message per pay detail to that person's user. Each message carries the pay detail
     * id and uses the template's channel and scene.
     */
    private static void sendNoticeIfNotHandedByEmployeeHimself(Map<Long, Long> payDetailAndRelativePersonMap) {
        DynamicObject[] msgTmplInfoArr = getMsgTmplInfoArr();
        if(msgTmplInfoArr==null||msgTmplInfoArr.length==0){
            return;
        }
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(16);
        List<Long> pids = payDetailAndRelativePersonMap.values().stream().collect(Collectors.toList());
        idMaps.put("person", pids);
        Map<String, Map<Long,Map<String, Long>>> personBosUserMap = (Map<String, Map<Long,Map<String, Long>>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        Map<Long, Map<String, Long>> bosUserIdMap = personBosUserMap.get("data");
        Map<Long, Long> personIdsMapUserIds = new HashMap<>(16);
        if(bosUserIdMap==null){
            return;
        }
        bosUserIdMap.forEach((personId,userInfo)->{
            personIdsMapUserIds.put(personId,userInfo.get("user"));
        });
        for (DynamicObject msgTmplInfo : msgTmplInfoArr) {
            DynamicObject msgTmpl = msgTmplInfo.getDynamicObject("msgtpl");
            if(msgTmpl==null){
                return;
            }
            String channel = msgTmpl.getString("msgchannel");
            String scene = msgTmpl.getString("msgscene");
            //发送消息内容
            String msgContent = ResManager.loadKDString("您好，您的银行卡被发起变更。请知悉。",
                    "BankAccountModifyHelper_1",
                    "swc-hsas-business", new Object[0]);
            // One list is reused for every message and cleared after each send, so each message
            // carries exactly one receiver.
            List<Long> receviers = new ArrayList<>(1);
            for (Map.Entry<Long, Long> entry : payDetailAndRelativePersonMap.entrySet()) {
                receviers.add(personIdsMapUserIds.get(entry.getValue()));
                String msgTitle = ResManager.loadKDString("银行卡变更通知",
                        "BankAccountModifyHelper_0",
                        "swc-hsas-business", new Object[0]);
                MessageInfo msgInfo = initMessageInfo(scene, receviers, Collections.singletonList(channel),
                        entry.getKey(), msgTitle, msgContent, msgTitle);
                MessageCenterServiceHelper.sendMessage(msgInfo);
                receviers.clear();
            }
        }
    }

    /**
     * Template rows are kept per user: only rows created by the current user are read.
     */
    private static DynamicObject[] getMsgTmplInfoArr() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        return helper.query("msgtpl.msgchannel,msgtpl.msgscene,msgtpl.msgtemplate", new QFilter[]{filter});
    }

    /**
     * The channel list is joined with commas into the notify type; entity number and bizDataId tie
     * the message to one hsas_paydetail row.
     */
    private static MessageInfo initMessageInfo(String scene, List<Long> recievers, List<String> channels, Long bizDataId, String msgTitle, String msgContent, String msgTag) {
            MessageInfo msgInfo = new MessageInfo();
            msgInfo.setTitle(msgTitle);
            msgInfo.setContent(msgContent);
            msgInfo.setTag(msgTag);
            msgInfo.setUserIds(recievers);
            msgInfo.setType("message");
            msgInfo.setEntityNumber("hsas_paydetail");
            msgInfo.setBizDataId(bizDataId);
            msgInfo.setTplScene(scene);
            StringJoiner notifyType = new StringJoiner(",");
            for (String channel : channels) {
                notifyType.add(channel);
            }
            msgInfo.setNotifyType(notifyType.toString());
            return msgInfo;
    }

    /**
     * Keeps only those given pay details that meet every condition below, since the filter array
     * is combined with AND, and returns only their ids.
     */
    public static DynamicObject[] queryValidPkIdList(Set<Long> pkIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter pkIdlFilter = new QFilter("id", "in", pkIdList);
        QFilter payStateFilter = new QFilter("paystate", "=", "1");
        QFilter bankOfferFilter = new QFilter("bankofferstatus", "in", new String[]{"1", "4"});
        QFilter agencyPayStateFilter = new QFilter("agencypaystate", "=", "0");
        QFilter onHoldStatusFilter = new QFilter("onholdstatus", "in", new String[]{"1", " "});
        QFilter billNoFilter = new QFilter("acctmodifybill", "=", 0L);
        QFilter billStatusFilter = new QFilter("acctmodifybill.billstatus", "in", new String[]{"E", " "});
        // A pay detail passes if it has no linked bill (id 0) or its linked bill's status is "E"
        // or blank.
        QFilter billFilter = billNoFilter.or(billStatusFilter);
        QFilter isMustBankCardFilter = new QFilter("ismustbankcard", "=", "1");
        DynamicObject[] pkDyObjArr =
                helper.query("id", new QFilter[]{pkIdlFilter, payStateFilter, bankOfferFilter, agencyPayStateFilter,
                        onHoldStatusFilter, billFilter, isMustBankCardFilter});
        return pkDyObjArr;
    }

    /**
     * Counts the current user's template rows that actually reference a template; 0 when the user
     * has none.
     */
    public static int queryMsgTmplCount() {
        int msgTmplCount = 0;
        DynamicObject[] msgTmplInfoArr = getMsgTmplInfoArr();
        if(msgTmplInfoArr==null||msgTmplInfoArr.length==0){
            return msgTmplCount;
        }
        for (DynamicObject msgTmplInfo : msgTmplInfoArr) {
            DynamicObject msgTmpl = msgTmplInfo.getDynamicObject("msgtpl");
            if(msgTmpl!=null){
                msgTmplCount++;
            }
        }
        return msgTmplCount;
    }

    /**
     * Returns a single row's template id for the current user, even when several rows exist.
     */
    public static DynamicObject queryMsgTmpl() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        QFilter userFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        return helper.queryOne("msgtpl.id",userFilter.toArray());
    }



    /**
     * Removes every template row the current user created; does nothing when there are none.
     */
    public static void deleteNoticeMsgTmpl() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("creator", "=", currUserId);
        DynamicObject[] dynamicObjectArr = helper.query("id,msgtpl",new QFilter[]{userFilter});
        if(dynamicObjectArr!=null&&dynamicObjectArr.length>0){
            helper.delete(dynamicObjectArr);
        }
    }

    /**
     * Finds bills whose entry rows reference any of the pay details, as either modifypaydetail or
     * paydetail, and returns only their ids.
     */
    public static DynamicObjectCollection getBankAccountBillPkIdList(Set<Long> payDetailIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");
        QFilter payDetailFilter = new QFilter("entryentity.modifypaydetail", "in", payDetailIdSet)
                .or(new QFilter("entryentity.paydetail", "in", payDetailIdSet));
        return helper.queryColl("id", payDetailFilter.toArray(), null);
    }
}
