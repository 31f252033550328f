/*
 * Rewarded ad object: AdfurikunMovie creates its workers with interstitial off, and this class
 * passes their events, one for one, to AdfurikunMovieRewardListener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * A rewarded movie of the app appId: load, then play once prepared.
 */
class AdfurikunMovieReward(appId: String?, activity: Activity?) : AdfurikunMovie(appId, activity, false) {
    private var listener: AdfurikunMovieRewardListener? = null

    fun setAdfurikunMovieRewardListener(listener: AdfurikunMovieRewardListener?) {
        this.listener = listener
    }

    override fun dispatch(event: AdNetworkWorker.Event, isTest: Boolean) {
        // Without a listener the event is dropped, and LOAD_FAIL and RESET never arrive here
        // because AdfurikunMovie handles them itself.
        val l = listener ?: return
        when (event) {
            AdNetworkWorker.Event.PREPARED -> l.onPrepareSuccess(isTest)
            AdNetworkWorker.Event.START -> l.onStartPlaying()
            AdNetworkWorker.Event.FINISH -> l.onFinishedPlaying()
            AdNetworkWorker.Event.FAILED_PLAYING -> l.onFailedPlaying()
            AdNetworkWorker.Event.CLICK -> l.onAdClick()
            AdNetworkWorker.Event.CLOSE -> l.onAdClose()
            else -> {}
        }
    }

    override fun notifyPrepareFailure(error: AdfurikunMovieError) {
        // Gets INVALID_APP_ID, NO_NETWORK or NO_AD from AdfurikunMovie's load.
        listener?.onPrepareFailure(error)
    }
}
