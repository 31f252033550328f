package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for MoPub (stubs/): only what the workers call; a static native ad whose texts name its unit. Its view is the renderer's layout; the
 * impression is told once the view is attached, a click when it is clicked.
 */
public class NativeAd {
    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final String adUnitId;
    private final MoPubAdRenderer renderer;
    private MoPubNativeEventListener listener;

    NativeAd(String adUnitId, MoPubAdRenderer renderer) {
        this.adUnitId = adUnitId;
        this.renderer = renderer;
    }

    /** The stand-in serves static ads only. */
    public boolean isVideo() {
        return false;
    }

    public String getTitle() {
        return "Title of " + adUnitId;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(renderer.getLayoutId(), parent, false);
    }

    public void prepare(final View view) {
        view.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) listener.onImpression(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void renderAdView(View view) {
        String[] texts = {getTitle(), "Text of " + adUnitId, "Open"};
        int[] ids = renderer.getTextIds();
        for (int i = 0; i < ids.length; i++) {
            View part = view.findViewById(ids[i]);
            if (part instanceof TextView) {
                ((TextView) part).setText(texts[i]);
            }
        }
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }

    /** Impressions and clicks are no longer told. */
    public void destroy() {
        listener = null;
    }
}
