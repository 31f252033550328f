/*
 * Wraps the Google Mobile Ads unified native format as an ad network worker under key 6019.
 * initWorker reads the ad unit id from the options bundle and builds an AdLoader wired to two
 * lazily created listeners, and preload then sends a request through that loader. When an ad
 * arrives, the loaded-ad listener stores it in nativeAd, hooks the video callbacks and reports
 * success with a media type. The general AdListener turns load errors, opens and impressions into
 * the base class notifications. setup builds and fills the native view from the stored ad and
 * sizes it through changeAdSize, and destroy releases the view, the ad, the loader and both
 * listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * AdMob 広告ワーカー
 */
class NativeAdWorker_6019 : NativeAdWorker() {

    companion object {
        /**
         * Key under which initWorker looks up the ad unit id in the options bundle.
         */
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }

    /**
     * Set only by the loaded-ad listener and cleared by destroy. isPrepared, setup and
     * onAdImpression all depend on it being non-null.
     */
    internal var nativeAd: UnifiedNativeAd? = null

    private var adLoader: AdLoader? = null
    private var adListener: AdListener? = null
    private var unifiedNativeAdLoadedListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null

    private var nativeAdView: UnifiedNativeAdView? = null
    /**
     * Kept after init so both listeners can pass it into the ad info objects they report.
     */
    internal var mAdUnitId: String? = null


    override fun getAdNetworkKey(): String = "6019"

    override fun getAdNetworkName(): String = "AdMob"

    override fun isProvideTestMode(): Boolean = true

    override fun isEnable(): Boolean {
        // Passes the network key and the fully qualified PublisherAdView class name to the base
        // check.
        return isEnable(getAdNetworkKey(), "com.google.android.gms.ads.doubleclick.PublisherAdView")
    }

    override fun initWorker() {

        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")

        getActivity()?.let { activity ->
            getOptions()?.let { bundle ->
                bundle.getString(KEY_AD_UNIT_ID)?.let {
                    mAdUnitId = it
                    adLoader = AdLoader.Builder(activity, it)
                        .forUnifiedNativeAd(getUnifiedNativeAdLoadedListener())
                        .withAdListener(getAdListener())
                        .build()
                    // Returns early so the error below is logged only when the bundle or the key
                    // is missing. Nothing is logged when getActivity() returns null.
                    return
                }
            }
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. $KEY_AD_UNIT_ID is empty")
        }


    }

    override fun isPrepared(): Boolean {
        // True as soon as an ad has been stored. It does not wait for setup to build the view.
        val prepared = nativeAd != null
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun preload() {
        // Sends a request with no extra targeting. Nothing happens if initWorker did not build a
        // loader, so init must run first.
        adLoader?.loadAd(PublisherAdRequest.Builder().build())
    }

    override fun setup(width: Int, height: Int) {
        super.setup(width, height)

        // Builds the view only when an ad has already loaded and an activity is available;
        // otherwise nativeAdView stays as it was and getNativeAdView may return null.
        nativeAd?.let { ad ->
            getActivity()?.let {
                nativeAdView = (LayoutInflater.from(it).inflate(R.layout.adf_admob_native_layout, null) as UnifiedNativeAdView).apply {

                    mediaView = findViewById(R.id.admob_native_media_view)

                    headlineView = findViewById(R.id.admob_native_headline)
                    bodyView = findViewById(R.id.admob_native_body)
                    callToActionView = findViewById(R.id.admob_native_call_to_action)

                    iconView = findViewById(R.id.admob_native_icon)
                    advertiserView = findViewById(R.id.admob_native_advertiser)

                    // Leaves the star rating, price and store asset slots without any view.
                    setStarRatingView(null)
                    setPriceView(null)
                    setStoreView(null)

                    (headlineView as TextView).text = ad.headline ?: ""
                    (bodyView as TextView).text = ad.body ?: ""
                    (advertiserView as TextView).text = ad.advertiser ?: ""

                    // The button is shown only when the ad supplies call-to-action text. Otherwise
                    // its visibility is left as the layout set it, and changeAdSize skips sizing
                    // it.
                    ad.callToAction?.let { cta ->
                        (callToActionView as TextView).text = cta
                        callToActionView.visibility = View.VISIBLE
                    }

                    // The icon is shown only when the ad has an icon with a drawable. changeAdSize
                    // sizes the icon only while it is visible.
                    ad.icon?.let { icon ->
                        icon.drawable?.let {
                            (iconView as ImageView).setImageDrawable(it)
                            iconView.visibility = View.VISIBLE
                        }
                    }

                    // Binds the ad only after every asset view has been assigned above.
                    setNativeAd(ad)
                    // Registers the callbacks again on the same ad. The loaded-ad listener has
                    // already done this once.
                    setVideoLifecycleCallbacks(ad)

                }

                // Runs after the assignment to nativeAdView, since changeAdSize does nothing while
                // that field is null.
                changeAdSize(width, height)
            }
        }

    }

    override fun changeAdSize(width: Int, height: Int) {
        super.changeAdSize(width, height)

        nativeAdView?.let { adView ->
            val mediaHeight = height * 0.8f
            // Base unit for the text and control sizes. For 1280x720: 0.2 * 720 * 1.0 = 144,
            // so the icon and button are 115 px, the headline and button text 43.2 px, the body
            // and advertiser text 28.8 px, and the media is 576 px tall.
            val bottomAreaHeight = 0.2f * height * getAspectRatio(width, height)
            val iconSize: Int = (bottomAreaHeight * 0.8f).toInt()
            val headlineTextSize: Float = bottomAreaHeight * 0.3f
            val bodyTextSize: Float = bottomAreaHeight * 0.2f
            val advertiserTextSize: Float = bottomAreaHeight * 0.2f
            val callToActionHeight: Int = (bottomAreaHeight * 0.8f).toInt()
            val callToActionTextSize: Float = bottomAreaHeight * 0.3f

            // The root layout takes the full requested size, and the media view takes 80 percent
            // of the height across the full width.
            adView.findViewById<RelativeLayout>(R.id.admob_native_parent).apply {
                layoutParams = FrameLayout.LayoutParams(width, height)
            }
            adView.mediaView.apply {
                layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mediaHeight.toInt())
            }

            (adView.iconView as ImageView).apply {
                // A hidden icon keeps its layout size, so an ad without an icon drawable gets no
                // space reserved by this step.
                if (visibility == View.VISIBLE) {
                    layoutParams.width = iconSize
                    layoutParams.height = iconSize
                }
            }

            (adView.headlineView as TextView).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, headlineTextSize)
            }

            (adView.bodyView as TextView).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize)
            }

            (adView.advertiserView as TextView).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, advertiserTextSize)
            }

            (adView.callToActionView as TextView).let { callToAction ->
                if (callToAction.visibility == View.VISIBLE) {
                    callToAction.layoutParams.height = callToActionHeight
                    callToAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, callToActionTextSize)
                }
            }

        }

    }

    private fun getAspectRatio(width: Int, height: Int): Float {
        return if (0 < width && 0 < height) {
            val ratio: Float = width.toFloat() / height.toFloat()
            // Normalises the ratio against 16:9, so 1280x720 gives 1.0 and 720x1280 gives 0.5625 /
            // 1.7778 ≈ 0.316. A zero or negative width or height falls back to 1.0.
            ratio / (16.0f / 9.0f)
        } else 1.0f
    }

    private fun setVideoLifecycleCallbacks(ad: UnifiedNativeAd) {
        // Callbacks are attached only when a controller exists and reports video content, so image
        // ads get none.
        ad.videoController?.let { controller ->
            if (controller.hasVideoContent()) {
                controller.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {

                    override fun onVideoStart() {
                        super.onVideoStart()
                        LogUtil.debug("adfurikun", "${getLogPrefix()} VideoLifecycleCallbacks.onVideoStart")

                        // Video start is what reports the ad as started to the base class.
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

                        // The video reaching its end is reported as a finished playback.
                        notifyVideoFinished(true)
                    }

                    override fun onVideoMute(isMute: Boolean) {
                        super.onVideoMute(isMute)
                        LogUtil.debug("adfurikun", "${getLogPrefix()} VideoLifecycleCallbacks.onVideoMute isMute: $isMute")
                    }

                }
            }
        }

    }

    private fun getAdListener(): AdListener {

        // Created once and reused. After destroy clears the field, the next call builds a fresh
        // listener.
        if (adListener == null) {

            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()

                    // Reports success only while mIsLoading is false and then sets it to true, so
                    // a later onAdLoaded on this worker only logs.
                    if (!mIsLoading) {

                        // The info built here always carries the Image media type and no parts
                        // object, unlike the one built by the loaded-ad listener.
                        val adInfo = if (isNativeAd()) {
                            AdfurikunMovieNativeAdInfo(this@NativeAdWorker_6019, getAdNetworkKey(), mAdUnitId).apply {
                                setMediaTypeStatus(AdNetworkWorkerCommon.MediaType.Image.name)
                            }
                        } else {
                            AdfurikunRectangleAdInfo(this@NativeAdWorker_6019, getAdNetworkKey(), mAdUnitId)
                        }

                        notifyLoadSuccess(adInfo)

                        mIsLoading = true
                    }

                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)

                    // Maps SDK error codes onto the SDK's own error types. A no-fill result and
                    // any unlisted code both become NO_AD, so a code such as 99 is also reported
                    // as NO_AD.
                    val movieErrorType = when (errorCode) {
                        AdRequest.ERROR_CODE_INTERNAL_ERROR -> AdfurikunMovieError.MovieErrorType.OTHER_ERROR
                        AdRequest.ERROR_CODE_INVALID_REQUEST -> AdfurikunMovieError.MovieErrorType.INVALID_APP_ID
                        AdRequest.ERROR_CODE_NETWORK_ERROR -> AdfurikunMovieError.MovieErrorType.NO_NETWORK
                        AdRequest.ERROR_CODE_NO_FILL -> AdfurikunMovieError.MovieErrorType.NO_AD
                        else -> AdfurikunMovieError.MovieErrorType.NO_AD
                    }

                    notifyMovieError(AdfurikunMovieError(movieErrorType), getAdNetworkKey())

                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdFailedToLoad errorCode: $errorCode")
                }

                override fun onAdOpened() {
                    super.onAdOpened()

                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdOpened")

                    // Opening the ad is what gets reported as a click. onAdClicked below only
                    // logs.
                    notifyClick()
                }

                override fun onAdImpression() {
                    super.onAdImpression()

                    LogUtil.debug("adfurikun", "${getLogPrefix()} AdListener.onAdImpression")

                    // The viewability check starts only for a stored ad whose controller exists
                    // and reports no video content. An ad without a controller starts no check
                    // here.
                    nativeAd?.let { ad ->

                        ad.videoController?.let { controller ->

                            if (!controller.hasVideoContent()) {
                                createViewableChecker()
                            }

                        }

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

        // Same lazy pattern as getAdListener, so the AdLoader built in initWorker receives this
        // single instance.
        if (unifiedNativeAdLoadedListener == null) {

            unifiedNativeAdLoadedListener = object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()} OnUnifiedNativeAdLoadedListener.onUnifiedNativeAdLoaded")
                    ad?.let {

                        // Storing the ad here is what makes isPrepared true and lets setup build
                        // the view.
                        nativeAd = it
                        setVideoLifecycleCallbacks(it)

                        val admobParts = AdMobParts(this@NativeAdWorker_6019, it)

                        val adInfo = AdfurikunMovieNativeAdInfo(this@NativeAdWorker_6019, getAdNetworkKey(), mAdUnitId, admobParts).apply {
                            val controller = it.videoController
                            // Reports Movie when the controller exists and has video content, and
                            // Image otherwise, including when the controller is null.
                            val mediaType = if (controller != null && controller.hasVideoContent()) AdNetworkWorkerCommon.MediaType.Movie.name else AdNetworkWorkerCommon.MediaType.Image.name
                            setMediaTypeStatus(mediaType)
                        }

                        notifyLoadSuccess(adInfo)
                    }
                }
            }

        }

        return unifiedNativeAdLoadedListener!!

    }

    override fun destroy() {
        super.destroy()

        // The view is destroyed before the ad it displays, and each field is nulled so later calls
        // see nothing loaded.
        nativeAdView?.destroy()
        nativeAdView = null

        nativeAd?.destroy()
        nativeAd = null

        // With the loader cleared, preload does nothing until initWorker builds a new one.
        adLoader = null

        adListener = null

        unifiedNativeAdLoadedListener = null

    }

    /**
     * Null until setup has built a view for a loaded ad, and again after destroy.
     */
    override fun getNativeAdView(): View? {
        return nativeAdView
    }

}
