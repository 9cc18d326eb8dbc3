/*
 * Tests how CalResultTplServiceHelper finds the other default, enabled templates of the given
 * payroll groups and how it saves them back. Of the five saved templates, only 732_002 is default,
 * enabled and in group 732_100 besides the current one: 732_003 isn't default, 732_004 isn't
 * enabled and 732_005 is in another group. With 0 as the excluded id, both 732_001 and 732_002 are
 * found. After 732_002's flag is cleared and saved, a search of its second group 732_101 finds
 * nothing.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CalResultTplJobsTest {

    /**
     * Shared by the test and template(); all templates are saved and read through it.
     */
    private static final SWCDataServiceHelper TPL = new SWCDataServiceHelper("hsas_calresulttpl");

    @Test
    void anotherDefaultTemplateOfTheSamePayrollGroupIsFoundAndCleared() {
        long group = 732_100L;
        DynamicObject current = TPL.saveOne(template(732_001L, "1", "1", group));
        TPL.saveOne(template(732_002L, "1", "1", group, 732_101L));
        TPL.saveOne(template(732_003L, "0", "1", group));
        TPL.saveOne(template(732_004L, "1", "0", group));
        TPL.saveOne(template(732_005L, "1", "1", 732_102L));

        CalResultTplServiceHelper helper = new CalResultTplServiceHelper();
        DynamicObject[] others = helper.getCalResultTplIsDefaultInfo(Collections.singletonList(group),
            current.getLong("id"));
        assertEquals(1, others.length);
        assertEquals(732_002L, others[0].getLong("id"));
        // Excluding id 0 excludes no saved template, so the current one counts too: 2 results.
        assertEquals(2, helper.getCalResultTplIsDefaultInfo(Collections.singletonList(group), 0L).length);

        others[0].set("isdefault", "0");
        helper.updateCalResultDefaultInfo(others);
        assertEquals("0", TPL.queryOne("id,isdefault", 732_002L).getString("isdefault"));
        // Group 732_101 only ever held 732_002, which is no longer default, so the result is
        // empty.
        assertEquals(0, helper.getCalResultTplIsDefaultInfo(Collections.singletonList(732_101L), 732_001L).length);
    }

    /**
     * Each group id becomes one payrollgroups row with fbasedataid_id set; with no groups the
     * collection stays empty.
     */
    private static DynamicObject template(long id, String isDefault, String enable, long... groups) {
        DynamicObject tpl = TPL.generateEmptyDynamicObject();
        tpl.set("id", id);
        tpl.set("isdefault", isDefault);
        tpl.set("enable", enable);
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("payrollgroups");
        for (long group : groups) {
            rows.addNew().set("fbasedataid_id", group);
        }
        return tpl;
    }
}
