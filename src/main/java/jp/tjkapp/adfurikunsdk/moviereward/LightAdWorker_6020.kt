/*
 * Connects the MoPub SDK to the LightAdWorker lifecycle and serves either a native ad or a
 * 250-high banner, chosen by isNativeAd(). initWorker reads the ad unit id from the options,
 * starts the SDK if it is not yet initialized, and for native ads builds the MoPubNative loader.
 * preload then registers renderers and sends a request, or replaces the banner view with a new
 * one. setup inflates the image or video layout, chosen by isVideoAd, into a white container,
 * binds nativeAd to it and sizes it; changeAdSize applies the same sizing again later. isPrepared
 * and getAdView follow the same native/banner split, and destroy releases the SDK objects before
 * the base cleanup.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.mobileads.MoPubView
import com.mopub.nativeads.MediaLayout
import com.mopub.nativeads.MediaViewBinder
import com.mopub.nativeads.MoPubNative
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.MoPubVideoNativeAdRenderer
import com.mopub.nativeads.NativeAd
import com.mopub.nativeads.RequestParameters
import com.mopub.nativeads.ViewBinder

class LightAdWorker_6020 : LightAdWorker() {

    companion object {
        /**
         * Options key whose string value becomes adUnitId in initWorker; if the value is missing
         * or blank, both init and preload do nothing beyond logging.
         */
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }

    internal var adUnitId : String? = null
    internal var rectangleView : MoPubView? = null
    private var bannerListener : MoPubView.BannerAdListener? = null
    /**
     * Created only in initWorker and only on the native path; preload's request runs inside a
     * null-safe block, so without this loader no native request is made.
     */
    private var moPubNative : MoPubNative? = null
    private var networkListener : MoPubNative.MoPubNativeNetworkListener? = null
    private var eventListener : NativeAd.MoPubNativeEventListener? = null
    internal var nativeAd : NativeAd? = null
    private var containerLayout : RelativeLayout? = null
    /**
     * Chooses the layout that setup inflates, and whether resizeAdImages sizes the media layout or
     * the main image view.
     */
    internal var isVideoAd = false

    override fun getAdNetworkKey(): String = "6020"
    override fun getAdNetworkName(): String = "MoPub"

    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "com.mopub.common.MoPub")
    }

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        getActivity()?.let { act ->
            adUnitId = getOptions()?.getString(KEY_AD_UNIT_ID)
            // A blank id skips both SDK start and loader creation; preload checks the same
            // condition and then does nothing.
            if (!adUnitId.isNullOrBlank()) {
                // adfurikun側でSDKの初期化を行う
                if (!MoPub.isSdkInitialized()) {
                    // adUnitId is a mutable property, so Kotlin cannot smart-cast it after the
                    // blank check; the elvis fallback only satisfies the type.
                    MoPub.initializeSdk(act, SdkConfiguration.Builder(adUnitId ?: "")
                            .build(), object : SdkInitializationListener {
                        override fun onInitializationFinished() {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: SdkInitializationListener.onInitializationFinished")
                        }
                    })
                }

                // SDKバージョンを定義
                setSdkVersion("5.13.1")
                LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:${getSdkVersion()}")

                // The native loader is created only for a native ad; otherwise preload builds a
                // banner view instead.
                if (isNativeAd()) {
                    // The network listener is cached by getNetworkListener, so calling init again
                    // builds the new loader around the same listener instance.
                    getNetworkListener()?.let { l ->
                        moPubNative = MoPubNative(act, adUnitId ?: "", l)
                    }
                }
            } else {
                LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. ad_unit_id is empty")
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Readiness depends on isNativeAd(): a loaded native ad in one case, a banner view in the
        // other.
        val prepared = if (isNativeAd()) {
            // On the native path a loaded nativeAd counts as ready even before setup has built the
            // container that getAdView returns.
            nativeAd != null
        } else {
            rectangleView != null
        }
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun preload() {
        if (!adUnitId.isNullOrBlank()) {
            getActivity()?.let { act ->
                if (isNativeAd()) {
                    // Both binders map the same view ids onto different layouts, so one request
                    // can be rendered either as a video or as a static image ad.
                    val videoBinder = MediaViewBinder.Builder(R.layout.mopub_native_video_layout)
                            .mediaLayoutId(R.id.mopub_native_main_image)
                            .iconImageId(R.id.mopub_native_icon)
                            .titleId(R.id.mopub_native_title)
                            .textId(R.id.mopub_native_text)
                            .privacyInformationIconImageId(R.id.mopub_native_privacy_information_icon)
                            .callToActionId(R.id.mopub_native_call_to_action)
                            .build()
                    val videoRenderer = MoPubVideoNativeAdRenderer(videoBinder)

                    val imageBinder = ViewBinder.Builder(R.layout.mopub_native_image_layout)
                            .mainImageId(R.id.mopub_native_main_image)
                            .iconImageId(R.id.mopub_native_icon)
                            .titleId(R.id.mopub_native_title)
                            .textId(R.id.mopub_native_text)
                            .privacyInformationIconImageId(R.id.mopub_native_privacy_information_icon)
                            .callToActionId(R.id.mopub_native_call_to_action)
                            .build()
                    val imageRenderer = MoPubStaticNativeAdRenderer(imageBinder)

                    // If init created no loader, the renderers are built here but never registered
                    // and no request is sent.
                    moPubNative?.apply {
                        registerAdRenderer(imageRenderer)
                        registerAdRenderer(videoRenderer)
                        makeRequest(RequestParameters.Builder().build())
                    }
                } else {
                    // Any earlier banner is destroyed and cleared first, so isPrepared reports
                    // false until a new banner is stored in rectangleView.
                    rectangleView?.destroy()
                    rectangleView = null
                    MoPubView(act).apply {
                        setAdUnitId(this@LightAdWorker_6020.adUnitId ?: "")
                        setAdSize(MoPubView.MoPubAdSize.HEIGHT_250)
                        setBannerAdListener(getBannerListener())
                        // With auto refresh off, the banner content changes only when preload runs
                        // again.
                        setAutorefreshEnabled(false)
                        loadAd()
                    }
                }
            }
        }
    }

    override fun play() {
        super.play()
        // Runs only for the banner path, only once a banner exists and only while not playing;
        // setPlaying(true) is called before the checker is created.
        if (!isNativeAd() && rectangleView != null && !isPlaying()) {
            setPlaying(true)
            createViewableChecker()
        }
    }

    override fun setup(width: Int, height: Int) {
        super.setup(width, height)

        if (isNativeAd()) {
            getActivity()?.let { act ->
                containerLayout?.let {
                    // The old container is emptied and detached from its parent so the rebuilt one
                    // can be attached without a stale copy left in the view hierarchy.
                    it.removeAllViews()
                    (it.parent as? ViewGroup)?.removeView(it)
                }

                containerLayout = RelativeLayout(act).apply {
                    setBackgroundColor(Color.WHITE)

                    val nativeAdLayout = if (isVideoAd) {
                        R.layout.mopub_native_video_layout
                    } else {
                        R.layout.mopub_native_image_layout
                    }
                    val view = LayoutInflater.from(act).inflate(nativeAdLayout, null)
                    val ad = nativeAd
                    // Without a loaded ad, the white container is still created and returned by
                    // getAdView, but it stays empty.
                    if (ad != null) {
                        // The ad view is created from the freshly inflated layout, then prepared
                        // and filled with the ad's content before sizing.
                        val adView = ad.createAdView(act, view as ViewGroup)
                        ad.prepare(adView)
                        ad.renderAdView(adView)

                        // リサイズを行う
                        adView.findViewById<RelativeLayout>(R.id.mopub_native_parent)?.let {
                            // Sizing runs only when the rendered layout contains
                            // mopub_native_parent; in that case the ad view takes the full
                            // requested width and height.
                            adView.layoutParams = RelativeLayout.LayoutParams(width, height)
                            resizeAdImages(it, width, height)
                            resizeAdContents(it, width, height)
                        }

                        // MoPubのイベントハンドラを登録
                        createEventListener()?.let { l ->
                            ad.setMoPubNativeEventListener(l)
                        }

                        this.addView(adView)
                    }
                }
            }
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        super.changeAdSize(width, height)
        // Resizes the existing content in place without inflating it again; before setup has built
        // a container, this does nothing.
        if (isNativeAd()) {
            // 広告のサイズを切り替える
            containerLayout?.let {
                it.findViewById<RelativeLayout>(R.id.mopub_native_parent)?.let { adParent ->
                    adParent.layoutParams = RelativeLayout.LayoutParams(width, height)

                    resizeAdImages(adParent, width, height) // 画像系のリサイズを行う
                    resizeAdContents(adParent, width, height) // 画像系以外のリサイズを行う
                }
            }
        }
    }

    /**
     * 画像系のリサイズ
     */
    private fun resizeAdImages(parent: RelativeLayout, width: Int, height: Int) {
        // 画像系はheightを基準にリサイズを行う
        val imageHeight = (height * 0.8).toInt()
        // Example: height 250 gives imageHeight 200, and the privacy icon below becomes 28 by 28.
        if (isVideoAd) {
            parent.findViewById<MediaLayout>(R.id.mopub_native_media)?.let {
                it.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight)
            }
        } else {
            parent.findViewById<ImageView>(R.id.mopub_native_main_image)?.let {
                it.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight)
            }
        }
        parent.findViewById<ImageView>(R.id.mopub_native_privacy_information_icon)?.let {
            val size = (imageHeight * 0.14).toInt()
            val params = it.layoutParams
            params.width = size
            params.height = size
            it.layoutParams = params
        }
    }

    /**
     * 画像系以外のリサイズ
     */
    private fun resizeAdContents(parent: RelativeLayout, width: Int, height: Int) {
        // 画像系以外はwidthを基準にリサイズを行う
        val ratio = calculateAspectRatio(width, height)
        // Example at 300x250: ratio is 0.675, so bottomHeight is 50 × 0.675 = 33.75; the icon and
        // the button height become 27, and the text sizes are 10.125 px for the button, 13.5 px
        // for the title and 6.75 px for the body.
        val bottomHeight = (height * 0.2) * ratio

        //  背景色レイアウト
        parent.findViewById<RelativeLayout>(R.id.mopub_native_bottom_area)?.let {
            val layoutParams = it.layoutParams
            layoutParams.height = bottomHeight.toInt()
            it.layoutParams = layoutParams
        }
        parent.findViewById<ImageView>(R.id.mopub_native_icon)?.let {
            val params = it.layoutParams
            params.width = (bottomHeight * 0.8).toInt()
            params.height = (bottomHeight * 0.8).toInt()
        }
        parent.findViewById<TextView>(R.id.mopub_native_call_to_action)?.let {
            it.layoutParams.height = ((bottomHeight * 0.8).toInt())
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bottomHeight * 0.3).toFloat())
        }
        parent.findViewById<TextView>(R.id.mopub_native_title)?.let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bottomHeight * 0.4).toFloat())
        }
        parent.findViewById<TextView>(R.id.mopub_native_text)?.let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bottomHeight * 0.2).toFloat())
        }
    }

    /**
     * widthとheightからアスペクト比を計算
     */
    private fun calculateAspectRatio(width: Int, height: Int): Float {
        var ratio = 1f
        // A zero or negative width or height falls back to a ratio of 1; otherwise the ratio is
        // measured against 16:9, so 320x180 gives exactly 1.0 and wider areas give more.
        if ((width > 0) && (height > 0)) {
            val sizeRatio = width.toFloat() / height.toFloat()
            ratio = sizeRatio / (16f / 9f)
        }
        return ratio
    }

    /**
     * ネットワーク通知用リスナーを取得
     */
    private fun getNetworkListener() : MoPubNative.MoPubNativeNetworkListener? {
        // Created lazily and kept, so every loader built by initWorker shares one listener.
        if (networkListener == null) {
            networkListener = NetworkListener(this)
        }
        return networkListener
    }

    private fun createEventListener() : NativeAd.MoPubNativeEventListener? {
        // Each setup call replaces the stored listener with a new one; an impression starts
        // viewability checking and a click is reported through notifyClick.
        eventListener = object : NativeAd.MoPubNativeEventListener {
            override fun onImpression(view: View?) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: MoPubNativeEventListener.onImpression")
                createViewableChecker()
            }

            override fun onClick(view: View?) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: MoPubNativeEventListener.onClick")
                notifyClick()
            }
        }
        return eventListener
    }

    /**
     * バナー通知用リスナーを取得
     */
    private fun getBannerListener() : MoPubView.BannerAdListener? {
        // Created once and reused by every banner view that preload builds.
        if (bannerListener == null) {
            bannerListener = BannerListener(this)
        }
        return bannerListener
    }

    override fun getAdView(): View? {
        // Gives the container built by setup on the native path, or the banner view otherwise;
        // either can be null before loading or setup.
        return if (isNativeAd()) {
            containerLayout
        } else {
            rectangleView
        }
    }

    override fun destroy() {
        // The banner, the native loader and the native ad are destroyed before the base cleanup
        // runs.
        rectangleView?.destroy()
        moPubNative?.destroy()
        // With the loader set to null, a later native preload sends no request until initWorker
        // runs again.
        moPubNative = null
        nativeAd?.destroy()
        nativeAd = null
        super.destroy()
    }
}
