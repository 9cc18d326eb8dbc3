// Stand-in for the host platform's named thread pool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * 线程池：在池的线程上执行任务。
 */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * 在池的线程上以给定的请求上下文执行任务；任务结束后清除该线程的上下文。
     */
    public void execute(Runnable task, RequestContext ctx) {
        executor.execute(() -> {
            RequestContext.copyAndSet(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
