package com.elvovia.ad.internal.bgtask;

import android.support.annotation.Nullable;

/**
 * What BgTaskQueue.nextTask found: a due task, or none and the time the earliest one is due.
 */
public class NextTask {

    @Nullable public final TaskEntry task;
    public final long wakeMs;

    public NextTask(@Nullable TaskEntry task, long wakeMs) {
        this.task = task;
        this.wakeMs = wakeMs;
    }
}
