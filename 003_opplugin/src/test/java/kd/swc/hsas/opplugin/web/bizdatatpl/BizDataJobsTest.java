/*
 * Runs non-recurring and recurring business data, and the business data record, through their
 * registered operations in the operation pipeline. seedBaseData stores salary files, business
 * items and item properties once for the class. Each test then stores or builds data rows, runs
 * one operation, and checks the successful ids, the ordered messages and the stored fields.
 * Several operations take their target ids or values from a shared app cache rather than from the
 * passed ids, so tests put those lists into the cache before the call. Row ids come from BASE plus
 * an offset that belongs to one test.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The business data operations as operations.txt registers them, run through the operation pipeline.
 */
class BizDataJobsTest {

    /**
     * Each test adds its own offset range (101–102, 201–203, 301–303 and so on), so rows of
     * different tests do not overlap.
     */
    private static final long BASE = 7_310_000_000_000L;

    /**
     * The org of every seeded salary file except SF_CTX. Each file's payroll group is this id plus
     * 100.
     */
    private static final long ORG = BASE + 1;

    /**
     * A file with status C and a person named 张三, used by most tests.
     */
    private static final long SF_OK = BASE + 11;

    /**
     * A file with status A. The save refuses data for it with the person-name message.
     */
    private static final long SF_DRAFT = BASE + 12;

    /** A file of the current org, which the import path's org permission accepts. */
    private static final long SF_CTX = BASE + 13;

    /**
     * Used only by the recurring audit, so its overlapping date ranges meet no other test's rows.
     */
    private static final long SF_AUDIT = BASE + 14;

    /** A file of its own for the recurring save, so no other test's data overlaps it. */
    private static final long SF_RECUR = BASE + 15;

    /**
     * An item with cycle "0". The recurring items ITEM_RECUR and ITEM_PROPS have cycle "1".
     */
    private static final long ITEM_NUM = BASE + 21;

    private static final long ITEM_RECUR = BASE + 22;

    private static final long ITEM_PROPS = BASE + 23;

    /**
     * The text and decimal properties attached, in that order, to ITEM_PROPS.
     */
    private static final long PROP_TEXT = BASE + 31;

    private static final long PROP_DEC = BASE + 32;

    private static final String NONRECUR = "hsas_nonrecurbizdata";

    private static final String RECUR = "hsas_recurbizdata";

    private static final String RECORD = "hsas_bizdatarecord";

    /**
     * The files are saved before the items, and the properties before the item whose property
     * entries refer to them.
     */
    @BeforeAll
    static void seedBaseData() {
        save(salaryFile(SF_OK, "C", ORG), salaryFile(SF_DRAFT, "A", ORG),
            salaryFile(SF_CTX, "C", RequestContext.get().getOrgId()), salaryFile(SF_AUDIT, "C", ORG),
            salaryFile(SF_RECUR, "C", ORG));
        DynamicObject textProp = prop(PROP_TEXT, "等级", "text");
        DynamicObject decProp = prop(PROP_DEC, "系数", "decimal");
        save(textProp, decProp);
        DynamicObject withProps = bizItem(ITEM_PROPS, "津贴", "1");
        withProps.getDynamicObjectCollection("bizitempropentry").addNew().set("bizitemprop", textProp);
        withProps.getDynamicObjectCollection("bizitempropentry").addNew().set("bizitemprop", decProp);
        save(bizItem(ITEM_NUM, "计件工资", "0"), bizItem(ITEM_RECUR, "岗位津贴", "1"), withProps);
    }

    /**
     * The typed value 12.345 is rounded to the item's scalelimit of 2, giving "12.35". The start
     * time 10:30 on 5 March 2024 (months count from 0) is stored as midnight of that day. The org
     * set to 1 here is replaced by the salary file's org.
     */
    @Test
    void nonRecurSaveRoundsTheTypedValueAndTakesOrgsFromTheSalaryFile() {
        DynamicObject data = newData(NONRECUR, SF_OK, ITEM_NUM);
        data.set("decimalvalue", new BigDecimal("12.345"));
        data.set("bsed", new GregorianCalendar(2024, 2, 5, 10, 30).getTime());
        data.set("org", 1L);
        DynamicObject draftFile = newData(NONRECUR, SF_DRAFT, ITEM_NUM);
        draftFile.set("decimalvalue", BigDecimal.ONE);

        OperationResult result = OperationServiceHelper.executeOperate("save", NONRECUR,
            new DynamicObject[] {data, draftFile}, formOption());

        // Only the row for the status C file succeeds. The row for the status A file is refused
        // with the file owner's name.
        assertEquals(Collections.singletonList(data.getPkValue()), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("张三的薪资档案需为已审核状态。"), messages(result));
        DynamicObject stored = load(NONRECUR, data.getPkValue());
        assertEquals("12.35", stored.getString("datavalue"));
        assertEquals("1", stored.getString("datasources"));
        assertEquals(ORG, stored.getLong("org"));
        // The payroll group also comes from the salary file, i.e. ORG+100.
        assertEquals(ORG + 100, stored.getLong("payrollgroup"));
        assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), stored.getDate("bsed"));
    }

    /**
     * The stored text "8.5" is padded to the scale of 2, giving "8.50", and its status moves from
     * A to B. The row with the cycle "1" item is refused and stays at A.
     */
    @Test
    void nonRecurSubmitChecksImportedValuesAndRoundsTheText() {
        // SF_CTX belongs to the current context org, so the org permission passes and only the
        // item checks decide.
        DynamicObject data = stored(NONRECUR, BASE + 101, SF_CTX, ITEM_NUM, "A");
        data.set("datavalue", "8.5");
        DynamicObject recurItem = stored(NONRECUR, BASE + 102, SF_CTX, ITEM_RECUR, "A");
        recurItem.set("datavalue", "1");
        save(data, recurItem);

        OperationResult result = OperationServiceHelper.executeOperate("submit", NONRECUR,
            new Object[] {BASE + 101, BASE + 102}, OperateOption.create());

        assertEquals(Collections.singletonList(BASE + 101), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("张三的岗位津贴为循环业务数据请在循环业务数据列表中操作引入。"), messages(result));
        assertEquals("B", load(NONRECUR, BASE + 101).getString("auditstatus"));
        assertEquals("8.50", load(NONRECUR, BASE + 101).getString("datavalue"));
        assertEquals("A", load(NONRECUR, BASE + 102).getString("auditstatus"));
    }

    /**
     * The property row whose value is only spaces must be dropped, and the remaining row
     * summarised as name：value in propval. The value 3.456 rounds to "3.46", and a missing
     * identifynumber is generated with the HSAS prefix.
     */
    @Test
    void recurSaveDropsBlankPropertyRowsAndSummarisesTheRest() {
        DynamicObject data = newData(RECUR, SF_RECUR, ITEM_RECUR);
        data.set("decimalvalue", new BigDecimal("3.456"));
        data.set("bsed", new GregorianCalendar(2024, 0, 1).getTime());
        DynamicObjectCollection props = data.getDynamicObjectCollection("recurbizpropentry");
        DynamicObject filled = props.addNew();
        filled.set("bizitemprop", load("hsbs_bizitemprop", PROP_TEXT));
        filled.set("propdatavalue", "A");
        DynamicObject blank = props.addNew();
        blank.set("bizitemprop", load("hsbs_bizitemprop", PROP_DEC));
        blank.set("propdatavalue", "  ");

        OperationResult result = OperationServiceHelper.executeOperate("save", RECUR, new DynamicObject[] {data},
            formOption());

        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject stored = load(RECUR, data.getPkValue());
        assertEquals("3.46", stored.getString("datavalue"));
        assertEquals("等级：A", stored.getString("propval"));
        assertEquals(1, stored.getDynamicObjectCollection("recurbizpropentry").size());
        assertTrue(stored.getString("identifynumber").startsWith("HSAS"));
    }

    /**
     * The record OLD-A starts on 1 January 2024 with status C. The new record NEW-A starts on 1
     * March, and EARLY-A starts on 1 December 2023.
     */
    @Test
    void recurAuditEndsTheOpenRecordBeforeTheNewOneAndRejectsAnEarlierStart() {
        DynamicObject old = stored(RECUR, BASE + 201, SF_AUDIT, ITEM_RECUR, "C");
        old.set("identifynumber", "OLD-A");
        old.set("bsed", new GregorianCalendar(2024, 0, 1).getTime());
        DynamicObject next = stored(RECUR, BASE + 202, SF_AUDIT, ITEM_RECUR, "B");
        next.set("identifynumber", "NEW-A");
        next.set("bsed", new GregorianCalendar(2024, 2, 1).getTime());
        DynamicObject earlier = stored(RECUR, BASE + 203, SF_AUDIT, ITEM_RECUR, "B");
        earlier.set("identifynumber", "EARLY-A");
        earlier.set("bsed", new GregorianCalendar(2023, 11, 1).getTime());
        save(old, next, earlier);

        // Auditing NEW-A must end OLD-A the day before the new start: 1 March 2024 less one day is
        // 29 February, since 2024 is a leap year. EARLY-A starts before OLD-A, so it is refused
        // with a message naming OLD-A and stays at B.
        OperationResult result = OperationServiceHelper.executeOperate("audit", RECUR,
            new Object[] {BASE + 202, BASE + 203}, OperateOption.create());

        assertEquals(Collections.singletonList(BASE + 202), result.getSuccessPkIds());
        assertTrue(messages(result).get(0).contains("该档案已有数据[OLD-A]重叠"), messages(result).toString());
        assertEquals(new GregorianCalendar(2024, 1, 29).getTime(), load(RECUR, BASE + 201).getDate("bsled"));
        assertEquals("C", load(RECUR, BASE + 202).getString("auditstatus"));
        assertEquals("B", load(RECUR, BASE + 203).getString("auditstatus"));
    }

    /**
     * ITEM_PROPS defines two properties. The save must fill a row for each, in definition order,
     * and overwrite the given "mine" with "text test".
     */
    @Test
    void demoSaveFillsEveryDefinedPropertyWithSampleValues() {
        DynamicObject data = newData(RECUR, SF_OK, ITEM_PROPS);
        data.set("decimalvalue", BigDecimal.ONE);
        data.set("bsed", new GregorianCalendar(2024, 0, 1).getTime());
        DynamicObject own = data.getDynamicObjectCollection("recurbizpropentry").addNew();
        own.set("bizitemprop", load("hsbs_bizitemprop", PROP_TEXT));
        own.set("propdatavalue", "mine");

        OperationResult result = OperationServiceHelper.executeOperate("save", RECUR, new DynamicObject[] {data},
            formOption());

        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject stored = load(RECUR, data.getPkValue());
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("recurbizpropentry");
        assertEquals(Arrays.asList(PROP_TEXT, PROP_DEC),
            Arrays.asList(rows.get(0).getLong("bizitemprop"), rows.get(1).getLong("bizitemprop")));
        assertEquals("text test", rows.get(0).getString("propdatavalue"));
        // The summary joins name：value pairs with "；", giving the text property's sample value and
        // the decimal property's "1.01".
        assertEquals("等级：text test；系数：1.01", stored.getString("propval"));
    }

    /**
     * A given identifynumber is kept. The other row is numbered with the HSAS prefix. In both
     * cases bizuniquecode is the identifynumber, "_" and the item id, e.g. "KEEP-1_7310000000021".
     */
    @Test
    void saveKeepsGivenCodesAndNumbersTheRest() {
        DynamicObject given = newData(NONRECUR, SF_OK, ITEM_NUM);
        given.set("identifynumber", "KEEP-1");
        DynamicObject fresh = newData(NONRECUR, SF_OK, ITEM_NUM);

        OperationResult result = OperationServiceHelper.executeOperate("save", NONRECUR,
            new DynamicObject[] {given, fresh}, formOption());

        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("KEEP-1_" + ITEM_NUM, load(NONRECUR, given.getPkValue()).getString("bizuniquecode"));
        DynamicObject numbered = load(NONRECUR, fresh.getPkValue());
        assertTrue(numbered.getString("identifynumber").startsWith("HSAS"));
        assertEquals(numbered.getString("identifynumber") + "_" + ITEM_NUM, numbered.getString("bizuniquecode"));
    }

    /**
     * All three rows start at status C. Data source "1" with no usage may be unaudited back to A.
     * Data source "2", or a usagecount of 1, is refused and the row keeps C.
     */
    @Test
    void unauditRefusesFrontEndAndUsedData() {
        DynamicObject plain = stored(NONRECUR, BASE + 301, SF_OK, ITEM_NUM, "C");
        plain.set("datasources", "1");
        DynamicObject frontEnd = stored(NONRECUR, BASE + 302, SF_OK, ITEM_NUM, "C");
        frontEnd.set("datasources", "2");
        DynamicObject used = stored(NONRECUR, BASE + 303, SF_OK, ITEM_NUM, "C");
        used.set("datasources", "1");
        used.set("usagecount", 1);
        save(plain, frontEnd, used);

        OperationResult result = OperationServiceHelper.executeOperate("unaudit", NONRECUR,
            new Object[] {BASE + 301, BASE + 302, BASE + 303}, OperateOption.create());

        assertEquals(Collections.singletonList(BASE + 301), result.getSuccessPkIds());
        assertEquals(Arrays.asList("张三的计件工资的数据来源为“前端提报”或“前端集成”，不能进行反审核。",
            "张三的计件工资的使用次数>=1，不能进行反审核。"), messages(result));
        assertEquals("A", load(NONRECUR, BASE + 301).getString("auditstatus"));
        assertEquals("C", load(NONRECUR, BASE + 302).getString("auditstatus"));
    }

    /**
     * Only the ids in the cached rejectIdList are rejected. BASE+402, although passed to the
     * operation, must stay at C.
     */
    @Test
    void rejectMarksTheCachedRecurringRowsAndNeedsAReason() {
        DynamicObject chosen = stored(RECUR, BASE + 401, SF_OK, ITEM_RECUR, "C");
        DynamicObject other = stored(RECUR, BASE + 402, SF_OK, ITEM_RECUR, "C");
        save(chosen, other);
        SWCAppCache.get("hsas_bizdata_cache_key").put("rejectIdList", new ArrayList<>(Arrays.asList(BASE + 401)));
        OperateOption option = OperateOption.create();
        option.setVariableValue("isRecur", "Y");

        // Without an opreason variable the call is refused with a single request for an
        // explanation. The same option object then gets the reason and is reused for the second
        // call.
        OperationResult noReason = OperationServiceHelper.executeOperate("donothing_reject", RECUR,
            new Object[] {BASE + 401}, option);
        option.setVariableValue("opreason", "数据有误");
        OperationResult result = OperationServiceHelper.executeOperate("donothing_reject", RECUR,
            new Object[] {BASE + 401, BASE + 402}, option);

        assertEquals(Collections.singletonList("请填写异常说明。"), messages(noReason));
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject rejected = load(RECUR, BASE + 401);
        assertEquals("R", rejected.getString("auditstatus"));
        assertEquals("数据有误", rejected.getString("opreason"));
        assertEquals("C", load(RECUR, BASE + 402).getString("auditstatus"));
    }

    /**
     * The link row ties the data to a person change with status "1". Abandoning the cached id must
     * set that change to "0" and delete the link row.
     */
    @Test
    void abandonOfRecurringDataAbandonsItsPersonChange() {
        DynamicObject data = stored(RECUR, BASE + 501, SF_OK, ITEM_RECUR, "C");
        data.set("salaryadjustrsn", 5L);
        DynamicObject personChange = BusinessDataServiceHelper.newDynamicObject("hsas_personchange");
        personChange.set("id", BASE + 502);
        personChange.set("status", "1");
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("hsas_personchgbizdata");
        link.set("id", BASE + 503);
        link.set("bizdataid", BASE + 501);
        link.set("cycle", "1");
        link.set("personchange", BASE + 502);
        save(data, personChange, link);
        // The abandon reads its ids from abandonIdList in the same cache key the reject uses.
        SWCAppCache.get("hsas_bizdata_cache_key").put("abandonIdList", new ArrayList<>(Arrays.asList(BASE + 501)));
        OperateOption option = OperateOption.create();
        option.setVariableValue("isRecur", "Y");
        option.setVariableValue("opreason", "重复提报");

        OperationResult result = OperationServiceHelper.executeOperate("donothing_abandon", RECUR,
            new Object[] {BASE + 501}, option);

        assertTrue(result.isSuccess());
        assertEquals("F", load(RECUR, BASE + 501).getString("auditstatus"));
        assertEquals("重复提报", load(RECUR, BASE + 501).getString("opreason"));
        assertEquals("0", load("hsas_personchange", BASE + 502).getString("status"));
        assertEquals(null, load("hsas_personchgbizdata", BASE + 503));
    }

    /**
     * The new end date and the ids to change both come from the cache. Only BASE+601 gets the date
     * and the current user as modifier, while BASE+602 keeps a null bsled.
     */
    @Test
    void updateBsledSetsTheCachedDateOnTheCachedRows() {
        save(stored(NONRECUR, BASE + 601, SF_OK, ITEM_NUM, "C"), stored(NONRECUR, BASE + 602, SF_OK, ITEM_NUM, "C"));
        Date end = new GregorianCalendar(2024, 5, 30).getTime();
        SWCAppCache.get("hsas_bizdata_cache_key").put("updateBsledIdList", new ArrayList<>(Arrays.asList(BASE + 601)));
        SWCAppCache.get("hsas_bizdata_cache_key").put("updatebsled", end);

        OperationResult result = OperationServiceHelper.executeOperate("donothing_updatebsled", NONRECUR,
            new Object[] {BASE + 601, BASE + 602}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals(end, load(NONRECUR, BASE + 601).getDate("bsled"));
        assertEquals(RequestContext.get().getCurrUserId(), load(NONRECUR, BASE + 601).getLong("modifier"));
        assertEquals(null, load(NONRECUR, BASE + 602).getDate("bsled"));
    }

    /**
     * Record BASE+701 has status C, BASE+702 has status F, and BASE+704 has status C with a
     * usagecount of 1. Row BASE+703 belongs to BASE+701. The ids sit under the record's own cache
     * key.
     */
    @Test
    void recordRejectNeedsAReasonAndRejectsTheRecordAndItsRowsButNotAnAbandonedOrUsedRecord() {
        DynamicObject used = record(BASE + 704, "C");
        used.set("usagecount", 1);
        save(record(BASE + 701, "C"), record(BASE + 702, "F"), used, linkedRow(BASE + 703, BASE + 701));
        SWCAppCache.get("hsas_bizdatarecord_cache_key").put("rejectIdList",
            new ArrayList<>(Arrays.asList(BASE + 701, BASE + 702, BASE + 704)));
        OperateOption option = OperateOption.create();

        OperationResult noReason = OperationServiceHelper.executeOperate("donothing_reject", RECORD,
            new Object[] {BASE + 701}, option);
        option.setVariableValue("opreason", "金额错误");
        OperationResult result = OperationServiceHelper.executeOperate("donothing_reject", RECORD,
            new Object[] {BASE + 701, BASE + 702, BASE + 704}, option);

        assertEquals(Collections.singletonList("请填写异常说明。"), messages(noReason));
        assertEquals(Collections.singletonList(BASE + 701), result.getSuccessPkIds());
        // Refusals cite the record's identifynumber, REC followed by its id, and are listed in the
        // order of the passed ids.
        assertEquals(Arrays.asList("REC" + (BASE + 702) + "的数据状态为已废弃，不能驳回。",
            "REC" + (BASE + 704) + "的使用次数>=1，不能驳回。"), messages(result));
        assertEquals("R", load(RECORD, BASE + 701).getString("auditstatus"));
        // The rejection carries over to the record's non-recurring row: it gets status R and the
        // given reason.
        DynamicObject row = load(NONRECUR, BASE + 703);
        assertEquals("R", row.getString("auditstatus"));
        assertEquals("金额错误", row.getString("opreason"));
    }

    /**
     * Abandoning the record must set it and both of its rows to F, and copy the reason onto the
     * rows.
     */
    @Test
    void recordAbandonAbandonsTheRecordAndItsRows() {
        save(record(BASE + 801, "C"), linkedRow(BASE + 802, BASE + 801), linkedRow(BASE + 803, BASE + 801));
        SWCAppCache.get("hsas_bizdatarecord_cache_key").put("abandonIdList",
            new ArrayList<>(Arrays.asList(BASE + 801)));
        OperateOption option = OperateOption.create();
        option.setVariableValue("opreason", "作废");

        OperationResult result = OperationServiceHelper.executeOperate("donothing_abandon", RECORD,
            new Object[] {BASE + 801}, option);

        assertTrue(result.isSuccess());
        assertEquals("F", load(RECORD, BASE + 801).getString("auditstatus"));
        assertEquals("F", load(NONRECUR, BASE + 802).getString("auditstatus"));
        assertEquals("作废", load(NONRECUR, BASE + 803).getString("opreason"));
    }

    /** The options of a save from the form: the typed fields hold the value. */
    private static OperateOption formOption() {
        // The two flags are passed as the strings "false" and mark the save as neither an import
        // nor a list operation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isImport", "false");
        option.setVariableValue("isListOp", "false");
        return option;
    }

    /**
     * References are set as loaded objects, the way a form would hold them, unlike stored, which
     * sets bare ids.
     */
    private static DynamicObject newData(String entity, long salaryFileId, long bizItemId) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("salaryfile", load("hsas_salaryfile", salaryFileId));
        data.set("bizitem", load("hsbs_bizitem", bizItemId));
        return data;
    }

    /** Data as stored: references by id. */
    private static DynamicObject stored(String entity, long id, long salaryFileId, long bizItemId, String status) {
        // The row gets status and id set directly, data source "3", identifynumber BD plus its id,
        // and a start of 1 January 2024. Tests override fields before saving.
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("id", id);
        data.set("salaryfile", salaryFileId);
        data.set("bizitem", bizItemId);
        data.set("auditstatus", status);
        data.set("datasources", "3");
        data.set("identifynumber", "BD" + id);
        data.set("bsed", new GregorianCalendar(2024, 0, 1).getTime());
        return data;
    }

    /**
     * Every record belongs to SF_OK, and its identifynumber REC plus its id is what the refusal
     * messages cite.
     */
    private static DynamicObject record(long id, String status) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("id", id);
        record.set("salaryfile", SF_OK);
        record.set("auditstatus", status);
        record.set("identifynumber", "REC" + id);
        return record;
    }

    /**
     * Builds a status C non-recurring row linked to the record through bizdatarecord.
     */
    private static DynamicObject linkedRow(long id, long recordId) {
        DynamicObject row = stored(NONRECUR, id, SF_OK, ITEM_NUM, "C");
        row.set("bizdatarecord", recordId);
        return row;
    }

    /**
     * Returns an unsaved file that embeds a new person with id file id plus 1000 and the name 张三,
     * which the expected messages quote. Its payroll group is orgId plus 100.
     */
    private static DynamicObject salaryFile(long id, String status, long orgId) {
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("hsas_person");
        person.set("id", id + 1000);
        person.set("name", "张三");
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("hsas_salaryfile");
        file.set("id", id);
        file.set("status", status);
        file.set("person", person);
        file.set("org", orgId);
        file.set("payrollgroup", orgId + 100);
        return file;
    }

    /**
     * Every item gets datatype id 1010 and scalelimit 2, which drives the two-decimal rounding,
     * and no minimum or maximum bound.
     */
    private static DynamicObject bizItem(long id, String name, String cycle) {
        DynamicObject dataType = BusinessDataServiceHelper.newDynamicObject("hsbs_datatype");
        dataType.set("id", 1010L);
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_bizitem");
        item.set("id", id);
        item.set("name", name);
        item.set("enable", "1");
        item.set("status", "C");
        item.set("cycle", cycle);
        item.set("datatype", dataType);
        item.set("scalelimit", 2);
        item.set("isminvalnull", true);
        item.set("ismaxvalnull", true);
        return item;
    }

    /**
     * Text properties get datatype id 1030 and the others 1010. storagetype carries the name
     * passed in.
     */
    private static DynamicObject prop(long id, String name, String storageType) {
        DynamicObject dataType = BusinessDataServiceHelper.newDynamicObject("hsbs_datatype");
        dataType.set("id", "text".equals(storageType) ? 1030L : 1010L);
        dataType.set("storagetype", storageType);
        DynamicObject prop = BusinessDataServiceHelper.newDynamicObject("hsbs_bizitemprop");
        prop.set("id", id);
        prop.set("name", name);
        prop.set("enable", "1");
        prop.set("status", "C");
        prop.set("datatype", dataType);
        return prop;
    }

    /**
     * Saves one object per call in argument order, so properties and files listed first exist
     * before the objects that refer to them.
     */
    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Collects error and validation messages in the result's order, so lists can be compared
     * exactly.
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
