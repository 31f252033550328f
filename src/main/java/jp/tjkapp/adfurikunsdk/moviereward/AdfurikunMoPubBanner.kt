/*
 * A MoPub custom-event banner that wraps an AdfurikunBanner. MoPub passes AdData whose extras must
 * carry appid. load builds a 320 by 50 dp banner, attaches listeners and starts loading, and the
 * load listener plays the banner and reports the result to MoPub's mLoadListener. getAdView hands
 * MoPub the banner view, and onInvalidate removes the banner and drops the cached listeners. Video
 * events go to an AdfurikunVideoListener built with this adapter.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View

import com.mopub.common.LifecycleListener
import com.mopub.mobileads.AdData
import com.mopub.mobileads.BaseAd
import com.mopub.mobileads.MoPubErrorCode

/**
 * MoPubのカスタムイベントとして動作するバナーアダプタです。
 */
class AdfurikunMoPubBanner : BaseAd() {
    /**
     * Exposes the base class's mInteractionListener at module visibility. Code that holds this
     * adapter, such as the AdfurikunVideoListener created below, can reach it this way.
     */
    internal val interactionListener get() = mInteractionListener

    private val tag = AdfurikunMoPubBanner::class.java.simpleName

    private var mBanner: AdfurikunBanner? = null
    private var appId: String? = null

    /**
     * Returns true only when the extras hold a non-blank appid, and false for empty extras. It
     * initializes nothing and only caches appId.
     */
    override fun checkAndInitializeSdk(launcherActivity: Activity, adData: AdData): Boolean {
        val extras: Map<String, String> = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun", "$tag: checkAndInitializeSdk No extras provided")
            return false
        }

        // extrasのappidを取得する
        // ここでは初期化処理を行いません。

        appId = if (extras.containsKey("appid")) extras["appid"] else null
        return appId.isNullOrBlank().not()
    }

    override fun load(context: Context, adData: AdData) {
        val extras: Map<String, String> = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun", "$tag: load No extras provided")
            mLoadListener?. onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }

        appId = if (extras.containsKey("appid")) extras["appid"] else null
        // Copied into a local val so the null check below smart-casts it to non-null, which a
        // mutable property cannot be.
        val appid = appId

        if (appid.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "$tag: load No extras provided")
            mLoadListener?. onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }

        // 取得できているので、バナーを作成して、ロードします

        val width = Util.convertDpToPx(context, 320)
        val height = Util.convertDpToPx(context, 50)
        // A context that is not an Activity is passed on as null.
        val adfBanner = AdfurikunBanner(context as? Activity, appid, width, height)
        LogUtil.debug("adfurikun", "$tag: AdfurikunBanner init")
        adfBanner.setAdfurikunBannerLoadListener(getLoadListener())
        adfBanner.setAdfurikunBannerVideoListener(getVideoListener())
        adfBanner.load()
        // The load listener reads mBanner to play the banner and fetch its view, so the success
        // path depends on this field being set.
        mBanner = adfBanner
    }

    override fun getLifecycleListener(): LifecycleListener? {
        return null
    }

    override fun getAdNetworkId(): String {
        // Returns an empty string when no appid has been cached.
        return appId ?: ""
    }

    override fun getAdView(): View? {
        return mBanner?. bannerView
    }

    /**
     * Clearing the cached listeners makes the next load build fresh ones.
     */
    override fun onInvalidate() {
        mBanner?. remove()
        mBanner = null
        appId = null
        loadListener = null
        videoListener = null
    }

    private var loadListener: AdfurikunBannerLoadListener? = null
    private fun getLoadListener(): AdfurikunBannerLoadListener {
        if (loadListener == null) {
            loadListener = object : AdfurikunBannerLoadListener {
                override fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?) {
                    LogUtil.debug("adfurikun", "$tag: AdfurikunBannerLoadListener.onBannerLoadFinish appId=$appId")
                    // A null adInfo is reported as NO_FILL without playing the banner.
                    adInfo ?: run {
                        mLoadListener?. onAdLoadFailed(MoPubErrorCode.NO_FILL)
                        return
                    }

                    val banner = mBanner
                    banner?. play()
                    // Success is reported only when the banner yields a view after play. If there
                    // is no view, the load is reported as NO_FILL.
                    banner ?. bannerView ?. let {
                        mLoadListener?. onAdLoaded()
                    } ?: run {
                        mLoadListener?. onAdLoadFailed(MoPubErrorCode.NO_FILL)
                    }
                }

                override fun onBannerLoadError(error: AdfurikunMovieError?, appId: String?) {
                    LogUtil.debug("adfurikun", "$tag: AdfurikunBannerLoadListener.onBannerLoadError appId=$appId, errorCode=${error?.errorCode}")
                    // Every load error maps to NO_FILL, whatever its error code. The code is only
                    // logged.
                    mLoadListener?. onAdLoadFailed(MoPubErrorCode.NO_FILL)
                }
            }
        }

        return loadListener!!
    }

    private var videoListener: AdfurikunBannerVideoListener? = null
    private fun getVideoListener(): AdfurikunBannerVideoListener {
        if (videoListener == null) {
            // Created once per adapter and reused until onInvalidate clears it.
            videoListener = AdfurikunVideoListener(this)
        }
        return videoListener!!
    }
}
