/*
 * Wraps the AdColony SDK as a banner worker. initWorker configures the SDK from the options
 * bundle, preload requests a banner for the zone, and the shared listener stores the filled
 * AdColonyAdView and reports success or no-fill upward. bannerView is the state the other methods
 * read: isPrepared and play require it to be non-null, getNativeAdView hands it out, and destroy
 * releases and clears it. initWorker must run before preload, because preload does nothing until
 * zoneId has been read from the options.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyZone

/**
* AdNetwork WorkerBase class for AdColony Banner
*/
internal class BannerWorker_6002: BannerWorker() {

    /**
     * Read from "zone_id" on every init that has an app_id, and used for each banner request even
     * when configure used all_zones.
     */
    private var zoneId: String? = null
    /**
     * When present and non-empty, these zones take priority for AdColony.configure, and zone_id is
     * then not passed to configure.
     */
    private var allZones: Array<String>? = null
    /**
     * Set only by onRequestFilled; non-null means a banner is ready to show.
     */
    private var bannerView: AdColonyAdView? = null;

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix() + ": init")
        val activity = getActivity()
        if (activity != null) {
            val options = getOptions()
            if (options != null) {
                val appId = options.getString("app_id")
                if (appId != null) {

                    var isInitSuccess = false
                    val adColonyAppOptions = AdColonyAppOptions()

                    // Example: all_zones ["z1","z2"] with zone_id "z3" configures the SDK with z1
                    // and z2, yet preload still requests "z3".
                    allZones = options.getStringArray("all_zones")
                    if (allZones != null) {
                        if (allZones!!.isNotEmpty()) {
                            AdColony.configure(activity, adColonyAppOptions, appId, *allZones!!)
                            isInitSuccess = true
                        }
                    }

                    // fall back to zone_id when all_zones is empty
                    zoneId = options.getString("zone_id")
                    // Reached for configure only if all_zones was missing or empty; a blank
                    // zone_id as well leaves init marked as failed.
                    if (!isInitSuccess && !zoneId.isNullOrBlank()) {
                        AdColony.configure(activity, adColonyAppOptions, appId, zoneId)
                        isInitSuccess = true
                    }

                    // The SDK version is recorded whether or not configure ran.
                    setSdkVersion(AdColony.getSDKVersion())
                    LogUtil.debug("adfurikun", getLogPrefix() + ": >>>>>> sdk_version:" + getSdkVersion())
                    if (!isInitSuccess) {
                        LogUtil.debug_e("adfurikun", getLogPrefix() + ": init is failed. zone_id & all_zones is empty")
                    }
                    // Returning here skips the app_id error below, which therefore also covers a
                    // missing options bundle.
                    return
                }
            }
            LogUtil.debug_e("adfurikun", getLogPrefix() + ": init is failed. app_id is empty")
        }
    }

    override fun preload() {
        // Skips while a request is outstanding, so two requests never run at once from this
        // worker.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", getLogPrefix() + ": preload - already loading... skip")
            return
        }

        if (!zoneId.isNullOrBlank()) {
            mIsLoading = true
            // The result arrives asynchronously on adListener, not as a return value.
            AdColony.requestAdView(zoneId, adListener, AdColonyAdSize.BANNER)
        } else {
            LogUtil.debug("adfurikun", getLogPrefix() + ": preload - zone_id is null. can not init")
        }
    }

    override fun isPrepared(): Boolean {
        LogUtil.debug("adfurikun", getLogPrefix() + ": try isPrepared: " + (bannerView != null))
        return bannerView != null
    }

    override fun play() {
        // Playing only marks the worker as playing and starts viewability checking; repeat calls
        // while playing do nothing.
        if (bannerView != null) {
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            // 再生失敗
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun getAdNetworkKey(): String {
        return "6002"
    }

    override fun getAdNetworkName(): String {
        return "AdColony"
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "com.adcolony.sdk.AdColony")
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun destroy() {
        super.destroy()
        // Releases the SDK view and drops the reference, so isPrepared reports false afterwards.
        bannerView?.destroy()
        bannerView = null
    }

    /**
     * Backing field for adListener, built on first access.
     */
    private var mAdListener: AdColonyAdViewListener? = null

    val adListener: AdColonyAdViewListener
        get() {
            // Built once and reused, so every requestAdView call reports to the same listener
            // object.
            if (mAdListener == null) {
                mAdListener = object : AdColonyAdViewListener(){
                    override fun onRequestFilled(ad: AdColonyAdView) {
                        LogUtil.debug("adfurikun", getLogPrefix() + ": onRequestFilled")
                        // Storing the view is what makes isPrepared true and lets play succeed.
                        bannerView = ad
                        val movieAdInfo =
                            AdfurikunBannerAdInfo(this@BannerWorker_6002, adNetworkKey, ad.zoneId)
                        notifyLoadSuccess(movieAdInfo)
                    }

                    override fun onRequestNotFilled(zone: AdColonyZone?) {
                        super.onRequestNotFilled(zone)
                        LogUtil.debug("adfurikun", getLogPrefix() + ": onRequestNotFilled")
                        // A no-fill is reported twice: as a load failure with the message "no
                        // fill" and as a NO_AD movie error.
                        sendLoadFail(adNetworkKey, errorMessage = "no fill")
                        notifyMovieError(
                            AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD),
                            adNetworkKey
                        )
                    }

                    override fun onOpened(ad: AdColonyAdView?) {
                        super.onOpened(ad)
                        LogUtil.debug("adfurikun", getLogPrefix() + ": onOpened")
                    }

                    override fun onClosed(ad: AdColonyAdView?) {
                        super.onClosed(ad)
                        LogUtil.debug("adfurikun", getLogPrefix() + ": onClosed")
                    }

                    override fun onClicked(ad: AdColonyAdView?) {
                        super.onClicked(ad)
                        LogUtil.debug("adfurikun", getLogPrefix() + ": onClicked")
                        // Only clicks are forwarded upward; open, close and leave-application
                        // events are just logged.
                        notifyClick()
                    }

                    override fun onLeftApplication(ad: AdColonyAdView?) {
                        super.onLeftApplication(ad)
                        LogUtil.debug("adfurikun", getLogPrefix() + ": onLeftApplication")
                    }
                }
            }
            return mAdListener!!
        }
}
