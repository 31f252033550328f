package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.nativeads.StaticNativeAd

/**
 * Tells the com.mopub SDK the impression and clicks of the native ad of an AdfurikunMoPubNativeAd.
 */
internal class NativeVideoListener(
    private val holder: AdfurikunMoPubNativeAd.MoPubNative,
    private val staticNativeAd: StaticNativeAd
) : AdfurikunNativeAdVideoListener {
    override fun onNativeAdViewPlayStart(adInfo: AdfurikunNativeAdInfo?) {
        staticNativeAd.notifyAdImpressed()
    }

    override fun onNativeAdViewPlayFinish(adInfo: AdfurikunNativeAdInfo?, isVideoAd: Boolean) {}

    override fun onNativeAdViewPlayFail(adInfo: AdfurikunNativeAdInfo?, error: AdfurikunMovieError?) {}

    override fun onNativeAdViewClicked(adInfo: AdfurikunNativeAdInfo?) {
        staticNativeAd.notifyAdClicked()
    }
}
