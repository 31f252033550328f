/*
 * Adapts the MoPub SDK to the AdNetworkWorker contract, serving either a rewarded video or an
 * interstitial depending on isInterstitial. initWorker must run first: it reads ad_unit_id from
 * the options, starts the MoPub SDK if it is not yet initialized, and in interstitial mode builds
 * the MoPubInterstitial with its listener. preload then asks MoPub to load, isPrepared polls
 * MoPub's readiness, and play shows the ad. Lazily built listeners turn MoPub callbacks into the
 * base class notify calls. Every step reads mAdUnitId, so without it preload issues no load and
 * isPrepared reports false.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubRewardedVideoListener
import com.mopub.mobileads.MoPubRewardedVideos

class AdNetworkWorker_6020: AdNetworkWorker() {

    /**
     * Set only in initWorker. Rewarded callbacks carry an ad unit id and are ignored unless it
     * matches this value.
     */
    private var mAdUnitId: String? = null
    /**
     * Created only in interstitial mode and only when an Activity was available at init. While it
     * is null, the interstitial branches of isPrepared, preload and play do nothing or report
     * false.
     */
    private var interstitial: MoPubInterstitial? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$TAG: init")

        // All configuration depends on an Activity. Without one, no ad unit id is read and the
        // worker stays unconfigured.
        getActivity()?. let {

            // ad_unit_idを取得します
            mAdUnitId = getOptions()?.getString("ad_unit_id")

            // nullまたは空の場合は初期化を中止します
            if (mAdUnitId.isNullOrBlank()) {
                LogUtil.debug("adfurikun", "$TAG: init is failed. ad_unit_id is empty")
                // let is inline, so this return leaves initWorker itself. SDK initialization,
                // interstitial creation and setSdkVersion are all skipped.
                return
            }

            // Sdk初期化
            if (!MoPub.isSdkInitialized()) {
                // Blank ids were rejected above, so the empty fallback only satisfies the nullable
                // type. The initialization check keeps a second worker from initializing the SDK
                // again.
                val sdkConfiguration = SdkConfiguration.Builder(mAdUnitId ?: "").build()
                MoPub.initializeSdk(
                    it,
                    sdkConfiguration,
                    object : SdkInitializationListener {
                        // This callback only logs. Nothing waits for it, so initialization does
                        // not gate later preload or play calls.
                        override fun onInitializationFinished() {
                            LogUtil.debug(
                                "adfurikun",
                                "$TAG: SdkInitializationListener.onInitializationFinished"
                            )
                        }
                    })
            }

            if (isInterstitial) {
                interstitial = MoPubInterstitial(it, mAdUnitId ?: "")
                interstitial?.interstitialAdListener = getInterstitialAdListener()
            }

            // SDKバージョンを設定します
            val sdkVersion = "5.13.1"
            // Stored through the base class and read back by getSdkVersion for the log line below.
            setSdkVersion(sdkVersion)

            // sdk_versionをログ表示します
            LogUtil.debug("adfurikun", "$TAG: >>>>>> sdk_version:${getSdkVersion()}")
        }
    }

    /**
     * In rewarded mode the ad is ready only when MoPub has a video for the unit and a non-empty
     * reward list. For example, hasRewardedVideo true with an empty or null reward list gives
     * false. In interstitial mode readiness is the interstitial's isReady, or false when there is
     * no interstitial.
     */
    override fun isPrepared(): Boolean {
        val prepared: Boolean
        if (isInterstitial.not()) {
            prepared = mAdUnitId?.let {
                if (MoPubRewardedVideos.hasRewardedVideo(it)) {
                    val list = MoPubRewardedVideos.getAvailableRewards(it)
                    list?.isNotEmpty() ?: false
                } else {
                    false
                }
            } ?: false
        } else {
            prepared = interstitial?. let {
                it.isReady
            } ?: false
        }
        LogUtil.debug("adfurikun", "$TAG: try isPrepared: $prepared")
        return prepared
    }

    /**
     * The mIsLoading guard prevents overlapping loads. super.preload() runs only once a load
     * target exists, so the base class bookkeeping happens only when a load is actually issued.
     * The listener is registered before loadRewardedVideo so the load callbacks reach this worker.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "$TAG : preload() already loading. skip")
        } else if (isInterstitial) {
            interstitial?. let {
                super.preload()
                it.load()
            }
        } else {
            mAdUnitId?.let {
                super.preload()
                MoPubRewardedVideos.setRewardedVideoListener(getRewardedVideoListener())
                MoPubRewardedVideos.loadRewardedVideo(it)
            }
        }
    }

    /**
     * super.play() runs even when there is nothing to show. Registering the rewarded listener
     * again makes this worker's listener the current one for the show callbacks, in case another
     * call replaced it since preload.
     */
    override fun play() {
        super.play()
        if (isInterstitial) {
            interstitial?. show()
        } else {
            mAdUnitId?. let {
                MoPubRewardedVideos.setRewardedVideoListener(getRewardedVideoListener())
                MoPubRewardedVideos. showRewardedVideo(it)
            }
        }
    }

    /**
     * Cached so that preload and play register the same instance.
     */
    private var rewardedVideoListener: MoPubRewardedVideoListener? = null
    private fun getRewardedVideoListener(): MoPubRewardedVideoListener {
        if (rewardedVideoListener == null) {
            rewardedVideoListener = object : MoPubRewardedVideoListener {
                override fun onRewardedVideoLoadSuccess(adUnitId: String) {
                    this@AdNetworkWorker_6020.mAdUnitId?.let {
                        if (it.isNotBlank() && it == adUnitId) {
                            LogUtil.debug(
                                "adfurikun",
                                "$TAG: MoPubRewardedVideoListener.onRewardedVideoLoadSuccess"
                            )
                            notifyPrepareSuccess()
                        }
                    }
                }

                // The MoPub error code is forwarded with sendLoadFail before the base class is
                // told the load failed.
                override fun onRewardedVideoLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
                    this@AdNetworkWorker_6020.mAdUnitId?.let {
                        if (it.isNotBlank() && it == adUnitId) {
                            LogUtil.debug(
                                "adfurikun",
                                "$TAG: MoPubRewardedVideoListener.onRewardedVideoLoadFailure"
                            )
                            sendLoadFail(adNetworkKey, errorCode.intCode)
                            notifyLoadFail()
                        }
                    }
                }

                override fun onRewardedVideoStarted(adUnitId: String) {
                    this@AdNetworkWorker_6020.mAdUnitId?.let {
                        if (it.isNotBlank() && it == adUnitId) {
                            LogUtil.debug(
                                "adfurikun",
                                "$TAG: MoPubRewardedVideoListener.onRewardedVideoStarted"
                            )
                            notifyStart()
                        }
                    }
                }

                // Completion carries a set of ad unit ids, so the match is by membership rather
                // than equality. The reward's isSuccessful value decides between a finished view
                // and a failed playback.
                override fun onRewardedVideoCompleted(adUnitIds: MutableSet<String>, reward: MoPubReward) {
                    this@AdNetworkWorker_6020.mAdUnitId?.let {
                        if (it.isNotBlank()) {
                            adUnitIds.let {
                                if (it.contains(this@AdNetworkWorker_6020.mAdUnitId ?: "")) {
                                    val success = reward.isSuccessful
                                    LogUtil.debug(
                                        "adfurikun",
                                        "$TAG: MoPubRewardedVideoListener.onRewardedVideoCompleted isSuccessful=$success"
                                    )
                                    if (success) {
                                        notifyFinish()
                                    } else {
                                        notifyFailedPlaying()
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onRewardedVideoClosed(adUnitId: String) {
                    this@AdNetworkWorker_6020.mAdUnitId?.let {
                        if (it.isNotBlank() && it == adUnitId) {
                            LogUtil.debug(
                                "adfurikun",
                                "$TAG: MoPubRewardedVideoListener.onRewardedVideoClosed"
                            )
                            // The close notification comes before resetPlaying, as in the
                            // interstitial path.
                            notifyClose()
                            resetPlaying()
                        }
                    }
                }

                override fun onRewardedVideoPlaybackError(adUnitId: String, errorCode: MoPubErrorCode) {
                    this@AdNetworkWorker_6020.mAdUnitId?. let {
                        if (it.isNotBlank() && it == adUnitId) {
                            LogUtil.debug(
                                "adfurikun",
                                "$TAG: MoPubRewardedVideoListener.onRewardedVideoPlaybackError"
                            )
                            // A playback error after a successful load marks the playback failed.
                            notifyFailedPlaying()
                        }
                    }
                }

                // Clicks are only logged and produce no notification.
                override fun onRewardedVideoClicked(adUnitId: String) {
                    this@AdNetworkWorker_6020.mAdUnitId?.let {
                        if (it.isNotBlank() && it == adUnitId) {
                            LogUtil.debug(
                                "adfurikun",
                                "$TAG: MoPubRewardedVideoListener.onRewardedVideoClicked"
                            )
                        }
                    }
                }
            }
        }

        return rewardedVideoListener!!
    }

    /**
     * Not filtered by ad unit id, because it is attached only to this worker's own
     * MoPubInterstitial.
     */
    private var interstitialAdListener: MoPubInterstitial.InterstitialAdListener? = null
    private fun getInterstitialAdListener(): MoPubInterstitial.InterstitialAdListener {
        if (interstitialAdListener == null) {
            interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
                override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
                    LogUtil.debug("adfurikun", "$TAG: InterstitialAdListener.onInterstitialLoaded")
                    notifyPrepareSuccess()
                }

                override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
                    LogUtil.debug("adfurikun", "$TAG: InterstitialAdListener.onInterstitialFailed errorCode=${errorCode?.name}")
                    // A null error code is reported as 0.
                    sendLoadFail(adNetworkKey, errorCode?.intCode ?: 0)
                    notifyLoadFail()
                }

                override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
                    LogUtil.debug("adfurikun", "$TAG: InterstitialAdListener.onInterstitialShown")
                    notifyStart()
                }

                // An interstitial has no reward outcome, so dismissal always counts as a finished
                // view. Finish, then close, then resetPlaying follow the same close-before-reset
                // order as the rewarded path.
                override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                    LogUtil.debug("adfurikun", "$TAG: InterstitialAdListener.onInterstitialDismissed")
                    notifyFinish()
                    notifyClose()
                    resetPlaying()
                }

                override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
                    LogUtil.debug("adfurikun", "$TAG: InterstitialAdListener.onInterstitialClicked")
                }
            }
        }
        return interstitialAdListener!!
    }

    /**
     * This key reaches sendLoadFail and isEnable through the adNetworkKey property.
     */
    override fun getAdNetworkKey(): String {
        // ad_network_key
        return "6020"
    }

    override fun getAdNetworkName(): String {
        // adnetwork_name
        return "MoPub"
    }

    override fun isProvideTestMode(): Boolean {
        // テストモードに対応している場合はtrueを返却する。
        return false
    }

    override fun isEnable(): Boolean {
        // ad_network_keyと利用する広告SDKのClass名を指定して
        // 親クラスのアドネットワークが使えるかのチェックを行う。
        return isEnable(adNetworkKey, "com.mopub.common.MoPub")
    }
}
