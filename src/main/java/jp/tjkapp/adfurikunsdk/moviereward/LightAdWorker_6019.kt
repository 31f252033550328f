/*
 * Serves a Google Mobile Ads ad through the LightAdWorker lifecycle, either as a native ad or as a
 * medium-rectangle banner, depending on isNativeAd(). initWorker reads the unit id and builds
 * either an AdLoader or a PublisherAdView with its request builder, and preload then starts the
 * load. The listeners report success or failure through the notify methods and set mIsLoading,
 * which isPrepared reads. For native ads, setup must follow a successful load: it inflates and
 * binds the view, and changeAdSize scales its parts from the given width and height. pause, resume
 * and destroy forward to the SDK objects and to the viewable checker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.elvovia.ad.FiveAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

class LightAdWorker_6019 : LightAdWorker() {
    companion object {
        /**
         * Key looked up in the getOptions() bundle by initWorker; declared as a var, so it can be
         * reassigned.
         */
        var KEY_AD_UNIT_ID = "ad_unit_id"
    }

    /**
     * Banner-path state; these three stay null when isNativeAd() is true.
     */
    private var adView: PublisherAdView? = null
    private var adListener: AdListener? = null
    private var adRequestBuilder: PublisherAdRequest.Builder? = null

    /**
     * Native-path state; nativeAd is set by the loaded listener and nativeAdView by setup.
     */
    private var adLoader: AdLoader? = null
    private var unifiedNativeAdLoadedListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
    private var nativeAd: UnifiedNativeAd? = null
    private var nativeAdView: UnifiedNativeAdView? = null

    /**
     * Stays null until initWorker finds an id; it is copied into every ad info this worker
     * reports.
     */
    private var adUnitId: String? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")

        // With no activity or no unit id, every ad object stays null, so preload does nothing and
        // isPrepared returns false.
        val activity = getActivity() ?: return
        adUnitId = getOptions()?.getString(KEY_AD_UNIT_ID) ?: let {
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. ad_unit_id is empty")
            return
        }

        if (isNativeAd()) {
            // The loader gets both the native-loaded listener and the shared AdListener, so load
            // failures, clicks and impressions still come through getAdListener.
            adLoader = AdLoader.Builder(activity, adUnitId).apply {
                forUnifiedNativeAd(getUnifiedNativeAdLoadedListener())
                withAdListener(this@LightAdWorker_6019.getAdListener())
            }.build()
        } else {
            // The builder is kept so preload can attach custom event extras before each build.
            adRequestBuilder = PublisherAdRequest.Builder()

            // Inside apply, adUnitId and adListener resolve to the view's own properties, so the
            // worker's values need the qualified this.
            adView = PublisherAdView(activity).apply {
                adUnitId = this@LightAdWorker_6019.adUnitId
                setAdSizes(AdSize.MEDIUM_RECTANGLE)
                adListener = this@LightAdWorker_6019.getAdListener()
            }
        }
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init unitId:${adUnitId}")
    }

    /**
     * Native readiness needs a stored UnifiedNativeAd; banner readiness needs the view plus
     * mIsLoading, which onAdLoaded sets once a load is reported.
     */
    override fun isPrepared(): Boolean = (if (isNativeAd()) nativeAd != null else (adView != null && mIsLoading))
        .also { LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $it") }

    override fun preload() {
        if (isNativeAd()) {
            // Native loads use a fresh request with no custom event extras.
            adLoader?.loadAd(PublisherAdRequest.Builder().build())
        } else if (adRequestBuilder != null && adView != null) {
            // Extras are added only when the adapter finds values in the bundle and FiveAd is
            // initialized; an exception is only logged.
            val bundle = getCustomEventExtras()
            if (bundle != null) {
                try {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: CustomEventBundle data:[${bundle}]")

                    // Injection of event parameters
                    if (DfpFiveCustomEventAdapter.isContainsValue(bundle) && FiveAd.isInitialized()) {
                        LogUtil.debug(
                            "adfurikun", "${getLogPrefix()}: CustomEventBundle isValue:[${DfpFiveCustomEventAdapter.isContainsValue(bundle)}] && Five.isInitialized:[${FiveAd.isInitialized()}] "
                        )
                        adRequestBuilder?.addCustomEventExtrasBundle(
                            DfpFiveCustomEventAdapter::class.java, bundle
                        )
                    }
                } catch (e: Exception) {
                    LogUtil.debug_e("adfurikun", e)
                }
            } else {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: CustomEventBundle data null")
            }
            // The load runs whether or not extras were added.
            adView?.loadAd(adRequestBuilder?.build())
        }
    }

    override fun play() {
        super.play()
        // Banners start the viewable checker at play; native image ads start it from
        // onAdImpression, and native video relies on the video callbacks instead.
        if (!isNativeAd()) {
            createViewableChecker()
        }
    }

    override fun setup(width: Int, height: Int) {
        super.setup(width, height)

        // Nothing is built until a native ad has loaded; a missing activity returns from setup
        // without a view.
        if (isNativeAd()) {
            nativeAd?.also {
                val activity = getActivity() ?: return

                // Inflated with no parent; its size is applied afterwards by changeAdSize.
                nativeAdView = (LayoutInflater.from(activity)
                    .inflate(R.layout.adf_admob_native_layout, null) as UnifiedNativeAdView).apply {
                    mediaView = findViewById(R.id.admob_native_media_view)
                    headlineView = findViewById(R.id.admob_native_headline)
                    bodyView = findViewById(R.id.admob_native_body)
                    callToActionView = findViewById(R.id.admob_native_call_to_action)
                    iconView = findViewById(R.id.admob_native_icon)
                    advertiserView = findViewById(R.id.admob_native_advertiser)
                    // Star rating, price and store are not bound in this layout.
                    starRatingView = null
                    priceView = null
                    storeView = null

                    (headlineView as TextView).text = it.headline ?: ""
                    (bodyView as TextView).text = it.body ?: ""
                    (advertiserView as TextView).text = it.advertiser ?: ""
                    // Missing headline, body or advertiser text becomes an empty string, but the
                    // call-to-action and icon are made visible here only when the ad supplies
                    // them.
                    it.callToAction?.also { text ->
                        (callToActionView as TextView).text = text
                        callToActionView?.visibility = View.VISIBLE
                    }
                    it.icon?.drawable?.also { drawable ->
                        (iconView as ImageView).setImageDrawable(drawable)
                        iconView?.visibility = View.VISIBLE
                    }
                    // setNativeAd registers the ad with the view, and the video callbacks are
                    // assigned again on the same controller.
                    setNativeAd(it)
                    attachVideoLifecycleCallbacks(it)
                }
                // Applies the initial sizing to the freshly bound view.
                changeAdSize(width, height)
            }
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        super.changeAdSize(width, height)

        if (isNativeAd()) {
            nativeAdView?.also {
                // Example: width 1600 and height 900 give a ratio of 1, so the media view is 720
                // px and the bottom area is 180 px. That yields an icon of 144, headline text of
                // 54, body and advertiser text of 36, and a call-to-action 144 high with text of
                // 54. At 900 by 900 the ratio is 0.5625 and the bottom area is 101.25.
                val aspectRatio = computeAspectRatio(width, height)

                val mediaViewHeight = height * 0.8f
                // height of the area below the media view, scaled by the aspect ratio
                val bottomAreaHeight = height * 0.2f * aspectRatio
                val iconSize = bottomAreaHeight * 0.8f
                val headlineTextSize = bottomAreaHeight * 0.3f
                val bodyTextSize = bottomAreaHeight * 0.2f
                val advertiserTextSize = 0.2f * bottomAreaHeight
                val callToActionHeight = 0.8f * bottomAreaHeight
                val callToActionTextSize = 0.3f * bottomAreaHeight

                val adParentLayout = it.findViewById<RelativeLayout>(R.id.admob_native_parent)
                // The parent layout takes the full width and height as pixels.
                adParentLayout.layoutParams = FrameLayout.LayoutParams(width, height)

                // The media view keeps 80 percent of the height, truncated to whole pixels.
                it.mediaView.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mediaViewHeight.toInt()
                )

                (it.iconView as ImageView).also { iconView ->
                    if (iconView.visibility == View.VISIBLE) {
                        iconView.layoutParams.width = iconSize.toInt()
                        iconView.layoutParams.height = iconSize.toInt()
                    }
                }
                (it.headlineView as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, headlineTextSize)

                (it.bodyView as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize)

                (it.advertiserView as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, advertiserTextSize)

                (it.callToActionView as TextView).also { callToActionView ->
                    if (callToActionView.visibility == View.VISIBLE) {
                        callToActionView.layoutParams.height = callToActionHeight.toInt()
                        callToActionView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, callToActionTextSize
                        )
                    }
                }
            }
        }
    }

    /**
     * Because the ratio is divided by 16/9, a 16:9 size scales by exactly 1, and the fallback of 1
     * makes the bottom area plain 20 percent of the height.
     */
    private fun computeAspectRatio(width: Int, height: Int): Float = if (width > 0 && height > 0) {
        val aspectRatio = width.toFloat() / height
        val rescaleBase = 16f / 9

        // 16:9を基準として拡大縮小
        aspectRatio / rescaleBase
    } else {
        // 異常値
        1f
    }

    /**
     * Callbacks are set only for ads with video content; start maps to notifyStart and end to
     * notifyVideoFinished(true), while the other events only log.
     */
    private fun attachVideoLifecycleCallbacks(ad: UnifiedNativeAd) {
        ad.videoController?.also { controller ->
            if (controller.hasVideoContent()) {
                controller.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                    override fun onVideoStart() {
                        super.onVideoStart()
                        LogUtil.debug("adfurikun", "${getLogPrefix()} VideoLifecycleCallbacks.onVideoStart")
                        notifyStart()
                    }

                    override fun onVideoPlay() {
                        super.onVideoPlay()
                        LogUtil.debug("adfurikun", "${getLogPrefix()} VideoLifecycleCallbacks.onVideoPlay")
                    }

                    override fun onVideoPause() {
                        super.onVideoPause()
                        LogUtil.debug("adfurikun", "${getLogPrefix()} VideoLifecycleCallbacks.onVideoPause")
                    }

                    override fun onVideoEnd() {
                        super.onVideoEnd()
                        LogUtil.debug("adfurikun", "${getLogPrefix()} VideoLifecycleCallbacks.onVideoEnd")
                        notifyVideoFinished(true)
                    }

                    override fun onVideoMute(muted: Boolean) {
                        super.onVideoMute(muted)
                        LogUtil.debug("adfurikun", "${getLogPrefix()} VideoLifecycleCallbacks.onVideoMute isMute: $muted")
                    }
                }
            }
        }
    }

    /**
     * For native ads adView is null, so only the viewable checker is affected.
     */
    override fun resume() {
        super.resume()
        startViewableChecker()
        adView?.resume()
    }

    override fun pause() {
        super.pause()
        stopViewableChecker()
        adView?.pause()
    }

    /**
     * Created lazily and shared by the banner view and the AdLoader; destroy clears it, so the
     * next call builds a new one.
     */
    private fun getAdListener(): AdListener {
        if (adListener == null) {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // ロード完了
                    if (!mIsLoading) {
                        // A native info built here carries no parts and is always typed as Image.
                        val info = if (isNativeAd()) {
                            AdfurikunNativeAdInfo(
                                null, adNetworkKey, adUnitId
                            ).apply {
                                mediaTypeStatus =
                                    AdNetworkWorkerCommon.MediaType.Image.name
                            }
                        } else {
                            AdfurikunRectangleAdInfo(
                                null, adNetworkKey, adUnitId
                            )
                        }
                        notifyLoadSuccess(info)
                        mIsLoading = true
                    }
                    if (!isNativeAd() && !mIsLoading) {
                        notifyLoadSuccess(
                            AdfurikunRectangleAdInfo(
                                null, adNetworkKey, adUnitId
                            )
                        )
                        mIsLoading = true
                    }
                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // 読み込み失敗通知
                    // エラーコードでメッセージが変わる
                    super.onAdFailedToLoad(errorCode)
                    // The four AdRequest error codes map to specific errors. Any other code is treated as no
                    // fill.
                    val error = when (errorCode) {
                        AdRequest.ERROR_CODE_INTERNAL_ERROR ->
                            AdfurikunMovieError.MovieErrorType.OTHER_ERROR
                        AdRequest.ERROR_CODE_INVALID_REQUEST ->
                            AdfurikunMovieError.MovieErrorType.INVALID_APP_ID
                        AdRequest.ERROR_CODE_NETWORK_ERROR ->
                            AdfurikunMovieError.MovieErrorType.NO_NETWORK
                        AdRequest.ERROR_CODE_NO_FILL ->
                            AdfurikunMovieError.MovieErrorType.NO_AD
                        else -> AdfurikunMovieError.MovieErrorType.NO_AD
                    }
                    // The raw SDK code is passed along with the mapped type, together with an
                    // empty message.
                    notifyLoadFail(AdfurikunMovieError(error), errorCode, "")
                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdFailedToLoad errorCode: $errorCode")
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    // Display Modalを開く
                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdOpened")
                    // Opening the ad is reported as a click.
                    notifyClick()
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    // 広告が表示されたことを通知
                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdImpression")

                    // A null nativeAd compares unequal to false, so no checker starts before a
                    // native ad is stored.
                    if (isNativeAd() && nativeAd?.videoController?.hasVideoContent() == false) {
                        createViewableChecker()
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdClosed")
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdClicked")
                }
            }
        }
        return adListener!!
    }

    private fun getUnifiedNativeAdLoadedListener(): UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        if (unifiedNativeAdLoadedListener == null) {
            unifiedNativeAdLoadedListener = object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                // A null ad is ignored, so neither nativeAd nor the loaded flag changes.
                override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()} OnUnifiedNativeAdLoadedListener.onUnifiedNativeAdLoaded")
                    ad?.also {
                        // Stored for isPrepared, setup and destroy.
                        this@LightAdWorker_6019.nativeAd = ad
                        attachVideoLifecycleCallbacks(ad)
                        val info = AdfurikunNativeAdInfo(
                            null,
                            adNetworkKey,
                            adUnitId,
                            AdMobParts(this@LightAdWorker_6019, ad)
                        ).apply {
                            // 広告のメディアタイプの取得
                            mediaTypeStatus = if (ad.videoController?.hasVideoContent() == true) {
                                AdNetworkWorkerCommon.MediaType.Movie.name
                            } else {
                                AdNetworkWorkerCommon.MediaType.Image.name
                            }
                        }
                        notifyLoadSuccess(info)
                        // As in onAdLoaded, the flag marks the reported ad, so the shared
                        // listener's onAdLoaded does not report it again without its parts.
                        mIsLoading = true
                    }
                }
            }
        }
        return unifiedNativeAdLoadedListener!!
    }

    /**
     * Each SDK view and ad is destroyed before its reference is cleared, and the listeners are
     * dropped so that a later initWorker rebuilds them.
     */
    override fun destroy() {
        super.destroy()

        nativeAdView?.also {
            it.destroy()
            nativeAdView = null
        }

        nativeAd?.also {
            it.destroy()
            nativeAd = null
        }

        adLoader = null
        adListener = null
        unifiedNativeAdLoadedListener = null

        adView?.also {
            it.destroy()
            adView = null
        }

        adRequestBuilder = null
        adListener = null
    }

    /**
     * Used as adNetworkKey in every reported info and in isEnable.
     */
    override fun getAdNetworkKey(): String = "6019"

    override fun getAdNetworkName(): String = "AdMob"

    /**
     * The base check is given the banner view's class name.
     */
    override fun isEnable(): Boolean = isEnable(
        adNetworkKey, "com.google.android.gms.ads.doubleclick.PublisherAdView"
    )

    override fun isProvideTestMode(): Boolean = true

    /**
     * The native view stays null until setup runs after a successful load.
     */
    override fun getAdView(): View? = if (isNativeAd()) nativeAdView else adView
}
