/*
 * Holds the state shared by a file's FileWriteTasks: the target path, the size the file is
 * truncated to on first open, the lazily opened output stream and a closed flag. Closing twice
 * does nothing the second time. A failure while closing goes to the AdContext reporter, not to the
 * write listener.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.AdError;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileWriter {

    public interface WriteListener {
        void onSuccess();
        void onError(@NonNull final AdError error);
    }

    @NonNull
    public final String path;

    public final int size;

    @NonNull
    public final FileStorage fileStorage;

    @NonNull
    public final Handler handler;

    @NonNull
    public final WriteListener listener;

    @NonNull
    public final AdContext reporter;

    public boolean closed;

    @Nullable
    public FileOutputStream stream;

    public FileWriter(final int size,
               @NonNull final String path,
               @NonNull final FileStorage fileStorage,
               @NonNull final Handler handler,
               @NonNull final WriteListener listener,
               @NonNull final AdContext reporter) {
        this.size = size;
        this.path = path;
        this.fileStorage = fileStorage;
        this.handler = handler;
        this.listener = listener;
        this.reporter = reporter;

        this.closed = false;
        this.stream = null;
    }

    public void closeAsync() {
        // Posting makes the close run on the handler's thread, after any runnables already queued
        // there, instead of on the caller's thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                closeWriter(FileWriter.this);
            }
        });
    }

    public static void closeWriter(final FileWriter writer) {
        writer.close();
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
                this.reporter.reportException(e);
            }
            // Dropped even when close threw, so a later FileWriteTask sees closed and reports
            // FILE_WRITER_ALREADY_CLOSED instead of reusing the stream.
            this.stream = null;
        }
    }
}
