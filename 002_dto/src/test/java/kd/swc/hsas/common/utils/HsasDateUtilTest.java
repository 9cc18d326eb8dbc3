package kd.swc.hsas.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class HsasDateUtilTest {

    @Test
    void rangesOverlapInclusiveOfBoundsAndOpenEnds() {
        assertTrue(HsasDateUtil.isDateRangeOverlap(day(1), day(10), day(10), day(20)));
        assertFalse(HsasDateUtil.isDateRangeOverlap(day(1), day(9), day(10), day(20)));
        assertTrue(HsasDateUtil.isDateRangeOverlap(day(1), null, day(30), day(31)));
        assertFalse(HsasDateUtil.isDateRangeOverlap(day(15), null, null, day(14)));
    }

    private static Date day(int dayOfMonth) {
        return Date.from(LocalDate.of(2024, 1, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
