/*
 * Runs SyncPersonHelper against seeded HR rows and checks the payroll-side copies, the batch
 * monitor and the failure log. seedPerson builds a whole HR chain for one person from a single
 * offset, and ids maps that person's employee to the person. syncData is called twice under one
 * batch number, so a single monitor row totals both calls. The second test drives buildSyncLogData
 * directly with a list that each call grows or extends in place.
 */
package kd.swc.hsas.business.personhr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Syncing persons' HR data into the payroll person tables (SyncPersonHelper.syncData), as the
 * background sync task calls it.
 */
class SyncPersonJobsTest {

    /**
     * Ids here reach at most BASE + 102, far from the bases of the other test classes.
     */
    private static final long BASE = 7_990_000L;

    @Test
    void theDeclaredFieldsAreCopiedAndAFailedEntityIsLoggedForItsEmployee() {
        // Position BASE + 2 is saved without a name. Person 30 points at it, and that person's
        // relation sync is the one expected to fail.
        save(obj("hbpm_positionhr", BASE + 1, "name", "出纳"), obj("hbpm_positionhr", BASE + 2),
            obj("hbpm_dutyworkroles", BASE + 3, "name", "核算员"));
        // Following seedPerson, person 10 takes ids BASE + 10 to 14 plus index id 19, person 20
        // takes 20 to 24 and 29, and person 30 takes 30 to 34 and 39. None of these collide with
        // each other or with ids 1 to 4.
        seedPerson(10, "张三", BASE + 1);
        seedPerson(20, "李四", BASE + 1);
        seedPerson(30, "王五", BASE + 2);

        // Both calls share batch number "SP" + BASE, so one monitor row counts two successes and
        // one failure across them.
        SyncPersonHelper.getInstance().syncData(1, Arrays.asList(ids(10), ids(20)), "SP" + BASE);
        SyncPersonHelper.getInstance().syncData(1, Collections.singletonList(ids(30)), "SP" + BASE);

        DynamicObject person = load("hsas_personhr", BASE + 10);
        assertEquals("张三", person.getString("name"));
        // The copy keeps the source personindexid, which for n = 10 is BASE + 19.
        assertEquals(BASE + 19, person.getLong("personindexid"));
        DynamicObject employee = load("hsas_employee", BASE + 21);
        assertEquals("E20", employee.getString("empnumber"));
        assertEquals("李四", employee.getString("person.name"));
        assertEquals("李四", employee.getString("showname"));
        // Copies keep the source ids. Person 10's work role copy is BASE + 12, and its relation
        // BASE + 13 points back at it.
        DynamicObject depemp = load("hsas_depemp", BASE + 12);
        assertEquals(BASE + 11, depemp.getLong("employee.id"));
        assertTrue(depemp.getBoolean("isprimary"));
        assertEquals(date(2024, 1, 1), depemp.getDate("startdate"));
        // The work role's showname comes from role BASE + 3, which the seeded depemp references
        // through dutyworkroles.
        assertEquals("核算员", depemp.getString("showname"));
        DynamicObject relation = load("hsas_empposorgrelhr", BASE + 13);
        assertEquals(BASE + 12, relation.getLong("depemp.id"));
        assertEquals("出纳", relation.getString("showname"));
        assertEquals(BASE + 4, load("hsas_pernontsprop", BASE + 14).getLong("gender.id"));
        DynamicObject monitor = BusinessDataServiceHelper.loadSingle("hsas_syncpersonmonitor",
            "successcount,failcount", new QFilter[] {new QFilter("batchnumber", "=", "SP" + BASE)});
        assertEquals(2, monitor.getInt("successcount"));
        assertEquals(1, monitor.getInt("failcount"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("hsas_syncpersonhrlog", "empnumber,targetentity",
            new QFilter[] {new QFilter("batchnumber", "=", "SP" + BASE)});
        // Only one entity failed, so the batch has a single log row naming employee E30 and the
        // relation target.
        assertEquals(1, logs.length);
        assertEquals("E30", logs[0].getString("empnumber"));
        assertEquals("hsas_empposorgrelhr", logs[0].getString("targetentity"));
    }

    @Test
    void personSyncLogGivesEachFailedEmployeeItsRowOrExtendsTheOneItHas() {
        save(obj("hrpi_employee", BASE + 101, "empnumber", "SPJ-E1"),
            obj("hrpi_employee", BASE + 102, "empnumber", "SPJ-E2"));
        List<DynamicObject> logs = new ArrayList<>();
        SyncPersonHelper sync = SyncPersonHelper.getInstance();

        // The first call logs employee BASE + 101 against hsas_employee with reason "first".
        sync.buildSyncLogData("hrpi_employee", "hsas_employee", Collections.singletonList(BASE + 101), 1, logs,
            "first", "SPJ-N1");
        // The second call reuses the list. BASE + 101 already has a row, so the target is appended
        // after a space and the reason after " | ". BASE + 102 gets a new row whose empnumber is
        // read from its hrpi_employee record.
        sync.buildSyncLogData("hrpi_depemp", "hsas_depemp", Arrays.asList(BASE + 101, BASE + 102), 1, logs,
            "second", "SPJ-N1");

        assertEquals(2, logs.size());
        assertEquals("hsas_employee hsas_depemp", logs.get(0).getString("targetentity"));
        assertEquals("first | second", logs.get(0).getString("syncfailurereason"));
        assertEquals(BASE + 102, logs.get(1).getLong("employee"));
        assertEquals("SPJ-E2", logs.get(1).getString("empnumber"));
        assertEquals("second", logs.get(1).getString("syncfailurereason"));
    }

    /**
     * A person (id BASE + n), the employee (+1), a primary work role (+2), its position relation
     * (+3) pointing at the given position, and non-time-series data (+4).
     */
    private static void seedPerson(long n, String name, long position) {
        DynamicObject person = obj("hrpi_person", BASE + n, "boid", BASE + n, "name", name, "number", "P" + n,
            "personindexid", BASE + n + 9);
        DynamicObject employee = obj("hrpi_employee", BASE + n + 1, "boid", BASE + n + 1, "empnumber", "E" + n,
            "person", person);
        save(person, employee,
            obj("hrpi_depemp", BASE + n + 2, "employee", employee, "person", person, "isprimary", Boolean.TRUE,
                "startdate", date(2024, 1, 1), "dutyworkroles", BASE + 3, "iscurrentversion", Boolean.TRUE,
                "datastatus", "1"),
            obj("hrpi_empposorgrel", BASE + n + 3, "employee", employee, "person", person, "depemp", BASE + n + 2,
                "position", position, "iscurrentversion", Boolean.TRUE, "datastatus", "1"),
            obj("hrpi_pernontsprop", BASE + n + 4, "person", person, "gender", BASE + 4));
    }

    /**
     * Maps the employee id of seeded person n to its person id, the element shape syncData takes.
     */
    private static Map<Long, Long> ids(long n) {
        return Collections.singletonMap(BASE + n + 1, BASE + n);
    }

    /**
     * Takes field names and values in alternation. Each key must be a String, and an odd count
     * fails on the missing last value.
     */
    private static DynamicObject obj(String entity, long id, Object... keyValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
