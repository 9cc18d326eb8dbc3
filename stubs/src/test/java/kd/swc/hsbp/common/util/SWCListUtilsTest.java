package kd.swc.hsbp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SWCListUtilsTest {

    @Test
    void splitKeepsOrderInBatchesOfAtMostTheGivenSize() {
        List<List<Long>> batches = SWCListUtils.split(Arrays.asList(1L, 2L, 3L, 4L, 5L), 2);
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L), Arrays.asList(3L, 4L), Collections.singletonList(5L)),
            batches);
        assertTrue(SWCListUtils.split(Collections.<Long>emptyList(), 5000).isEmpty());
        assertEquals("a、b", SWCListUtils.join(Arrays.asList("a", "b"), "、"));
    }
}
