package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;

/**
 * A wake-up posted by the worker for its next due task.
 */
public class WakeUpTask implements Runnable {

    @NonNull private final BgTaskWorker worker;

    public WakeUpTask(@NonNull BgTaskWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        BgTaskWorker.processQueue(worker, true);
    }
}
