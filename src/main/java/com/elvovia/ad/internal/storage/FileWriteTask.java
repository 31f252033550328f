/*
 * Writes one slice of a byte array to the FileWriter's file. On the first run it opens the output
 * stream and caches it on the writer, so later tasks continue through the same stream. When the
 * stream is first opened, the file is truncated to the writer's size. Each run ends in exactly one
 * listener call: onSuccess after the write, or onError followed by closing the writer.
 */
package com.elvovia.ad.internal.storage;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileWriteTask implements Runnable {

    @NonNull
    public final FileWriter writer;

    @NonNull
    public final byte[] data;

    public final int offset;

    public final int length;

    @Override
    public void run() {
        Result<FileOutputStream> result;
        if (this.writer.stream != null) {
            // return cached stream
            result = Result.success(writer.stream);
        } else if (this.writer.closed) {
            result = Result.failure(new AdError(ErrorCode.FILE_WRITER_ALREADY_CLOSED));
        } else {
            // open new stream
            Result<FileOutputStream> streamResult =
                    this.writer.fileStorage.openOutputStream(this.writer.path);
            if (!streamResult.success) {
                result = Result.failure(streamResult.error);
            } else {
                this.writer.stream = streamResult.value;
                FileChannel fileChannel = this.writer.stream.getChannel();
                try {
                    // FileChannel.truncate only shrinks a file. An existing 5000 byte file with
                    // size 3000 is cut to 3000 bytes, while a file no longer than size is left as
                    // is.
                    fileChannel.truncate(this.writer.size);
                } catch (IOException e) {
                    this.writer.listener.onError(
                            new AdError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR, e));
                    this.writer.close();
                    return;
                }
                result = Result.success(this.writer.stream);
            }
        }
        if (!result.success) {
            this.writer.listener.onError(result.error);
            this.writer.close();
            return;
        }
        FileOutputStream stream = result.value;
        try {
            // Writes data[offset] through data[offset + length - 1]; for example, offset 4 and
            // length 10 write indices 4 to 13.
            stream.write(this.data, this.offset, this.length);
        } catch (IOException e) {
            this.writer.listener.onError(new AdError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR));
            this.writer.close();
            return;
        }
        this.writer.listener.onSuccess();
    }

    public FileWriteTask(@NonNull final FileWriter writer,
                         @NonNull final byte[] b,
                         final int off,
                         final int len) {
        this.writer = writer;
        this.data = b;
        this.offset = off;
        this.length = len;
    }
}
