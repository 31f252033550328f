package com.amoad;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

/**
 * {@code ThreadUtils} provides simple threads.
 *
 */
final class ThreadUtils {

    private static final String TAG = ThreadUtils.class.getSimpleName();

    /**
     * Constructor of {@code ThreadUtils}.
     */
    private ThreadUtils() { }

    /**
     * Causes the currently executing thread to sleep (temporarily cease execution) for the specified number of milliseconds.
     *
     * @param time millisecond of sleep.
     */
    static void sleep(long time) {
        // An interrupt is swallowed and the flag is not restored, so the sleep may end early
        // without notice.
        try { Thread.sleep(time); } catch (InterruptedException ignored) { }
    }

    /**
     * Provide simple way to run Runnable on ui thread.
     *
     * @param context  A Context object.
     * @param runnable Runnable object.
     */
    static void runOnUiThread(Context context, Runnable runnable) {
        // On the main thread the runnable runs synchronously. Otherwise it is posted and runs
        // later.
        if (isOnMainThread(context)) {
            runnable.run();
        } else {
            // noinspection ConstantConditions
            new Handler(context.getMainLooper()).post(runnable);
        }
    }

    /**
     * Posts a Runnable to the given handler.
     *
     * @param handler  A Handler object.
     * @param runnable Runnable object.
     */
    @Deprecated
    static void post(Handler handler, Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Posts a Runnable to the given handler after a delay.
     *
     * @param handler  A Handler object.
     * @param runnable Runnable object.
     * @param delay    delay in milliseconds.
     */
    static void postDelayed(Handler handler, Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Notify an object using {@link Object#notifyAll()}.
     *
     * @param object an object.
     * @see {@link Object#notifyAll()}
     */
    static void notifyObject(Object object) {
        synchronized (object) {
            try { object.notifyAll(); } catch (IllegalMonitorStateException ignored) { }
        }
    }

    /**
     * Start Runnable on a new thread with minimum priority.
     *
     * @param runnable A Runnable object.
     */
    static void runInBackground(Runnable runnable) {
        startThread(runnable, Thread.MIN_PRIORITY);
    }

    /**
     * Start thread with specific priority.
     *
     * @param runnable A Runnable object.
     * @param newPriority A priority of the thread.
     */
    private static void startThread(Runnable runnable, int newPriority) {
        final Thread newThread = new Thread(runnable);
        // Thread.MIN_PRIORITY is 1.
        newThread.setPriority(newPriority);
        newThread.start();
    }

    /**
     * Execute Runnable thread on a specific ExecutorService.
     *
     * @param executor an ExecutorService.
     * @param runnable a Runnable object.
     */
    static void execute(ExecutorService executor, Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Returns whether the current thread is the main thread.
     *
     * @param context A Context object.
     * @return whether the current thread is the main thread.
     */
    static boolean isOnMainThread(Context context) {
        //noinspection ConstantConditions
        final Thread t = context.getMainLooper().getThread();
        // Compares identity with the main looper's thread.
        return t == Thread.currentThread();
    }

    /**
     * {@link Object#wait(long)} is used with timeout of 1000 milliseconds. {@link InterruptedException} will not generate.
     *
     * @param o an received object.
     * @see {@link Object#wait(long)}
     */
    static void waitObject(Object o) {
        synchronized (o) {
            // Returns after at most 1000 ms, on notify, on interrupt or spuriously. Callers must
            // recheck their condition.
            try { o.wait(1000); } catch (InterruptedException ignore) { }
        }
    }

    /**
     * Start Runnable on a new thread with normal priority.
     *
     * @param runnable A Runnable object.
     */
    static void runInBackgroundNormalPriority(Runnable runnable) {
        startThread(runnable, Thread.NORM_PRIORITY);
    }

    /**
     * Waits on an object until it is notified.
     *
     * @param o an object
     */
    static void waitIndefinitely(Object o) {
        synchronized (o) {
            try {
                // No timeout. It still returns on a spurious wakeup, and on an interrupt, which is
                // swallowed.
                o.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
