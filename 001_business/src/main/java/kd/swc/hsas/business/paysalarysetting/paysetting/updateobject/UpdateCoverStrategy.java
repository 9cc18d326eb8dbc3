/*
 * Rebuilds a pay setting's entries from the payment account configuration. matchRule picks the
 * rule rows for the person. update walks those rows, skipping rows whose salary item the file does
 * not pay out, and adds one entry per remaining row. For rows whose payment category needs a bank
 * card, matchPerBankCard filters the person's cards and exactly one must remain. matchRule,
 * needBankCard and matchPerBankCard are public so UpdateStrategyService can reuse them for the
 * bank-card-only update.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;

/**
 * 覆盖更新：按发放账户配置重建发放设置的全部分录。
 * <p>
 * 先按人员范围信息找第一个满足条件的特殊规则，没有时用默认规则；规则的每一行成为发放设置的一条分录
 * （指定了薪酬项目而档案不发放该项目的行略过）。发放方式的付款类别需要银行卡时，按规则的银行卡用途和
 * 账户关系类别在人员的银行卡中匹配，恰好一张时选用；没有或多于一张时更新失败。
 */
public class UpdateCoverStrategy {

    private static final Log logger = LogFactory.getLog(UpdateCoverStrategy.class);

    // 指定了基础资料的标记
    private static final String MARK_SPECIFIED = "1";

    /**
     * 覆盖更新一个发放设置
     *
     * @param dto 发放设置更新
     * @return 失败原因；成功时为 null
     */
    public UpdatePaySettingErrorEnum update(UpdatePaySettingDTO dto) {
        // A missing rule returns before the entries are cleared, so the pay setting is left
        // untouched.
        DynamicObject payRule = dto.getPayRule();
        if (payRule == null) {
            return UpdatePaySettingErrorEnum.NO_PAY_RULE;
        }
        DynamicObject paySetting = dto.getPaySetting();
        DynamicObjectCollection entries = paySetting.getDynamicObjectCollection("entryentity");
        // The entries are cleared before any bank card is checked. A later NO_BANK_CARD or
        // MULTI_BANK_CARD return therefore leaves the entries partly rebuilt, and the caller must
        // not save the pay setting on a non-null result.
        entries.clear();
        // seq only advances when an entry is added. If the second of three rows is skipped, the
        // entries get seq 1 and 2 with no gap.
        int seq = 1;
        for (PaySalaryDTO rule : matchRule(payRule, dto.getPersonRange())) {
            if (!isPayoutItem(rule, dto.getSalaryItem())) {
                continue;
            }
            long perBankCardId = 0L;
            if (needBankCard(rule)) {
                Set<Long> cards = matchPerBankCard(rule, dto.getPerBankCardList());
                // One matching card is chosen. Zero matches give NO_BANK_CARD and two or more give
                // MULTI_BANK_CARD, and the whole update stops at the first such row.
                if (cards.size() != 1) {
                    return cards.isEmpty() ? UpdatePaySettingErrorEnum.NO_BANK_CARD
                        : UpdatePaySettingErrorEnum.MULTI_BANK_CARD;
                }
                perBankCardId = cards.iterator().next();
            }
            DynamicObject entry = entries.addNew();
            entry.set("seq", seq++);
            fillEntry(entry, rule, dto.getCalCurrency(), perBankCardId);
        }
        // payrule and the manual-modify flag are written only when every row succeeded.
        paySetting.set("payrule", payRule.getLong("id"));
        // 覆盖后的发放设置与规则一致，不再算手工修改
        paySetting.set("ismanuallymodify", Boolean.FALSE);
        return null;
    }

    /**
     * 人员适用的规则行：第一个满足条件的特殊规则，没有时为默认规则
     *
     * @param payRule 发放账户配置
     * @param personRange 人员范围信息，为 null 时只用默认规则
     * @return 规则行
     */
    public List<PaySalaryDTO> matchRule(DynamicObject payRule, PersonRangeDTO personRange) {
        // Without person range data the special rules are not evaluated at all.
        if (personRange != null) {
            GeneralFilterCompareService service = new GeneralFilterCompareService();
            // Special rules are tried in collection order and the first whose rulecontent matches
            // wins. Reordering the special entries can change which rows a person gets.
            for (DynamicObject special : payRule.getDynamicObjectCollection("specialentryentity")) {
                if (service.isMatch(special.getString("rulecontent"), personRange.getDtoNameLangMap())) {
                    return PaySalarySettingHelper.createSpecialRuleData(special.getDynamicObjectCollection("subentryentity"));
                }
            }
        }
        return PaySalarySettingHelper.createDefaultRuleData(payRule.getDynamicObjectCollection("opentryentity"));
    }

    /**
     * 规则行的付款类别是否需要银行卡
     */
    public boolean needBankCard(PaySalaryDTO rule) {
        return PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(rule.getPayCategoryId());
    }

    /**
     * 符合规则行的银行卡：银行卡用途包含规则的用途、账户关系类别等于规则的类别（规则为 0 时不限制）
     *
     * @param rule 规则行
     * @param perBankCardList 人员的银行卡
     * @return 符合的银行卡（sourcevid）
     */
    public Set<Long> matchPerBankCard(PaySalaryDTO rule, List<DynamicObject> perBankCardList) {
        // No cards gives an empty set, which update turns into NO_BANK_CARD.
        if (perBankCardList == null || perBankCardList.isEmpty()) {
            return Collections.emptySet();
        }
        // A null purpose or relation on the rule becomes 0, which disables that check below.
        long bankPurposeId = rule.getBankPurposeId() == null ? 0L : rule.getBankPurposeId();
        long relationId = rule.getPayrollacRelationId() == null ? 0L : rule.getPayrollacRelationId();
        return perBankCardList.stream().filter(card -> {
            Set<Long> purposeIds = card.getDynamicObjectCollection("cardpurpose").stream()
                .map(purpose -> purpose.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // Example: with a rule purpose of 5 and relation 0, a card whose purposes are {5, 7}
            // matches whatever its account relation. A card with purposes {7} does not match.
            return (bankPurposeId == 0L || purposeIds.contains(bankPurposeId))
                && (relationId == 0L || card.getLong("accountrelation.id") == relationId);
        }).map(card -> card.getLong("sourcevid")).collect(Collectors.toSet());
    }

    /**
     * 指定了薪酬项目的规则行只用于档案发放的项目；"全部""其他"的行总是适用
     */
    private boolean isPayoutItem(PaySalaryDTO rule, Set<Long> salaryItems) {
        // Rows for "all" or "other" items, and any row when the file's salary item set is null,
        // always apply.
        if (!MARK_SPECIFIED.equals(rule.getSalaryItem()) || salaryItems == null) {
            return true;
        }
        boolean payout = salaryItems.contains(rule.getSalaryItemId());
        if (!payout) {
            logger.info("salary item {} is not paid by the salary file, rule row skipped", rule.getSalaryItemId());
        }
        return payout;
    }

    private void fillEntry(DynamicObject entry, PaySalaryDTO rule, DynamicObject calCurrency, long perBankCardId) {
        String salaryItemMark = rule.getSalaryItem();
        entry.set("salaryitemmark", salaryItemMark);
        // A specified item stores both the item ID and its name. Other marks store only display
        // text derived from the mark.
        if (MARK_SPECIFIED.equals(salaryItemMark)) {
            entry.set("salaryitem", rule.getSalaryItemId());
            entry.set("salaryitemshow", rule.getSalaryName());
        } else {
            entry.set("salaryitemshow", PaySalarySettingHelper.getSalaryItem(salaryItemMark));
        }
        // 规则没有指定币别时按档案的计算币别发放
        Long currencyId = rule.getPayCurrencyId();
        // Example: a rule currency of null or 0 with a file currency of 12 writes 12. If both are
        // missing, the currency field is not set.
        if ((currencyId == null || currencyId == 0L) && calCurrency != null) {
            currencyId = calCurrency.getLong("id");
        }
        if (currencyId != null && currencyId != 0L) {
            entry.set("currency", currencyId);
        }
        entry.set("paymentway", rule.getPaymentWay());
        entry.set("payrate", rule.getPayScale());
        entry.set("payamount", rule.getPayAmount());
        entry.set("paysubject", rule.getPaySubjectId());
        entry.set("paytype", rule.getPayType());
        // 0 means the row needed no card, so perbankcard keeps the new entry's default.
        if (perBankCardId != 0L) {
            entry.set("perbankcard", perBankCardId);
        }
    }
}
