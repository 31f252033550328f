package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Told what the shown native ad does: its impression (PlayStart), the end of its movie, a failure to
 * show, and clicks.
 */
interface AdfurikunNativeAdVideoListener {
    fun onNativeAdViewPlayStart(adInfo: AdfurikunNativeAdInfo?)

    fun onNativeAdViewPlayFinish(adInfo: AdfurikunNativeAdInfo?, isVideoAd: Boolean)

    fun onNativeAdViewPlayFail(adInfo: AdfurikunNativeAdInfo?, error: AdfurikunMovieError?)

    fun onNativeAdViewClicked(adInfo: AdfurikunNativeAdInfo?)
}
