package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.mopub.common.LifecycleListener;

/**
 * Stand-in for the com.mopub SDK, the host that loads the adapters by class name (stubs/): an adapter of another network's ads. The host calls internalLoad, which hands the
 * adapter its load listener, and internalShow, which hands it the interaction listener.
 */
public abstract class BaseAd {
    protected AdLifecycleListener.LoadListener mLoadListener;
    protected AdLifecycleListener.InteractionListener mInteractionListener;

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData) throws Exception;

    protected abstract void load(Context context, AdData adData) throws Exception;

    protected void show() {
    }

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract String getAdNetworkId();

    protected View getAdView() {
        return null;
    }

    protected abstract void onInvalidate();

    public final void internalLoad(Context context, AdLifecycleListener.LoadListener loadListener,
                                   AdLifecycleListener.InteractionListener interactionListener, AdData adData) throws Exception {
        mLoadListener = loadListener;
        mInteractionListener = interactionListener;
        if (context instanceof Activity) {
            checkAndInitializeSdk((Activity) context, adData);
        }
        load(context, adData);
    }

    public final void internalShow() {
        show();
    }

    public final View internalGetAdView() {
        return getAdView();
    }

    public final void internalInvalidate() {
        onInvalidate();
    }
}
