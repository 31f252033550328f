package com.mopub.nativeads;

/** Stand-in for MoPub (stubs/): only what the workers call; lays out a video native ad. */
public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {
    private final MediaViewBinder binder;

    public MoPubVideoNativeAdRenderer(MediaViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public int getLayoutId() {
        return binder.layoutId;
    }

    @Override
    public int[] getTextIds() {
        return new int[] {binder.titleId, binder.textId, binder.callToActionId};
    }
}
