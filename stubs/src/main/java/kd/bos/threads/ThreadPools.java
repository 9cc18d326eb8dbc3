// Stand-in for the host platform's thread pools: real executors of the JDK.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工厂：线程按池名命名，为守护线程，不阻止进程退出。
 */
public class ThreadPools {

    private static final ExecutorService ONCE_POOL = Executors.newCachedThreadPool(factory("executeOnce"));

    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        return Executors.newFixedThreadPool(threads, factory(name));
    }

    public static ThreadPool newFixedThreadPool(String name, int threads, String appName) {
        return new ThreadPool(Executors.newFixedThreadPool(threads, factory(appName + '-' + name)));
    }

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(Executors.newCachedThreadPool(factory(name)));
    }

    /**
     * 在一个新线程（或空闲线程）上执行一次任务，立即返回。
     */
    public static void executeOnce(String name, Runnable task) {
        ONCE_POOL.execute(() -> {
            Thread thread = Thread.currentThread();
            String poolName = thread.getName();
            thread.setName(name + '-' + poolName);
            try {
                task.run();
            } finally {
                thread.setName(poolName);
            }
        });
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + '-' + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
