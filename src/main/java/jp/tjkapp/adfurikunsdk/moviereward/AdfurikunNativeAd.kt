/*
 * Native ad object built on AdfurikunViewAd. Each network gets its LightAdWorker_ class, or else
 * its NativeAdWorker_ class, created in native mode, unless the settings name one of the two. The
 * first worker to load is set up at width by height, and this class passes the result and that
 * worker's events to its listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

/**
 * A native ad of the app appId, over the native mode of the light and native workers.
 */
class AdfurikunNativeAd(activity: Activity?, appId: String?, width: Int, height: Int) :
    AdfurikunViewAd(appId, activity, width, height, listOf("LightAdWorker", "NativeAdWorker"), true) {
    private var loadListener: AdfurikunNativeAdLoadListener? = null
    private var videoListener: AdfurikunNativeAdVideoListener? = null

    fun setAdfurikunNativeAdLoadListener(listener: AdfurikunNativeAdLoadListener?) {
        loadListener = listener
    }

    fun setAdfurikunNativeAdVideoListener(listener: AdfurikunNativeAdVideoListener?) {
        videoListener = listener
    }

    /** The loaded native ad's view, built at the object's size. */
    fun getNativeAdView(): View? = adView

    override fun notifyLoadFinish(adInfo: AdfurikunNativeAdInfo) {
        // The info is the worker's own or, when the ready check found the worker prepared, a plain
        // one with a null slot id.
        loadListener?.onNativeAdLoadFinish(adInfo as? AdfurikunNativeAdInfo, appId)
    }

    override fun notifyLoadError(error: AdfurikunMovieError) {
        loadListener?.onNativeAdLoadError(error, appId)
    }

    override fun dispatch(event: AdNetworkWorker.Event, adInfo: AdfurikunNativeAdInfo?, error: AdfurikunMovieError?, isVideoAd: Boolean) {
        // Only the loaded worker's events reach here, and a play before any load sends
        // FAILED_PLAYING with a null info.
        val l = videoListener ?: return
        val info = adInfo as? AdfurikunNativeAdInfo
        when (event) {
            AdNetworkWorker.Event.START -> l.onNativeAdViewPlayStart(info)
            AdNetworkWorker.Event.FINISH -> l.onNativeAdViewPlayFinish(info, isVideoAd)
            AdNetworkWorker.Event.FAILED_PLAYING -> l.onNativeAdViewPlayFail(info, error)
            AdNetworkWorker.Event.CLICK -> l.onNativeAdViewClicked(info)
            else -> {}
        }
    }
}
