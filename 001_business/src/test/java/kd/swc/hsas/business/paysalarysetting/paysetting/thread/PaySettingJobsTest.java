/*
 * Runs UpdatePaySettingThread synchronously through call() on lists of salary file ids, and reads
 * back the UpdatePaySettingResult and the stored hsas_paysetting rows. Each test saves its own
 * fixtures: pay rules keyed by org and country, payroll groups whose scene rule marks the paid
 * items, persons' bank cards with purposes, and existing pay settings. The last constructor
 * argument, FALSE or TRUE, picks between a full rebuild and the mode that keeps manually edited
 * entries. One test also checks that both the helper and the thread read nationality from the
 * person's current record.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The pay-setting update: the settings of salary files rebuilt from the pay rule of their org and
 * country, with the persons' bank cards.
 */
class PaySettingJobsTest {

    /**
     * Stored pay settings, one current row per salary file; storedSetting reads the first match.
     */
    private static final SWCDataServiceHelper PAY_SETTING = new SWCDataServiceHelper("hsas_paysetting");

    // 需要银行卡的付款类别（银行代发）
    private static final long BANK_CATEGORY = 1010L;

    /**
     * A pay category used by a rule row that has no bank purpose.
     */
    private static final long CASH_CATEGORY = 2000L;

    /**
     * Four salary files run against one rule. Only the first has exactly one card with purpose 7.
     * The second has two such cards, the third has none, and the fourth sits in country base + 99,
     * for which no rule exists. Each failure must be reported with its own error enum.
     */
    @Test
    void coverRebuildsEntriesFromTheRuleForPaidItemsWithTheOnlyMatchingCard() throws Exception {
        long base = 756_000L;
        DynamicObject payRule = payRule(base, base + 1, base + 2);
        addRuleRow(payRule, "1", 11L, 3L, BANK_CATEGORY, 7L);
        addRuleRow(payRule, "1", 12L, 3L, BANK_CATEGORY, 7L);
        // A rule row with no item (mark "0"), no currency and no bank purpose.
        addRuleRow(payRule, "0", 0L, 0L, CASH_CATEGORY, 0L);
        new SWCDataServiceHelper("hsas_payaccountcfg").saveOne(payRule);
        // salaryFile returns personId + 1, so this file is 756011 while its cards hang on person
        // 756010.
        long paid = salaryFile(base + 10, "SF001", base + 1, base + 2, payrollGroup(base + 5, 11L));
        card(base + 10, 501L, 7L);
        // A card of purpose 8, which no row of this rule asks for.
        card(base + 10, 502L, 8L);
        DynamicObject old = paySetting(paid, false);
        // An old entry that the rebuild must replace.
        old.getDynamicObjectCollection("entryentity").addNew().set("salaryitemmark", "2");
        PAY_SETTING.saveOne(old);
        long twoCards = salaryFile(base + 20, "SF002", base + 1, base + 2, payrollGroup(base + 5, 11L));
        card(base + 20, 511L, 7L);
        card(base + 20, 512L, 7L);
        long noCard = salaryFile(base + 30, "SF003", base + 1, base + 2, payrollGroup(base + 5, 11L));
        long noRule = salaryFile(base + 40, "SF004", base + 1, base + 99, payrollGroup(base + 5, 11L));

        UpdatePaySettingResult result = new UpdatePaySettingThread(RequestContext.get(), null, null,
            Arrays.asList(paid, twoCards, noCard, noRule), Boolean.FALSE).call();

        assertEquals(1, result.getSuccessNum());
        assertEquals(3, result.getFailNum());
        Map<String, UpdatePaySettingErrorEnum> errors = new TreeMap<>();
        for (UpdateErrorResult error : result.getErrorList()) {
            errors.put(error.getNumber(), error.getErrorEnum());
        }
        assertEquals("{SF002=MULTI_BANK_CARD, SF003=NO_BANK_CARD, SF004=NO_PAY_RULE}", errors.toString());
        DynamicObject stored = storedSetting(paid);
        DynamicObjectCollection entries = stored.getDynamicObjectCollection("entryentity");
        // 项目 12 档案不发放，该行略过；旧分录被替换
        assertEquals(2, entries.size());
        assertEquals(11L, entries.get(0).getLong("salaryitem.id"));
        assertEquals(501L, entries.get(0).getLong("perbankcard.id"));
        assertEquals(3L, entries.get(0).getLong("currency.id"));
        // 没有指定币别的行按档案的计算币别发放，不需要银行卡
        assertEquals("0", entries.get(1).getString("salaryitemmark"));
        // The currency 99 comes from the payroll group.
        assertEquals(99L, entries.get(1).getLong("currency.id"));
        assertEquals(0L, entries.get(1).getLong("perbankcard.id"));
        assertEquals(base, stored.getLong("payrule.id"));
    }

    /**
     * A manually edited setting in the mode that keeps manual entries. The entry with card 999
     * matches no card of the person and takes 601, the only purpose-7 card, while keeping its
     * amount of 100.
     */
    @Test
    void onlyBankKeepsManualEntriesAndReplacesACardThatNoLongerMatches() throws Exception {
        long base = 756_100L;
        DynamicObject payRule = payRule(base, base + 1, base + 2);
        addRuleRow(payRule, "0", 0L, 3L, BANK_CATEGORY, 7L);
        addRuleRow(payRule, "0", 0L, 3L, BANK_CATEGORY, 8L);
        new SWCDataServiceHelper("hsas_payaccountcfg").saveOne(payRule);
        long file = salaryFile(base + 10, "SF101", base + 1, base + 2, payrollGroup(base + 5, 11L));
        card(base + 10, 601L, 7L);
        card(base + 10, 602L, 8L);
        // a second card of the second row's purpose: the entry keeps its card that still matches
        card(base + 10, 603L, 8L);
        DynamicObject manual = paySetting(file, true);
        DynamicObjectCollection entries = manual.getDynamicObjectCollection("entryentity");
        // Card 999 belongs to no saved card.
        entries.addNew().set("perbankcard", 999L);
        entries.addNew().set("perbankcard", 602L);
        entries.get(0).set("payamount", new BigDecimal("100"));
        PAY_SETTING.saveOne(manual);

        UpdatePaySettingResult result = new UpdatePaySettingThread(RequestContext.get(), null, null,
            Collections.singletonList(file), Boolean.TRUE).call();

        assertEquals(1, result.getSuccessNum());
        entries = storedSetting(file).getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(601L, entries.get(0).getLong("perbankcard.id"));
        assertEquals(0, new BigDecimal("100").compareTo(entries.get(0).getBigDecimal("payamount")));
        assertEquals(602L, entries.get(1).getLong("perbankcard.id"));
    }

    /**
     * The salary file and its existing setting are both saved with status "C".
     */
    @Test
    void aBatchWhoseOperationFailsReportsNoSuccessfulSetting() throws Exception {
        long base = 756_200L;
        new SWCDataServiceHelper("hsas_payaccountcfg").saveOne(payRule(base, base + 1, base + 2));
        long file = salaryFile(base + 10, "SF201", base + 1, base + 2, payrollGroup(base + 5, 11L));
        DynamicObject fileObj = new SWCDataServiceHelper("hsas_salaryfile").queryOne(file);
        fileObj.set("status", "C");
        new SWCDataServiceHelper("hsas_salaryfile").saveOne(fileObj);
        DynamicObject audited = paySetting(file, false);
        audited.set("status", "C");
        PAY_SETTING.saveOne(audited);

        // the business module alone registers no saveafteraudit operation, so the host refuses that batch
        UpdatePaySettingResult result = new UpdatePaySettingThread(RequestContext.get(), null, null,
            Collections.singletonList(file), Boolean.FALSE).call();

        assertEquals(0, result.getSuccessNum());
        assertEquals(Collections.emptyList(), result.getSuccessIdList());
    }

    @Test
    void personRangeTakesTheNationalityOfTheCurrentPersonalRecord() {
        long person = 756_310L;
        // Three nationality records of one person, with only the middle one current.
        personalRecord(person, "旧国籍甲", Boolean.FALSE);
        personalRecord(person, "中国", Boolean.TRUE);
        personalRecord(person, "旧国籍乙", Boolean.FALSE);
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").generateEmptyDynamicObject();
        file.set("id", 756_311L);
        file.set("person", ref("hrpi_person", person));
        UpdatePaySettingThread.UpdatePaySettingBuild build = new UpdatePaySettingThread.UpdatePaySettingBuild();
        build.setSalaryFileIdToSalaryFileMap(Collections.singletonMap(756_311L, file));
        build.setPersonIdSet(Collections.singleton(person));

        assertEquals("中国", PaySalarySettingHelper.getPersonFileInfo(person, file).getNationalityName());
        assertEquals("中国", new UpdatePaySettingThread(RequestContext.get(), null, null,
            Collections.singletonList(756_311L), Boolean.FALSE).getPersonFileInfo(build).get(756_311L)
            .getNationalityName());
    }

    private static void personalRecord(long personId, String nationality, Boolean current) {
        DynamicObject record = new SWCDataServiceHelper("hsas_pernontsprop").generateEmptyDynamicObject();
        record.set("person", ref("hsas_personhr", personId));
        // Each nationality name gets its own id from its hash code.
        DynamicObject country = ref("hbss_nationality", nationality.hashCode());
        country.set("name", nationality);
        record.set("nationality", country);
        record.set("iscurrentversion", current);
        new SWCDataServiceHelper("hsas_pernontsprop").saveOne(record);
    }

    private static DynamicObject storedSetting(long salaryFileId) {
        return PAY_SETTING.loadDynamicObjectArray(new QFilter[] {new QFilter("salaryfile", "=", salaryFileId)})[0];
    }

    /**
     * Sets the status, enable and current-version fields, plus the org and country that the tests
     * vary to match or miss a file.
     */
    private static DynamicObject payRule(long id, long orgId, long countryId) {
        DynamicObject payRule = new SWCDataServiceHelper("hsas_payaccountcfg").generateEmptyDynamicObject();
        payRule.set("id", id);
        payRule.set("status", "C");
        payRule.set("enable", "1");
        payRule.set("iscurrentversion", Boolean.TRUE);
        payRule.set("useorg", ref("bos_org", orgId));
        payRule.set("country", ref("bd_country", countryId));
        return payRule;
    }

    /**
     * A zero item, currency or bank purpose stores the flag "0" and leaves the matching data field
     * unset. The pay type id is payCategoryId + 1, so bank category 1010 uses pay type 1011.
     */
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
        DynamicObject payType = ref("hsbs_paytype", payCategoryId + 1);
        payType.set("paycategory", payCategoryId);
        row.set("oppaytype", payType);
        row.set("opbankpurpose", bankPurposeId == 0L ? "0" : "1");
        if (bankPurposeId != 0L) {
            row.set("opbankpurposedata", bankPurposeId);
        }
        row.set("oppayrollacrelation", "0");
    }

    /** A payroll group whose scene's calculation rule pays out the given item; its currency is 99. */
    private static DynamicObject payrollGroup(long id, long paidItemId) {
        DynamicObject calRule = new SWCDataServiceHelper("hsas_calrule").generateEmptyDynamicObject();
        // The rule and its boid are id + 1 and the scene is id + 2; only a reference to the group
        // is returned.
        calRule.set("id", id + 1);
        calRule.set("boid", id + 1);
        DynamicObject item = calRule.getDynamicObjectCollection("calruleitementry").addNew();
        item.set("salaryitem", paidItemId);
        item.set("ispayoutitem", "1");
        new SWCDataServiceHelper("hsas_calrule").saveOne(calRule);
        DynamicObject scene = ref("hsas_payrollscene", id + 2);
        scene.set("calrule", ref("hsas_calrule", id + 1));
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").generateEmptyDynamicObject();
        group.set("id", id);
        group.set("currency", ref("bd_currency", 99L));
        group.getDynamicObjectCollection("payrollsceneentry").addNew().set("payrollscene", scene);
        new SWCDataServiceHelper("hsas_payrollgrp").saveOne(group);
        return ref("hsas_payrollgrp", id);
    }

    /**
     * The salary file id is personId + 1 and the person reference uses personId itself, so cards
     * saved for personId belong to this file's person.
     */
    private static long salaryFile(long personId, String number, long orgId, long countryId, DynamicObject group) {
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").generateEmptyDynamicObject();
        file.set("id", personId + 1);
        file.set("number", number);
        file.set("status", "A");
        file.set("org", ref("bos_org", orgId));
        file.set("payrollregion", ref("bd_country", countryId));
        file.set("payrollgroup", group);
        file.set("person", ref("hrpi_person", personId));
        new SWCDataServiceHelper("hsas_salaryfile").saveOne(file);
        return personId + 1;
    }

    private static void card(long personId, long sourceVid, long purposeId) {
        DynamicObject card = new SWCDataServiceHelper("hrpi_perbankcard").generateEmptyDynamicObject();
        // id and sourcevid are equal, so the expected perbankcard.id in the stored entries is the
        // value passed in here.
        card.set("id", sourceVid);
        card.set("sourcevid", sourceVid);
        card.set("person", ref("hrpi_person", personId));
        card.set("isdelete", Boolean.FALSE);
        card.set("iscurrentversion", Boolean.TRUE);
        card.getDynamicObjectCollection("cardpurpose").addNew().set("fbasedataid_id", purposeId);
        new SWCDataServiceHelper("hrpi_perbankcard").saveOne(card);
    }

    /**
     * The setting is not saved here; callers add entries or status first and then save it.
     */
    private static DynamicObject paySetting(long salaryFileId, boolean manual) {
        DynamicObject setting = PAY_SETTING.generateEmptyDynamicObject();
        setting.set("salaryfile", ref("hsas_salaryfile", salaryFileId));
        setting.set("ismanuallymodify", manual);
        setting.set("iscurrentversion", Boolean.TRUE);
        return setting;
    }

    /**
     * Number and name are both entity + id, for example hrpi_person756310.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        obj.set("number", entity + id);
        obj.set("name", entity + id);
        return obj;
    }
}
