package com.mopub.common;

/** Stand-in for MoPub's SDK configuration (stubs/: not the real SDK). */
public class SdkConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
