/*
 * Banner video events become calls on the MoPub banner's interaction listener, and each is skipped
 * while that listener is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.mobileads.MoPubErrorCode

/**
 * Tells the com.mopub SDK what the banner of an AdfurikunMoPubBanner does once shown.
 */
internal class AdfurikunVideoListener(private val adapter: AdfurikunMoPubBanner) : AdfurikunBannerVideoListener {
    override fun onBannerViewPlayStart(adInfo: AdfurikunBannerAdInfo?) {
        // The play start counts both as the banner being shown and as its impression.
        adapter.interactionListener?.onAdShown()
        adapter.interactionListener?.onAdImpression()
    }

    /**
     * MoPub is told nothing when the banner's movie ends.
     */
    override fun onBannerViewPlayFinish(adInfo: AdfurikunBannerAdInfo?, isVideoAd: Boolean) {}

    override fun onBannerViewPlayFail(adInfo: AdfurikunBannerAdInfo?, error: AdfurikunMovieError?) {
        // The Adfurikun error is dropped, and MoPub always gets VIDEO_PLAYBACK_ERROR.
        adapter.interactionListener?.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR)
    }

    override fun onBannerViewClicked(adInfo: AdfurikunBannerAdInfo?) {
        adapter.interactionListener?.onAdClicked()
    }
}
