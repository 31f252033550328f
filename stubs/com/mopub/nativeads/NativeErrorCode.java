package com.mopub.nativeads;

/** Stand-in for MoPub (stubs/): only what the workers call; why a native ad did not load. */
public enum NativeErrorCode {
    NETWORK_NO_FILL,
    NATIVE_ADAPTER_CONFIGURATION_ERROR,
    UNSPECIFIED
}
