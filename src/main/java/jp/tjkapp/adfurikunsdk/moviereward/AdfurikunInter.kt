/*
 * Interstitial ad object: AdfurikunMovie creates its workers with interstitial set, and this class
 * turns their events into AdfurikunInterListener calls.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * An interstitial movie of the app appId: load, then play once prepared. Closing it finishes it.
 */
class AdfurikunInter(appId: String?, activity: Activity?) : AdfurikunMovie(appId, activity, true) {
    private var listener: AdfurikunInterListener? = null

    fun setAdfurikunInterListener(listener: AdfurikunInterListener?) {
        this.listener = listener
    }

    override fun dispatch(event: AdNetworkWorker.Event, isTest: Boolean) {
        val l = listener ?: return
        when (event) {
            AdNetworkWorker.Event.PREPARED -> l.onInterPreparedSuccess(isTest)
            AdNetworkWorker.Event.START -> l.adfurikunInterShowStart()
            // Each failure gets a new PLAYER_ITEM_PLAY_FAILURE error (code 5), and a play with no
            // prepared worker also lands here.
            AdNetworkWorker.Event.FAILED_PLAYING ->
                l.adfurikunInterShowStartError(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
            AdNetworkWorker.Event.CLICK -> l.onInterClicked()
            // FINISH falls to the else branch, so the close is what reports the end of the show.
            AdNetworkWorker.Event.CLOSE -> l.adfurikunInterShowFinish()
            else -> {}
        }
    }

    override fun notifyPrepareFailure(error: AdfurikunMovieError) {
        listener?.onInterPrepareError(error)
    }
}
