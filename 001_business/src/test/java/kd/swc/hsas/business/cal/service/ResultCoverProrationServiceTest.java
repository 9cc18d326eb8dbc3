package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The proration (segment) result cover: which calculated persons a save must move back, and the
 * import header check.
 */
class ResultCoverProrationServiceTest {

    private static final long TASK = 7_520_000L;

    private static final String PAGE = "proration-page";

    @Test
    void personsTouchingABlockZeroItemGoBackToUncalculatedAndOtherFullyCalculatedOnesToPartial() {
        String fullTouched = "101#11#2024-03-01#2024-03-15";
        String partialDeleted = "102#12#2024-03-01#2024-03-31";
        String uncalChanged = "103#11#2024-03-01#2024-03-31";
        String partialNonZero = "104#11#2024-03-01#2024-03-31";
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", TASK));
        cache.put(String.format(Locale.ROOT, "prorationCoverData_%d_%s", TASK, PAGE), new ArrayList<>(Arrays.asList(
            row(fullTouched, "101", "11", "1", "2"), row(partialDeleted, "102", "12", "0", "4"),
            row(uncalChanged, "103", "11", "1", "1"), row(partialNonZero, "104", "11", "1", "4"))));
        cache.put(String.format(Locale.ROOT, "waitDeleteData_%d_%s", TASK, PAGE),
            new ArrayList<>(Collections.singletonList(partialDeleted)));
        Map<String, Object> pageChanges = new HashMap<>();
        pageChanges.put(fullTouched, "100");
        pageChanges.put(uncalChanged, "5");
        pageChanges.put(partialNonZero, "6");
        Map<String, Map<String, Object>> changes = new HashMap<>();
        changes.put("1", pageChanges);
        cache.put(String.format(Locale.ROOT, "prorationChangeData_%d_%s", TASK, PAGE), changes);

        List<Long> persons = new ResultCoverProrationService().getNeedRecalPersonIdList(TASK, PAGE);

        assertEquals(Arrays.asList(102L, 101L), persons);
    }

    @Test
    void headerColumnsAfterThePersonColumnsMustBeUnique() {
        ResultCoverProrationService service = new ResultCoverProrationService();
        Map<Integer, String> head = new HashMap<>();
        String[] names = {"*档案编号", "姓名", "工号", "*薪酬项目", "*分段开始日期", "*分段结束日期", "*覆盖值", "备注"};
        for (int i = 0; i < names.length; i++) {
            head.put(i, names[i]);
        }
        Map<Integer, String> sumHead = new HashMap<>(head);
        sumHead.put(3, "备注");

        assertTrue(service.checkItemDuplicate(head));
        assertFalse(service.checkItemDuplicate(sumHead));
    }

    private static Map<String, String> row(String idStr, String personId, String itemId, String calBlock,
        String calStatus) {
        Map<String, String> row = new HashMap<>();
        row.put("idstr", idStr);
        row.put("personid", personId);
        row.put("itemid", itemId);
        row.put("calblock", calBlock);
        row.put("calstatus", calStatus);
        return row;
    }
}
