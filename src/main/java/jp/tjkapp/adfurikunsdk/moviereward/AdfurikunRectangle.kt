package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

/**
 * A 300x250 rectangle ad of the app appId, over the rectangle workers and the rectangle mode of the light and native workers.
 */
class AdfurikunRectangle(activity: Activity?, appId: String?, width: Int, height: Int) :
    AdfurikunViewAd(appId, activity, width, height, listOf("RectangleWorker", "LightAdWorker", "NativeAdWorker"), false) {
    private var loadListener: AdfurikunRectangleLoadListener? = null
    private var videoListener: AdfurikunRectangleVideoListener? = null

    fun setAdfurikunRectangleLoadListener(listener: AdfurikunRectangleLoadListener?) {
        loadListener = listener
    }

    fun setAdfurikunRectangleVideoListener(listener: AdfurikunRectangleVideoListener?) {
        videoListener = listener
    }

    /** The loaded rectangle's view, to add to the app's layout. */
    fun getRectangleView(): View? = adView

    fun onDestroy() = remove()

    override fun notifyLoadFinish(adInfo: AdfurikunNativeAdInfo) {
        loadListener?.onRectangleLoadFinish(rectangleInfo(adInfo), appId)
    }

    /** The loaded ad's info as a rectangle's, whichever kind of info its worker gave. */
    private fun rectangleInfo(adInfo: AdfurikunNativeAdInfo?): AdfurikunRectangleAdInfo? = adInfo as? AdfurikunRectangleAdInfo
        ?: adInfo?.let { AdfurikunRectangleAdInfo(it.worker, it.adNetworkKey, it.slotId, it.adMobParts).apply { mediaTypeStatus = it.mediaTypeStatus } }

    override fun notifyLoadError(error: AdfurikunMovieError) {
        loadListener?.onRectangleLoadError(error, appId)
    }

    override fun dispatch(event: AdNetworkWorker.Event, adInfo: AdfurikunNativeAdInfo?, error: AdfurikunMovieError?, isVideoAd: Boolean) {
        val l = videoListener ?: return
        val info = rectangleInfo(adInfo)
        when (event) {
            AdNetworkWorker.Event.START -> l.onRectangleViewPlayStart(info)
            AdNetworkWorker.Event.FINISH -> l.onRectangleViewPlayFinish(info, isVideoAd)
            AdNetworkWorker.Event.FAILED_PLAYING -> l.onRectangleViewPlayFail(info, error)
            AdNetworkWorker.Event.CLICK -> l.onRectangleViewClicked(info)
            else -> {}
        }
    }
}
