package com.mopub.common;

/** Stand-in for MoPub's init listener (stubs/: not the real SDK). */
public interface SdkInitializationListener {
    void onInitializationFinished();
}
