package com.vungle.warren;

import com.vungle.warren.error.VungleException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import stubs.NoFill;

/** Stand-in for the Vungle SDK (stubs/): only what the banner worker calls; a placement loads unless NoFill says otherwise. */
public class Banners {
    private static final Set<String> loaded = new CopyOnWriteArraySet<>();

    public static void loadBanner(String placementId, AdConfig.AdSize size, LoadAdCallback callback) {
        NoFill.post(() -> {
            if (NoFill.fills(placementId)) {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            } else {
                callback.onError(placementId, new VungleException(VungleException.NO_SERVE));
            }
        });
    }

    public static VungleBanner getBanner(String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        return loaded.contains(placementId) ? new VungleBanner(Vungle.context, placementId, callback) : null;
    }
}
