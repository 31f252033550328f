package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle

/** Logs a network's load failure; the callers name the message when there is no code. */
fun AdNetworkWorkerCommon.sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String? = null) {
    LogUtil.debug_e("adfurikun", "$adNetworkKey: load failed errorCode=$errorCode errorMessage=$errorMessage")
}

/**
 * A worker that loads and plays rewarded or interstitial movies of one network for an ad object:
 * preload marks it loading, the notify methods clear that and report to the ad object.
 */
abstract class AdNetworkWorker : AdNetworkWorkerCommon() {
    enum class Event { PREPARED, LOAD_FAIL, START, FINISH, FAILED_PLAYING, CLICK, CLOSE, RESET }

    var mIsLoading = false
        private set
    var mIsPlaying = false
        private set
    private var adObject: AdfurikunMovie? = null

    internal fun init(activity: Activity, options: Bundle?, interstitial: Boolean, testMode: Boolean, adObject: AdfurikunMovie) {
        setUp(activity, options, interstitial, testMode)
        this.adObject = adObject
        initWorker()
    }

    abstract fun initWorker()

    abstract fun isPrepared(): Boolean

    open fun preload() {
        mIsLoading = true
    }

    open fun play() {
        mIsPlaying = true
    }

    private fun notify(event: Event) {
        adObject?.onWorkerEvent(this, event)
    }

    fun notifyPrepareSuccess() {
        mIsLoading = false
        notify(Event.PREPARED)
    }

    fun notifyLoadFail() {
        mIsLoading = false
        notify(Event.LOAD_FAIL)
    }

    fun notifyStart() = notify(Event.START)

    fun notifyFinish() = notify(Event.FINISH)

    fun notifyFailedPlaying() = notify(Event.FAILED_PLAYING)

    fun notifyClick() = notify(Event.CLICK)

    fun notifyClose() = notify(Event.CLOSE)

    fun resetPlaying() {
        mIsPlaying = false
        notify(Event.RESET)
    }

    fun sendPlayStart() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: play started")
    }
}
