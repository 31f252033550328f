/*
 * Adapts an Adfurikun movie reward ad to MoPub's BaseAd lifecycle. Both checkAndInitializeSdk and
 * load read the "appid" extra. load builds an AdfurikunMovieReward with it, attaches a listener
 * adapter created on first use, and then resumes and loads the reward. show plays the reward only
 * once it reports prepared, and onInvalidate destroys it and clears the app id and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View
import com.mopub.common.LifecycleListener
import com.mopub.mobileads.AdData
import com.mopub.mobileads.AdLifecycleListener
import com.mopub.mobileads.BaseAd
import com.mopub.mobileads.MoPubErrorCode

class AdfurikunMoPubReward : BaseAd() {
    /**
     * These getters have no backing field, so each read returns MoPub's current listener, which
     * lets the adapter built from this instance reach it.
     */
    internal val loadListener get() = mLoadListener
    internal val interactionListener get() = mInteractionListener

    private val tag: String = AdfurikunMoPubReward::class.java.simpleName

    private var appId: String? = null
    private var movieReward: AdfurikunMovieReward? = null
    private var movieRewardListener: AdfurikunMovieRewardListener? = null

    // Creates the listener once and reuses it until the ad is invalidated
    private fun getMovieRewardListener(): AdfurikunMovieRewardListener? {
        if (movieRewardListener == null) {
            movieRewardListener =  AdfurikunMovieRewardListenerAdapter(this@AdfurikunMoPubReward)
        }
        return movieRewardListener
    }

    override fun checkAndInitializeSdk(launcherActivity: Activity, adData: AdData): Boolean {
        val extras: Map<String, String> = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun", "$tag: checkAndInitializeSdk No extras provided")
            return false
        }
        appId = extras["appid"]
        // A missing or blank value fails the check; for example, an "appid" of " " returns false.
        return !appId.isNullOrBlank()
    }

    override fun load(context: Context, adData: AdData) {
        val extras: Map<String, String> = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun", "$tag: load No extras provided")
            mLoadListener?.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }
        appId = extras["appid"]
        if (appId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "$tag: load No extras provided")
            mLoadListener?.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }
        // A context that is not an Activity is passed on as null.
        val reward = AdfurikunMovieReward(appId, context as? Activity)
        LogUtil.debug("adfurikun", "$tag: AdfurikunMovieReward init")
        reward.setAdfurikunMovieRewardListener(getMovieRewardListener())
        reward.onResume()
        reward.load()
        movieReward = reward
    }

    override fun show() {
        super.show()
        movieReward?.let {
            // If the reward is not prepared, nothing plays and no failure is reported.
            if (it.isPrepared) {
                movieReward?.play()
            }
        }
    }

    override fun getLifecycleListener(): LifecycleListener? {
        return null
    }

    override fun getAdNetworkId(): String {
        // Before an app id is read, or after invalidation, this returns an empty string.
        return appId ?: ""
    }

    override fun getAdView(): View? {
        return null
    }

    override fun onInvalidate() {
        movieReward?.onDestroy()
        movieReward = null
        appId = null
        // Clearing the listener makes the next load create a fresh adapter.
        movieRewardListener = null
    }
}
