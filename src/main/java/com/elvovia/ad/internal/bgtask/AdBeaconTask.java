/*
 * Sends one ad beacon in the background: the serializer turns the beacon into a request string,
 * and that string is fetched with an HTTP GET. Its type code 1 gives it top queue priority.
 */
package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.BeaconSerializer;
import com.elvovia.ad.internal.beacon.AdBeacon;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

public class AdBeaconTask extends BgTask {
    @NonNull
    public final AdBeacon beacon;
    @NonNull
    public final BeaconSerializer serializer;
    @NonNull
    public final HttpClient httpClient;

    public AdBeaconTask(
            @NonNull AdBeacon beacon,
            @NonNull BeaconSerializer serializer,
            @NonNull HttpClient httpClient) {
        super(TaskType.AdBeaconRequest, null);
        this.beacon = beacon;
        this.serializer = serializer;
        this.httpClient = httpClient;
    }

    @Override
    public boolean execute() throws Exception {
        String query = this.serializer.serialize(this.beacon);
        Result<HttpResponse> res = this.httpClient.get(query);
        if (res.success) {
            // Only status 200 counts as success. Any other status, or a failed request, returns
            // false, and BgTaskWorker retries the task.
            return res.value.statusCode == 200;
        } else {
            return false;
        }
    }
}
