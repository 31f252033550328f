/*
 * Sends a VAST tracking request by fetching the given URL as-is with an HTTP GET.
 */
package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

public class VastBeaconTask extends BgTask {
    @NonNull
    public final String url;
    @NonNull
    public final HttpClient httpClient;

    public VastBeaconTask(@NonNull String url, @NonNull HttpClient httpClient) {
        super(TaskType.VastBeaconRequest, null);
        this.url = url;
        this.httpClient = httpClient;
    }

    @Override
    public boolean execute() throws Exception {
        Result<HttpResponse> res = this.httpClient.get(this.url);
        // Only status 200 is success; any other status, or a failed request, leads the worker to
        // retry.
        if (res.success) {
            return res.value.statusCode == 200;
        } else {
            return false;
        }
    }
}
