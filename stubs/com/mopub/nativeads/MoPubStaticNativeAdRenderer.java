package com.mopub.nativeads;

/** Stand-in for MoPub (stubs/): only what the workers call; lays out a static native ad. */
public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private final ViewBinder binder;

    public MoPubStaticNativeAdRenderer(ViewBinder binder) {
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
