/*
 * Adapts an ADFurikun rectangle ad of 300 by 250 dp to MoPub's BaseAd contract. load reads the
 * "appid" extra, builds an AdfurikunRectangle with load and video listeners, and starts loading.
 * The load listener plays the ad and reports success only once a view exists, and getAdView hands
 * that view to MoPub. onInvalidate destroys the rectangle and drops the id and both cached
 * listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View
import com.mopub.common.LifecycleListener
import com.mopub.mobileads.AdData
import com.mopub.mobileads.BaseAd
import com.mopub.mobileads.MoPubErrorCode

internal class AdfurikunMoPubRectangle : BaseAd() {
    /**
     * Exposes the inherited interaction listener to other code in the module, such as the video
     * listener that receives this adapter.
     */
    internal val interactionListener get() = mInteractionListener

    private val logTag = AdfurikunMoPubRectangle::class.java.simpleName

    /**
     *  ADFurikunのAPP ID
     */
    private var appId: String? = null

    /**
     * ADFurikunのレクタングル広告
     */
    private var rectangle: AdfurikunRectangle? = null

    /**
     * ADFurikunのレクタングル広告 ロードリスナ
     */
    private var adfLoadListener: AdfurikunRectangleLoadListener? = null

    /**
     * ADFurikunのレクタングル広告 ビデオリスナ
     */
    private var adfVideoListener: AdfurikunRectangleVideoListener? = null

    /**
     * Same rule as load: returns false on empty extras or a null or blank appid. The id stored
     * here is read again by load.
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

        // The size is always 300 by 250 dp, converted to pixels before the ad is built.
        val widthPx = Util.convertDpToPx(context, 300)
        val heightPx = Util.convertDpToPx(context, 250)
        val adfurikunRectangle = AdfurikunRectangle(context as? Activity, appId, widthPx, heightPx)
        LogUtil.debug("adfurikun", "$logTag: AdfurikunRectangle init")
        adfurikunRectangle.setAdfurikunRectangleLoadListener(getAdfLoadListener())
        adfurikunRectangle.setAdfurikunRectangleVideoListener(getAdfVideoListener())
        adfurikunRectangle.load()

        rectangle = adfurikunRectangle
    }

    override fun getLifecycleListener(): LifecycleListener? = null

    override fun getAdNetworkId(): String = appId ?: ""

    /**
     * Returns null before load, after onInvalidate, or while the rectangle has no view yet.
     */
    override fun getAdView(): View? = rectangle?.getRectangleView()

    override fun onInvalidate() {
        rectangle?.onDestroy()
        rectangle = null

        appId = null

        adfLoadListener = null
        adfVideoListener = null
    }

    private fun getAdfLoadListener(): AdfurikunRectangleLoadListener? {
        if (adfLoadListener == null) {
            adfLoadListener = object : AdfurikunRectangleLoadListener {
                // Order matters here: play runs first, and only then is the view checked. Both a
                // null adInfo and a view still missing after play report NO_FILL. onAdLoaded fires
                // only when getAdView can return a view.
                override fun onRectangleLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appId: String?) {
                    LogUtil.debug("adfurikun", "${this@AdfurikunMoPubRectangle.logTag}: AdfurikunRectangleLoadListener.onRectangleLoadFinish appId=$appId")

                    if (adInfo == null) {
                        mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                        return
                    }

                    rectangle?.play()

                    if (rectangle?.getRectangleView() == null) {
                        mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                        return
                    }

                    mLoadListener?.onAdLoaded()
                }

                // Every load error is reported as NO_FILL, whatever its errorCode.
                override fun onRectangleLoadError(error: AdfurikunMovieError?, appId: String?) {
                    LogUtil.debug("adfurikun", "${this@AdfurikunMoPubRectangle.logTag}: AdfurikunRectangleLoadListener.onRectangleLoadError appId=$appId, errorCode=${error?.errorCode}")

                    mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                }
            }
        }

        return adfLoadListener
    }

    /**
     * Created once and reused until onInvalidate resets it. The adapter itself is passed in.
     */
    private fun getAdfVideoListener(): AdfurikunRectangleVideoListener? {
        if (adfVideoListener == null) {
            adfVideoListener = RectangleVideoListener(this)
        }

        return adfVideoListener
    }
}
