package kd.bos.servicehelper.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.HasPermOrgResult;

class PermissionServiceHelperTest {

    @AfterEach
    void clear() {
        System.clearProperty("kd.perm.orgs");
        System.clearProperty("kd.perm.superusers");
    }

    @Test
    void permittedOrgsFollowTheSetting() {
        System.setProperty("kd.perm.orgs", "11, 12");
        HasPermOrgResult listed = PermissionServiceHelper.getAllPermOrgs(5L, "app", "hsas_calperson", "item");
        assertFalse(listed.hasAllOrgPerm());
        assertEquals(Arrays.asList(11L, 12L), listed.getHasPermOrgs());

        System.setProperty("kd.perm.orgs", "all");
        assertTrue(PermissionServiceHelper.getAllPermOrgs(5L, "app", "hsas_calperson", "item").hasAllOrgPerm());

        System.setProperty("kd.perm.orgs", "11");
        System.setProperty("kd.perm.superusers", "5");
        assertTrue(PermissionServiceHelper.isSuperUser(5L));
        assertFalse(PermissionServiceHelper.isSuperUser(6L));
        assertTrue(PermissionServiceHelper.getAllPermOrgs(5L, "app", "hsas_calperson", "item").hasAllOrgPerm());
    }
}
