package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Told how the load of a banner ad ended: with the info of the network that loaded, or with the error.
 */
interface AdfurikunBannerLoadListener {
    fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?)

    fun onBannerLoadError(error: AdfurikunMovieError?, appId: String?)
}
