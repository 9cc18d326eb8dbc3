/*
 * Runs the end-of-transaction steps for personal bank card edit bills. It sets bill statuses,
 * abandons running workflows on discard and, on approval, sends each bill's first entry to the HR
 * bank card service as an add or a modify. Bills are grouped by bank card id, so validation and
 * service errors are written back as a fail message on every bill for that card. Approval and
 * rejection statuses stay on the in-memory bills until they are saved after the card update, so
 * fail messages from that update are saved with them. When the update-setting switch is on, people
 * whose bills have no fail message then get their pay settings resynchronized under a distributed
 * lock with the same key prefix as the card update.
 */
package kd.swc.hsas.opplugin.web.personalbankcardeditbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.modifybankaccount.helper.PerBankCardEditBillHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.opplugin.validator.personalbankcardeditbill.PersonalBankCardEditBillValidator;
import kd.swc.hsbp.business.perbankcard.PerBankCardVerifyHelper;
import kd.swc.hsbp.business.perbankcard.PerBankcardServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.PerBankCardVO;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class PersonalBankCardEditBillOp extends SWCDataBaseOp {

    private static Log LOGGER = LogFactory.getLog(PersonalBankCardEditBillOp.class);

    /**
     * Operation keys that change bill status. "discard" is not in the set, so it only reaches the
     * workflow step. "submit" is kept out of the save after the card update because
     * updateBillStatus saves it separately.
     */
    private static Set<String> OPERATION_KEY_SET = new HashSet<>(3);

    static {
        OPERATION_KEY_SET.add("submit");
        OPERATION_KEY_SET.add("wfauditpass");
        OPERATION_KEY_SET.add("wfauditnotpass");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields the later steps read or write: status, fail message, the first entry's
        // card and edited values, person and employee ids, and the edit type that chooses between
        // add and modify.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("failmsg");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.perbankcard");
        e.getFieldKeys().add("entryentity.perbankcard.boid");
        e.getFieldKeys().add("entryentity.perbankcard.number");
        e.getFieldKeys().add("entryentity.modifycardpurposemul");
        e.getFieldKeys().add("entryentity.modifycardpurposemul.fbasedataid_id");// 银行卡用途
        e.getFieldKeys().add("entryentity.modifybank");// 银行
        e.getFieldKeys().add("entryentity.modifybank.id");// 银行id
        e.getFieldKeys().add("entryentity.modifyreltype");//银行卡类型-账户关系类别
        e.getFieldKeys().add("entryentity.modifyreltype.id");
        e.getFieldKeys().add("entryentity.modifybankaccount");//银行卡号
        e.getFieldKeys().add("entryentity.description");//描述
        e.getFieldKeys().add("entryentity.modifyreceivername");//账户名称
        e.getFieldKeys().add("person.id");
        e.getFieldKeys().add("employee.id");

        e.getFieldKeys().add("edittype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new PersonalBankCardEditBillValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // The order matters. Status is set first, then the card update may write fail messages,
        // and only after that are approved or rejected bills saved, so both changes are stored
        // together. The pay setting step runs last because it reads those fail messages.
        updateBillStatus(operationKey, dataEntities);
        handleWorkFlow(operationKey, dataEntities);
        modifyBankCard(operationKey, dataEntities);
        // 审批通过/驳回后保存单据
        if(OPERATION_KEY_SET.contains(operationKey) && !"submit".equals(operationKey)){
            PerBankCardEditBillHelper.savePersonalBankCardEditBill(dataEntities);
        }
        // 开启后同步更新发薪设置
        if(PerBankcardServiceHelper.getUpdateSettingStatus()){
            updatePaySetting(operationKey, dataEntities);
        }
    }

    /**
     * For submit, the bills are reloaded by id and saved right away with status D and a
     * modification time. For approval or rejection, C or E is set only on the passed bills, which
     * endOperationTransaction saves later.
     */
    private void updateBillStatus(String operationKey, DynamicObject[] dataEntities){
        if (OPERATION_KEY_SET.contains(operationKey)) {
            if("submit".equals(operationKey)){
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
                // distinct() keeps one id per bill, so a bill passed twice is queried only once.
                DynamicObject[] bills = helper.query(
                        Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).distinct().toArray());
                for (DynamicObject bill : bills) {
                    bill.set("billstatus", "D");
                    bill.set("modifytime", new Date());
                }
                PerBankCardEditBillHelper.savePersonalBankCardEditBill(bills);
            }else{
                for (DynamicObject bill : dataEntities) {
                    if("wfauditpass".equals(operationKey)){
                        bill.set("billstatus", "C");
                    }else{
                        bill.set("billstatus", "E");
                    }
                }
            }
        }
    }

    /**
     * On discard, any workflow still running for a bill (keyed by the bill id as a string) is
     * abandoned in its own new transaction. A failure rolls that transaction back and is rethrown,
     * which stops the remaining steps.
     */
    private void handleWorkFlow(String operationKey, DynamicObject[] dataEntities){
        if ("discard".equals(operationKey)) {
            TXHandle txHandle = TX.requiresNew();
            try {
                for (DynamicObject data : dataEntities) {
                    String businessKey = data.getString("id");
                    if (WorkflowServiceHelper.inProcess(businessKey)) {
                        WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    }
                }
            }catch (Exception exception){
                LOGGER.error("abandon workflow error:", exception);
                txHandle.markRollback();
                throw exception;
            }finally {
                txHandle.close();
            }
        }
    }

    /**
     * Runs only on approval. Each bill's first entry becomes one VO: edittype "0" puts it in the
     * add list, any other value in the modify list. The bill is also filed under its card id in
     * bankCardBillMap so that results can be mapped back to it.
     */
    private void modifyBankCard(String operationKey, DynamicObject[] dataEntities) {
        if (!"wfauditpass".equals(operationKey)) {
            return;
        }
        // Attachments are read in a separate new transaction. An error is logged, rolled back and
        // rethrown before any card is touched.
        TXHandle txHandle = TX.requiresNew();
        Map<Long, List<Map<String, Object>>> attachmentIdListMap = new HashMap<>(dataEntities.length);
        try {
            for (DynamicObject data : dataEntities) {
                Long id = data.getLong("id");
                attachmentIdListMap.put(id, getAttachmentList(id));
            }
        }catch (Exception exception){
            LOGGER.error("saveAttachment error:", exception);
            txHandle.markRollback();
            throw exception;
        }finally {
            txHandle.close();
        }

        List<PerBankCardVO> addBankCardList = new ArrayList<>(dataEntities.length);
        List<PerBankCardVO> modifyBankCardList = new ArrayList<>(dataEntities.length);
        Map<Long, List<DynamicObject>> bankCardBillMap = new HashMap<>(16);
        Map<String, Object> bankcardParam = new HashMap<>(16);
        bankcardParam.put("ishasright", "true");
        String personId = "";

        // One new id is generated per bill and picked by the bill's index, but only add bills use
        // it. For example, with edit types "0", "1", "0", bills 0 and 2 take ids [0] and [2], bill
        // 1 uses its card's boid, and id [1] goes unused.
        long[] perBankCards = ORM.create().genLongIds("hrpi_perbankcard", dataEntities.length);
        for (int index = 0; index < dataEntities.length; index++) {
            DynamicObject data = dataEntities[index];
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            // Bills without entries get no VO and no map entry, so no fail message can reach them.
            if (CollectionUtils.isEmpty(entrys)) {
                continue;
            }
            String editType = data.getString("edittype");
            DynamicObject entry = entrys.get(0);
            DynamicObject perBankCard = entry.getDynamicObject("perbankcard");
            long bankCardId;
            PerBankCardVO perBankCardVO = new PerBankCardVO();
            if("0".equals(editType)){
                bankCardId = perBankCards[index];
                addBankCardList.add(perBankCardVO);
            }else{
                // A modify is keyed by the existing card's boid, so several bills editing the same
                // card share one list in bankCardBillMap and all receive that card's messages.
                bankCardId = perBankCard.getLong("boid");
                perBankCardVO.setNumber(perBankCard.getString("number"));
                modifyBankCardList.add(perBankCardVO);
            }
            List<DynamicObject> billList = bankCardBillMap.getOrDefault(bankCardId, new ArrayList<>());
            billList.add(data);
            bankCardBillMap.put(bankCardId, billList);
            perBankCardVO.setId(bankCardId);//银行卡id
            perBankCardVO.setBankCardNum(entry.getString("modifybankaccount"));//银行卡号
            perBankCardVO.setUserName(entry.getString("modifyreceivername"));//账户名称
            perBankCardVO.setBankDepositId(entry.getLong("modifybank.id"));//开户行
            List<Long> cardPurposeList = entry.getDynamicObjectCollection("modifycardpurposemul")
                    .stream().map(c -> c.getLong("fbasedataid_id")).collect(Collectors.toList());
            perBankCardVO.setCardPurposeIds(cardPurposeList);//银行卡用途
            perBankCardVO.setAccountRelationId(entry.getLong("modifyreltype.id"));//账户关系类别
            perBankCardVO.setDescription(entry.getString("description"));//描述
            perBankCardVO.setPersonId(data.getLong("person.id"));
            perBankCardVO.setEmployeeId(data.getLong("employee.id"));
            perBankCardVO.setAttachmentDatas(attachmentIdListMap.get(data.getLong("id")));
            // Overwritten for each bill, so the lock below is keyed by the person of the last bill
            // that has entries.
            personId = data.getString("person.id");
        }

        // Uses the same key prefix as updatePaySetting, so a card update and a pay setting update
        // for one person wait on the same distributed lock.
        String lockKey = "_updatePerBankCard_" + personId;
        DLock lock = DLock.create(lockKey);
        try {
            // If the lock is not acquired within 5000 ms nothing is saved and every bill gets a
            // fail message.
            if (lock.tryLock(5000)) {
                if(!CollectionUtils.isEmpty(addBankCardList)){
                    PerBankCardVerifyHelper.saveValidate(addBankCardList);
                    // After validation, each VO's error message is read here. Failing VOs mark
                    // their bills, and only the remaining VOs are returned as maps for the service
                    // call.
                    List<Map<String, Object>> addMapList = setBillFailMsg(addBankCardList, bankCardBillMap);
                    if (!addMapList.isEmpty()) {
                        bankcardParam.put("dataList", addMapList);
                        Map<String, Object> result = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("hrpi",
                                "IHRPIPerBankCardService",
                                "addPerBankCardResult", new Object[]{bankcardParam});
                        setBillFailMsg(result, bankCardBillMap);
                    }
                }
                if(!CollectionUtils.isEmpty(modifyBankCardList)) {
                    PerBankCardVerifyHelper.changeValidate(modifyBankCardList);
                    List<Map<String, Object>> modifyMapList = setBillFailMsg(modifyBankCardList, bankCardBillMap);
                    if (!modifyMapList.isEmpty()) {
                        // The same parameter map is reused, so this dataList replaces the add list
                        // sent earlier.
                        bankcardParam.put("dataList", modifyMapList);
                        Map<String, Object> result = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("hrpi",
                                "IHRPIPerBankCardService",
                                "modifyPerBankCardResult", new Object[]{bankcardParam});
                        setBillFailMsg(result, bankCardBillMap);
                    }
                }
            } else {
                setBillFailMsg(ResManager.loadKDString("银行卡正在被其他操作更新，请稍后重试。",
                        "PersonalBankCardEditBillOp_1", "swc-hsas-opplugin"), bankCardBillMap);
            }
        } catch (Exception e) {
            // 错误信息最多保留100个字符
            String message = e.getMessage();
            // For example, a 150-character message keeps its first 100 characters. A null message
            // passes through unchanged.
            if (message != null && message.length() > 100) {
                message = message.substring(0, 100);
            }
            // Any exception, including one raised after the add call returned, marks every bill in
            // the map with the same message.
            setBillFailMsg(message, bankCardBillMap);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Returns an empty list when the lookup yields null or nothing, so each VO always carries a
     * list.
     */
    private List<Map<String, Object>> getAttachmentList(Long pkId) {
        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments("hsas_perbceditbill", pkId, "attachmentpanel");
        if (CollectionUtils.isEmpty(attachmentData)) {
            return new ArrayList(0);
        }
        return attachmentData;
    }

    /**
     * Writes the formatted fail message to every bill filed under a VO that has an error message,
     * and collects the maps of the VOs without one. If every VO failed, the returned list is empty
     * and the service call is skipped.
     */
    private List<Map<String, Object>> setBillFailMsg(List<PerBankCardVO> bankCardList,
                                                     Map<Long, List<DynamicObject>> bankCardBillMap){
        List<Map<String, Object>> dataMap = new ArrayList<>(10);
        for (PerBankCardVO perBankCard : bankCardList) {
            String errorMsg = perBankCard.getErrorMsg();
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                List<DynamicObject> billList = bankCardBillMap.get(perBankCard.getId());
                for (DynamicObject bill : billList) {
                    String failMsg = String.format(ResManager
                            .loadKDString("更新银行卡失败: %s", "PersonalBankCardEditBillOp_0",
                                    "swc-hsas-opplugin"), errorMsg);
                    bill.set("failmsg", failMsg);
                }
            }else{
                dataMap.add(perBankCard.toMap());
            }
        }
        return dataMap;
    }

    /**
     * Marks every bill in the map with the same fail message, whatever its card. It is used for a
     * lock timeout, an exception and a failed service call.
     */
    private void setBillFailMsg(String errorMsg,
                                Map<Long, List<DynamicObject>> bankCardBillMap){
        for (List<DynamicObject> billList : bankCardBillMap.values()) {
            for (DynamicObject bill : billList) {
                String failMsg = String.format(ResManager
                        .loadKDString("更新银行卡失败: %s", "PersonalBankCardEditBillOp_0",
                                "swc-hsas-opplugin"), errorMsg);
                bill.set("failmsg", failMsg);
            }
        }
    }

    private void setBillFailMsg(Map<String, Object> result,
                                Map<Long, List<DynamicObject>> bankCardBillMap){
        // A missing "success" key counts as false, and then every bill in the map gets a fail
        // message; the "data" entry is expected to be an OperationResult.
        if ((Boolean) result.getOrDefault("success", false)) {
            OperationResult operationResult = (OperationResult) result.get("data");
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> infoList = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo operateInfo : infoList) {
                    // The lookup matches only when the reported primary key equals a Long card id
                    // in the map. Unmatched keys are ignored, and a later message for the same key
                    // overwrites an earlier one.
                    List<DynamicObject> billList = bankCardBillMap.get(operateInfo.getPkValue());
                    if(billList != null) {
                        billList.forEach(bill -> {
                            String errorCode = String.format(
                                    ResManager.loadKDString("更新银行卡失败: %s", "PersonalBankCardEditBillOp_0",
                                            "swc-hsas-opplugin"), operateInfo.getMessage());
                            bill.set("failmsg", errorCode);
                        });
                    }
                }
            }
        } else {
            // The result cannot be tied to a card here, so every bill gets the generic service
            // failure message.
            setBillFailMsg(ResManager.loadKDString("银行卡服务调用失败。",
                    "PersonalBankCardEditBillOp_2", "swc-hsas-opplugin"), bankCardBillMap);
        }
    }

    // 更新薪酬个人银行卡设置
    private void updatePaySetting(String operationKey, DynamicObject[] dataEntities) {
        // Runs only on approval and after the card update, so bills that got a fail message there
        // are left out of the sync.
        if (!"wfauditpass".equals(operationKey)) {
            return;
        }
        UpdatePaySettingService updatePaySettingService = new UpdatePaySettingService();
        List<Long> personIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            if(SWCStringUtils.isEmpty(data.getString("failmsg"))){
                Long personId = data.getLong("person.id");
                personIds.add(personId);
            }
        }
        if (personIds.isEmpty()) {
            return;
        }
        // Only the first qualifying person forms the key. For example, persons 1001 and 1002 lock
        // "_updatePerBankCard_1001".
        String lockKey = "_updatePerBankCard_" + personIds.get(0);
        DLock lock = DLock.create(lockKey);
        try {
            // If the lock is not obtained within 5000 ms, the sync is skipped with no message. An
            // exception is only logged, so the bills are left unchanged.
            if (lock.tryLock(5000)) {
                updatePaySettingService.synUpdatePaySetting(personIds, false, true);
            }
        }catch (Exception e){
            LOGGER.info("_updatePerBankCard_error :" + e.getMessage());
        }finally {
            lock.unlock();
        }

    }
}
