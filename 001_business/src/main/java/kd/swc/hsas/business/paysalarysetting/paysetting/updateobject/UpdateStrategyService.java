/*
 * Applies one update mode to a pay setting and turns any failure into an error record.
 * updatePaySetting sends UPDATE_ONLY_BANK to updateBankCard and every other mode, including a null
 * one, to UpdateCoverStrategy. Both paths share the same rule matching and card filtering from
 * coverStrategy. Error records accumulate in this instance across calls until the caller reads
 * them.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.common.dto.PaySalaryDTO;

/**
 * 按更新方式更新发放设置，并收集失败记录。
 * <p>
 * 覆盖更新见 {@link UpdateCoverStrategy}。只更新银行卡时保留发放设置的分录，第 n 条分录对应人员适用
 * 规则的第 n 行：该行需要银行卡时，分录原来的银行卡仍符合规则就保留，否则换成唯一符合规则的银行卡；
 * 没有或多于一张符合的银行卡时更新失败。
 */
public class UpdateStrategyService {

    /**
     * One shared strategy instance; it keeps no state between calls.
     */
    private final UpdateCoverStrategy coverStrategy = new UpdateCoverStrategy();

    /**
     * Grows with each failed call on this instance and is never cleared here.
     */
    private final List<UpdateErrorResult> updateErrorResultList = new ArrayList<>(10);

    /**
     * 更新一个发放设置
     *
     * @param dto 发放设置更新
     * @return true 表示更新失败，该发放设置不应保存
     */
    public boolean updatePaySetting(UpdatePaySettingDTO dto) {
        UpdatePaySettingErrorEnum error = dto.getUpdateEnum() == UpdatePaySettingEnum.UPDATE_ONLY_BANK
            ? updateBankCard(dto) : coverStrategy.update(dto);
        if (error == null) {
            return false;
        }
        DynamicObject salaryFile = dto.getSalaryFile();
        // The error record identifies the file by its number and the person's name and number.
        UpdateErrorResult result = new UpdateErrorResult(salaryFile.getString("number"),
            salaryFile.getString("person.name"), salaryFile.getString("person.number"));
        result.setErrorReason(error.getDesc());
        result.setErrorEnum(error);
        updateErrorResultList.add(result);
        return true;
    }

    /**
     * Returns the live list, so later failures still appear in a list obtained earlier.
     */
    public List<UpdateErrorResult> getUpdateErrorResultList() {
        return updateErrorResultList;
    }

    private UpdatePaySettingErrorEnum updateBankCard(UpdatePaySettingDTO dto) {
        DynamicObject payRule = dto.getPayRule();
        if (payRule == null) {
            return UpdatePaySettingErrorEnum.NO_PAY_RULE;
        }
        // Uses the same rule selection as a cover update, so the nth entry is paired with the nth
        // rule row.
        List<PaySalaryDTO> rules = coverStrategy.matchRule(payRule, dto.getPersonRange());
        DynamicObjectCollection entries = dto.getPaySetting().getDynamicObjectCollection("entryentity");
        // Pairing is by position and stops at the shorter list. Entries beyond the rule rows keep
        // their card, and rows without an entry are ignored.
        for (int i = 0; i < entries.size() && i < rules.size(); i++) {
            PaySalaryDTO rule = rules.get(i);
            if (!coverStrategy.needBankCard(rule)) {
                continue;
            }
            DynamicObject entry = entries.get(i);
            Set<Long> cards = coverStrategy.matchPerBankCard(rule, dto.getPerBankCardList());
            // Reads 0 when the entry has no card, which never equals a matched sourcevid.
            long currentCard = entry.getLong("perbankcard.id");
            // A current card that still matches is kept even when several cards match, so
            // MULTI_BANK_CARD only arises when the card has to be replaced.
            if (cards.contains(currentCard)) {
                continue;
            }
            // Entries changed in earlier iterations stay changed when a later entry fails.
            if (cards.size() != 1) {
                return cards.isEmpty() ? UpdatePaySettingErrorEnum.NO_BANK_CARD : UpdatePaySettingErrorEnum.MULTI_BANK_CARD;
            }
            entry.set("perbankcard", cards.iterator().next());
        }
        return null;
    }
}
