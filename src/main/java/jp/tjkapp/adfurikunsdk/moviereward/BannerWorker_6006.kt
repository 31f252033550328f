/*
 * Wraps Vungle banners. initWorker starts the SDK with the configured application and placement
 * ids, and the init success callback loads a banner on the UI thread. loadVungleBanner requests
 * the banner; once it loads, it fetches the VungleBanner view with a PlayAdCallback that forwards
 * clicks, then reports success, while load errors are passed on with the exception code.
 * isPrepared, play and getNativeAdView all depend on bannerView having been set by that load
 * callback. mIsLoading is set before each request and cleared in both load callbacks, so a new
 * load can start only after the previous one finishes.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

/**
* AdNetwork WorkerBase class for Vungle Banner
*/
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal class BannerWorker_6006: BannerWorker() {

    private var bannerView: VungleBanner? = null
    private var adConfig: AdConfig? = null
    /**
     * Read during init; loadVungleBanner does nothing while it is null.
     */
    private var placementId: String? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix() + ": init")

        val activity = getActivity()
        if (activity != null) {
            val options = getOptions()
            if (options != null) {
                val appId = options.getString("application_id")
                if (appId != null) {
                    placementId = options.getString("placement_reference_id")
                    if (!placementId.isNullOrBlank()) {
                        // The SDK gets the application context; the activity itself is used only
                        // to switch threads when init succeeds.
                        Vungle.init(appId, activity.applicationContext, object: InitCallback {
                            override fun onSuccess() {
                                LogUtil.debug("adfurikun", getLogPrefix() + ": init is success")
                                // Loading starts here, so a banner is requested as soon as init
                                // completes without waiting for preload.
                                if (Activity::class.java.isInstance(activity)) {
                                    activity.runOnUiThread { loadVungleBanner() }
                                }

                            }

                            override fun onError(exception: VungleException?) {
                                LogUtil.debug_e("adfurikun", getLogPrefix() + ": init is failed. "+exception.toString())
                            }

                            override fun onAutoCacheAdAvailable(placementId: String?) {
                                //no use
                            }
                        })
                        // Both branches return, so the application_id error below is logged only
                        // when the options or the app id are missing.
                        return
                    } else {
                        LogUtil.debug("adfurikun", getLogPrefix() + ": init is failed. placement_id is empty")
                        return
                    }
                }
            }
            LogUtil.debug("adfurikun", getLogPrefix() + ": init is failed. application_id is empty")
        }
    }

    override fun preload() {
        // Calls made before the SDK finishes init are dropped by the checks in loadVungleBanner;
        // the init callback performs the load instead.
        loadVungleBanner()
    }

    private fun loadVungleBanner() {
        // Copied to a local so the null check smart-casts and the callbacks use the id as it was
        // when this load started.
        val placementId = placementId
        // All three conditions must hold; otherwise the call returns silently and no error is
        // reported.
        if (Vungle.isInitialized() && !mIsLoading && (placementId != null)) {
            mIsLoading = true
            Banners.loadBanner(placementId, AdConfig.AdSize.BANNER, object : LoadAdCallback {
                override fun onAdLoad(id: String?) {
                    mIsLoading = false
                    // The view is fetched only after the load succeeds, with the same placement
                    // and BANNER size as the request.
                    bannerView = Banners.getBanner(
                        placementId, AdConfig.AdSize.BANNER,
                        object : PlayAdCallback {
                            override fun onAdStart(id: String?) {}

                            override fun onAdEnd(id: String?) {}

                            override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

                            override fun onError(id: String?, exception: VungleException?) {}

                            // Only clicks reach the worker; start, end, error and reward events
                            // are ignored.
                            override fun onAdClick(id: String?) {
                                LogUtil.debug("adfurikun", getLogPrefix() + ": PlayAdCallback.onAdClick")
                                notifyClick()
                            }


                            override fun onAdRewarded(id: String?) {}

                            override fun onAdLeftApplication(id: String?) {
                                LogUtil.debug("adfurikun", getLogPrefix() + ": PlayAdCallback.onAdLeftApplication")
                            }
                        })
                    val movieAdInfo =
                        AdfurikunBannerAdInfo(this@BannerWorker_6006, adNetworkKey, placementId)
                    // Marks the banner as an image medium in the ad info passed to
                    // notifyLoadSuccess.
                    movieAdInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                    notifyLoadSuccess(movieAdInfo)
                    LogUtil.debug("adfurikun", getLogPrefix() + ": LoadAdCallback.onAdLoad placementReferenceId:"+id)
                }

                override fun onError(id: String?, exception: VungleException?) {
                    mIsLoading = false
                    LogUtil.debug_e("adfurikun", getLogPrefix() + ": LoadAdCallback.onError placementReferenceId:"+id)
                    LogUtil.debug_e("adfurikun", exception.toString())
                    // A null exception is reported with code 0 and a null message.
                    notifyLoadError(
                        adNetworkKey, exception?.exceptionCode ?: 0, exception?.localizedMessage
                    )
                }
            })
        }
    }

    override fun isPrepared(): Boolean {
        LogUtil.debug("adfurikun", getLogPrefix() + ": try isPrepared: " + (bannerView != null))
        return bannerView != null
    }

    override fun play() {
        // Playing only flags the worker and starts viewability checking; repeat calls while
        // playing do nothing, and with no banner a play failure is reported.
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
        return "6006"
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "com.vungle.warren.Vungle")
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun destroy() {
        super.destroy()
        // Runs the base cleanup first, then tells the SDK to destroy the banner's ad.
        bannerView?.destroyAd()
    }

}
