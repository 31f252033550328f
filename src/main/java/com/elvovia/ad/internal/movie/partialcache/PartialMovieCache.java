/*
 * Turns download and file-read events for one movie into updates of a shared ReaderState, each
 * done inside a Runnable handed to the reader's post together with that state. Download events
 * raise how much of the movie is cached or mark it complete, and read events append the read bytes
 * to state.data. After an update the same Runnable calls the reader's readMore, and also process
 * once the download or a read is done.
 */
package com.elvovia.ad.internal.movie.partialcache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.http.movcache.DownloadCallback;
import com.elvovia.ad.internal.http.movcache.PartialCacheTarget;
import com.elvovia.ad.internal.storage.FileReader;

/**
 * The movie as a reader has it: it hears how far the movie download has cached it, hears the reads
 * of the cached file, and hands both on to its reader's thread.
 */
public class PartialMovieCache implements PartialCacheTarget, FileReader.Listener {
    @NonNull public final PartialCacheReader cacheReader;
    @NonNull public final ReaderState state;

    public PartialMovieCache(@NonNull PartialCacheReaderImpl cacheReader, @NonNull ReaderState state) {
        this.cacheReader = cacheReader;
        this.state = state;
    }

    private PartialCacheReaderImpl reader() {
        // The constructor only accepts a PartialCacheReaderImpl, so this cast holds for every
        // instance.
        return (PartialCacheReaderImpl) cacheReader;
    }

    // From the movie download.

    public void onDownloadStart(final int nextOffsetToDownload, final boolean fileCompleted,
                                @NonNull DownloadCallback callback, boolean isBlocked) {
        reader().post(state, new Runnable() {
            @Override
            public void run() {
                // Max keeps available from going down when progress arrives out of order: with
                // available at 1000, a start at offset 500 leaves it at 1000.
                state.available = Math.max(state.available, nextOffsetToDownload);
                // Or-assignment, so a start that reports an incomplete file cannot undo an earlier
                // completion.
                state.complete |= fileCompleted;
                reader().readMore(state);
            }
        });
    }

    public void onData(byte[] data, int offset, final int length, final int dataStartPoint) {
        reader().post(state, new Runnable() {
            @Override
            public void run() {
                state.available = Math.max(state.available, dataStartPoint + length);
                reader().readMore(state);
            }
        });
    }

    public void onDownloadComplete() {
        reader().post(state, new Runnable() {
            @Override
            public void run() {
                state.complete = true;
                reader().readMore(state);
                reader().process(state);
            }
        });
    }

    public boolean canServe(int nextDownloadOffset) {
        // True until the state is closed, whatever offset is asked for.
        return !state.closed;
    }

    public void onDownloadStop() {
    }

    // From the reads of the cached file.

    public void onRead(@NonNull FileReader fileReader, @NonNull final byte[] buffer, final int readLength) {
        reader().post(state, new Runnable() {
            @Override
            public void run() {
                // Available is then set to exactly the bytes read so far, which may lower it.
                if (readLength == 0) {
                    // the file ends here
                    state.available = state.length;
                    return;
                }
                if (state.length + readLength > state.data.length) {
                    // Grows to double the old size or to the exact need, whichever is larger: with
                    // 8 bytes held in an 8-byte array and a 5-byte read, 8 + 5 = 13 > 8, so
                    // max(16, 13) = 16, and only the first 8 bytes are copied over.
                    byte[] grown = new byte[Math.max(state.data.length * 2, state.length + readLength)];
                    System.arraycopy(state.data, 0, grown, 0, state.length);
                    state.data = grown;
                }
                System.arraycopy(buffer, 0, state.data, state.length, readLength);
                state.length += readLength;
            }
        });
    }

    public void onReadComplete() {
        reader().post(state, new Runnable() {
            @Override
            public void run() {
                // Cleared before process and readMore run, so both see no read in flight.
                state.reading = false;
                reader().process(state);
                reader().readMore(state);
            }
        });
    }
}
