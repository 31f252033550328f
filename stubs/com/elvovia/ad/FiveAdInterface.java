package com.elvovia.ad;

/** Stand-in for the Five ad SDK's network-facing classes (stubs/): only what the workers and FiveAdNative.kt reach; what every ad offers. */
public interface FiveAdInterface {
    FiveAdState getState();

    String getSlotId();
}
