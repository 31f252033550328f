/*
 * Loads one MoPub rectangle banner of height 250 per preload and reports each result to the base
 * worker. initWorker reads the ad unit id from the options and starts the MoPub SDK if it is not
 * yet running. Both preload and the listener depend on that id being non-blank. preload builds a
 * fresh MoPubView, but only onBannerLoaded stores it in bannerView, which isPrepared, play and
 * getNativeAdView then read. One lazily built listener is shared by every view this worker
 * creates.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

/**
 * MoPub（Rectangleのみ）
 */
internal class RectangleWorker_6020(): RectangleWorker() {

    /**
     * Set only by onBannerLoaded and cleared at the start of each preload, so null means no loaded
     * ad is ready.
     */
    private var bannerView: MoPubView? = null
    private var adUnitId: String? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix() + ": init")
        getActivity()?.let {
            adUnitId = getOptions()?.getString(KEY_AD_UNIT_ID)
            // Returning here leaves adUnitId blank, so every later preload exits at once and no ad
            // is requested.
            if (adUnitId.isNullOrBlank()) {
                LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. $KEY_AD_UNIT_ID is empty")
                return
            }

            // The SDK is set up once per process, so later workers skip this, and the completion
            // callback only logs.
            if (!MoPub.isSdkInitialized()) {
                val sdkConfiguration = SdkConfiguration.Builder(adUnitId ?: "").build()
                MoPub.initializeSdk(it, sdkConfiguration, object: SdkInitializationListener {
                    override fun onInitializationFinished() {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: SdkInitializationListener.onInitializationFinished")
                    }
                })
            }
            setSdkVersion("5.13.1")
            LogUtil.debug("adfurikun", getLogPrefix() + ": >>>>>> sdk_version:" + getSdkVersion())
        }
    }

    override fun preload() {
        if (adUnitId.isNullOrBlank()) return
        getActivity()?.let{
            // Releases the previous ad before requesting another, so isPrepared reports false
            // until the next load succeeds.
            bannerView?.destroy()
            bannerView = null
            // The view is kept only once onBannerLoaded reports it
            MoPubView(it).apply {
                setAdUnitId(this@RectangleWorker_6020.adUnitId ?: "")
                setAdSize(MoPubView.MoPubAdSize.HEIGHT_250)
                setBannerAdListener(getBannerListener())
                // With autorefresh off, a new ad arrives only through a later preload call.
                setAutorefreshEnabled(false)
                loadAd()
            }
        }
    }

    override fun isPrepared(): Boolean {
        val prepared = bannerView != null
        LogUtil.debug("adfurikun", getLogPrefix() + ": try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        bannerView?.let {
            // A repeated play call while already playing does not create a second viewability
            // checker.
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } ?: run {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    private var bannerAdListener: MoPubView.BannerAdListener? = null
    private fun getBannerListener(): MoPubView.BannerAdListener {
        if (bannerAdListener == null) {
            bannerAdListener = object : MoPubView.BannerAdListener {

                override fun onBannerLoaded(banner: MoPubView) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdListener.onBannerLoaded adUnitId=${banner.adUnitId}")
                    // Ignores callbacks from a view whose unit id differs from this worker's, so a
                    // stored view always carries the current adUnitId.
                    if (adUnitId.isNullOrBlank() || adUnitId != banner.adUnitId) return
                    bannerView = banner
                    val adInfo = AdfurikunRectangleAdInfo(
                        this@RectangleWorker_6020,
                        adNetworkKey,
                        banner.adUnitId)
                    notifyLoadSuccess(adInfo)
                }

                override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdListener.onBannerFailed adUnitId=${banner?.adUnitId}, errorCode=${errorCode?.name}")
                    // The failed view is not kept, so it is destroyed here.
                    banner?.destroy()
                    // A null error code is reported as 0, and otherwise the enum ordinal serves as
                    // the numeric code.
                    notifyLoadError(adNetworkKey, errorCode?.ordinal?: 0, errorCode?.name)
                    notifyMovieError(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD), adNetworkKey)
                }

                override fun onBannerExpanded(banner: MoPubView?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdListener.onBannerExpanded adUnitId=${banner?.adUnitId}")
                }

                override fun onBannerCollapsed(banner: MoPubView?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdListener.onBannerCollapsed adUnitId=${banner?.adUnitId}")
                }

                override fun onBannerClicked(banner: MoPubView?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: BannerAdListener.onBannerClicked adUnitId=${banner?.adUnitId}")
                    notifyClick()
                }
            }
        }
        // Safe to assert here because the branch above assigns the listener on the first call.
        return bannerAdListener!!
    }

    override fun destroy() {
        // Releases the loaded view before the base class teardown runs.
        bannerView?.destroy()
        super.destroy()
    }

    override fun getAdNetworkKey() = "6020"

    override fun getAdNetworkName() = "MoPub"

    override fun isEnable() = isEnable(adNetworkKey, "com.mopub.common.MoPub")

    override fun isProvideTestMode() = false

    override fun getNativeAdView() = bannerView

    companion object {
        /**
         * Options key that initWorker reads to get the MoPub ad unit id.
         */
        const val KEY_AD_UNIT_ID   = "ad_unit_id"
    }
}
