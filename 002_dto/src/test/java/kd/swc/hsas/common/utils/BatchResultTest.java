package kd.swc.hsas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BatchResultTest {

    @Test
    void failedBatchFailsEveryItemAndStatusDecidesRetry() {
        BatchResult<String> batch = new BatchResult<>(false, Arrays.asList("a", "b")).ofStatus(500);
        assertEquals(Arrays.asList("a", "b"), batch.getFailResult());
        assertTrue(batch.getSuccessResult().isEmpty());

        BatchResult<String> partial = new BatchResult<>(true, new ArrayList<>());
        partial.addFailItem("c", "bad id card");
        assertEquals(Arrays.asList("c"), partial.getFailResult());

        BaseResult<String> serviceDown = new BaseResult<>(false, "a", "timeout").ofStatus(batch.getStatus());
        assertTrue(serviceDown.isContinue());
        BaseResult<String> badData = new BaseResult<>(false, "c", "bad id card").ofStatus(partial.getStatus());
        assertFalse(badData.isContinue());
        assertTrue(new BaseResult<>(false, "a", null).ofStatus(304).isEqualSuccess());
    }
}
