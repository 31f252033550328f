package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

/**
 * Hands LightAdWorker_6020 the rectangle MoPubView that loaded, and reports the load and clicks.
 */
internal class BannerListener(private val worker: LightAdWorker_6020) : MoPubView.BannerAdListener {
    override fun onBannerLoaded(banner: MoPubView) {
        LogUtil.debug("adfurikun", "${worker.getLogPrefix()}: BannerAdListener.onBannerLoaded")
        worker.rectangleView = banner
        worker.notifyLoadSuccess(AdfurikunRectangleAdInfo(worker, worker.adNetworkKey, worker.adUnitId))
    }

    override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
        LogUtil.debug("adfurikun", "${worker.getLogPrefix()}: BannerAdListener.onBannerFailed ${errorCode?.name}")
        // the failed view is not kept, so it is destroyed here
        banner?.destroy()
        worker.notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD), errorCode?.ordinal ?: 0, errorCode?.name)
    }

    override fun onBannerExpanded(banner: MoPubView?) {}

    override fun onBannerCollapsed(banner: MoPubView?) {}

    override fun onBannerClicked(banner: MoPubView?) {
        worker.notifyClick()
    }
}
