package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ORMTest {

    private static MainEntityType billType(String entity, String personEntity) {
        MainEntityType type = new MainEntityType(entity);
        BasedataProp person = new BasedataProp();
        person.setName("person");
        person.setBaseEntityId(personEntity);
        type.registerSimpleProperty(person);
        type.registerSimpleProperty(new EntryProp("entryentity", new EntryType("entryentity")));
        return type;
    }

    private static DynamicObject bill(MainEntityType type, String number, long personId, int... amounts) {
        DynamicObject bill = new DynamicObject(type);
        bill.set("number", number);
        bill.set("person", personId);
        for (int amount : amounts) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal(amount));
        }
        return bill;
    }

    private static DynamicObject person(String entity, long id, String number) {
        DynamicObject person = new DynamicObject(new EntityType(entity));
        person.set("id", id);
        person.set("number", number);
        return person;
    }

    @Test
    void flatQueryGivesOneRowPerEntryRowWithSelectedNamesAndOrder() {
        MainEntityType type = billType("ormt_bill", "ormt_person");
        SaveServiceHelper.save(new DynamicObject[] {person("ormt_person", 5L, "P5"), person("ormt_person", 6L, "P6")});
        SaveServiceHelper.save(new DynamicObject[] {bill(type, "B1", 5L, 30, 10), bill(type, "B2", 6L), bill(type, "B3", 6L, 99)});

        DynamicObjectCollection rows = QueryServiceHelper.query("ormt_bill",
            "number, person, person.number as pnum, entryentity.amount",
            new QFilter[] {new QFilter("number", "in", new String[] {"B1", "B2"})}, "pnum desc, entryentity.amount");
        List<String> flat = new ArrayList<>();
        for (DynamicObject row : rows) {
            flat.add(row.get("number") + "/" + row.get("person") + "/" + row.get("pnum") + "/" + row.get("entryentity.amount"));
        }
        assertEquals("[B2/6/P6/null, B1/5/P5/10, B1/5/P5/30]", flat.toString());

        DynamicObjectCollection matchingRows = QueryServiceHelper.query("ormt_bill", "number, entryentity.amount",
            new QFilter[] {new QFilter("entryentity.amount", ">", 20)});
        assertEquals(2, matchingRows.size());
        assertEquals(2, QueryServiceHelper.query("ormt_bill", "number",
            new QFilter[] {new QFilter("entryentity.amount", ">", 20)}).size());
    }

    @Test
    void saveLoadDeleteRoundTripWithCopiesAndRollback() {
        MainEntityType type = billType("ormt_rt", "ormt_rtperson");
        SaveServiceHelper.save(new DynamicObject[] {person("ormt_rtperson", 9L, "P9")});
        DynamicObject bill = bill(type, "R1", 9L, 1, 2);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        long id = bill.getLong("id");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        assertNotEquals(0L, entries.get(0).getLong("id"));
        assertNotEquals(entries.get(0).getLong("id"), entries.get(1).getLong("id"));

        bill.set("number", "changed after save");
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(id, "ormt_rt");
        assertEquals("R1", loaded.getString("number"));
        assertEquals("P9", loaded.getDynamicObject("person").getString("number"));
        loaded.getDynamicObjectCollection("entryentity").clear();
        assertEquals(2, BusinessDataServiceHelper.load("ormt_rt", "id", new QFilter[] {new QFilter("id", "=", id)})[0]
            .getDynamicObjectCollection("entryentity").size());

        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete("ormt_rt", new QFilter[] {new QFilter("person.number", "=", "P9")});
            assertNull(BusinessDataServiceHelper.loadSingle(id, "ormt_rt"));
            tx.markRollback();
        }
        assertEquals("R1", BusinessDataServiceHelper.loadSingle(id, "ormt_rt").getString("number"));
        assertEquals(1, DeleteServiceHelper.delete("ormt_rt", new QFilter[] {new QFilter("id", "=", id)}));
        assertEquals(0, ORM.create().count("test", "ormt_rt", null));
    }
}
