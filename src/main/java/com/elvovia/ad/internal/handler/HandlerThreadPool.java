package com.elvovia.ad.internal.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a pool of {@link HandlerThread}s and provides {@link Looper}s. Each call to {@link #nextLooper()} rotates
 * between the different threads in the pool.
 */
public class HandlerThreadPool
{
    /**
     * Threads are started in the constructor and never stopped here.
     */
    @NonNull public final List<HandlerThread> threads;
    public int nextIndex;

    /**
     * A count of 0 or less leaves the pool empty, so nextLooper() and nextHandler() always return
     * null.
     */
    public HandlerThreadPool(@NonNull String namePrefix, int count)
    {
        this.threads = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            HandlerThread thread = new HandlerThread("com.five-corp." + namePrefix + "-" + i);
            thread.start();
            this.threads.add(thread);
        }
        this.nextIndex = 0;
    }

    @Nullable
    public Handler nextHandler()
    {
        // A new Handler is created on every call, so callers must keep their own if they need the
        // same thread again.
        Looper looper = this.nextLooper();
        return looper == null ? null : new Handler(looper);
    }

    /**
     * Rotates between the threads in {@link #threads}, returning {@code threads.get(0).getLooper()}, followed by
     * {@code threads.get(1).getLooper()}, and so on, starting over at the first thread after the last one.
     * @return A {@link Looper} from the thread pool, or {@code null} if the pool is empty.
     */
    @Nullable
    public Looper nextLooper()
    {
        if (this.nextIndex < this.threads.size()) {
            // HandlerThread.getLooper() blocks until the started thread has prepared its looper.
            Looper looper = this.threads.get(this.nextIndex).getLooper();
            this.nextIndex += 1;
            return looper;
        }
        // there are 0 threads
        if (this.threads.isEmpty()) {
            return null;
        }

        // Wraps around: index 0 is handed out now, so the next call continues with index 1.
        Looper looper = this.threads.get(0).getLooper();
        this.nextIndex = 1;
        return looper;
    }
}
