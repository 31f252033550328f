package com.mopub.mobileads;

/** Stand-in for MoPub's error codes (stubs/: not the real SDK). */
public enum MoPubErrorCode {
    NO_FILL(3),
    NETWORK_NO_FILL(3),
    ADAPTER_CONFIGURATION_ERROR(10),
    VIDEO_PLAYBACK_ERROR(20);

    private final int intCode;

    MoPubErrorCode(int intCode) {
        this.intCode = intCode;
    }

    public int getIntCode() {
        return intCode;
    }
}
