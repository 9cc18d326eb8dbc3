package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DBTest {

    private static final DBRoute ROUTE = DBRoute.of("swc");

    private static int countEntries(long billId) {
        return DB.query(ROUTE, "select count(a.fentryid) from t_hsas_approvebillent a where FID = " + billId,
            new Object[0], rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void projectSqlRunsOnTheShippedSchema() {
        long billId = DB.genLongId("t_hsas_approvebill");
        long[] ids = DB.genLongIds("t_hsas_approvebillent", 2);
        String insert = " INSERT INTO T_HSAS_APPROVEBILLENT (FENTRYID,FID,FSEQ,FAUDITSTATUS,FCALTABLEID,FPAYDETAILID,FCALPERSONID ) "
            + " VALUES  (?,?,?,?,?,?,?) ";
        DB.executeBatch(ROUTE, insert, Arrays.asList(new Object[] {ids[0], billId, 1, ' ', 11L, 0L, 101L},
            new Object[] {ids[1], billId, 2, ' ', 12L, 0L, 102L}));
        assertEquals(2, countEntries(billId));
        assertEquals(1, DB.update(ROUTE, "update t_hsas_approvebillent set fauditstatus = '1' where fcaltableid in (?)",
            new Object[] {12L}));

        DB.execute(ROUTE, "insert into t_hsas_payschtpldetail (fdetailid, fentryid, fisenable) values (?, ?, '1')",
            new Object[] {ids[0], billId});
        String join = "SELECT T1.FDETAILID,T1.FISENABLE,T2.FBASEDATAID FROM T_HSAS_PAYSCHTPLDETAIL T1 "
            + "LEFT JOIN T_HSAS_PAYSCHTPLRECEIVER T2 ON T1.FDETAILID = T2.FDETAILID WHERE FENTRYID = ?";
        try (DataSet ds = DB.queryDataSet("test", ROUTE, join, new Object[] {billId})) {
            Row row = ds.next();
            assertEquals(ids[0], row.getLong("fdetailid").longValue());
            assertEquals("1", row.getString("FISENABLE"));
            assertEquals(null, row.get("fbasedataid"));
        }
    }

    @Test
    void rollbackUndoesAndNestedRequiredJoins() {
        long billId = DB.genLongId("t_hsas_approvebill");
        String insert = "insert into t_hsas_approvebillent (fentryid, fid) values (?, ?)";
        try (TXHandle outer = TX.requiresNew()) {
            DB.execute(ROUTE, insert, new Object[] {DB.genLongId("e"), billId});
            try (TXHandle inner = TX.required()) {
                DB.execute(ROUTE, insert, new Object[] {DB.genLongId("e"), billId});
                inner.markRollback();
            }
        }
        assertEquals(0, countEntries(billId));
        try (TXHandle tx = TX.required()) {
            DB.execute(ROUTE, insert, new Object[] {DB.genLongId("e"), billId});
        }
        assertEquals(1, countEntries(billId));
    }

    @Test
    void entityTablesAndTheOrmAreOneStore() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("hsas_attintegsumlog");
        log.set("processstate", "1");
        SaveServiceHelper.save(new DynamicObject[] {log});
        long id = log.getLong("id");
        assertEquals("1", DB.query(ROUTE, "select fprocessstate from t_hsas_attintegsumlog where fid = ?",
            new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null));
        String add = "update t_hsas_attintegsumlog set fsuccessquantity = fsuccessquantity + ? where fid = ?";
        DB.execute(ROUTE, add, new Object[] {2, id});
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(ROUTE, add, new Object[] {5, id});
            tx.markRollback();
        }
        assertEquals(2, BusinessDataServiceHelper.loadSingle(id, "hsas_attintegsumlog").getInt("successquantity"));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("hsas_approvebill");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        DB.execute(ROUTE, "insert into t_hsas_approvebillent (fentryid, fid, fseq, fcalpersonid) values (?, ?, 1, ?)",
            new Object[] {DB.genLongId("e"), bill.getPkValue(), 101L});
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hsas_approvebill");
        assertEquals(101L, loaded.getDynamicObjectCollection("calentryentity").get(0).getLong("calpersonid"));
    }
}
