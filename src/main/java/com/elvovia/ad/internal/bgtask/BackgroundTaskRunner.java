package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.util.Clock;

/**
 * The SDK's background task queue and the worker that runs it on its own thread.
 */
public class BackgroundTaskRunner {

    @NonNull public final BgTaskQueue taskQueue;
    @NonNull public final BgTaskWorker worker;

    public BackgroundTaskRunner(@NonNull Clock clock, @NonNull AdContext logger) {
        this.taskQueue = new BgTaskQueue(logger);
        this.worker = new BgTaskWorker(0, taskQueue, clock, logger);
    }

    /**
     * Makes the worker process the queue on its thread.
     */
    public void runNext() {
        worker.handler.post(new Runnable() {
            @Override
            public void run() {
                BgTaskWorker.processQueue(worker, false);
            }
        });
    }
}
