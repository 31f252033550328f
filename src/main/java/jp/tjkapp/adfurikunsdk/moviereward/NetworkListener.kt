/*
 * MoPub calls one of these two methods when a native request ends, and each one stores what it
 * needs on the worker and reports through the worker's notify methods.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.nativeads.MoPubNative
import com.mopub.nativeads.NativeAd
import com.mopub.nativeads.NativeErrorCode

/**
 * Hands LightAdWorker_6020 the native ad that MoPub loaded, and reports the load.
 */
internal class NetworkListener(private val worker: LightAdWorker_6020) : MoPubNative.MoPubNativeNetworkListener {
    override fun onNativeLoad(nativeAd: NativeAd) {
        LogUtil.debug("adfurikun", "${worker.getLogPrefix()}: MoPubNativeNetworkListener.onNativeLoad")
        worker.nativeAd = nativeAd
        worker.isVideoAd = nativeAd.isVideo
        val info = AdfurikunNativeAdInfo(worker, worker.adNetworkKey, worker.adUnitId)
        // Only non-video ads are marked Image, so a video ad's info keeps its default media type.
        if (!worker.isVideoAd) info.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
        worker.notifyLoadSuccess(info)
    }

    override fun onNativeFail(errorCode: NativeErrorCode) {
        LogUtil.debug("adfurikun", "${worker.getLogPrefix()}: MoPubNativeNetworkListener.onNativeFail $errorCode")
        // The MoPub code's ordinal and name go along as the network's own code and message.
        worker.notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD), errorCode.ordinal, errorCode.name)
    }
}
