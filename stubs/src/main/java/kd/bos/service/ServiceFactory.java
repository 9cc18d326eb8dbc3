// Stand-in for the host platform's service factory.
package kd.bos.service;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务工厂：按服务类型给出一个服务实例（每种一个）。具体类直接创建；接口取登记的实现类（按类名），
 * 没有登记时取 java.util.ServiceLoader 找到的第一个实现（META-INF/services/&lt;接口名&gt;）。
 */
public final class ServiceFactory {

    private static final Map<String, String> IMPLEMENTATIONS = new HashMap<>();

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        IMPLEMENTATIONS.put(IBaseDataService.class.getName(), BaseDataServiceImpl.class.getName());
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> serviceType) {
        return serviceType.cast(SERVICES.computeIfAbsent(serviceType, ServiceFactory::create));
    }

    private static Object create(Class<?> serviceType) {
        try {
            boolean concrete = !serviceType.isInterface() && !Modifier.isAbstract(serviceType.getModifiers());
            if (concrete) {
                return serviceType.newInstance();
            }
            String implementation = IMPLEMENTATIONS.get(serviceType.getName());
            if (implementation != null) {
                return Class.forName(implementation).newInstance();
            }
            Iterator<?> found = ServiceLoader.load(serviceType).iterator();
            if (found.hasNext()) {
                return found.next();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceType.getName(), e);
        }
        throw new IllegalStateException("no implementation of service " + serviceType.getName());
    }
}
