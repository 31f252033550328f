/*
 * Re-offers an input buffer to the wrapper's callback, doing nothing once the wrapper's state is
 * no longer RUNNING.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

// For re-attempting the enqueueing of the indexed buffer to the media codec.
public class CodecRetryTask implements Runnable {

    public final IndexedBuffer inputBuffer;
    public final ApiLevel21Codec wrapper;

    public CodecRetryTask(ApiLevel21Codec wrapper, IndexedBuffer inputBuffer) {

        this.wrapper = wrapper;
        this.inputBuffer = inputBuffer;
    }

    @Override
    public void run() {

        if (this.wrapper.state != ApiLevel21Codec.State.RUNNING) {

            return;
        }

        if (!this.wrapper.callback.onInputBufferAvailable(this.wrapper, inputBuffer)) {

            // A refused buffer is offered again by a fresh task every 100 ms until the callback
            // accepts it or the state leaves RUNNING.
            this.wrapper.callbackHandler.postDelayed(
                    new CodecRetryTask(this.wrapper, inputBuffer),
                    100);
        }
    }
}
