/*
 * Has no fields, so one instance can serialize any number of beacons. The ad form keeps the
 * beacon's own URL and adds query parameters. The error form flattens the AdError chain into one
 * message string.
 */
package com.elvovia.ad.internal;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.beacon.AdBeacon;
import com.elvovia.ad.internal.beacon.ErrorBeacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an ad beacon into the URL of its GET request and an error beacon into its JSON body.
 */
public class BeaconSerializer {

    @NonNull
    public String serialize(@NonNull AdBeacon beacon) {
        // Appends to whatever query the beacon URL already has; Uri.Builder percent-encodes each
        // value.
        Uri.Builder builder = Uri.parse(beacon.url).buildUpon()
                .appendQueryParameter("ccid", beacon.ccid)
                .appendQueryParameter("ev", beacon.event)
                .appendQueryParameter("pos", Long.toString(beacon.positionMs));
        // Rule parameters appear only for beacons tied to a rule. Enums go by name and numbers in
        // decimal, e.g. val=0.5.
        if (beacon.beacon != null) {
            builder.appendQueryParameter("kind", beacon.beacon.kind.name())
                    .appendQueryParameter("cond", beacon.beacon.condition.name())
                    .appendQueryParameter("th", Long.toString(beacon.beacon.thresholdMs))
                    .appendQueryParameter("val", Double.toString(beacon.beacon.value));
        }
        return builder.build().toString();
    }

    @NonNull
    public String serialize(@NonNull ErrorBeacon beacon) throws JSONException {
        // ccid is written as JSON null rather than skipped, because org.json drops a key whose
        // value is Java null.
        return new JSONObject()
                .put("code", beacon.error.code.value)
                .put("name", beacon.error.code.name())
                .put("message", beacon.error.getDescription())
                .put("ccid", beacon.ccid != null ? beacon.ccid : JSONObject.NULL)
                .toString();
    }
}
