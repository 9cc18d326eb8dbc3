// Stand-in for the host platform's thread pools: real executors of the JDK.
package kd.bos.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工厂：线程按池名命名，为守护线程，不阻止进程退出。各池上交出而未结束的任务有计数，
 * 宿主可等它们结束（{@link #awaitTasks()}）。
 */
public class ThreadPools {

    private static final Object LOCK = new Object();

    private static int running;

    private static final ExecutorService ONCE_POOL = cached("executeOnce");

    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        return fixed(threads, factory(name));
    }

    public static ThreadPool newFixedThreadPool(String name, int threads, String appName) {
        return new ThreadPool(fixed(threads, factory(appName + '-' + name)));
    }

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(cached(name));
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

    /**
     * 等各池上已交出的任务（含它们又交出的任务）全部结束。
     */
    public static void awaitTasks() throws InterruptedException {
        synchronized (LOCK) {
            while (running > 0) {
                LOCK.wait();
            }
        }
    }

    private static ExecutorService fixed(int threads, ThreadFactory factory) {
        return new CountingExecutor(threads, threads, 0L, new LinkedBlockingQueue<>(), factory);
    }

    private static ExecutorService cached(String name) {
        return new CountingExecutor(0, Integer.MAX_VALUE, 60L, new SynchronousQueue<>(), factory(name));
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + '-' + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * 记录交出而未结束的任务数的执行器。
     */
    private static final class CountingExecutor extends ThreadPoolExecutor {

        CountingExecutor(int core, int max, long keepAliveSeconds, BlockingQueue<Runnable> queue,
                ThreadFactory factory) {
            super(core, max, keepAliveSeconds, TimeUnit.SECONDS, queue, factory);
        }

        @Override
        public void execute(Runnable command) {
            synchronized (LOCK) {
                running++;
            }
            try {
                super.execute(command);
            } catch (RejectedExecutionException e) {
                done();
                throw e;
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            done();
        }

        private static void done() {
            synchronized (LOCK) {
                running--;
                LOCK.notifyAll();
            }
        }
    }
}
