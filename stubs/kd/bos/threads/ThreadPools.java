// Stand-in of the host platform API: named thread pools; the host waits until every pool is idle.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private static final List<ThreadPoolExecutor> POOLS = new CopyOnWriteArrayList<>();

    public static ExecutorService newExecutorService(String poolName, int threads) {
        return newCachedExecutorService(poolName, threads, threads);
    }

    public static ExecutorService newCachedExecutorService(String poolName, int coreThreads, int maxThreads) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads, maxThreads, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, poolName + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        pool.allowCoreThreadTimeOut(true);
        POOLS.add(pool);
        return pool;
    }

    /** True when no pool has a task running or waiting. */
    public static boolean isIdle() {
        for (ThreadPoolExecutor pool : POOLS) {
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
