/*
 * Interstitial callbacks: onInterPreparedSuccess comes once per preload round, and isTest is the
 * prepared worker's test mode.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Told what happens to an AdfurikunInter.
 */
interface AdfurikunInterListener {
    fun onInterPreparedSuccess(isTest: Boolean)
    fun onInterPrepareError(error: AdfurikunMovieError?)
    fun adfurikunInterShowStart()
    fun adfurikunInterShowStartError(error: AdfurikunMovieError?)
    fun onInterClicked()
    fun adfurikunInterShowFinish()
}
