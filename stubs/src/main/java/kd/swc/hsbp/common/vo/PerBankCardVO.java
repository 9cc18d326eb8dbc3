// Replacement of the shared payroll base library's personal bank card value object.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 要新增或修改的一张个人银行卡，及其校验的错误信息。
 */
public class PerBankCardVO {

    private Long id;

    private String number;

    private String bankCardNum;

    private String userName;

    private Long bankDepositId;

    private List<Long> cardPurposeIds = new ArrayList<>();

    private Long accountRelationId;

    private String description;

    private Long personId;

    private Long employeeId;

    private List<Map<String, Object>> attachmentDatas = new ArrayList<>();

    /** 校验不通过时的错误信息，通过时为空 */
    private String errorMsg;

    /**
     * 交给人员银行卡服务的数据，键为人员银行卡（hrpi_perbankcard）的字段名。
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("id", id);
        map.put("number", number);
        map.put("bankcardnum", bankCardNum);
        map.put("username", userName);
        map.put("bankdeposit", bankDepositId);
        map.put("cardpurpose", cardPurposeIds);
        map.put("accountrelation", accountRelationId);
        map.put("description", description);
        map.put("person", personId);
        map.put("employee", employeeId);
        map.put("attachments", attachmentDatas);
        return map;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBankCardNum() {
        return bankCardNum;
    }

    public void setBankCardNum(String bankCardNum) {
        this.bankCardNum = bankCardNum;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getBankDepositId() {
        return bankDepositId;
    }

    public void setBankDepositId(Long bankDepositId) {
        this.bankDepositId = bankDepositId;
    }

    public void setCardPurposeIds(List<Long> cardPurposeIds) {
        this.cardPurposeIds = cardPurposeIds;
    }

    public void setAccountRelationId(Long accountRelationId) {
        this.accountRelationId = accountRelationId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setAttachmentDatas(List<Map<String, Object>> attachmentDatas) {
        this.attachmentDatas = attachmentDatas;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
