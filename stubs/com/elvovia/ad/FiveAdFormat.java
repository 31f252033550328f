package com.elvovia.ad;

/** Stand-in for the Five ad SDK's network-facing classes (stubs/): only what the workers and FiveAdNative.kt reach; the ad formats an app uses. */
public enum FiveAdFormat {
    VIDEO_REWARD,
    W320_H180,
    CUSTOM_LAYOUT
}
