package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;

class UpdateStrategyServiceTest {

    // 需要银行卡的付款类别（银行代发）
    private static final long BANK_CATEGORY = 1010L;

    private static final long CASH_CATEGORY = 2000L;

    @Test
    void coverRebuildsEntriesFromTheRuleForPaidItemsWithTheOnlyMatchingCard() {
        DynamicObject payRule = payRule();
        addRuleRow(payRule, "1", 11L, 3L, BANK_CATEGORY, 7L);
        addRuleRow(payRule, "1", 12L, 3L, BANK_CATEGORY, 7L);
        addRuleRow(payRule, "0", 0L, 0L, CASH_CATEGORY, 0L);
        DynamicObject paySetting = obj("hsas_paysetting");
        paySetting.getDynamicObjectCollection("entryentity").addNew().set("salaryitemmark", "2");
        UpdatePaySettingDTO dto = dto(paySetting, UpdatePaySettingEnum.UPDATE_COVER, payRule,
            Arrays.asList(card(501L, 7L), card(502L, 8L)));

        UpdateStrategyService service = new UpdateStrategyService();
        assertFalse(service.updatePaySetting(dto));

        DynamicObjectCollection entries = paySetting.getDynamicObjectCollection("entryentity");
        // 项目 12 档案不发放，该行略过；旧分录被替换
        assertEquals(2, entries.size());
        assertEquals(11L, entries.get(0).getLong("salaryitem.id"));
        assertEquals(501L, entries.get(0).getLong("perbankcard.id"));
        assertEquals(3L, entries.get(0).getLong("currency.id"));
        // 没有指定币别的行按档案的计算币别发放，不需要银行卡
        assertEquals("0", entries.get(1).getString("salaryitemmark"));
        assertEquals(99L, entries.get(1).getLong("currency.id"));
        assertEquals(0L, entries.get(1).getLong("perbankcard.id"));
        assertEquals(900L, paySetting.getLong("payrule.id"));
        assertTrue(service.getUpdateErrorResultList().isEmpty());
    }

    @Test
    void ambiguousOrMissingCardsAndMissingRuleFailTheUpdate() {
        DynamicObject payRule = payRule();
        addRuleRow(payRule, "0", 0L, 3L, BANK_CATEGORY, 0L);
        UpdateStrategyService service = new UpdateStrategyService();

        assertTrue(service.updatePaySetting(dto(obj("hsas_paysetting"), UpdatePaySettingEnum.UPDATE_COVER, payRule,
            Arrays.asList(card(501L, 7L), card(502L, 8L)))));
        assertTrue(service.updatePaySetting(dto(obj("hsas_paysetting"), UpdatePaySettingEnum.UPDATE_COVER, payRule,
            Collections.<DynamicObject>emptyList())));
        assertTrue(service.updatePaySetting(dto(obj("hsas_paysetting"), UpdatePaySettingEnum.UPDATE_ONLY_BANK, null,
            Collections.<DynamicObject>emptyList())));

        assertEquals(Arrays.asList(UpdatePaySettingErrorEnum.MULTI_BANK_CARD, UpdatePaySettingErrorEnum.NO_BANK_CARD,
            UpdatePaySettingErrorEnum.NO_PAY_RULE), Arrays.asList(service.getUpdateErrorResultList().get(0).getErrorEnum(),
                service.getUpdateErrorResultList().get(1).getErrorEnum(), service.getUpdateErrorResultList().get(2).getErrorEnum()));
        assertEquals("SF001", service.getUpdateErrorResultList().get(0).getNumber());
    }

    @Test
    void onlyBankKeepsManualEntriesAndReplacesACardThatNoLongerMatches() {
        DynamicObject payRule = payRule();
        addRuleRow(payRule, "0", 0L, 3L, BANK_CATEGORY, 7L);
        addRuleRow(payRule, "0", 0L, 3L, BANK_CATEGORY, 8L);
        DynamicObject paySetting = obj("hsas_paysetting");
        DynamicObjectCollection entries = paySetting.getDynamicObjectCollection("entryentity");
        entries.addNew().set("perbankcard", 999L);
        entries.addNew().set("perbankcard", 502L);
        entries.get(0).set("payamount", new BigDecimal("100"));

        assertFalse(new UpdateStrategyService().updatePaySetting(dto(paySetting, UpdatePaySettingEnum.UPDATE_ONLY_BANK,
            payRule, Arrays.asList(card(501L, 7L), card(502L, 8L)))));

        assertEquals(2, entries.size());
        assertEquals(501L, entries.get(0).getLong("perbankcard.id"));
        assertEquals(new BigDecimal("100"), entries.get(0).getBigDecimal("payamount"));
        assertEquals(502L, entries.get(1).getLong("perbankcard.id"));
    }

    private static UpdatePaySettingDTO dto(DynamicObject paySetting, UpdatePaySettingEnum updateEnum,
            DynamicObject payRule, List<DynamicObject> cards) {
        DynamicObject salaryFile = obj("hsas_salaryfile");
        salaryFile.set("number", "SF001");
        DynamicObject calCurrency = obj("bd_currency");
        calCurrency.set("id", 99L);
        UpdatePaySettingDTO dto = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySetting, updateEnum, payRule,
            cards, calCurrency);
        dto.setSalaryItem(new HashSet<>(Collections.singletonList(11L)));
        return dto;
    }

    private static DynamicObject payRule() {
        DynamicObject payRule = obj("hsas_payaccountcfg");
        payRule.set("id", 900L);
        return payRule;
    }

    private static void addRuleRow(DynamicObject payRule, String itemMark, long itemId, long currencyId,
            long payCategoryId, long bankPurposeId) {
        DynamicObject row = payRule.getDynamicObjectCollection("opentryentity").addNew();
        row.set("opsalaryitem", itemMark);
        if (itemId != 0L) {
            row.set("opsalaryitemdata", itemId);
        }
        row.set("oppaycurrency", currencyId == 0L ? "0" : "1");
        if (currencyId != 0L) {
            row.set("oppaycurrencydata", currencyId);
        }
        DynamicObject payType = obj("hsbs_paytype");
        payType.set("paycategory", payCategoryId);
        row.set("oppaytype", payType);
        row.set("opbankpurpose", bankPurposeId == 0L ? "0" : "1");
        if (bankPurposeId != 0L) {
            row.set("opbankpurposedata", bankPurposeId);
        }
        row.set("oppayrollacrelation", "0");
    }

    private static DynamicObject card(long sourceVid, long purposeId) {
        DynamicObject card = obj("hrpi_perbankcard");
        card.set("sourcevid", sourceVid);
        card.getDynamicObjectCollection("cardpurpose").addNew().set("fbasedataid_id", purposeId);
        return card;
    }

    private static DynamicObject obj(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
