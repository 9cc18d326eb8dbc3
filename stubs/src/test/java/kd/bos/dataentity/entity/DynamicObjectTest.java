package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class DynamicObjectTest {

    @Test
    void typedGettersConvertAsCallersExpect() throws Exception {
        DynamicObject obj = new DynamicObject(new DynamicObjectType("test_plain"));
        obj.set("text", "12");
        obj.set("amount", new BigDecimal("1E+3"));
        obj.set("flag", "1");
        obj.set("day", "2024-03-31");

        assertEquals(0L, obj.getLong("missing"));
        assertEquals(12L, obj.getLong("text"));
        assertEquals(1000, obj.getInt("amount"));
        assertEquals("1000", obj.getString("amount"));
        assertNull(obj.getString("missing"));
        assertEquals(BigDecimal.ZERO, obj.getBigDecimal("missing"));
        assertEquals(new BigDecimal("12"), obj.getBigDecimal("text"));
        assertTrue(obj.getBoolean("flag"));
        assertFalse(obj.getBoolean("missing"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31"), obj.getDate("day"));
        assertEquals(0L, obj.getPkValue());
    }

    @Test
    void pathsReadThroughReferencedObjects() {
        DynamicObject org = new DynamicObject(new DynamicObjectType("bos_org"));
        org.set("id", 7L);
        org.set("number", "ORG-1");
        DynamicObject obj = new DynamicObject(new DynamicObjectType("test_plain"));
        obj.set("org", org);

        assertEquals("ORG-1", obj.getString("org.number"));
        assertEquals(7L, obj.getLong("org.id"));
        assertEquals(7L, obj.getLong("org_id"));
        assertNull(obj.get("person.number"));
        obj.set("person", 9L);
        assertEquals(9L, obj.getLong("person.id"));
        assertEquals(9L, obj.getLong("person_id"));
    }

    @Test
    void neverSetEntryIsEmptyLiveAndAddsRowsOfTheEntryType() {
        DynamicObjectType billType = new DynamicObjectType("test_plain");
        DynamicObject bill = new DynamicObject(billType);

        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertTrue(rows.isEmpty());
        DynamicObject row = rows.addNew();
        row.set("qty", 3);

        assertSame(rows, bill.getDynamicObjectCollection("entryentity"));
        assertEquals(3, bill.getDynamicObjectCollection("entryentity").get(0).getInt("qty"));
        assertEquals("entryentity", row.getDynamicObjectType().getName());
        assertSame(billType, row.getDynamicObjectType().getParent());
        assertSame(bill, row.getParent());
        assertSame(row.getDynamicObjectType(),
                new DynamicObject(billType).getDynamicObjectCollection("entryentity").getDynamicObjectType());
    }
}
