/*
 * Reports one error beacon in the background: it logs the start, serializes the beacon to JSON and
 * POSTs it to the beacon's endpoint URL. Its type code 5 makes it the last choice among tasks that
 * are due.
 */
package com.elvovia.ad.internal.bgtask;

import android.support.annotation.NonNull;

import com.elvovia.ad.AdContext;
import com.elvovia.ad.internal.BeaconSerializer;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

public class ErrorBeaconTask extends BgTask {

    @NonNull
    public final ErrorBeacon beacon;
    @NonNull
    public final BeaconSerializer serializer;
    @NonNull
    public final HttpClient httpClient;
    @NonNull
    public final AdContext logger;

    public ErrorBeaconTask(
            @NonNull ErrorBeacon beacon,
            @NonNull BeaconSerializer serializer,
            @NonNull HttpClient httpClient,
            @NonNull AdContext logger) {
        super(TaskType.ErrorBeaconRequest, null);
        this.beacon = beacon;
        this.serializer = serializer;
        this.httpClient = httpClient;
        this.logger = logger;
    }

    @Override
    public boolean execute() throws Exception {
        logger.log(ErrorBeaconTask.class.getName(), "start to send error beacon");
        String errorBeaconJson = this.serializer.serialize(this.beacon);
        Result<HttpResponse> res =
                httpClient.send(this.beacon.endpoint.getUrl(), "POST", errorBeaconJson);
        // Only status 200 succeeds. A transport failure or any other status returns false, so
        // BgTaskWorker schedules a retry; an exception from serialize or send makes the worker
        // give up instead.
        if (res.success) {
            return res.value.statusCode == 200;
        }
        return false;
    }
}
