package kd.swc.hsbp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SWCDateTimeUtilsTest {

    private static Date at(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text);
    }

    @Test
    void dayComparisonsIgnoreTimeAndBeforeIsStrict() throws ParseException {
        Date morning = at("2024-01-05 08:00:00.000");
        Date evening = at("2024-01-05 23:00:00.000");
        assertFalse(SWCDateTimeUtils.dayBefore(morning, evening));
        assertTrue(SWCDateTimeUtils.dayEquals(evening, morning));
        assertTrue(SWCDateTimeUtils.dayBefore(evening, at("2024-01-06 00:00:00.000")));
    }

    @Test
    void parseDateAcceptsTheFormsCallersPassAndRejectsOthers() throws ParseException {
        assertEquals(at("2999-12-31 00:00:00.000"), SWCDateTimeUtils.parseDate("2999-12-31"));
        assertEquals(at("2099-12-31 23:59:59.000"), SWCDateTimeUtils.parseDate("2099-12-31 23:59:59"));
        Date start = at("2024-03-01 10:15:30.000");
        assertEquals(start, SWCDateTimeUtils.parseDate(start.toString()));
        assertThrows(ParseException.class, () -> SWCDateTimeUtils.parseDate("31.12.2024"));
    }

    @Test
    void onlyRealYearMonthDayTextIsAnEffectiveDate() {
        assertTrue(SWCDateTimeUtils.validDateEffecitive("2022-12-31"));
        assertFalse(SWCDateTimeUtils.validDateEffecitive("2022-2-3"));
        assertFalse(SWCDateTimeUtils.validDateEffecitive("2022-02-30"));
        assertFalse(SWCDateTimeUtils.validDateEffecitive(null));
    }

    @Test
    void truncationsKeepWhatTheirNamesSay() throws ParseException {
        Date date = at("2024-02-10 23:59:59.999");
        assertEquals(at("2024-02-10 00:00:00.000"), SWCDateTimeUtils.formatDateToDate(date, "yyyy-MM-dd"));
        assertEquals(at("2024-02-10 23:59:59.000"), SWCDateTimeUtils.getDateWithoutMinTs(date));
        assertEquals(at("2024-02-29 00:00:00.000"), SWCDateTimeUtils.lastDayOfMonth(date));
        assertEquals(at("2024-03-01 23:59:59.999"), SWCDateTimeUtils.addDay(date, 20));
        assertEquals(2, SWCDateTimeUtils.getMonth(date));
    }
}
