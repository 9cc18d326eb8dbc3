/*
 * Checks two parts of SWCPayRollSceneService on a payroll scene. The first is which of the scene's
 * referenced settings fail the enable and status check, given as field paths. The second is the
 * shared F7 filter, run as a real query over saved calc rules so that only the rows this test
 * saved with ids from BASE are counted. Records are built as id-only DynamicObjects and written
 * straight to EntityStore.
 */
package kd.swc.hsas.business.payrollscene.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The payroll-scene form's rules: which required settings are no longer usable, and the common F7
 * filter (usable data of the scene's org and country). The calc-border checks run through the
 * scene's save operation (003_opplugin).
 */
class PayrollCalcJobsTest {

    /**
     * Rows saved here get ids of BASE plus a small offset.
     */
    private static final long BASE = 716_000L;

    @Test
    void requiredSettingsThatAreNoLongerUsableAreListed() {
        // The period type has enable "1" and status "C". The calc rule has enable "0", and the
        // list view has status "B". Only the last two are expected in the result, so failing
        // either field is enough.
        EntityStore.save(data("hsbs_calperiodtype", BASE + 1, "1", "C"));
        EntityStore.save(data("hsas_calrule", BASE + 2, "0", "C"));
        EntityStore.save(data("hsas_callistview", BASE + 3, "1", "B"));
        DynamicObject scene = obj("hsas_payrollscene", BASE + 4);
        scene.set("periodtype", obj("hsbs_calperiodtype", BASE + 1));
        scene.set("calrule", obj("hsas_calrule", BASE + 2));
        scene.set("callistview", obj("hsas_callistview", BASE + 3));

        // The result is compared as an ordered list of "field.id" paths, calc rule before list
        // view.
        assertEquals(Arrays.asList("calrule.id", "callistview.id"),
            SWCPayRollSceneService.createInstance().checkFieldsAuditAndEnable(scene));
    }

    @Test
    void commonF7FilterKeepsUsableDataOfTheOrgAndCountry() {
        long org = BASE + 10;
        long country = BASE + 11;
        // Of the five rules, only the first (enabled, same org, same country) and the last are
        // expected to pass the filter.
        DynamicObject own = rule(BASE + 12, "1", org, country);
        DynamicObject disabled = rule(BASE + 13, "0", org, country);
        DynamicObject otherOrg = rule(BASE + 14, "1", BASE + 19, country);
        DynamicObject otherCountry = rule(BASE + 15, "1", org, BASE + 18);
        // This rule has another country, but areatype "1" is still expected to let it through,
        // unlike otherCountry.
        DynamicObject general = rule(BASE + 16, "1", org, BASE + 18);
        general.set("areatype", "1");
        for (DynamicObject rule : new DynamicObject[] {own, disabled, otherOrg, otherCountry, general}) {
            EntityStore.save(rule);
        }
        DynamicObject scene = obj("hsas_payrollscene", BASE + 17);
        scene.set("org", obj("bos_org", org));
        scene.set("country", obj("bd_country", country));

        // The arguments are the scene's org field name, its country field name, and the entity the
        // filter is built for.
        QFilter filter = SWCPayRollSceneService.createInstance().getCommonQFilter(scene, "org", "country", "calrule");

        List<Long> ids = new ArrayList<>();
        // The id bounds confine the query to the five rules saved above, so other data in
        // hsas_calrule cannot change the result.
        for (DynamicObject row : QueryServiceHelper.query("hsas_calrule", "id",
            new QFilter[] {filter, new QFilter("id", ">=", BASE + 12), new QFilter("id", "<=", BASE + 16)}, "id")) {
            ids.add(row.getLong("id"));
        }
        assertEquals(Arrays.asList(BASE + 12, BASE + 16), ids);
    }

    private static DynamicObject rule(long id, String enable, long org, long country) {
        DynamicObject rule = data("hsas_calrule", id, enable, "C");
        rule.set("createorg", obj("bos_org", org));
        rule.set("country", obj("bd_country", country));
        return rule;
    }

    /**
     * Adds a name and the given enable and status values to an id-only object.
     */
    private static DynamicObject data(String entity, long id, String enable, String status) {
        DynamicObject data = named(entity, id);
        data.set("enable", enable);
        data.set("status", status);
        return data;
    }

    private static DynamicObject named(String entity, long id) {
        DynamicObject data = obj(entity, id);
        data.set("name", "name" + id);
        return data;
    }

    /**
     * Builds an untyped DynamicObject for the entity name with only its id set.
     */
    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
