/*
 * Wraps an HttpURLConnection that ConnectionClient prepared. open sends the request, writing the
 * JSON body as UTF-8 when there is one. read opens the response stream lazily on its first call
 * and wraps it in a gzip or deflate decoder according to Content-Encoding. disconnect closes that
 * stream if it was opened and then drops the connection. HttpCall calls open, then read until -1,
 * then disconnect.
 */
package com.elvovia.ad.internal.http.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.Charsets;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * One request: open sends it with its body, read returns the decoded response body piece by piece.
 */
public class HttpConnection {

    @NonNull public final HttpURLConnection urlConnection;
    @Nullable private final String body;
    /**
     * Made on the first read and reused after, so the decoder wraps the response stream once.
     */
    @Nullable private InputStream stream;

    HttpConnection(@NonNull HttpURLConnection urlConnection, @Nullable String body) {
        this.urlConnection = urlConnection;
        this.body = body;
    }

    @NonNull
    public VoidResult open() {
        try {
            if (body != null) {
                // setDoOutput must come before getOutputStream; writing the body sends the
                // request, so connect is not needed on this path.
                urlConnection.setDoOutput(true);
                try (OutputStream out = urlConnection.getOutputStream()) {
                    out.write(body.getBytes(Charsets.UTF_8));
                }
            } else {
                urlConnection.connect();
            }
            return VoidResult.success();
        } catch (IOException e) {
            return VoidResult.failure(new AdError(ErrorCode.HTTP_URL_CONNECTION_OPEN_CONNECTION, e));
        }
    }

    /**
     * Reads the next piece of the body, gzip or deflate decoded; -1 at its end.
     */
    @NonNull
    public Result<Integer> read(@NonNull byte[] buffer) {
        try {
            if (stream == null) {
                InputStream in = urlConnection.getInputStream();
                String encoding = urlConnection.getContentEncoding();
                // Any other or absent encoding is passed through undecoded.
                if ("gzip".equalsIgnoreCase(encoding)) {
                    in = new GZIPInputStream(in);
                } else if ("deflate".equalsIgnoreCase(encoding)) {
                    in = new InflaterInputStream(in);
                }
                stream = in;
            }
            // Returns the byte count; 0 is possible, and -1 marks the end of the body.
            return Result.success(stream.read(buffer));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.HTTP_URL_CONNECTION_READ, e));
        }
    }

    public void disconnect() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // the connection is dropped below either way
            }
        }
        urlConnection.disconnect();
    }
}
