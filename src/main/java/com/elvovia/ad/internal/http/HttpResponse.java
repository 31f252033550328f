/*
 * Carries a status code and at most one body form: a decoded String, raw bytes, or neither for
 * responses without a body. The url and contentType constructor arguments are not stored. getBody
 * returns the String if set, otherwise decodes the bytes as UTF-8, and returns null when neither
 * is present.
 */
package com.elvovia.ad.internal.http;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.Charsets;

public class HttpResponse
{
    @Nullable public String body;
    @Nullable public byte[] bodyBytes;
    public int statusCode;

    public HttpResponse(String url, int statusCode)
    {
        this.statusCode = statusCode;
        this.body = null;
        this.bodyBytes = null;
    }

    public HttpResponse(String url, int statusCode, String contentType, String body)
    {
        this.statusCode = statusCode;
        this.body = body;
        this.bodyBytes = null;
    }

    public HttpResponse(String url, int statusCode, String contentType, byte[] bytes)
    {
        this.statusCode = statusCode;
        this.body = null;
        this.bodyBytes = bytes;
    }

    @Nullable
    public String getBody() {
         if (this.body != null) {
             return this.body;
         }
         if (this.bodyBytes != null) {
             return new String(this.bodyBytes, Charsets.UTF_8);
         }
         return null;
    }
}
