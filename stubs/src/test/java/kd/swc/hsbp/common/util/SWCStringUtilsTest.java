package kd.swc.hsbp.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SWCStringUtilsTest {

    @Test
    void emptyMeansNullOrNoCharactersAndEqualsIsNullSafe() {
        assertTrue(SWCStringUtils.isEmpty(null));
        assertTrue(SWCStringUtils.isEmpty(""));
        // Callers trim themselves before checking for blank values.
        assertFalse(SWCStringUtils.isEmpty(" "));
        assertTrue(SWCStringUtils.equals(null, null));
        assertFalse(SWCStringUtils.equals("1", null));
        assertTrue(SWCStringUtils.startsWithIgnoreCase("sl_salary", "SL_"));
        assertFalse(SWCStringUtils.startsWithIgnoreCase("bs", "BS_"));
    }
}
