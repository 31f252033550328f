package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

/** Stand-in for the com.mopub SDK, the host that loads the adapters by class name (stubs/): what an adapter tells of its ad. */
public interface AdLifecycleListener {
    interface LoadListener {
        void onAdLoaded();

        void onAdLoadFailed(MoPubErrorCode errorCode);
    }

    interface InteractionListener {
        void onAdShown();

        void onAdImpression();

        void onAdClicked();

        void onAdDismissed();

        void onAdFailed(MoPubErrorCode errorCode);

        void onAdComplete(MoPubReward reward);
    }
}
