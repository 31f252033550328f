/*
 * Requests ignore the banner size that real AdColony sizes its view by, filling from configured
 * zones and NoFill alone.
 */
package com.adcolony.sdk;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import stubs.NoFill;

/** Stand-in for the AdColony SDK (stubs/): only what the banner worker calls; a configured zone fills unless NoFill says otherwise. */
public class AdColony {
    private static final Set<String> zones = new CopyOnWriteArraySet<>();
    private static Activity activity;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (!NoFill.fills(appId)) {
            return false;
        }
        AdColony.activity = activity;
        for (String zoneId : zoneIds) {
            zones.add(zoneId);
        }
        return true;
    }

    public static String getSDKVersion() {
        return "4.1.4";
    }

    public static boolean requestAdView(final String zoneId, final AdColonyAdViewListener listener, AdColonyAdSize size) {
        NoFill.post(() -> {
            if (zones.contains(zoneId) && NoFill.fills(zoneId)) {
                listener.onRequestFilled(new AdColonyAdView(activity, zoneId, listener));
            } else {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }
}
