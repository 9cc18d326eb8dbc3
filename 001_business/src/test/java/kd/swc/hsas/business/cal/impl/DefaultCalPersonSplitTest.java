/*
 * Checks how DefaultCalPersonSplit sorts calculation persons into groups by their calculation
 * state and a state-to-mode map. It does this once through PreCalCheckService.handlePreTaxCal with
 * tax calculation on, and once by calling splitCalPersonByCalMode directly with it off. The first
 * test seeds the application cache with a no-tax-file list for the task before the check runs. It
 * then reads the written-back statuses, the failure details and the batches, whose person ids
 * batchPersons fetches from the cache under the record id. The person helper gives every person
 * its own id, status and salary file.
 */
package kd.swc.hsas.business.cal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.business.cal.check.PreCalCheckService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

import org.junit.jupiter.api.Test;

class DefaultCalPersonSplitTest {

    /** Ids of persons that the application cache keeps: as large as the host's. */
    private static final long ID = 7_100_000_000_000L;

    @Test
    void personsAreGroupedByModeAndTaxFileFailuresLeftOut() {
        long taskId = 7101L;
        long recordId = 7102L;
        // The key carries the task id, so the list applies only to task 7101. ID + 5 and ID + 1
        // are both UNCAL, so this entry is the only thing that sets them apart.
        SWCAppCache.get("caltask_notaxfile_" + taskId).put("noTaxFileList", Collections.singletonList(ID + 5));
        DynamicObject[] persons = {
            person(ID + 1, CalStateEnum.UNCAL), person(ID + 2, CalStateEnum.PARTIAL_CALED),
            person(ID + 3, CalStateEnum.PULLTAX_ERROR), person(ID + 4, CalStateEnum.ALL_CALED),
            person(ID + 5, CalStateEnum.UNCAL), person(ID + 6, CalStateEnum.AUDIT)};
        Map<String, String> calModeMap = new HashMap<>();
        // ALL_CALED and AUDIT have no entry here. The asserts expect the ALL_CALED person in the
        // same batch as the UNCAL one, and the AUDIT person left alone.
        calModeMap.put("uncalstate", "4");
        calModeMap.put("partialcaledstate", "2");
        calModeMap.put("errorstate", "2");

        // The third argument turns tax calculation on; the second test passes false and gets
        // different groups.
        Map<String, Object> result = new PreCalCheckService(taskId, recordId)
            .handlePreTaxCal(persons, calModeMap, true, DefaultCalPersonSplit.getInstance());

        // Mode 4 runs an uncalculated person fully; mode 2 resumes after the last good step.
        assertEquals(CalStateEnum.CALING.getCode(), persons[0].getString("calstatus"));
        // Partial and pull-tax-error persons both use mode 2 and both land on PRECAL_CALED, yet
        // each goes to its own tax batch below.
        assertEquals(CalStateEnum.PRECAL_CALED.getCode(), persons[1].getString("calstatus"));
        assertEquals(CalStateEnum.PRECAL_CALED.getCode(), persons[2].getString("calstatus"));
        // The person without a tax file fails the check and keeps its status; audited ones are skipped.
        assertEquals(CalStateEnum.UNCAL.getCode(), persons[4].getString("calstatus"));
        assertEquals(CalStateEnum.AUDIT.getCode(), persons[5].getString("calstatus"));
        // Only the person caught by the cached list yields a detail row; every other person adds
        // none.
        DynamicObjectCollection calDetails = (DynamicObjectCollection) result.get("calDetailList");
        assertEquals(1, calDetails.size());
        assertEquals(ID + 5, calDetails.get(0).getLong("calpersonid"));

        // One batch per non-empty group, its persons cached under the batch id.
        Map<String, List<Long>> batches = batchPersons(result, recordId);
        // Ids keep the order of the persons array: ID + 1 before ID + 4.
        assertEquals(Arrays.asList(ID + 1, ID + 4), batches.get("calOrReCalIdList"));
        assertEquals(Collections.singletonList(ID + 2), batches.get("pushTaxIdList"));
        assertEquals(Collections.singletonList(ID + 3), batches.get("pullTaxIdList"));
        // The keys are the batches' calMode values, so three means no batch was made for any other
        // group.
        assertEquals(3, batches.size());
    }

    @Test
    void withoutTaxCalculationTaxStepsGoToAfterCalculation() {
        DynamicObject[] persons = {person(1L, CalStateEnum.PARTIAL_CALED), person(2L, CalStateEnum.PULLTAX_ERROR)};
        Map<String, String> calModeMap = new HashMap<>();
        calModeMap.put("partialcaledstate", "2");
        calModeMap.put("errorstate", "2");

        // An empty detail collection is passed in; the two trailing ids are not used anywhere else
        // in this test.
        Map<String, List<Long>> groups = DefaultCalPersonSplit.getInstance().splitCalPersonByCalMode(persons,
            calModeMap, new DynamicObjectCollection(), false, 7201L, 7202L);

        assertEquals(Arrays.asList(1L, 2L), groups.get("afterCalIdList"));
        // Push and pull groups are returned as empty lists, not null, or isEmpty would throw.
        assertTrue(groups.get("pushTaxIdList").isEmpty());
        assertTrue(groups.get("pullTaxIdList").isEmpty());
        // With tax off, the partial person is set to TAX_CALED, where the first test gave
        // PRECAL_CALED.
        assertEquals(CalStateEnum.TAX_CALED.getCode(), persons[0].getString("calstatus"));
    }

    /**
     * Reads each batch row's person ids from the cache "SWC_CAL_" + recordId under
     * "calBatchPersonIdList_" + batch id, keyed by the batch's calMode. The size check against
     * calBatchIdList shows that no two batches shared a mode and collapsed into one key.
     */
    private static Map<String, List<Long>> batchPersons(Map<String, Object> result, long recordId) {
        Map<String, List<Long>> batches = new HashMap<>();
        for (DynamicObject batch : (DynamicObjectCollection) result.get("calBatchDataList")) {
            List<Long> ids = SWCAppCache.get("SWC_CAL_" + recordId)
                .get("calBatchPersonIdList_" + batch.getLong("id"), List.class);
            batches.put(batch.getString("calMode"), ids);
        }
        assertEquals(batches.size(), ((List<?>) result.get("calBatchIdList")).size());
        return batches;
    }

    private static DynamicObject person(long id, CalStateEnum state) {
        DynamicObject person = new SWCDataServiceHelper("hsas_calperson").generateEmptyDynamicObject();
        person.set("id", id);
        person.set("calstatus", state.getCode());
        // Each person gets its own salary file id, for example id 1 gives 101.
        person.set("salaryfile", 100L + id);
        return person;
    }
}
