package com.google.android.gms.ads;

/** Stand-in for AdMob (stubs/): only what the light and native workers call; an ad size. */
public final class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
