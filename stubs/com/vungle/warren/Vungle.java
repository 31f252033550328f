package com.vungle.warren;

import android.content.Context;

import com.vungle.warren.error.VungleException;

import stubs.NoFill;

/** Stand-in for the Vungle SDK (stubs/): only what the banner worker calls; a non-blank application id initialises. */
public class Vungle {
    static Context context;

    public static void init(String appId, Context context, InitCallback callback) {
        NoFill.post(() -> {
            if (NoFill.fills(appId)) {
                Vungle.context = context;
                callback.onSuccess();
            } else {
                callback.onError(new VungleException(VungleException.CONFIGURATION_ERROR));
            }
        });
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
