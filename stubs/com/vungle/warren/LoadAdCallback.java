package com.vungle.warren;

import com.vungle.warren.error.VungleException;

/** Stand-in for the Vungle SDK (stubs/): only what the banner worker calls; how a load ended. */
public interface LoadAdCallback {
    void onAdLoad(String id);

    void onError(String id, VungleException exception);
}
