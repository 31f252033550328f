/*
 * Banner ad object built on AdfurikunViewAd. The shared code loads the settings, creates each
 * network's BannerWorker_ class in non-native mode and sets up the first worker that loads at
 * width by height. This class passes the load result to the load listener and the loaded worker's
 * events to the video listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

/**
 * A banner ad of the app appId, over the banner workers: load, add bannerView to the layout, then play.
 */
class AdfurikunBanner(activity: Activity?, appId: String?, width: Int, height: Int) :
    AdfurikunViewAd(appId, activity, width, height, listOf("BannerWorker"), false) {
    private var loadListener: AdfurikunBannerLoadListener? = null
    private var videoListener: AdfurikunBannerVideoListener? = null

    fun setAdfurikunBannerLoadListener(listener: AdfurikunBannerLoadListener?) {
        loadListener = listener
    }

    fun setAdfurikunBannerVideoListener(listener: AdfurikunBannerVideoListener?) {
        videoListener = listener
    }

    /** The loaded banner's view, to add to the app's layout. */
    val bannerView: View? get() = adView

    override fun notifyLoadFinish(adInfo: AdfurikunNativeAdInfo) {
        // The as? cast gives null for any other kind of info, such as the plain one built when the
        // ready check finds a worker prepared.
        loadListener?.onBannerLoadFinish(adInfo as? AdfurikunBannerAdInfo, appId)
    }

    override fun notifyLoadError(error: AdfurikunMovieError) {
        loadListener?.onBannerLoadError(error, appId)
    }

    override fun dispatch(event: AdNetworkWorker.Event, adInfo: AdfurikunNativeAdInfo?, error: AdfurikunMovieError?, isVideoAd: Boolean) {
        // With no video listener set, the event is dropped and not kept for later.
        val l = videoListener ?: return
        val info = adInfo as? AdfurikunBannerAdInfo
        when (event) {
            AdNetworkWorker.Event.START -> l.onBannerViewPlayStart(info)
            AdNetworkWorker.Event.FINISH -> l.onBannerViewPlayFinish(info, isVideoAd)
            AdNetworkWorker.Event.FAILED_PLAYING -> l.onBannerViewPlayFail(info, error)
            AdNetworkWorker.Event.CLICK -> l.onBannerViewClicked(info)
            else -> {}
        }
    }
}
