package com.elvovia.ad.internal.bgtask;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.util.Clock;

/**
 * Worker that processes tasks in a queue. The worker has a dedicated thread that maintains a
 * [HandlerThread] and [Handler] object associated with it. Work tasks will execute on this thread.
 */
public class BgTaskWorker {
    @NonNull
    public final String name;
    @NonNull
    public final BgTaskQueue taskQueue;
    @NonNull
    public final Clock clock;
    @NonNull
    public final AdContext logger;
    @NonNull
    public final HandlerThread thread;
    // last scheduled wake-up time
    @Nullable
    public Long scheduledWakeMs;
    @NonNull
    public Handler handler;

    public BgTaskWorker(int id, @NonNull BgTaskQueue taskQueue, @NonNull Clock clock, @NonNull AdContext logger) {
        this.name = BgTaskWorker.class.getName() + ":" + id;
        this.taskQueue = taskQueue;
        this.clock = clock;
        this.logger = logger;
        this.thread = new HandlerThread(this.name);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.scheduledWakeMs = null;
    }

    /**
     * Runs due tasks in a loop until the queue is empty or only future tasks remain, then keeps
     * one wake-up posted. isWakeUp marks a call from a posted wake-up, which frees its slot.
     */
    public static void processQueue(BgTaskWorker worker, boolean isWakeUp) {
        // If this function is called as a wake-up one, scheduledWakeMs is now empty
        if (isWakeUp) {
            worker.scheduledWakeMs = null;
        }

        while (true) {
            long currentTimeMs = worker.clock.now();
            NextTask nextTask = worker.taskQueue.nextTask(currentTimeMs);
            if (null == nextTask) {
                // No task to process
                // Nothing to do now for this worker
                worker.logger.log(worker.name, worker.thread.getId() + ": No pending task wait.");
                return;
            }
            if (null == nextTask.task) {
                // Next work is found, but will be performed later
                long nextRunMs = nextTask.wakeMs;
                worker.logger.log(worker.name, worker.thread.getId() + ": Scheduled wake up at " + nextRunMs + " might be registered.");
                // A pending wake-up at or before nextRunMs also covers this task, so no second one
                // is posted. A later pending wake-up is not cancelled; an earlier one is posted in
                // addition.
                if ((null != worker.scheduledWakeMs) && (worker.scheduledWakeMs <= nextRunMs)) {
                    // Scheduled sooner wake-up exists. Nothing to do at this moment.
                    worker.logger.log(worker.name, worker.thread.getId() + ": Scheduled wake up at " + worker.scheduledWakeMs + " is already registered. Do nothing.");
                    return;
                }
                // Register a delayed task and wait for the next invocation
                worker.logger.log(worker.name, worker.thread.getId() + ": Scheduled wake up at " + nextRunMs + " is registered.");
                worker.scheduledWakeMs = nextRunMs;
                worker.handler.postDelayed(new WakeUpTask(worker), Math.max(worker.scheduledWakeMs - currentTimeMs, 0));
                return;
            }
            // Execute the task now
            TaskEntry nextTaskEntry = nextTask.task;
            long currentThreadId = worker.thread.getId();
            nextTaskEntry.logger.log(BgTaskWorker.class.getName(), "Worker Thread Id: " + currentThreadId + ", task: " + nextTaskEntry.task.toString() + " start process.");
            // result stays null when execute returns false without throwing.
            TaskEntry.TaskResult result = null;
            try {
                // An exception gives up at once with no retry, and onFailure runs through
                // notifyCallback. An exception thrown by onSuccess lands there too, so onFailure
                // then follows onSuccess.
                if (nextTaskEntry.task.execute()) {
                    nextTaskEntry.logger.log(BgTaskWorker.class.getName(), "Worker Thread Id: " + currentThreadId + ", task: " + nextTaskEntry.task.toString() + " success.");
                    if (nextTaskEntry.task.callback != null) {
                        nextTaskEntry.task.callback.onSuccess();
                    }
                    result = TaskEntry.TaskResult.SUCCESS;
                }
            } catch (Exception e) {
                nextTaskEntry.logger.log(BgTaskWorker.class.getName(), "Worker Thread Id: " + currentThreadId + ", task: " + nextTaskEntry.task.toString() + " failed with Exception immediately give up.");
                nextTaskEntry.logger.log(e);
                nextTaskEntry.task.notifyCallback();
                result = TaskEntry.TaskResult.GIVE_UP;
            }
            // the task ran without exception but did not succeed
            if (result == null) {
                // Retry counts 0, 1 and 2 are retried, so a task runs at most four times before it
                // gives up.
                if (nextTaskEntry.retryCount < 3) {
                    nextTaskEntry.logger.log(BgTaskWorker.class.getName(), "Worker Thread Id: " + currentThreadId + ", task: " + nextTaskEntry.task.toString() + " failed and try again, num retry: " + nextTaskEntry.retryCount);
                    result = TaskEntry.TaskResult.TRY_AGAIN;
                } else {
                    nextTaskEntry.logger.log(BgTaskWorker.class.getName(), "Worker Thread Id: " + currentThreadId + ", task: " + nextTaskEntry.task.toString() + " failed and exceeded num max retry give up.");
                    nextTaskEntry.task.notifyCallback();
                    result = TaskEntry.TaskResult.GIVE_UP;
                }
            }

            switch (result) {
                case SUCCESS:
                case GIVE_UP:
                    // the task is not queued again
                    break;
                case TRY_AGAIN:
                    // Calculate the next scheduled time
                    // Schedule next time with delay time 2^(num retry) min
                    nextTaskEntry.nextRunMs = currentTimeMs + (60000L << nextTaskEntry.retryCount);
                    nextTaskEntry.retryCount += 1;
                    // Add task to queue
                    worker.taskQueue.addTask(nextTaskEntry);
                    break;
            }
        }
    }

}
