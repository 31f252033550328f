/*
 * Loads one rewarded movie for "example-app" from a single-network settings entry and plays it
 * through to its close. The listener only prints, except onAdClose, which sets closed. The loop
 * pumps the main looper, calls play whenever isPrepared is true and stops once closed is set. The
 * server is stopped before the final check, so it is released even when the ad never closed.
 */
package example

import android.app.Activity
import android.os.Looper
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.LoopbackServer

/**
 * The library's example: an app's activity under Robolectric loads a rewarded movie whose
 * mediation settings come from the loopback stand-in, plays it once prepared and prints what its
 * listener is told. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class RewardExample {
    @Test
    fun run() {
        val server = LoopbackServer().put("/settings/example-app", "application/json",
            """{"networks":[{"key":"6017","options":{"appid":"example","ad_slot_id":"example-slot"}}]}""")
        AdfurikunSdk.settingsUrl = server.url("/settings/")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Written only by onAdClose, which runs on the main looper inside idle(), so the loop
        // reads it on the same thread.
        var closed = false
        val reward = AdfurikunMovieReward("example-app", activity)
        reward.setAdfurikunMovieRewardListener(object : AdfurikunMovieRewardListener {
            override fun onPrepareSuccess(isTest: Boolean) = println("example: prepared (test mode: $isTest)")
            override fun onPrepareFailure(error: AdfurikunMovieError?) = println("example: failed to load: ${error?.errorType}")
            override fun onStartPlaying() = println("example: started")
            override fun onFinishedPlaying() = println("example: finished, reward earned")
            override fun onFailedPlaying() = println("example: failed to play")
            override fun onAdClick() = println("example: clicked")
            override fun onAdClose() {
                println("example: closed")
                closed = true
            }
        })
        reward.load()
        // 500 rounds with a 10 ms sleep give roughly 5 s of real time for the settings to arrive.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (closed) break
            // play is tried on every round in which isPrepared is true; the closed check comes
            // first, so an ad that prepares again after closing is not played a second time.
            if (reward.isPrepared) reward.play()
            Thread.sleep(10)
        }
        // The server is stopped before check so that a timeout does not leave it running.
        server.stop()
        check(closed) { "the example ad did not play" }
    }
}
