package com.bralelor.shared.platform;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Small bounded daemon pools for verification work that must stay off the client thread. */
public final class VerificationWorkers {
    private static ThreadPoolExecutor resources, manifests;

    private VerificationWorkers() {}

    /** Runtime resource scans; RejectedExecutionException when the queue is full. */
    public static synchronized <T> Future<T> resources(Callable<T> task) {
        if (resources == null) resources = pool("BraleLor resources", 1);
        return resources.submit(task);
    }

    /** Manifest builds (a local and a server one may run side by side). */
    static synchronized <T> Future<T> manifests(Callable<T> task) {
        if (manifests == null) manifests = pool("BraleLor manifest", 2);
        manifests.purge();
        return manifests.submit(task);
    }

    private static ThreadPoolExecutor pool(final String name, int threads) {
        // Workers take the context class loader of the thread creating the pool (the client thread).
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(4), new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, name + " " + count.incrementAndGet());
                    thread.setDaemon(true);
                    thread.setContextClassLoader(loader);
                    return thread;
                }
            });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
