/*
 * Holds the state of one sequential read of a stored file: the path, the starting offset, the
 * lazily opened stream and a closed flag, all of which FileReadTask changes. Errors from a task or
 * from closing go to the cacheReader of the listener. The listener must therefore be a
 * PartialMovieCache whose cacheReader is a PartialCacheReaderImpl, since both are cast. close()
 * returns early once closed, so reportError can safely run on a reader that is already closed.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheReaderImpl;
import com.elvovia.ad.internal.movie.partialcache.PartialMovieCache;

import java.io.IOException;
import java.io.InputStream;

public class FileReader {

    public interface Listener {
    }

    // EOF 時に通知する空のバイト列
    public static final byte[] EMPTY = new byte[0];

    @NonNull
    public final String path;

    public final int offset;

    @NonNull
    public final FileStorage source;

    @NonNull
    public final Handler handler;

    @NonNull
    public final Listener listener;

    public boolean closed;

    @Nullable
    public InputStream stream;

    public FileReader(final int offset,
               @NonNull final String path,
               @NonNull final FileStorage source,
               @NonNull final Handler handler,
               @NonNull final Listener listener,
               @NonNull final AdContext reporter) {
        this.offset = offset;
        this.path = path;
        this.source = source;
        this.handler = handler;
        this.listener = listener;
        this.closed = false;
        this.stream = null;
    }

    /**
     * Notifies the listener before closing, so this error arrives ahead of any second error that
     * close() raises for the stream.
     */
    public static void reportError(final FileReader reader,
                                   final AdError error) {
        ((PartialCacheReaderImpl) ((PartialMovieCache) reader.listener).cacheReader).onError(error);
        reader.close();
    }

    public static void closeReader(final FileReader reader) {
        reader.close();
    }

    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
                AdError error = new AdError(ErrorCode.FILE_READER_CLOSE_INPUT_STREAM_ERROR, "fail to close file input stream", e);
                ((PartialCacheReaderImpl) ((PartialMovieCache) this.listener).cacheReader).onError(error);
            }
            // Cleared even when close threw, so the reader never hands out a stream it already
            // tried to close. FileReadTask then sees closed and fails.
            this.stream = null;
        }
    }
}
