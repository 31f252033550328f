package com.adcolony.sdk;

/** Stand-in for the AdColony SDK (stubs/): only what the banner worker calls; a banner size. */
public class AdColonyAdSize {
    public static final AdColonyAdSize BANNER = new AdColonyAdSize(320, 50);

    public final int width;
    public final int height;

    public AdColonyAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
