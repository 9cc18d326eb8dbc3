/*
 * Carries what one pay setting update needs between the steps that build and apply it. Seven
 * fields are fixed at construction. Person range and salary items are set later and stay null
 * until then. The class stores the passed references as they are and performs no checks.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

/**
 * 一个人员薪资档案的发放设置更新：档案、要更新的发放设置、更新方式，以及更新所依据的发放账户配置、
 * 人员的银行卡、档案的计算币别、人员范围信息和档案可发放的薪酬项目
 */
public class UpdatePaySettingDTO {

    // 是否新建的发放设置
    private final Boolean isNew;

    private final DynamicObject salaryFile;

    private final DynamicObject paySetting;

    /**
     * The update mode, chosen from UpdatePaySettingEnum by whoever builds this object.
     */
    private final UpdatePaySettingEnum updateEnum;

    // 发放账户配置，没有适用的配置时为 null
    private final DynamicObject payRule;

    // 人员当前的银行卡
    private final List<DynamicObject> perBankCardList;

    // 档案的计算币别
    private final DynamicObject calCurrency;

    /**
     * Filled in after construction through setPersonRange; null until then.
     */
    private PersonRangeDTO personRange;

    // 档案可发放的薪酬项目ID，为 null 时不限制
    private Set<Long> salaryItem;

    public UpdatePaySettingDTO(Boolean isNew, DynamicObject salaryFile, DynamicObject paySetting,
            UpdatePaySettingEnum updateEnum, DynamicObject payRule, List<DynamicObject> perBankCardList,
            DynamicObject calCurrency) {
        this.isNew = isNew;
        this.salaryFile = salaryFile;
        this.paySetting = paySetting;
        this.updateEnum = updateEnum;
        this.payRule = payRule;
        this.perBankCardList = perBankCardList;
        this.calCurrency = calCurrency;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public UpdatePaySettingEnum getUpdateEnum() {
        return updateEnum;
    }

    public DynamicObject getPayRule() {
        return payRule;
    }

    public List<DynamicObject> getPerBankCardList() {
        return perBankCardList;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public void setPersonRange(PersonRangeDTO personRange) {
        this.personRange = personRange;
    }

    /**
     * Returns the stored set itself, so changes made through it reach this object.
     */
    public Set<Long> getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(Set<Long> salaryItem) {
        this.salaryItem = salaryItem;
    }
}
