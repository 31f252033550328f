package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Told what the shown banner ad does: its impression (PlayStart), the end of its movie, a failure to
 * show, and clicks.
 */
interface AdfurikunBannerVideoListener {
    fun onBannerViewPlayStart(adInfo: AdfurikunBannerAdInfo?)

    fun onBannerViewPlayFinish(adInfo: AdfurikunBannerAdInfo?, isVideoAd: Boolean)

    fun onBannerViewPlayFail(adInfo: AdfurikunBannerAdInfo?, error: AdfurikunMovieError?)

    fun onBannerViewClicked(adInfo: AdfurikunBannerAdInfo?)
}
