/*
 * Holds pending TaskEntry objects behind one lock so that workers and enqueuing threads can share
 * them. nextTask either removes and returns the most urgent due entry, or returns no entry
 * together with the earliest future run time. BgTaskWorker re-adds entries it retries through
 * addTask.
 */
package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;

import java.util.ArrayList;
import java.util.List;

// Work queue for use with [BgTaskWorker].
public class BgTaskQueue {

    @NonNull
    public final Object lock = new Object();
    @NonNull
    public final List<TaskEntry> tasks = new ArrayList<>();
    @NonNull
    public final AdContext logger;

    public BgTaskQueue(@NonNull AdContext logger) {
        this.logger = logger;
    }

    public void addTask(@NonNull TaskEntry task) {
        synchronized (lock) {
            tasks.add(task);
        }
    }

    public void enqueue(@NonNull BgTask task) {
        this.addTask(new TaskEntry(task, this.logger));
    }

    /**
     * Among entries whose nextRunMs is at or before currentTimeMs, the lowest type code wins, and
     * ties keep the earlier entry. For example, an AdRequest (code 2) loses to an AdBeaconRequest
     * (code 1) that is due. Returns null only when the queue is empty.
     */
    @Nullable
    public NextTask nextTask(long currentTimeMs) {
        synchronized (lock) {
            if (tasks.isEmpty()) {
                return null;
            }
            TaskEntry nextTask = null;
            for (TaskEntry candidateTask : tasks) {
                boolean shouldExecuteNow = candidateTask.nextRunMs <= currentTimeMs;
                if (shouldExecuteNow) {
                    if (null == nextTask) {
                        nextTask = candidateTask;
                    } else if (candidateTask.task.type.code < nextTask.task.type.code) {
                        nextTask = candidateTask;
                    }
                }
            }
            if (null != nextTask) {
                tasks.remove(nextTask);
            }
            if (null != nextTask) {
                return new NextTask(nextTask, 0l);
            } else {
                // Reached only when the queue is not empty and nothing is due, so index 0 exists;
                // the minimum nextRunMs becomes the wake time.
                long nextRunMs = tasks.get(0).nextRunMs;
                for (TaskEntry candidateTask : tasks) {
                    nextRunMs = Math.min(nextRunMs, candidateTask.nextRunMs);
                }
                return new NextTask(null, nextRunMs);
            }
        }
    }

    /**
     * Makes every queued entry due on the next nextTask call and leaves retry counts unchanged.
     */
    public void resetTaskTimes() {
        synchronized (lock) {
            for (TaskEntry task : tasks) {
                task.nextRunMs = 0l;
            }
        }
    }
}
