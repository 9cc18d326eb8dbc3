package kd.swc.hsas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class GlobalParamTest {

    @Test
    void paramsAreNotSharedBetweenUsers() {
        String oldUser = System.getProperty("kd.context.userId");
        try {
            switchUser("11");
            GlobalParam.set("permissionFilterList", "filters of user 11");
            assertEquals("filters of user 11", GlobalParam.get("permissionFilterList"));
            switchUser("12");
            assertNull(GlobalParam.get("permissionFilterList"));
        } finally {
            if (oldUser == null) {
                System.clearProperty("kd.context.userId");
            } else {
                System.setProperty("kd.context.userId", oldUser);
            }
            RequestContext.set(null);
        }
    }

    private static void switchUser(String userId) {
        System.setProperty("kd.context.userId", userId);
        RequestContext.set(null);
    }
}
