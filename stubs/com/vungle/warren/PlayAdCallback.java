package com.vungle.warren;

import com.vungle.warren.error.VungleException;

/** Stand-in for the Vungle SDK (stubs/): only what the banner worker calls; what a shown banner does. */
public interface PlayAdCallback {
    void onAdStart(String id);

    void onAdEnd(String id);

    void onAdEnd(String id, boolean completed, boolean isCTAClicked);

    void onError(String id, VungleException exception);

    void onAdClick(String id);

    void onAdRewarded(String id);

    void onAdLeftApplication(String id);
}
