/*
 * SyncMediaCodec.retryQueueInput() posts this after the callback refuses a buffer; 100 ms later it
 * offers the same buffer again.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

public class SyncRetryTask implements Runnable {

    public final IndexedBuffer inputBuffer;
    public final SyncMediaCodec codec;

    public SyncRetryTask(SyncMediaCodec codec, IndexedBuffer inputBuffer) {

        this.codec = codec;
        this.inputBuffer = inputBuffer;
    }

    @Override
    public void run() {

        // A released or failed codec ends the retry chain here.
        if (this.codec.state != SyncMediaCodec.State.RUNNING) {
            return;
        }
        SyncMediaCodec.retryQueueInput(this.codec, this.inputBuffer);
    }
}
