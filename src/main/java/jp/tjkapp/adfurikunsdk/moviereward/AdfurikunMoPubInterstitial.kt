/*
 * Adapts an ADFurikun interstitial to MoPub's BaseAd contract. MoPub calls checkAndInitializeSdk
 * and then load, which reads the "appid" extra, builds an AdfurikunInter and starts loading it.
 * The ADFurikun callbacks reach MoPub through one cached listener: prepare results become load
 * success or NO_FILL, and show events become shown, clicked and dismissed. show plays only an ad
 * that reports itself prepared. onInvalidate destroys the ad and clears the id and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View
import com.mopub.common.LifecycleListener
import com.mopub.mobileads.AdData
import com.mopub.mobileads.BaseAd
import com.mopub.mobileads.MoPubErrorCode

internal class AdfurikunMoPubInterstitial : BaseAd() {
    /**
     * Prefix for every debug line, taken from the runtime class name.
     */
    private val logTag = AdfurikunMoPubInterstitial::class.java.simpleName

    /**
     *  ADFurikunのAPP ID
     */
    private var appId: String? = null

    /**
     * ADFurikunのインタースティシャル
     */
    private var inter: AdfurikunInter? = null

    /**
     * ADFurikunのインタースティシャル リスナ
     */
    private var adfurikunInterListener: AdfurikunInterListener? = null

    /**
     * Returns false when extras are empty or "appid" is missing, null or blank (for example "  "),
     * and true otherwise. The id stored here is read again and overwritten by load.
     */
    override fun checkAndInitializeSdk(launcherActivity: Activity, adData: AdData): Boolean {
        val extras = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun", "$logTag: checkAndInitializeSdk No extras provided")
            return false
        }

        appId = if (extras.containsKey("appid")) extras["appid"] else null

        return !appId.isNullOrBlank()
    }

    override fun load(context: Context, adData: AdData) {
        val extras = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun", "$logTag: load No extras provided")
            mLoadListener?.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }

        appId = if (extras.containsKey("appid")) extras["appid"] else null
        if (appId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "$logTag: load No extras provided")
            mLoadListener?.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }

        // A context that is not an Activity becomes null here rather than failing the cast. The
        // listener is attached before load(), so prepare callbacks triggered by that load reach
        // MoPub.
        val adfurikunInter = AdfurikunInter(appId, context as? Activity)
        LogUtil.debug("adfurikun", "$logTag: AdfurikunInter init")
        adfurikunInter.setAdfurikunInterListener(getAdfurikunInterListener())
        adfurikunInter.onResume()
        adfurikunInter.load()

        inter = adfurikunInter
    }

    override fun show() {
        super.show()

        // If load never ran or the ad is not prepared yet, nothing plays and no callback fires.
        inter?.takeIf { it.isPrepared() }?.play()
    }

    override fun getLifecycleListener(): LifecycleListener? = null

    /**
     * Returns an empty string before "appid" has been read and after onInvalidate.
     */
    override fun getAdNetworkId(): String = appId ?: ""

    override fun getAdView(): View? = null

    /**
     * Clearing the cached listener makes the next load build a fresh one.
     */
    override fun onInvalidate() {
        inter?.onDestroy()
        inter = null

        appId = null

        adfurikunInterListener = null
    }

    /**
     * Builds the listener once and reuses it until onInvalidate. It maps prepare success to
     * onAdLoaded and prepare error to NO_FILL. Show start, click and finish map to shown, clicked
     * and dismissed.
     */
    private fun getAdfurikunInterListener(): AdfurikunInterListener? {
        if (adfurikunInterListener == null) {
            adfurikunInterListener = object : AdfurikunInterListener {
                override fun adfurikunInterShowFinish() {
                    LogUtil.debug("adfurikun", "$logTag: AdfurikunInterListener.adfurikunInterShowFinish")

                    mInteractionListener?.onAdDismissed()
                }

                override fun adfurikunInterShowStart() {
                    LogUtil.debug("adfurikun", "$logTag: AdfurikunInterListener.adfurikunInterShowStart")

                    mInteractionListener?.onAdShown()
                }

                // A show start error is only logged, and MoPub receives no callback for it.
                override fun adfurikunInterShowStartError(error: AdfurikunMovieError?) {
                    LogUtil.debug("adfurikun", "$logTag: AdfurikunInterListener.adfurikunInterShowStartError errorCode=${error?.errorCode}")
                }

                override fun onInterClicked() {
                    LogUtil.debug("adfurikun", "$logTag: AdfurikunInterListener.onInterClicked")

                    mInteractionListener?.onAdClicked()
                }

                override fun onInterPrepareError(error: AdfurikunMovieError?) {
                    LogUtil.debug("adfurikun", "$logTag: AdfurikunInterListener.onInterPrepareError errorCode=${error?.errorCode}")

                    mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                }

                override fun onInterPreparedSuccess(isTest: Boolean) {
                    LogUtil.debug("adfurikun", "$logTag: AdfurikunInterListener.onInterPreparedSuccess isTest=$isTest")

                    mLoadListener?.onAdLoaded()
                }
            }
        }

        return adfurikunInterListener
    }
}
