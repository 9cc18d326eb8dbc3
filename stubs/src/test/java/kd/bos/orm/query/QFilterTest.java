package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.EntityStore;

class QFilterTest {

    /** A file whose "person" (base data of qft_person) is stored as an id, with two entry rows. */
    private static DynamicObject file() {
        DynamicObject person = new DynamicObject(new EntityType("qft_person"));
        person.set("id", 7L);
        person.set("number", "P007");
        EntityStore.save(person);

        MainEntityType type = new MainEntityType("qft_file");
        BasedataProp personProp = new BasedataProp();
        personProp.setName("person");
        personProp.setBaseEntityId("qft_person");
        type.registerSimpleProperty(personProp);
        type.registerSimpleProperty(new EntryProp("entryentity", new EntryType("entryentity")));
        DynamicObject file = new DynamicObject(type);
        file.set("id", 1L);
        file.set("person", 7L);
        file.set("status", "C");
        file.set("name", "Wang Fang");
        file.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal("10"));
        file.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal("20"));
        return file;
    }

    private static boolean test(DynamicObject obj, String property, String cp, Object value) {
        return new QFilter(property, cp, value).test(new PathContext(obj));
    }

    @Test
    void operatorsCompareAcrossTypesAndTreatUnsetValuesAsStoreDefaults() {
        DynamicObject file = file();
        assertTrue(test(file, "id", "=", "1"));
        assertTrue(test(file, "status", "!=", "A"));
        assertFalse(test(file, "status", "<>", "C"));
        assertTrue(test(file, "id", ">", 0));
        assertTrue(test(file, "id", ">=", 1L));
        assertFalse(test(file, "id", "<", 1));
        assertTrue(test(file, "id", "<=", 1));
        assertTrue(test(file, "status", "in", new String[] {"A", "C"}));
        assertTrue(test(file, "id", "in", Arrays.asList(1L, 2L)));
        assertFalse(test(file, "status", "not in", Arrays.asList("C")));
        assertTrue(test(file, "name", "like", "%fang"));
        assertFalse(test(file, "name", "like", "Fang%"));
        assertTrue(test(file, "calmainid", "=", 0L));
        assertTrue(test(file, "billstatus", "!=", "C"));
        assertTrue(test(file, "bsled", "is null", null));
        assertFalse(test(file, "bsled", ">", new java.util.Date()));
        assertTrue(test(file, "status", "is not null", null));
        assertTrue(QFilter.emptyOrNotExists("bizapp").test(new PathContext(file)));
        assertFalse(test(file, "1", "!=", 1));
    }

    @Test
    void pathsGoThroughBaseDataIdsAndAnyEntryRow() {
        DynamicObject file = file();
        assertTrue(test(file, "person.number", "=", "P007"));
        assertTrue(test(file, "person.id", "=", 7L));
        assertTrue(test(file, "person", "=", 7L));
        assertTrue(test(file, "entryentity.amount", "=", 20));
        assertFalse(test(file, "entryentity.amount", ">", 20));
        file.set("person", 8L);
        assertTrue(test(file, "person.id", "=", 8L));
        assertTrue(test(file, "person.number", "is null", null));
    }

    @Test
    void andBindsBeforeOrAndNestedFiltersAreGroups() {
        PathContext file = new PathContext(file());
        QFilter falseAndTrueOrTrue = new QFilter("status", "=", "A").and("id", "=", 1L).or("name", "like", "Wang%");
        assertTrue(falseAndTrueOrTrue.test(file));
        QFilter falseAndGroup = new QFilter("status", "=", "A").and(new QFilter("id", "=", 2L).or("id", "=", 1L));
        assertFalse(falseAndGroup.test(file));
        QFilter trueAndGroup = new QFilter("status", "=", "C").and(new QFilter("id", "=", 2L).or("id", "=", 1L));
        assertTrue(trueAndGroup.test(file));
        assertEquals("status = C AND (id = 2 OR (id = 1))", trueAndGroup.toString());
    }
}
