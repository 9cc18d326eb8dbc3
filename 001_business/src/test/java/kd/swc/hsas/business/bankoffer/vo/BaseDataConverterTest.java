package kd.swc.hsas.business.bankoffer.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class BaseDataConverterTest {

    @Test
    void serviceAnswersAreReadLooselyWithTheDefaultForTheRest() {
        assertEquals(Boolean.TRUE, BaseDataConverter.convert("true", Boolean.class, Boolean.FALSE));
        assertEquals(Boolean.TRUE, BaseDataConverter.convert(1, Boolean.class, Boolean.FALSE));
        assertEquals(Boolean.FALSE, BaseDataConverter.convert("ok", Boolean.class, Boolean.FALSE));
        assertEquals(Long.valueOf(42L), BaseDataConverter.convert(42, Long.class, 0L));
        assertEquals(Long.valueOf(42L), BaseDataConverter.convert("42", Long.class, 0L));
        assertEquals(Integer.valueOf(200), BaseDataConverter.convert(null, Integer.class, 200));
        assertEquals(Integer.valueOf(200), BaseDataConverter.convert("n/a", Integer.class, 200));
        Date day = new GregorianCalendar(2024, 0, 31).getTime();
        assertEquals(day, BaseDataConverter.convert("2024-01-31", Date.class));
        assertEquals(day, BaseDataConverter.convert(day.getTime(), Date.class));
        assertNull(BaseDataConverter.convert("2024-02-30", Date.class));
        assertEquals("2024-01-31", BaseDataConverter.convert(day, String.class));
    }
}
