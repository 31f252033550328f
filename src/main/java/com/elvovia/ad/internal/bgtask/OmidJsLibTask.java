/*
 * Downloads the OMID JavaScript library from url and stores its text in ResourceCache under that
 * same url. Failures return false so that BgTaskWorker retries the download later.
 */
package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.storage.ResourceCache;
import com.elvovia.ad.internal.util.Result;

public class OmidJsLibTask extends BgTask {
    @NonNull public final String url;
    @NonNull public final HttpClient httpClient;
    @NonNull public final ResourceCache storage;
    @NonNull public final AdContext logger;

    public OmidJsLibTask(
            @NonNull String url,
            @NonNull HttpClient httpClient,
            @NonNull ResourceCache storage,
            @NonNull AdContext logger) {
        super(TaskType.OmidJsLibRequest, null);
        this.url = url;
        this.httpClient = httpClient;
        this.storage = storage;
        this.logger = logger;
    }

    @Override
    public boolean execute() throws Exception {
        Result<HttpResponse> res = this.httpClient.get(this.url);
        // A failed request logs the error message and asks for a retry.
        if (!res.success) {
            logger.log(
                    OmidJsLibTask.class.getName(),
                    "omid js lib download failed with error " + res.error.getMessage());
            return false;
        }

        String omidJs = res.value.getBody();
        // A null body is logged as OMID_JS_LIB_DOWNLOAD_FAILED and also retried.
        if (omidJs == null) {
            logger.log(new AdError(ErrorCode.OMID_JS_LIB_DOWNLOAD_FAILED));
            return false;
        }

        // Only a non-null body reaches the cache, and success is reported only after it is stored.
        this.storage.putOmidJs(this.url, omidJs);
        return true;
    }
}
