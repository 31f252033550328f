/*
 * Rewarded callbacks: onFailedPlaying carries no error, and onPrepareSuccess comes once per
 * preload round.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Told what happens to an AdfurikunMovieReward.
 */
interface AdfurikunMovieRewardListener {
    fun onPrepareSuccess(isTest: Boolean)
    fun onPrepareFailure(error: AdfurikunMovieError?)
    fun onStartPlaying()
    fun onFinishedPlaying()
    fun onFailedPlaying()
    fun onAdClick()
    fun onAdClose()
}
