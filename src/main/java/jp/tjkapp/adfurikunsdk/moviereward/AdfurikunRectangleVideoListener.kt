package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Told what the shown rectangle ad does: its impression (PlayStart), the end of its movie, a failure to
 * show, and clicks.
 */
interface AdfurikunRectangleVideoListener {
    fun onRectangleViewPlayStart(adInfo: AdfurikunRectangleAdInfo?)

    fun onRectangleViewPlayFinish(adInfo: AdfurikunRectangleAdInfo?, isVideoAd: Boolean)

    fun onRectangleViewPlayFail(adInfo: AdfurikunRectangleAdInfo?, error: AdfurikunMovieError?)

    fun onRectangleViewClicked(adInfo: AdfurikunRectangleAdInfo?)
}
