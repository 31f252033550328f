/*
 * Each playback event maps to a call on the adapter's interaction listener and is dropped when
 * there is no listener, and playback finishing reports nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.mobileads.MoPubErrorCode

/**
 * Tells the com.mopub SDK what the rectangle of an AdfurikunMoPubRectangle does once shown.
 */
internal class RectangleVideoListener(private val adapter: AdfurikunMoPubRectangle) : AdfurikunRectangleVideoListener {
    override fun onRectangleViewPlayStart(adInfo: AdfurikunRectangleAdInfo?) {
        // Play start counts as both shown and an impression.
        adapter.interactionListener?.onAdShown()
        adapter.interactionListener?.onAdImpression()
    }

    override fun onRectangleViewPlayFinish(adInfo: AdfurikunRectangleAdInfo?, isVideoAd: Boolean) {}

    override fun onRectangleViewPlayFail(adInfo: AdfurikunRectangleAdInfo?, error: AdfurikunMovieError?) {
        // Every playback failure becomes VIDEO_PLAYBACK_ERROR, whatever error is passed in.
        adapter.interactionListener?.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR)
    }

    override fun onRectangleViewClicked(adInfo: AdfurikunRectangleAdInfo?) {
        adapter.interactionListener?.onAdClicked()
    }
}
