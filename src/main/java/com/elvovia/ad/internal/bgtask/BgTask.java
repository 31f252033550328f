/*
 * Base for queued background work: subclasses implement execute, and the code of the task type
 * sets queue priority, with lower codes running first.
 */
package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.TaskCallback;

// Work task data for use with [BgTaskWorker].
public abstract class BgTask {
    @NonNull
    public final TaskType type;
    @Nullable
    public final TaskCallback callback;

    public BgTask(@NonNull TaskType tt, @Nullable TaskCallback callback) {
        this.type = tt;
        this.callback = callback;
    }

    /**
     * False makes BgTaskWorker retry after 1, 2 and then 4 minutes. A thrown exception gives up at
     * once.
     */
    public abstract boolean execute() throws Exception;

    /**
     * Called by BgTaskWorker on giving up; it reports failure only when a callback exists.
     */
    public void notifyCallback() {
        if (null != this.callback) {
            this.callback.onFailure();
        }
    }

    public enum TaskType {
        AdBeaconRequest(1),
        VastBeaconRequest(1),
        AdRequest(2),
        OmidJsLibRequest(3),
        MediaUserAttributeRequest(4),
        ErrorBeaconRequest(5);

        public final int code;

        TaskType(int code) {
            this.code = code;
        }
    }
}
