package com.mopub.common;

import android.content.Context;

import stubs.NoFill;

/** Stand-in for MoPub's entry point (stubs/: not the real SDK). */
public class MoPub {
    private static boolean initialized;

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        initialized = true;
        NoFill.post(listener::onInitializationFinished);
    }
}
