package com.amoad;

import android.content.Context;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the ad server and their typed results: ResponseFactory picks the result type for
 * the request type.
 */
final class Api {

    private Api() {
    }

    /** What a request gave. */
    abstract static class ResponseResult {
    }

    /** A request for a URL on behalf of a context. */
    abstract static class ResponseRequest {
        final Context context;
        final String url;

        ResponseRequest(Context context, String url) {
            this.context = context;
            this.url = url;
        }
    }

    /** A response with nothing in it: "" or "{}". */
    static final class ResponseOk extends ResponseResult {
        final String body;

        ResponseOk(Context context, String body, String charset) {
            this.body = body;
        }
    }

    static final class ResponseError extends ResponseResult {
        final String message;

        ResponseError(String message) {
            this.message = message;
        }
    }

    /** Sends the request on the calling thread; the body is decoded in the charset that the server names. */
    static ResponseResult send(ResponseRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                if (connection.getResponseCode() != 200) {
                    return new ResponseError("HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + "charset=".length()) : null;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                return ResponseFactory.createResponse(request, body.toString(charset == null ? "UTF-8" : charset), charset);
            } finally {
                connection.disconnect();
            }
        } catch (JSONException e) {
            return new ResponseError("JSON: " + e.getMessage());
        } catch (Exception e) {
            return new ResponseError(e.toString());
        }
    }
}
