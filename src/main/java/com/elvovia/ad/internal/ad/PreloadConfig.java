package com.elvovia.ad.internal.ad;

/**
 * How much of an ad's movie is downloaded before the ad is shown.
 */
public class PreloadConfig {
    /** Bytes of the movie to preload. */
    public final int byteLimit;

    public PreloadConfig(int byteLimit) {
        this.byteLimit = byteLimit;
    }
}
