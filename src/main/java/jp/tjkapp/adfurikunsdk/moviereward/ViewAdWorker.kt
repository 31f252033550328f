package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * What the banner, rectangle, light and native workers share: a worker that loads one network's
 * ad view for a view ad object, is set up at the object's size, and reports the impression once
 * its view is on screen (the viewable checker). The notify methods report to the ad object.
 */
abstract class ViewAdWorker : AdNetworkWorkerCommon() {
    var mIsLoading = false
    private var mIsPlaying = false
    private var nativeMode = false
    private var adObject: AdfurikunViewAd? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var viewableChecker: Runnable? = null
    private var impressionReported = false

    internal fun init(activity: Activity, options: Bundle?, testMode: Boolean, nativeMode: Boolean, adObject: AdfurikunViewAd) {
        setUp(activity, options, false, testMode)
        this.nativeMode = nativeMode
        this.adObject = adObject
        initWorker()
    }

    abstract fun initWorker()

    abstract fun preload()

    abstract fun isPrepared(): Boolean

    /** Shows the loaded ad; the workers set the playing flag themselves. */
    open fun play() {}

    fun isPlaying(): Boolean = mIsPlaying

    fun setPlaying(playing: Boolean) {
        mIsPlaying = playing
    }

    /** Whether the worker serves the native ad object rather than a rectangle. */
    fun isNativeAd(): Boolean = nativeMode

    /** Builds the ad's view at the ad object's size, once loaded. */
    open fun setup(width: Int, height: Int) {}

    open fun changeAdSize(width: Int, height: Int) {}

    open fun resume() {}

    open fun pause() {}

    open fun destroy() {
        stopViewableChecker()
        viewableChecker = null
        mIsPlaying = false
    }

    /** The loaded ad's view. */
    open fun getNativeAdView(): View? = null

    /** Watches the ad's view until it is on screen, then reports the impression once per loaded ad. */
    fun createViewableChecker() {
        if (viewableChecker != null || impressionReported) return
        viewableChecker = object : Runnable {
            override fun run() {
                val view = getNativeAdView()
                if (view != null && view.isShown && view.getGlobalVisibleRect(Rect())) {
                    viewableChecker = null
                    impressionReported = true
                    notifyStart()
                } else {
                    mainHandler.postDelayed(this, VIEWABLE_CHECK_MS)
                }
            }
        }
        startViewableChecker()
    }

    fun startViewableChecker() {
        viewableChecker?.let {
            mainHandler.removeCallbacks(it)
            mainHandler.post(it)
        }
    }

    fun stopViewableChecker() {
        viewableChecker?.let { mainHandler.removeCallbacks(it) }
    }

    fun notifyLoadSuccess(adInfo: AdfurikunNativeAdInfo) {
        mIsLoading = false
        impressionReported = false
        adObject?.onLoadSuccess(this, adInfo)
    }

    fun notifyLoadError(adNetworkKey: String, errorCode: Int, errorMessage: String?) {
        sendLoadFail(adNetworkKey, errorCode, errorMessage)
        mIsLoading = false
        adObject?.onLoadFailed(this, null)
    }

    fun notifyMovieError(error: AdfurikunMovieError, adNetworkKey: String) {
        LogUtil.debug_e("adfurikun", "$adNetworkKey: load error ${error.errorType}")
        mIsLoading = false
        adObject?.onLoadFailed(this, error)
    }

    fun notifyLoadFail(error: AdfurikunMovieError) = notifyMovieError(error, adNetworkKey)

    fun notifyLoadFail(error: AdfurikunMovieError, errorCode: Int, errorMessage: String?) {
        sendLoadFail(adNetworkKey, errorCode, errorMessage)
        notifyMovieError(error, adNetworkKey)
    }

    fun notifyStart() {
        adObject?.onWorkerEvent(this, AdNetworkWorker.Event.START, null)
    }

    fun notifyVideoFinished(isVideoAd: Boolean) {
        adObject?.onWorkerEvent(this, AdNetworkWorker.Event.FINISH, null, isVideoAd)
    }

    fun notifyMovieFailed(error: AdfurikunMovieError) {
        adObject?.onWorkerEvent(this, AdNetworkWorker.Event.FAILED_PLAYING, error)
    }

    fun notifyClick() {
        adObject?.onWorkerEvent(this, AdNetworkWorker.Event.CLICK, null)
    }

    companion object {
        const val VIEWABLE_CHECK_MS = 500L
    }
}
