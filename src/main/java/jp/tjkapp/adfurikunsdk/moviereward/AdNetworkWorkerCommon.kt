package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle

/**
 * What every ad-network worker has: its network's identity, the activity and option bundle it was
 * set up with, and its test mode.
 */
abstract class AdNetworkWorkerCommon {
    enum class MediaType { Movie, Image }

    abstract val adNetworkKey: String
    abstract val adNetworkName: String
    abstract val isProvideTestMode: Boolean
    abstract val isEnable: Boolean

    private var mActivity: Activity? = null
    private var mIsInterstitial = false
    private var mSdkVersion = ""

    /** The network's options from the mediation settings. */
    var aDatum: Bundle? = null
        private set
    var mIsTestMode = false
        private set

    /** Whether this worker serves interstitials rather than rewarded movies. */
    @get:JvmName("isInterstitialMode")
    val isInterstitial: Boolean get() = mIsInterstitial

    @Suppress("PropertyName")
    protected val TAG: String get() = getLogPrefix()

    internal fun setUp(activity: Activity, options: Bundle?, interstitial: Boolean, testMode: Boolean) {
        mActivity = activity
        aDatum = options
        mIsInterstitial = interstitial
        mIsTestMode = testMode && isProvideTestMode
    }

    fun isInterstitial(): Boolean = mIsInterstitial

    fun getActivity(): Activity? = mActivity

    fun getOptions(): Bundle? = aDatum

    fun getLogPrefix(): String = "$adNetworkName($adNetworkKey)"

    fun setSdkVersion(version: String) {
        mSdkVersion = version
    }

    fun getSdkVersion(): String = mSdkVersion

    /**
     * True when the network's SDK class is there to load.
     */
    fun isEnable(adNetworkKey: String, className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        LogUtil.debug("adfurikun", "$adNetworkKey: $className is not found")
        false
    }

    fun sendLoadFail(adNetworkKey: String, errorCode: Int, errorMessage: String? = null) {
        LogUtil.debug_e("adfurikun", "$adNetworkKey: load failed errorCode=$errorCode errorMessage=$errorMessage")
    }
}
