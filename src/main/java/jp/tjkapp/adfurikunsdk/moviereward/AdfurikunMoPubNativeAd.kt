/*
 * Adapts ADFurikun native ads to MoPub's CustomEventNative. loadNativeAd checks the "appid" server
 * extra and turns the optional width and height local extras from dp into pixels. It then wraps a
 * new AdfurikunNativeAd in the inner MoPubNative, a StaticNativeAd that registers load and video
 * listeners in its constructor, and starts loading. onInvalidate destroys that wrapper, which
 * removes the ADFurikun ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View
import com.mopub.nativeads.CustomEventNative
import com.mopub.nativeads.NativeErrorCode
import com.mopub.nativeads.StaticNativeAd

internal class AdfurikunMoPubNativeAd : CustomEventNative() {
    companion object {
        /**
         * Keys read from localExtras. Their values are taken as Int sizes in dp.
         */
        const val CUSTOM_EVENT_KEY_WIDTH = "custom_event_width"
        const val CUSTOM_EVENT_KEY_HEIGHT = "custom_event_height"
    }

    private val logTag = AdfurikunMoPubNativeAd::class.java.simpleName
    private var mopubNative: MoPubNative? = null

    override fun loadNativeAd(context: Context, customEventNativeListener: CustomEventNativeListener, localExtras: Map<String, Any>, serverExtras: Map<String, String>) {
        // Empty server extras, or a missing or blank appid, fail with a configuration error before
        // any ad object is built.
        if (serverExtras.isEmpty()) {
            LogUtil.debug("adfurikun", "$logTag: loadNativeAd No serverExtras provided")
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR)
            return
        }

        val appId = if (serverExtras.containsKey("appid")) serverExtras["appid"] else null
        LogUtil.debug("adfurikun", "$logTag: appId:${appId}")
        if (appId.isNullOrBlank()) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR)
            return
        }

        LogUtil.debug("adfurikun", "$logTag: localExtras:${localExtras}")
        // A missing key yields 0 dp.
        val width = (localExtras[CUSTOM_EVENT_KEY_WIDTH] as Int?) ?: 0
        var widthPx = Util.convertDpToPx(context, width)
        val height = (localExtras[CUSTOM_EVENT_KEY_HEIGHT] as Int?) ?: 0
        var heightPx = Util.convertDpToPx(context, height)

        // fall back to the default native ad size
        if (widthPx <= 0 || heightPx <= 0) {
            // Both sizes are replaced together, so a width of 300 dp with no height still gives
            // the 320 by 180 dp pair.
            widthPx = Util.convertDpToPx(context, 320)
            heightPx = Util.convertDpToPx(context, 180)
        }

        // The wrapper keeps the listener passed in as mCustomEventNativeAdListener.
        mopubNative = MoPubNative(AdfurikunNativeAd(context as? Activity, appId, widthPx, heightPx), customEventNativeListener)
        mopubNative?.loadAd()
    }

    override fun onInvalidate() {
        mopubNative?.destroy()
        mopubNative = null
    }

    inner class MoPubNative(
            adfurikunNativeAd: AdfurikunNativeAd?,
            val mCustomEventNativeAdListener: CustomEventNativeListener):StaticNativeAd() {
        var nativeAd: AdfurikunNativeAd? = null
        var adInfo: AdfurikunNativeAdInfo? = null
        private var loadListener: AdfurikunNativeAdLoadListener? = null
        private var videoListener: AdfurikunNativeAdVideoListener? = null

        /**
         * Listeners are attached here, before loadNativeAd calls loadAd.
         */
        init {
            nativeAd = adfurikunNativeAd
            nativeAd?.also {
                LogUtil.debug("adfurikun", "$logTag: AdfurikunNativeAd init")
                it.setAdfurikunNativeAdLoadListener(getLoadListener())
                it.setAdfurikunNativeAdVideoListener(getVideoListener())
            }
        }

        fun getNativeView(): View? {
            return nativeAd?.getNativeAdView()
        }

        /**
         * prepare and clear leave the given view untouched.
         */
        override fun prepare(view: View) {
        }

        override fun clear(view: View) {
        }

        override fun destroy() {
            nativeAd?.remove()
            nativeAd = null
        }

        private fun getLoadListener(): AdfurikunNativeAdLoadListener {
            if (loadListener == null) {
                // The wrapper is passed as both arguments. The listener is created once and
                // reused.
                loadListener = NativeLoadListener(this, this)
            }

            return loadListener!!
        }

        private fun getVideoListener(): AdfurikunNativeAdVideoListener {
            if (videoListener == null) {
                videoListener = NativeVideoListener(this, this)
            }

            return videoListener!!
        }

        fun loadAd() {
            nativeAd?.load()
        }

        /**
         * True only when adInfo is set and its network key begins with "6". With no adInfo the
         * result is false.
         */
        fun isVideo(): Boolean {
            val key = adInfo?.getAdNetworkKey()

            return key != null && key.startsWith("6")
        }
    }


}
