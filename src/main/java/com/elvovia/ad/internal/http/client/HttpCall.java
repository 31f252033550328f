/*
 * Runs one GET of an AdResource on a new thread and reports through HttpCallback. fetch builds the
 * Range header, connects through ConnectionClient and opens the request, then readResponse sorts
 * the status and streams the body in 16 KB chunks. The volatile cancelled flag and current
 * connection are shared between that thread and cancel(), which raises the flag and drops the
 * connection so a blocked read returns. fetch picks the closing callback after reading stops.
 */
package com.elvovia.ad.internal.http.client;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.http.connection.HttpConnection;
import com.elvovia.ad.internal.util.Result;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An asynchronous GET of a resource from a byte offset, on its own thread. cancel() may be called
 * from any thread; the callback then hears onCanceled.
 */
public class HttpCall {
    /**
     * Matches a 206 header such as "bytes 100-199/1000"; the groups are first byte, last byte
     * inclusive, and total size.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern UNSATISFIED_RANGE = Pattern.compile("bytes \\*/(\\d+)");

    @NonNull public final AdResource resource;
    @NonNull public final HttpCallback callback;
    @NonNull public final ConnectionClient connector;
    /**
     * Volatile so the fetch thread sees a cancel raised on another thread without locking.
     */
    private volatile boolean cancelled;
    /**
     * Set only once connect succeeds; a cancel before then only raises the flag, which fetch
     * checks before opening.
     */
    @Nullable private volatile HttpConnection connection;

    public HttpCall(@NonNull AdResource resource, @NonNull HttpCallback callback, @NonNull ConnectionClient connector) {
        this.resource = resource;
        this.callback = callback;
        this.connector = connector;
    }

    /**
     * @param offset    first byte to fetch
     * @param byteLimit most bytes this request asks for; 0 asks for all from offset to the end
     */
    public void start(final int offset, final int byteLimit) {
        // A new thread per call keeps the blocking connect and reads off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(offset, byteLimit);
            }
        }, "HttpCall").start();
    }

    public void cancel() {
        cancelled = true;
        HttpConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void fetch(int offset, int byteLimit) {
        String range = null;
        if (offset > 0 || byteLimit > 0) {
            // Offset 100 with limit 50 gives "bytes=100-149", and with limit 0 gives the
            // open-ended "bytes=100-". Offset 0 with limit 0 sends no Range at all, asking for the
            // whole body.
            range = "bytes=" + offset + "-" + (byteLimit > 0 ? String.valueOf(offset + byteLimit - 1) : "");
        }
        // No body and no Accept-Encoding, with 10000 ms connect and read timeouts.
        Result<HttpConnection> connected = connector.connect(resource.url, "GET", null, range, null, 10000, 10000);
        if (!connected.success) {
            callback.onResponseError(connected.error);
            return;
        }
        HttpConnection current = connected.value;
        connection = current;
        try {
            // Catches a cancel that landed while connecting, before the request is sent.
            if (cancelled) {
                callback.onCanceled();
                return;
            }
            AdError error = current.open().error;
            if (error == null) {
                error = readResponse(current);
            }
            // The flag is checked before the error, so a read that failed because cancel() dropped
            // the connection is reported as onCanceled.
            if (cancelled) {
                callback.onCanceled();
            } else if (error != null) {
                callback.onResponseError(error);
            } else {
                callback.onCompleted();
            }
        } finally {
            // Runs on every path after connecting, including the early cancel return, closing any
            // decoded stream too.
            current.disconnect();
        }
    }

    /** Tells the response's head and body; returns the error that ended it, or null. */
    @Nullable
    private AdError readResponse(@NonNull HttpConnection current) {
        int status;
        try {
            status = current.urlConnection.getResponseCode();
        } catch (Exception e) {
            return new AdError(ErrorCode.HTTP_URL_CONNECTION_GET_RESPONSE_CODE, e);
        }
        String contentRange = current.urlConnection.getHeaderField("Content-Range");
        // A 200 means the server sent the whole body from byte 0, whatever Range was asked for.
        if (status == 200) {
            callback.onReadyToWrite();
        } else if (status == 206) {
            // A missing header is matched as empty, so it fails the pattern and becomes an error
            // instead of throwing.
            Matcher m = CONTENT_RANGE.matcher(contentRange == null ? "" : contentRange);
            if (!m.matches()) {
                return new AdError(ErrorCode.HTTP_CALL_INVALID_CONTENT_RANGE, contentRange);
            }
            callback.onRangeReceived(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } else if (status == 416) {
            Matcher m = UNSATISFIED_RANGE.matcher(contentRange == null ? "" : contentRange);
            if (!m.matches()) {
                return new AdError(ErrorCode.HTTP_CALL_INVALID_CONTENT_RANGE, contentRange);
            }
            // A 416 has no body to read; only the total size is told, and the call then ends with
            // onCompleted.
            callback.onSizeVerified(Integer.parseInt(m.group(1)));
            return null;
        } else {
            return new AdError(ErrorCode.HTTP_CALL_UNEXPECTED_STATUS_CODE, "status " + status + " of " + resource.url);
        }
        byte[] buffer = new byte[16384];
        // Stops at end of stream (-1), on a read error, or when cancelled between reads.
        while (!cancelled) {
            Result<Integer> read = current.read(buffer);
            if (!read.success) {
                return read.error;
            }
            if (read.value < 0) {
                break;
            }
            if (read.value > 0) {
                // The buffer is reused by the next read, so each chunk is copied out at its exact
                // length before it is passed on.
                callback.onDataReceived(Arrays.copyOf(buffer, read.value), read.value);
            }
        }
        return null;
    }
}
