package org.tordanex.local;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Routes requests to four fixed-size thread pools by endpoint and by whether they mutate, and
 * picks a timeout in milliseconds for each.
 */
final class RequestPools {
    final ExecutorService control = pool(2, 8);
    final ExecutorService reads = pool(2, 24);
    final ExecutorService actions = pool(2, 8);
    final ExecutorService activity = pool(1, 2);

    private static ExecutorService pool(int threads, int capacity) {
        // Core and maximum sizes match, so a pool never grows. Once its queue is full, execute
        // rejects through the default abort policy. Idle threads exit after 20 seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 20L,
                TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(capacity));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    Executor executor(String endpoint, boolean mutating) {
        // Activity and control endpoints have their own pools; the rest are
        // split by whether the request mutates.
        if (endpoint.equals("/activity")) return activity;
        if (endpoint.equals("/status") || endpoint.equals("/diagnostics")) return control;
        return mutating ? actions : reads;
    }

    static int timeout(String endpoint, boolean mutating) {
        // Checks run in order, so /status, /activity and /presence keep short limits even when
        // mutating. "/group/x" gets 70000 when mutating and 50000 otherwise.
        if (endpoint.equals("/status")) return 5000;
        if (endpoint.equals("/activity")) return 7000;
        if (endpoint.startsWith("/presence")) return 10000;
        if (mutating) return 70000;
        if (endpoint.equals("/profile") || endpoint.startsWith("/group")) return 50000;
        return 15000;
    }

    void close() {
        // Three pools are interrupted and their queues dropped; the activity pool only stops
        // accepting tasks and lets queued ones finish.
        control.shutdownNow();
        reads.shutdownNow();
        actions.shutdownNow();
        activity.shutdown();
    }
}
