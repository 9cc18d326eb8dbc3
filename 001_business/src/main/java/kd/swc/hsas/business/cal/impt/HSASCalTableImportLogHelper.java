/*
 * Creates and updates one log row per calculation-table import in entity hsas_caltableimportlog.
 * The create method saves a new row and returns its key. The logAll and append methods then take
 * that key, reload the row, change it and save it again, so create must run first.
 */
package kd.swc.hsas.business.cal.impt;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class HSASCalTableImportLogHelper {
    public static final String ENTITYNAME = "hsas_caltableimportlog";

    private HSASCalTableImportLogHelper() {
        // DO NOTHING
    }

    /**
     * The key comes from the object returned by the save, because the row's key is taken from the
     * saved copy; bill status "C" and import status "1" are set the same way for every new row.
     */
    public static Object create(String billno, String name, long calTaskId, String coverType, int total) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        DynamicObject dyn = (DynamicObject) objType.createInstance();

        dyn.set("billno", billno);
        dyn.set("name", name);
        dyn.set("caltask", calTaskId);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "1");
        dyn.set("creator", RequestContext.get().getCurrUserId());
        dyn.set("createtime", new Date());
        dyn.set("covertype", coverType);
        dyn.set("total", total);
        dyn = (DynamicObject) BusinessDataWriter.save(objType, new Object[] {dyn})[0];
        return dyn.getPkValue();
    }

    /**
     * Replaces the whole DATA text and the counts; it does not merge with an earlier logAll or
     * append.
     */
    public static void logAll(Object pkId, String data, int total, int failed) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        DynamicObject dyn = BusinessDataReader.loadSingle(pkId, objType);
        dyn.set("DATA", data);
        dyn.set("importstatus", "1");
        dyn.set("total", total);
        dyn.set("failed", failed);
        dyn.set("modifytime", new Date());
        dyn.set("modifier", RequestContext.get().getCurrUserId());
        BusinessDataWriter.save(objType, new Object[] {dyn});
    }

    /**
     * Adds text to DATA with one space in between; each call reloads the row first, so text from
     * separate calls builds up in order.
     */
    public static void append(Object pkId, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        DynamicObject dyn = BusinessDataReader.loadSingle(pkId, objType);
        dyn.set("DATA", dyn.getString("DATA") + " " + data);
        dyn.set("modifytime", new Date());
        dyn.set("modifier", RequestContext.get().getCurrUserId());
        BusinessDataWriter.save(objType, new Object[] {dyn});
    }
}
