package com.elvovia.ad;

import java.util.EnumSet;

/** Stand-in for the Five ad SDK's network-facing classes (stubs/): only what the workers and FiveAdNative.kt reach; the app id, the formats and the test flag. */
public class FiveAdConfig {
    public final String appId;
    public EnumSet<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);
    public boolean isTest;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
