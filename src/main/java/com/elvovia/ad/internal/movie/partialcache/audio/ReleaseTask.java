package com.elvovia.ad.internal.movie.partialcache.audio;

/**
 * Actual release of all resources is done in this object.
 * This task must be passed to the sink's Handler.
 */
public class ReleaseTask implements Runnable {
    public final HandlerSink owner;

    public ReleaseTask(HandlerSink owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // This runs on the sink thread. INIT and ERROR_RELEASED return early, so a second
        // ReleaseTask does nothing.
        switch (this.owner.state) {
            case ERROR_RELEASED:
            case INIT:
                // Already released
                return;
            case PLAYING: {
                // release is called while playing, so transition to INIT
                this.owner.state = HandlerSink.State.INIT;
                break;
            }
            case ERROR: {
                // release is called while handling error, so transition to ERROR_RELEASED
                this.owner.state = HandlerSink.State.ERROR_RELEASED;
                break;
            }
        }
        HandlerSink.releaseSinkResources(this.owner);
        // The thread quits only after the resources are freed. Clearing handler keeps
        // AudioDecoder.release from posting to a dead looper.
        if (this.owner.thread != null) {
            this.owner.thread.quit();
            this.owner.thread = null;
            this.owner.handler = null;
        }
    }
}
