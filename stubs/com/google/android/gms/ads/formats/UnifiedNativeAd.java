package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

/** Stand-in for AdMob (stubs/): only what the light and native workers call; a native ad, whose texts name its unit; its icon is a plain colour. */
public class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** An image of the ad. */
    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final String adUnitId;
    private final VideoController videoController = new VideoController();
    private final Image icon = new Image(new ColorDrawable(Color.rgb(0x43, 0xA0, 0x47)));
    private final AdListener adListener;
    private boolean destroyed;
    private boolean impressed;

    /** adListener, the loader's, hears the ad's impression and taps. */
    public UnifiedNativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    /** Its view is shown: the first time, the impression. */
    void recordImpression() {
        if (!impressed && !destroyed && adListener != null) {
            impressed = true;
            adListener.onAdImpression();
        }
    }

    /** Its view is tapped: the click, and the ad's page opens. */
    void performClick() {
        if (!destroyed && adListener != null) {
            adListener.onAdClicked();
            adListener.onAdOpened();
        }
    }

    public String getHeadline() {
        return "Headline of " + adUnitId;
    }

    public String getBody() {
        return "Body of " + adUnitId;
    }

    public String getAdvertiser() {
        return "Advertiser of " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public Image getIcon() {
        return icon;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
