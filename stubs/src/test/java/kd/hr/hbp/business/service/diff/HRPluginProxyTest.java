package kd.hr.hbp.business.service.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HRPluginProxyTest {

    private static final String EXT_POINT = "test.IGreeting#greet";

    public interface IGreeting {
        String greet();
    }

    public static class ExtGreeting implements IGreeting {
        @Override
        public String greet() {
            return "ext";
        }
    }

    private final IGreeting defaultImpl = () -> "default";

    @AfterEach
    void clearSetting() {
        System.clearProperty(HRPlugInProxyFactory.SETTING_PREFIX + EXT_POINT);
    }

    @Test
    void withoutRegisteredPluginTheDefaultImplementationRuns() {
        HRPluginProxy<IGreeting> proxy = HRPlugInProxyFactory.create(defaultImpl, IGreeting.class, EXT_POINT, null);

        assertEquals(Collections.singletonList("default"), proxy.callReplaceIfPresent(IGreeting::greet));
        assertEquals(Collections.singletonList("default"), proxy.callAfter(IGreeting::greet));
    }

    @Test
    void registeredPluginReplacesOrFollowsTheDefault() {
        System.setProperty(HRPlugInProxyFactory.SETTING_PREFIX + EXT_POINT, ExtGreeting.class.getName());
        HRPluginProxy<IGreeting> proxy = HRPlugInProxyFactory.create(defaultImpl, IGreeting.class, EXT_POINT, null);

        assertEquals(Collections.singletonList("ext"), proxy.callReplaceIfPresent(IGreeting::greet));
        assertEquals(Arrays.asList("default", "ext"), proxy.callAfter(IGreeting::greet));
    }
}
