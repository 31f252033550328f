/*
 * Loading never reaches a network: the ad fills only when the SDK singleton exists and NoFill
 * allows the slot. Any failure is reported as NO_AD, even an uninitialised SDK, and the video view
 * is an empty FrameLayout that plays nothing.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import stubs.NoFill;

/**
 * Stand-in for the Five ad SDK's network-facing classes (stubs/): only what the workers and FiveAdNative.kt reach; a native ad of a slot. Once the SDK is initialised, a slot loads unless NoFill says
 * otherwise; the ad's texts name its slot, and its icons are plain squares.
 */
public class FiveAdNative implements FiveAdInterface {

    public interface LoadImageCallback {
        void onImageLoad(Bitmap image);
    }

    private final Context context;
    private final String slotId;
    private final FiveAdListener listener;
    private FiveAdState state = FiveAdState.NOT_LOADED;
    private String fiveAdTag = "";
    private String adParameter = "";
    private boolean soundEnabled = true;
    private View videoView;

    public FiveAdNative(Context context, String slotId, FiveAdListener listener) {
        this.context = context;
        this.slotId = slotId;
        this.listener = listener;
    }

    public void load() {
        state = FiveAdState.LOADING;
        NoFill.post(() -> {
            if (FiveAd.isInitialized() && NoFill.fills(slotId)) {
                state = FiveAdState.LOADED;
                videoView = new FrameLayout(context);
                listener.onFiveAdLoad(this);
            } else {
                state = FiveAdState.ERROR;
                listener.onFiveAdError(this, FiveAdListener.ErrorCode.NO_AD);
            }
        });
    }

    @Override
    public FiveAdState getState() {
        return state;
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    public FiveAdListener getListener() {
        return listener;
    }

    public View getVideoView() {
        return videoView;
    }

    public String getAdTitle() {
        return "Ad of " + slotId;
    }

    public String getAdvertiserName() {
        return "Advertiser of " + slotId;
    }

    public String getDescriptionText() {
        return "Description of " + slotId;
    }

    public String getButtonText() {
        return "Open";
    }

    public int getContentViewLogicalWidth() {
        return 320;
    }

    public int getContentViewLogicalHeight() {
        return 180;
    }

    public CreativeType getCreativeType() {
        return state == FiveAdState.LOADED ? CreativeType.MOVIE : CreativeType.NOT_LOADED;
    }

    public String getFiveAdTag() {
        return fiveAdTag;
    }

    public void setFiveAdTag(String fiveAdTag) {
        this.fiveAdTag = fiveAdTag;
    }

    public String getAdParameter() {
        return adParameter;
    }

    public void setAdParameter(String adParameter) {
        this.adParameter = adParameter;
    }

    public void registerViews(View parent, View clickableView, List<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(v -> listener.onFiveAdClick(this));
        }
    }

    public void loadIconImageAsync(LoadImageCallback callback) {
        loadImage(callback, Color.rgb(0x00, 0x79, 0x6B));
    }

    public void loadInformationIconImageAsync(LoadImageCallback callback) {
        loadImage(callback, Color.rgb(0x75, 0x75, 0x75));
    }

    private void loadImage(LoadImageCallback callback, int color) {
        NoFill.post(() -> {
            Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            icon.eraseColor(color);
            callback.onImageLoad(icon);
        });
    }

    /**
     * replay only tells the listener, on the calling thread; no video plays again.
     */
    public void replay() {
        listener.onFiveAdReplay(this);
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void enableSound(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
