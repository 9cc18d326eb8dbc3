package kd.swc.hsbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class SWCDataServiceHelperTest {

    @Test
    void queriesGiveLoadedObjectsOrFlatRowsPerEntryRow() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("test_swcdata_query");
        DynamicObject bill = helper.generateEmptyDynamicObject();
        bill.set("number", "B-1");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (String item : new String[] {"x", "y"}) {
            DynamicObject row = helper.generateEmptyEntryDynamicObject(bill, "entryentity");
            row.set("item", item);
            entries.add(row);
        }
        long id = helper.saveOne(bill).getLong("id");
        assertNotEquals(0L, id);

        QFilter[] byNumber = {new QFilter("number", "=", "B-1")};
        DynamicObject loaded = helper.queryOne("number", byNumber);
        assertEquals(2, loaded.getDynamicObjectCollection("entryentity").size());
        DynamicObjectCollection rows = helper.queryOriginalCollection("id,entryentity.item", byNumber,
            "entryentity.item desc");
        assertEquals(Arrays.asList("y", "x"),
            rows.stream().map(row -> row.getString("entryentity.item")).collect(Collectors.toList()));
        assertEquals(id, helper.queryOriginalOne("id", id).getLong("id"));
        assertEquals(1, helper.count(byNumber));
    }

    @Test
    void updateWritesOnlyStoredObjectsAndDeleteByFilterRemovesThem() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("test_swcdata_update");
        DynamicObject bill = helper.generateEmptyDynamicObject();
        bill.set("status", "A");
        long id = helper.saveOne(bill).getLong("id");
        DynamicObject loaded = helper.queryOne(id);
        loaded.set("status", "C");
        DynamicObject neverSaved = helper.generateEmptyDynamicObject();
        long newId = ORM.create().genLongId(helper.getEntityName());
        neverSaved.set("id", newId);

        helper.update(new DynamicObject[] {loaded, neverSaved});

        assertEquals("C", helper.queryOne("status", id).getString("status"));
        assertFalse(helper.isExists(newId));
        assertEquals(1, helper.deleteByFilter(new QFilter[] {new QFilter("status", "=", "C")}));
        assertFalse(helper.isExists(id));
        assertEquals(0, helper.query("id", new QFilter[0]).length);
    }
}
