package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Told how the load of a native ad ended: with the info of the network that loaded, or with the error.
 */
interface AdfurikunNativeAdLoadListener {
    fun onNativeAdLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?)

    fun onNativeAdLoadError(error: AdfurikunMovieError?, appId: String?)
}
