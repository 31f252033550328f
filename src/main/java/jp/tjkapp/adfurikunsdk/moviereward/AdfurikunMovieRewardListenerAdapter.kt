package jp.tjkapp.adfurikunsdk.moviereward

import com.mopub.common.MoPubReward
import com.mopub.mobileads.MoPubErrorCode

/**
 * Tells the com.mopub SDK what the rewarded movie of an AdfurikunMoPubReward does: its load, its
 * showing, the reward, clicks and its closing.
 */
internal class AdfurikunMovieRewardListenerAdapter(private val adapter: AdfurikunMoPubReward) : AdfurikunMovieRewardListener {
    override fun onPrepareSuccess(isTest: Boolean) {
        adapter.loadListener?.onAdLoaded()
    }

    override fun onPrepareFailure(error: AdfurikunMovieError?) {
        adapter.loadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
    }

    override fun onStartPlaying() {
        adapter.interactionListener?.onAdShown()
        adapter.interactionListener?.onAdImpression()
    }

    override fun onFinishedPlaying() {
        adapter.interactionListener?.onAdComplete(MoPubReward(true))
    }

    override fun onFailedPlaying() {
        adapter.interactionListener?.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR)
    }

    override fun onAdClick() {
        adapter.interactionListener?.onAdClicked()
    }

    override fun onAdClose() {
        adapter.interactionListener?.onAdDismissed()
    }
}
