package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.nativeads.NativeErrorCode
import com.mopub.nativeads.StaticNativeAd

/**
 * Tells the com.mopub SDK how the native ad of an AdfurikunMoPubNativeAd loaded: the holder keeps
 * the ad's info, and the static native ad that the SDK shows gets the ad's texts.
 */
internal class NativeLoadListener(
    private val holder: AdfurikunMoPubNativeAd.MoPubNative,
    private val staticNativeAd: StaticNativeAd
) : AdfurikunNativeAdLoadListener {
    override fun onNativeAdLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?) {
        holder.adInfo = adInfo
        adInfo?.adMobParts?.let {
            staticNativeAd.title = it.headline
            staticNativeAd.text = it.body
            staticNativeAd.callToAction = it.callToAction
        }
        holder.mCustomEventNativeAdListener.onNativeAdLoaded(staticNativeAd)
    }

    override fun onNativeAdLoadError(error: AdfurikunMovieError?, appId: String?) {
        holder.mCustomEventNativeAdListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL)
    }
}
