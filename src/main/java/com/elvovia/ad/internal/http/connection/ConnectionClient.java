package com.elvovia.ad.internal.http.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Opens HTTP connections over java.net.HttpURLConnection. Redirects are not followed here: the
 * caller reads the Location header itself.
 */
public class ConnectionClient {

    /**
     * @param body           request body, sent as JSON; null sends none
     * @param range          value of the Range header; null asks for the whole resource
     * @param acceptEncoding value of the Accept-Encoding header; null sends none
     */
    @NonNull
    public Result<HttpConnection> connect(@NonNull String url, @NonNull String method, @Nullable String body,
            @Nullable String range, @Nullable String acceptEncoding, int connectTimeoutMs, int readTimeoutMs) {
        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod(method);
        } catch (MalformedURLException e) {
            return Result.failure(new AdError(ErrorCode.HTTP_URL_CONNECTION_MALFORMED_URL, url, e));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.HTTP_URL_CONNECTION_OPEN_CONNECTION, url, e));
        }
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setConnectTimeout(connectTimeoutMs);
        urlConnection.setReadTimeout(readTimeoutMs);
        if (acceptEncoding != null) {
            urlConnection.setRequestProperty("Accept-Encoding", acceptEncoding);
        }
        if (range != null) {
            urlConnection.setRequestProperty("Range", range);
        }
        if (body != null) {
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        return Result.success(new HttpConnection(urlConnection, body));
    }
}
