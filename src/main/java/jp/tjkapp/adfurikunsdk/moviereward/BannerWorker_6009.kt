/*
 * Wraps a Nend banner view. initWorker builds a NendAdView sized 320 by 50 dp from the api key and
 * spot id and attaches a lazily created information listener, and preload asks that view to load.
 * The listener reports a received ad as a load success and a failed one as a load failure plus a
 * NO_AD error, and it forwards clicks. mIsLoading serves as a ready flag: loadNendBanner clears it
 * before each load, onReceiveAd sets it, and isPrepared requires it. pause and resume are passed
 * through to the view.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import android.view.ViewGroup
import net.nend.android.NendAdInformationListener
import net.nend.android.NendAdView

/**
* AdNetwork WorkerBase class for Nend Banner
*/
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal class BannerWorker_6009: BannerWorker() {

    /**
     * Created once in initWorker rather than per load, so each preload reloads the same view;
     * cleared in destroy.
     */
    private var bannerView: NendAdView? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix()+": init")

        val activity = getActivity()
        if (activity != null) {
            // Both values must be non-blank before the view is created; otherwise only the failure
            // is logged.
            val apiKey = getOptions()?.getString("api_key")
            val spotId = getOptions()?.getString("adspot_id")
            if (!apiKey.isNullOrBlank() && !spotId.isNullOrBlank()){
                // spotId is parsed with toInt, so a non-numeric adspot_id throws
                // NumberFormatException here.
                bannerView = NendAdView(activity, spotId.toInt(), apiKey)
                bannerView?.apply {
                    // Fixed to the 320 by 50 dp banner size, converted to pixels for this
                    // activity.
                    layoutParams = ViewGroup.LayoutParams(Util.convertDpToPx(activity, 320),
                        Util.convertDpToPx(activity, 50))
                    setListener(informationListener)
                }
                return
            }
            LogUtil.debug("adfurikun", getLogPrefix()+": init is failed. api_key or spot_id is empty")
        }
    }

    override fun preload() {
        loadNendBanner()
    }

    private fun loadNendBanner() {
        if (getActivity() != null) {
            // Clearing the flag first makes isPrepared false until onReceiveAd sets it again for
            // this load.
            mIsLoading = false
            bannerView?.loadAd()
        }
    }

    override fun isPrepared(): Boolean {
        // True only when the view exists and a load has completed since the last preload.
        val prepared = bannerView != null && mIsLoading
        LogUtil.debug("adfurikun", getLogPrefix()+": try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        if (bannerView != null) {
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            // 再生失敗
            notifyMovieFailed(AdfurikunMovieError(
                AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun getAdNetworkKey(): String {
        return "6009"
    }

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "net.nend.android.NendAdVideo")
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun resume() {
        super.resume()
        // Forwards the host's lifecycle to the view so it can pause and restart its own work.
        bannerView?.resume()
        LogUtil.detail("adfurikun", getLogPrefix()+": resume")
    }

    override fun pause() {
        super.pause()
        bannerView?.pause()
        LogUtil.detail("adfurikun", getLogPrefix()+": pause")
    }

    override fun destroy() {
        super.destroy()
        if (bannerView != null) {
            bannerView = null
        }
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    /**
     * Built on first read and kept in the backing field, so every read returns the one listener
     * given to the view.
     */
    private var informationListener: NendAdInformationListener? = null
        get() {
            if (field == null) {
                field = object : NendAdInformationListener {
                    override fun onReceiveAd(nendAdView: NendAdView) {
                        LogUtil.debug("adfurikun", getLogPrefix()+": NendAdInformationListener.onReceiveAd")
                        val movieAdInfo = AdfurikunBannerAdInfo(this@BannerWorker_6009, adNetworkKey, "")
                        movieAdInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                        notifyLoadSuccess(movieAdInfo)

                        // Set after notifyLoadSuccess, so code run during that notification still
                        // sees isPrepared as false.
                        mIsLoading = true
                    }

                    override fun onFailedToReceiveAd(nendAdView: NendAdView) {
                        // The view's own error message goes with the load failure and is also
                        // logged.
                        val errorMessage = nendAdView.nendError.message
                        sendLoadFail(adNetworkKey, errorMessage = errorMessage)
                        notifyMovieError(AdfurikunMovieError(
                            AdfurikunMovieError.MovieErrorType.NO_AD), adNetworkKey)
                        LogUtil.debug("adfurikun", getLogPrefix()+": NendAdInformationListener.onFailedToReceiveAd " +
                                "errorMessage=$errorMessage")
                    }

                    override fun onInformationButtonClick(nendAdView: NendAdView) {
                        LogUtil.debug("adfurikun", getLogPrefix()+": NendAdInformationListener.onInformationButtonClick")
                    }

                    override fun onDismissScreen(nendAdView: NendAdView) {
                        LogUtil.debug("adfurikun", getLogPrefix()+": NendAdInformationListener.onDismissScreen")
                    }

                    override fun onClick(nendAdView: NendAdView) {
                        LogUtil.debug("adfurikun", getLogPrefix()+": NendAdInformationListener.onClick")
                        // Only clicks are forwarded; information-button and dismiss events are
                        // just logged.
                        notifyClick()
                    }
                }
            }

            return field
        }

}
