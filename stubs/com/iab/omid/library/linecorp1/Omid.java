package com.iab.omid.library.linecorp1;

import android.content.Context;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; activation always succeeds. */
public final class Omid {
    private static boolean active;

    public static String getVersion() {
        return "stand-in";
    }

    public static void activate(Context context) {
        active = context != null;
    }

    public static boolean isActive() {
        return active;
    }
}
