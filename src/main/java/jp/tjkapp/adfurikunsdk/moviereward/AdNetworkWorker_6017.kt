/*
 * Adapts a bytedance openadsdk ad SDK to the AdNetworkWorker lifecycle, and serves either rewarded
 * videos or full-screen interstitial videos depending on isInterstitial(). initWorker must run
 * first. It reads the app id and slot id from the options, initializes the SDK and creates
 * adNative; without adNative, preload does nothing. preload builds an AdSlot and starts a load
 * through a lazily created load listener, which stores the returned ad and reports prepare
 * success. play attaches a lazily created interaction listener, shows the stored ad and clears it,
 * so isPrepared stays false until the next successful load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.res.Configuration
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

/**
 * PangleのAdNetworkWorker
 */
class AdNetworkWorker_6017: AdNetworkWorker() {
    override fun getAdNetworkKey(): String = "6017"
    override fun getAdNetworkName(): String = "Pangle"
    override fun isProvideTestMode(): Boolean = false

    /**
     * Read from the options in initWorker; a null or blank value makes preload return without
     * loading.
     */
    private var adSlotId: String? = null
    /**
     * Set only after the SDK has been initialized; preload returns early while this is null.
     */
    private var adNative: TTAdNative? = null
    /**
     * Set by the reward load listener and cleared by play, so a non-null value means one loaded,
     * unshown rewarded ad.
     */
    private var rewardVideoAd: TTRewardVideoAd? = null
    private var rewardLoadListener: TTAdNative.RewardVideoAdListener? = null
    private var rewardPlayListener: TTRewardVideoAd.RewardAdInteractionListener? = null
    /**
     * Interstitial counterpart of rewardVideoAd, set by the full-screen load listener and cleared
     * by play.
     */
    private var fullScreenVideoAd: TTFullScreenVideoAd? = null
    private var interstitialLoadListener: TTAdNative.FullScreenVideoAdListener? = null
    private var interstitialPlayListener: TTFullScreenVideoAd.FullScreenVideoAdInteractionListener? = null
    override fun isEnable(): Boolean =
        isEnable(adNetworkKey, "com.bytedance.sdk.openadsdk.TTAdSdk")

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        // Without an activity the SDK is not initialized and adNative stays null, so later
        // preloads return early.
        val activity = getActivity() ?: return
        val appId = getOptions()?.getString(KEY_APP_ID)
        // A missing app id only logs an error, and adNative stays null.
        if (appId == null) {
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. app_id is empty")
        } else {
            adSlotId = getOptions()?.getString(KEY_AD_SLOT_ID)
            if (adSlotId.isNullOrBlank()) {
                LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. ad_slot_id is empty")
            } else {
                val config = TTAdConfig.Builder()
                config.appId(appId)
                config.appName("Adfullykun")
                config.useTextureView(true)
                config.allowShowPageWhenScreenLock(true)
                // Age gates the coppa flag: an age of 0 or less skips it, 1 to 19 sends 1, and 20
                // or more sends 0. For example, age 15 gives 1 and age 25 gives 0.
                val age = AdfurikunMovieOptions.getCommonUserAge()
                if (age > 0) {
                    try {
                        val coppaValue = if (age <= 19) 1 else 0
                        config.coppa(coppaValue)
                    } catch(e: NoSuchMethodError) {
                        config.debug(if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode)
                        TTAdSdk.init(activity, config.build())
                        adNative = TTAdSdk.getAdManager().createAdNative(activity)
                        return
                    }
                }
                try {
                    // Consent maps to 1 and no consent to 0; an SDK without setGDPR is tolerated
                    // and init continues.
                    config.setGDPR(if (AdfurikunMovieOptions.getHasUserConsent()) 1 else 0)
                } catch(e: NoSuchMethodError) {}
                // Debug is forced on when global ad-network test mode is active; otherwise it
                // follows the worker's own test flag.
                config.debug(if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode)
                TTAdSdk.init(activity, config.build())
                adNative = TTAdSdk.getAdManager().createAdNative(activity)
            }
        }
    }

    override fun preload() {
        // While a load is in flight, further calls are no-ops, so requests never overlap.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
            return
        }
        if (adSlotId.isNullOrBlank() || adNative == null) return
        // The orientation is passed to the slot and also picks the fallback size below.
        val orientation = getOrientation()
        val displaySize = Util.getDisplaySize(getActivity())
        // Fall back to a full HD size when the display size is unknown
        val width: Int
        val height: Int
        // For example, a portrait activity whose display size reads as 0x0 requests 1080x1920, and
        // a landscape one requests 1920x1080.
        if (displaySize.x > 0 && displaySize.y > 0) {
            width = displaySize.x
            height = displaySize.y
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 1080
            height = 1920
        } else {
            width = 1920
            height = 1080
        }
        val adSlot = AdSlot.Builder()
            .setCodeId(adSlotId)
            .setImageAcceptedSize(width, height)
            .setSupportDeepLink(true)
            .setOrientation(orientation)
            .build()
        if (isInterstitial()) { // InterstitialMovie
            // super.preload runs only after a listener is obtained, right before the SDK request
            // is sent.
            val l = getInterstitialLoadListener() ?: return
            super.preload()
            adNative?.loadFullScreenVideoAd(adSlot, l)
        } else {
            val l = getRewardLoadListener() ?: return
            super.preload()
            adNative?.loadRewardVideoAd(adSlot, l)
        }
    }

    override fun isPrepared(): Boolean {
        // True once the matching load listener has stored an ad, and false again after play
        // consumes it.
        val prepared = if (isInterstitial()) fullScreenVideoAd != null else rewardVideoAd != null
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        // super.play runs before the activity check, so it is called even when there is no
        // activity and nothing is shown.
        super.play()
        val activity = getActivity() ?: return
        if (isInterstitial()) { // InterstitialMovie
            // The listener is attached before showing so that start, click, finish and close reach
            // the worker. The reference is dropped after showing, so each loaded ad is shown at
            // most once.
            fullScreenVideoAd?.setFullScreenVideoAdInteractionListener(getInterstitialPlayListener())
            fullScreenVideoAd?.showFullScreenVideoAd(activity)
            fullScreenVideoAd = null
        } else {
            rewardVideoAd?.setRewardAdInteractionListener(getRewardPlayListener())
            rewardVideoAd?.showRewardVideoAd(activity)
            rewardVideoAd = null
        }
    }

    private fun getOrientation(): Int {
        // Any value other than portrait counts as landscape, including a missing activity or
        // configuration.
        val orientation = getActivity()?.resources?.configuration?.orientation
        return if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Configuration.ORIENTATION_PORTRAIT
        } else {
            Configuration.ORIENTATION_LANDSCAPE
        }
    }

    private fun getRewardLoadListener(): TTAdNative.RewardVideoAdListener? {
        // Created once and cached, so every rewarded load reports through the same object.
        if (rewardLoadListener == null) rewardLoadListener = object: TTAdNative.RewardVideoAdListener {
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardVideoAdListener.onRewardVideoAdLoad")
                // A null ad only logs; no ad is stored and neither success nor failure is
                // reported.
                if (ad == null) return
                rewardVideoAd = ad
                notifyPrepareSuccess()
            }
            override fun onError(errorCode: Int, errorMessage: String?) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardVideoAdListener.onError errorCode=$errorCode, errorMessage=$errorMessage")
                // Load errors forward the SDK's code and message, then the worker is told the load
                // failed.
                sendLoadFail(adNetworkKey, errorCode, errorMessage)
                notifyLoadFail()
            }
            override fun onRewardVideoCached() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardVideoAdListener.onRewardVideoCached")
            }
        }
        return rewardLoadListener
    }

    private fun getRewardPlayListener(): TTRewardVideoAd.RewardAdInteractionListener? {
        // Maps playback events onto the worker's notifications: show starts, bar click counts as a
        // click, a verified reward finishes, and close closes and resets the playing state.
        if (rewardPlayListener == null) rewardPlayListener = object: TTRewardVideoAd.RewardAdInteractionListener {
            override fun onVideoError() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onVideoError")
                // A playback error sends a play start and then reports through the load-failure
                // path.
                sendPlayStart()
                notifyLoadFail()
            }
            // For rewarded ads, finish comes from a passed reward verification, not from
            // onVideoComplete, which only logs.
            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onRewardVerify")
                // A verification result of false sends no finish.
                if (rewardVerify) notifyFinish()
            }
            override fun onSkippedVideo() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onSkippedVideo")
            }
            override fun onAdClose() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onAdClose")
                // Close is reported before resetPlaying, in the same order as the interstitial
                // listener.
                notifyClose()
                resetPlaying()
            }
            override fun onAdShow() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onAdShow")
                notifyStart()
            }
            override fun onVideoComplete() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onVideoComplete")
            }
            override fun onAdVideoBarClick() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardAdInteractionListener.onAdVideoBarClick")
                notifyClick()
            }
        }
        return rewardPlayListener
    }

    private fun getInterstitialLoadListener(): TTAdNative.FullScreenVideoAdListener? {
        // Interstitial counterpart of the reward load listener, cached the same way; a null ad
        // only logs.
        if (interstitialLoadListener == null) interstitialLoadListener = object: TTAdNative.FullScreenVideoAdListener {
            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdListener.onFullScreenVideoAdLoad")
                if (ad == null) return
                fullScreenVideoAd = ad
                notifyPrepareSuccess()
            }
            override fun onError(errorCode: Int, errorMessage: String?) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdListener.onError errorCode=$errorCode, errorMessage=$errorMessage")
                sendLoadFail(adNetworkKey, errorCode, errorMessage)
                notifyLoadFail()
            }
            override fun onFullScreenVideoCached() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdListener.onFullScreenVideoCached")
            }
        }
        return interstitialLoadListener
    }

    private fun getInterstitialPlayListener(): TTFullScreenVideoAd.FullScreenVideoAdInteractionListener? {
        // Unlike the reward listener, completion of the video itself counts as finish here,
        // because interstitials have no reward verification.
        if (interstitialPlayListener == null) interstitialPlayListener = object: TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
            override fun onSkippedVideo() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onSkippedVideo")
            }
            override fun onAdClose() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onAdClose")
                notifyClose()
                resetPlaying()
            }
            override fun onAdShow() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onAdShow")
                notifyStart()
            }
            override fun onVideoComplete() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onVideoComplete")
                notifyFinish()
            }
            override fun onAdVideoBarClick() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FullScreenVideoAdInteractionListener.onAdVideoBarClick")
                notifyClick()
            }
        }
        return interstitialPlayListener
    }

    companion object {
        /**
         * Option keys that initWorker reads for the app id and the slot id.
         */
        private const val KEY_APP_ID = "appid"
        private const val KEY_AD_SLOT_ID = "ad_slot_id"
    }
}
