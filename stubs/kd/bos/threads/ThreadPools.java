// Stand-in for the host platform: real pools of daemon threads, and a wait until all are idle.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    /** Tasks submitted to any pool and not yet finished. */
    private static final AtomicInteger PENDING = new AtomicInteger();

    public static ExecutorService newExecutorService(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }) {
            @Override
            public void execute(Runnable command) {
                PENDING.incrementAndGet();
                super.execute(command);
            }

            @Override
            protected void afterExecute(Runnable runnable, Throwable throwable) {
                synchronized (PENDING) {
                    if (PENDING.decrementAndGet() == 0) {
                        PENDING.notifyAll();
                    }
                }
            }
        };
    }

    /** Waits until every task submitted to the pools, and each task they submitted, has finished. */
    public static void awaitIdle() throws InterruptedException {
        synchronized (PENDING) {
            while (PENDING.get() > 0) {
                PENDING.wait();
            }
        }
    }
}
