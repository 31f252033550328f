package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Told how the load of a rectangle ad ended: with the info of the network that loaded, or with the error.
 */
interface AdfurikunRectangleLoadListener {
    fun onRectangleLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appId: String?)

    fun onRectangleLoadError(error: AdfurikunMovieError?, appId: String?)
}
