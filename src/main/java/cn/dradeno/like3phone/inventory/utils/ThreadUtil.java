package cn.dradeno.like3phone.inventory.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work runs on one shared cached pool; main-thread work is posted to the main Looper.
 */
public class ThreadUtil {

    /**
     * Threads are created as needed with no upper bound and reused while idle.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void runInBackground(Runnable task) {
        executor.execute(task);
    }

    public static void runOnMainThread(Runnable task) {
        // Always posted, even from the main thread, so the task runs later rather than inline.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
