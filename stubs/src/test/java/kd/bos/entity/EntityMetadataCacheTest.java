package kd.bos.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * Reads src/test/resources/metadata/test_salarybill.json.
 */
class EntityMetadataCacheTest {

    @Test
    void entityIsReadFromItsResourceFile() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("test_salarybill");

        assertEquals("测试薪资单", type.getDisplayName());
        TextProp number = (TextProp) type.getProperty("number");
        assertEquals("编码", number.getDisplayName().getLocaleValue());
        assertTrue(number.isMustInput());
        assertEquals("bos_org", ((BasedataProp) type.getProperty("org")).getBaseEntityId());
        assertEquals("已审核", ((ComboProp) type.getProperty("status")).getComboItems().get(1).getName().toString());
        MulBasedataProp users = (MulBasedataProp) type.getProperties().get("users");
        assertEquals("bos_user",
                ((BasedataProp) users.getDynamicCollectionItemPropertyType().getProperties().get("fbasedataid"))
                        .getBaseEntityId());
        EntityType entry = type.getAllEntities().get("entryentity");
        assertTrue(type.getAllFields().get("paydate") instanceof DateProp);
        assertSame(entry, type.getAllFields().get("paydate").getParent());
        assertSame(type, entry.getParent());
    }

    @Test
    void objectsOfADeclaredEntityUseItsTypesAndDefaults() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("test_salarybill");
        DynamicObject bill = (DynamicObject) type.createInstance();
        bill.set("count", "7");

        assertEquals(7L, bill.get("count"));
        assertEquals("A", bill.getString("status"));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        assertSame(type.getAllEntities().get("entryentity"), row.getDynamicObjectType());
        assertEquals(BigDecimal.ZERO, row.get("amount"));
    }

    @Test
    void entityWithoutFileHasOnlyNameAndId() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("test_nofile");

        assertEquals("test_nofile", type.getName());
        assertEquals(1, type.getProperties().size());
        assertEquals("id", type.getPrimaryKey().getName());
    }
}
