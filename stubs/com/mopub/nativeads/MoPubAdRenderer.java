package com.mopub.nativeads;

/** Stand-in for MoPub (stubs/): only what the workers call; what a renderer lays a native ad out with: its layout and the ids of the ad's texts. */
public interface MoPubAdRenderer {
    int getLayoutId();

    int[] getTextIds();
}
