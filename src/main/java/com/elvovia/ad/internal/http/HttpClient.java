/*
 * Sends HTTP requests through a ConnectionClient and wraps the outcome in a Result holding an
 * HttpResponse. The public get and send methods call the private send with a redirect count of
 * zero. That method connects, opens, reads the status code, and then does one of three things: it
 * buffers a 2xx body, follows a 3xx Location header with a fresh GET, or returns the bare status.
 * Once open succeeds, the connection is disconnected in the finally block, after any redirected
 * request made from inside it has returned.
 */
package com.elvovia.ad.internal.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.Charsets;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.http.connection.HttpConnection;
import com.elvovia.ad.internal.util.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpClient {

    @NonNull public final ConnectionClient connector;

    /** Redirects followed for one request before it fails. */
    private static final int MAX_REDIRECTS = 20;

    @NonNull
    public Result<HttpResponse> get(@NonNull String url)
    {
        return send(url, "GET", null);
    }

    @NonNull
    public final Result<HttpResponse> send(@NonNull String url, @NonNull String method, @Nullable String body)
    {
        return send(url, method, body, 0);
    }

    /** A redirected request is always a GET without a body; redirects counts those followed. */
    @NonNull
    private Result<HttpResponse> send(@NonNull String url, @NonNull String method, @Nullable String body, int redirects)
    {
        // The encoding string and the two 10000 arguments are fixed for every request, redirected
        // ones included.
        Result<HttpConnection> connectionResult =
                this.connector.connect(url, method, body, null, "gzip, deflate", 10000, 10000);
        if (!connectionResult.success) {
            return Result.failure(connectionResult.error);
        }
        HttpConnection connection = connectionResult.value;

        Result<?> setupResult = connection.open();
        if (!setupResult.success) {
            return Result.failure(setupResult.error);
        }

        // the connection is released once the response has been handled
        try {
            Result<Integer> statusResult;
            try {
                // getResponseCode can throw IOException; wrapping it as a failure Result lets it
                // share the early return below.
                statusResult = Result.success(connection.urlConnection.getResponseCode());
            } catch (IOException e) {
                statusResult = Result.failure(new AdError(ErrorCode.HTTP_URL_CONNECTION_GET_RESPONSE_CODE, e));
            }

            if (!statusResult.success) {
                return Result.failure(statusResult.error);
            }

            int statusCode = statusResult.value;

            if (200 <= statusCode && statusCode < 300) {
                // read the contents in a buffer
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] readBuffer = new byte[16384];
                // Reads until connection.read reports zero or a negative count; a failed read
                // aborts the whole request, and the finally block still disconnects.
                for (;;) {
                    {
                        Result<Integer> result = connection.read(readBuffer);
                        if (!result.success) {
                            return Result.failure(result.error);
                        }
                        int numBytesRead = result.value;
                        if (numBytesRead <= 0) {
                            // we finished reading
                            break;
                        }
                        bos.write(readBuffer, 0, numBytesRead);
                    }
                }
                try {
                    bos.flush();
                } catch (IOException e) {
                    return Result.failure(new AdError(ErrorCode.NET_UTIL_BYTE_ARRAY_OUTPUT_STREAM_FLUSH_EXCEPTION, e));
                }

                byte[] responseBodyBytes = bos.toByteArray();
                // The content type chooses the body form. A header containing text/, javascript,
                // ecmascript or application/json is decoded as UTF-8 whatever charset it names, so
                // 'application/json; charset=utf-8' yields a String. Any other header, or none,
                // keeps the raw bytes.
                String contentType = connection.urlConnection.getContentType();
                // is this text data?
                if (contentType != null &&
                        (contentType.contains("text/") || contentType.contains("javascript") ||
                                contentType.contains("ecmascript") || contentType.contains("application/json"))) {

                    String responseBody = new String(responseBodyBytes, Charsets.UTF_8);

                    return Result.success(new HttpResponse(url, statusCode, contentType, responseBody));
                } else {
                    return Result.success(new HttpResponse(url, statusCode, contentType, responseBodyBytes));
                }
            } else if (300 <= statusCode && statusCode < 400) {
                // A 3xx response without a Location header is returned as a plain status response
                // and is not followed.
                String location = connection.urlConnection.getHeaderField("Location");
                if (location == null) {
                    return Result.success(new HttpResponse(url, statusCode));
                }

                // The redirects argument counts hops already taken: the request made at count 19
                // runs with 20, so the 20th redirect target is still fetched and fails only if it
                // redirects again.
                if (redirects >= MAX_REDIRECTS) {
                    return Result.failure(new AdError(ErrorCode.NET_UTIL_TOO_MANY_REDIRECTS, url));
                }
                try {
                    return send(new URL(new URL(url), location).toString(), "GET", null, redirects + 1);
                } catch (MalformedURLException e) {
                    return Result.failure(new AdError(ErrorCode.NET_UTIL_REDIRECT_URL_IS_MALFORMED, e));
                }
            } else {
                // Statuses outside 200 to 399, such as 404 or 500, still count as success here, so
                // callers must check statusCode.
                return Result.success(new HttpResponse(url, statusCode));
            }
        } finally {
            connection.disconnect();
        }
    }

    public HttpClient(@NonNull ConnectionClient connector)
    {
        this.connector = connector;
    }
}
