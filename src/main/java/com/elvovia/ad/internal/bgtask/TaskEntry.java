/*
 * Wraps a BgTask with its scheduling state. nextRunMs starts at 0, so the task is due at once;
 * BgTaskWorker raises nextRunMs and increments retryCount on each retry and uses TaskResult to
 * decide requeueing.
 */
package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;

import com.elvovia.ad.AdContext;

public class TaskEntry {

    public enum TaskResult {
        SUCCESS,
        TRY_AGAIN,
        GIVE_UP
    }

    // mutable items
    public long nextRunMs;
    public int retryCount;
    // constants
    @NonNull
    public final BgTask task;
    @NonNull
    public final AdContext logger;

    public TaskEntry(@NonNull BgTask task, @NonNull AdContext logger) {
        this.task = task;
        this.logger = logger;
        this.nextRunMs = 0l;
        this.retryCount = 0;
    }
}
