/*
 * Performs one read for a FileReader. On the first run it opens the reader's path through its
 * FileStorage, skips to the reader's offset and caches the stream on the reader, so later tasks
 * for the same reader continue where the previous read stopped. Each run reads up to length bytes
 * in a single read call, hands them to the reader's listener (cast to PartialMovieCache) and then
 * calls onReadComplete. Any failure goes through FileReader.reportError, which also closes the
 * reader; after that, further tasks fail with FILE_READER_ALREADY_CLOSED.
 */
package com.elvovia.ad.internal.storage;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.PartialMovieCache;
import com.elvovia.ad.internal.util.Result;

import java.io.IOException;
import java.io.InputStream;

public class FileReadTask implements Runnable {

    @NonNull
    public final FileReader reader;

    public final int length;

    @Override
    public void run() {

        // 負の長さの読み込み要求はエラーとする
        if (length < 0) {
            FileReader.reportError(reader,
                    new AdError(ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, "Request length: " + length));
            return;
        }

        Result<InputStream> getStreamResult;
        if (this.reader.stream != null) {
            // return cached stream
            getStreamResult = Result.success(this.reader.stream);
        } else if (this.reader.closed) {
            getStreamResult = Result.failure(new AdError(ErrorCode.FILE_READER_ALREADY_CLOSED));
        } else {
            // open new stream
            Result<InputStream> streamResult = this.reader.source.openInputStream(this.reader.path);
            if (!streamResult.success) {
                getStreamResult = Result.failure(streamResult.error);
            } else {
                // The stream is stored before skipping, so a failed skip still leaves it where
                // FileReader.close() will release it.
                this.reader.stream = streamResult.value;
                // read and discard the leading bytes
                long skipped = 0L;
                // InputStream.skip may return 0 for any number as a valid behavior,
                // so putting an arbitrary threshold here.
                for (int i = 0; skipped < reader.offset && i < 16; i++) {
                    // Each pass asks only for the bytes still missing. With offset 1000 and a
                    // first skip of 400, the second pass requests 600 and reaches the offset.
                    long numberToSkip = reader.offset - skipped;
                    try {
                        skipped += this.reader.stream.skip(numberToSkip);
                    } catch (IOException e) {
                        // skip fail
                        FileReader.reportError(reader,
                                new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_ERROR, e));
                        return;
                    }
                }
                // If 16 passes still fall short, the read is refused instead of returning bytes
                // from the wrong position.
                if (skipped < reader.offset) {
                    getStreamResult = Result.failure(new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_EXCEED_THRESHOLD));
                } else {
                    // skip success
                    getStreamResult = Result.success(this.reader.stream);
                }
            }
        }
        if (!getStreamResult.success) {
            FileReader.reportError(reader, getStreamResult.error);
            return;
        }
        InputStream stream = getStreamResult.value;
        // perform
        byte[] buf = new byte[length];
        int readLength;
        try {
            // A single read may return fewer than length bytes, and only the first readLength
            // bytes of buf are valid. A request with length 0 also lands in the EOF branch,
            // because read then returns 0.
            readLength = stream.read(buf);
            if (readLength <= 0) {
                // EOF
                ((PartialMovieCache) this.reader.listener).onRead(this.reader, FileReader.EMPTY, 0);
            } else {
                ((PartialMovieCache) this.reader.listener).onRead(this.reader, buf, readLength);
            }
            ((PartialMovieCache) this.reader.listener).onReadComplete();
        } catch (IOException e) {
            FileReader.reportError(reader,
                    new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR));
            return;
        }
    }

    public FileReadTask(@NonNull final FileReader reader,
                        final int length) {
        this.reader = reader;
        this.length = length;
    }
}
