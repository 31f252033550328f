/*
 * Adapts the Google Mobile Ads SDK to the AdNetworkWorker lifecycle. Interstitials use an
 * InterstitialAd created once in initWorker, while rewarded videos get a fresh RewardedAd for each
 * load. preload starts a request only when no ad is ready, and SDK callbacks report prepare
 * success or load failure. play shows the current ad with a callback that maps open, reward, close
 * and failure events onto the worker's notifications. The loaded field is shared by preload and
 * isPrepared.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * AdMobのAdNetworkWorker
 */
class AdNetworkWorker_6019: AdNetworkWorker() {
    override fun getAdNetworkKey(): String = "6019"
    override fun getAdNetworkName(): String = "AdMob"
    override fun isProvideTestMode(): Boolean = true

    private var rewardedAd: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardLoadCallback: RewardedAdLoadCallback? = null
    private var rewardCallback: RewardedAdCallback? = null
    private var interstitialListener: AdListener? = null
    /**
     * Reset when a rewarded ad opens and set when the reward is earned; onRewardedAdClosed reads
     * it to choose between a plain close and a failed play.
     */
    private var rewardEarned = false
    /**
     * Cached readiness, written by preload and by the check that isPrepared posts.
     */
    private var loaded = false
    private var adUnitId: String? = null
    override fun isEnable(): Boolean =
        isEnable(adNetworkKey, "com.google.android.gms.ads.rewarded.RewardedAd")

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        val activity = getActivity() ?: return
        adUnitId = getOptions()?.getString(PARAM_AD_UNIT_ID)
        // For interstitials, stopping here leaves interstitialAd null, so preload and play do
        // nothing.
        if (adUnitId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: init is failed. ad_unit_id is empty")
            return
        }
        // Only interstitials get an object here; rewarded ads are built in preload, one per load
        // request.
        if (isInterstitial()) { // InterstitialMovie
            interstitialAd = InterstitialAd(activity)
            interstitialAd?.adUnitId = adUnitId
            interstitialAd?.adListener = getInterstitialListener()
        }
    }

    override fun isPrepared(): Boolean {
        // The read runs later on the main thread, so this call returns the value stored by an
        // earlier check or by preload rather than the result of this one.
        AdfurikunSdk.mainThreadHandler?.post {
            loaded = if (isInterstitial()) interstitialAd?.isLoaded() == true else rewardedAd?.isLoaded == true
            LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $loaded")
        }
        return loaded
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
            return
        }
        if (isInterstitial()) { // InterstitialMovie
            interstitialAd?.also {
                loaded = it.isLoaded
                // A request starts only when the ad is neither loaded nor already loading, so
                // repeated preloads while the SDK is busy send nothing.
                if (!loaded && !it.isLoading) {
                    super.preload()
                    interstitialAd?.loadAd(createAdRequest())
                }
            }
        } else {
            adUnitId?.also { unitId ->
                getActivity()?.also { activity ->
                    loaded = rewardedAd?.isLoaded == true
                    // A loaded rewarded ad is kept; otherwise a new RewardedAd replaces the old
                    // reference before loading.
                    if (!loaded) {
                        rewardedAd = RewardedAd(activity, unitId).apply {
                            // Inside apply, super still refers to the worker's superclass, and
                            // super.preload runs before loadAd.
                            super.preload()
                            loadAd(createAdRequest(), getRewardLoadCallback())
                        }
                    }
                }
            }
        }
    }

    override fun play() {
        super.play()
        if (isInterstitial()) { // InterstitialMovie
            interstitialAd?.show()
        } else {
            val activity = getActivity() ?: return
            // Each show gets a newly built callback from getRewardCallback.
            rewardedAd?.show(activity, getRewardCallback())
        }
    }

    private fun createAdRequest(): AdRequest {
        // The request carries no extra targeting.
        val adRequest = AdRequest.Builder().build()
        return adRequest
    }

    private fun getRewardLoadCallback(): RewardedAdLoadCallback? {
        // Cached after first use and shared by every rewarded load.
        if (rewardLoadCallback == null) rewardLoadCallback = object: RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdLoadCallback.onRewardedAdLoaded")
                notifyPrepareSuccess()
            }
            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdLoadCallback.onRewardedAdFailedToLoad")
                sendLoadFail(adNetworkKey, errorCode)
                notifyLoadFail()
            }
        }
        return rewardLoadCallback
    }

    private fun getRewardCallback(): RewardedAdCallback? {
        // Unlike the other listeners, a new callback is built on every call and replaces the
        // field.
        rewardCallback = object: RewardedAdCallback() {
            override fun onRewardedAdOpened() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdCallback.onRewardedAdOpened")
                rewardEarned = false
                notifyStart()
            }
            override fun onUserEarnedReward(rewardItem: RewardItem) { // rewardItemにデータが入っている
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdCallback.onUserEarnedReward")
                rewardEarned = true
                notifyFinish()
            }
            override fun onRewardedAdClosed() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdCallback.onRewardedAdClosed")
                // For example, if the user closes the ad before onUserEarnedReward, rewardEarned
                // is still false from onRewardedAdOpened, so a failed play is reported before the
                // close.
                if (!rewardEarned) {
                    notifyFailedPlaying()
                }
                notifyClose()
                resetPlaying()
            }
            override fun onRewardedAdFailedToShow(errorCode: Int) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: RewardedAdCallback.onRewardedAdFailedToShow errorCode=$errorCode")
                // A show failure reports failed playing and resets without sending a close.
                notifyFailedPlaying()
                resetPlaying()
            }
        }
        return rewardCallback
    }

    private fun getInterstitialListener(): AdListener? {
        if (interstitialListener == null) interstitialListener = object: AdListener() {
            override fun onAdLoaded() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: AdListener.onAdLoaded")
                notifyPrepareSuccess()
            }
            override fun onAdOpened() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: AdListener.onAdOpened")
                notifyStart()
            }
            override fun onAdClosed() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: AdListener.onAdClosed")
                // Interstitials have no reward step, so closing counts as finish, which is sent
                // before the close and the reset.
                notifyFinish()
                notifyClose()
                resetPlaying()
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: AdListener.onAdFailedToLoad errorCode=$errorCode")
                sendLoadFail(adNetworkKey, errorCode)
                notifyLoadFail()
            }
            override fun onAdImpression() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: AdListener.onAdImpression")
            }
            override fun onAdClicked() {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: AdListener.onAdClicked")
                notifyClick()
            }
        }
        return interstitialListener
    }

    companion object {
        private const val PARAM_AD_UNIT_ID = "ad_unit_id"
    }
}
