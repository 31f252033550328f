package com.elvovia.ad;

import android.content.Context;

/** Stand-in for the Five ad SDK's network-facing classes (stubs/): only what the workers and FiveAdNative.kt reach; initialize with a non-blank app id makes the SDK ready. */
public class FiveAd {
    private static FiveAd singleton;
    private final FiveAdConfig config;

    private FiveAd(FiveAdConfig config) {
        this.config = config;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static void initialize(Context context, FiveAdConfig config) {
        if (config.appId != null && !config.appId.trim().isEmpty()) {
            singleton = new FiveAd(config);
        }
    }

    public static FiveAd getSingleton() {
        return singleton;
    }

    public int getVersion() {
        return 20200826;
    }

    public FiveAdConfig getConfig() {
        return config;
    }
}
