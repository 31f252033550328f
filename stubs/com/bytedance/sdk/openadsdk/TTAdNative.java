/*
 * Fill is decided by NoFill, never a server, and the cached callback fires right after loading,
 * not after a video download.
 */
package com.bytedance.sdk.openadsdk;

import stubs.NoFill;

/** Stand-in for the Pangle SDK's loader: a non-blank code id loads (stubs/: not the real SDK). */
public class TTAdNative {

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        NoFill.post(() -> {
            if (NoFill.fills(slot.codeId)) {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd());
                listener.onRewardVideoCached();
            } else {
                listener.onError(20001, "no fill");
            }
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        NoFill.post(() -> {
            if (NoFill.fills(slot.codeId)) {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
                listener.onFullScreenVideoCached();
            } else {
                listener.onError(20001, "no fill");
            }
        });
    }
}
