/*
 * Carries one pay detail through bank-card assignment. AssignBankCardHelper fills the fields batch
 * by batch from the detail, its salary file and its current pay setting, and the card choice is
 * written back to the detail from chosenPerBankCard. Only the pay detail is fixed at construction;
 * every other field starts unset.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

/**
 * 一条发放明细的配卡信息：发放明细，以及按规则配卡所需的发放设置分录、人员薪资档案、发放设置、
 * 发放账户配置、分录序号、人员可用的银行卡和人员范围信息，配卡结果为选中的银行卡
 */
public class AssignBankCardDTO {

    /**
     * The detail's id, paysettingentryid and salaryfilehis are what the helper reads to fill the
     * other fields.
     */
    private final DynamicObject payDetail;

    // 发放明细来源的发放设置分录
    private long paySettingEntryId;

    private DynamicObject salaryFile;

    private DynamicObject paySetting;

    /**
     * The pay account configuration (hsas_payaccountcfg) that the pay setting refers to; null when
     * there is no setting.
     */
    private DynamicObject payRule;

    // 发放设置分录的序号，从 1 起
    private Integer seq;

    /**
     * Empty rather than null once the helper has run, even for a person with no card or no salary
     * file.
     */
    private List<DynamicObject> perBankCardList;

    /**
     * Stays null when the detail has no salary file.
     */
    private PersonRangeDTO personRange;

    // 选中的银行卡，0 表示该明细不需要银行卡
    private Long chosenPerBankCard;

    /**
     * @param payDetail 发放明细
     */
    public AssignBankCardDTO(DynamicObject payDetail) {
        this.payDetail = payDetail;
    }

    public DynamicObject getPayDetail() {
        return payDetail;
    }

    public long getPaySettingEntryId() {
        return paySettingEntryId;
    }

    public void setPaySettingEntryId(long paySettingEntryId) {
        this.paySettingEntryId = paySettingEntryId;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public void setSalaryFile(DynamicObject salaryFile) {
        this.salaryFile = salaryFile;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    public DynamicObject getPayRule() {
        return payRule;
    }

    public void setPayRule(DynamicObject payRule) {
        this.payRule = payRule;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public List<DynamicObject> getPerBankCardList() {
        return perBankCardList;
    }

    public void setPerBankCardList(List<DynamicObject> perBankCardList) {
        this.perBankCardList = perBankCardList;
    }

    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public void setPersonRange(PersonRangeDTO personRange) {
        this.personRange = personRange;
    }

    public Long getChosenPerBankCard() {
        return chosenPerBankCard;
    }

    public void setChosenPerBankCard(Long chosenPerBankCard) {
        this.chosenPerBankCard = chosenPerBankCard;
    }
}
