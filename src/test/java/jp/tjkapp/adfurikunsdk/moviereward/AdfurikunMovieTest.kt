/*
 * Checks the rewarded and interstitial facades end to end. Each test serves a settings document
 * for its own app id, builds the ad on a Robolectric activity and records every listener callback
 * as a string in events, so that whole callback sequences can be compared. Ids added to NoFill.ids
 * make the matching unit fail, which drives the fallback and failure cases. await pumps the main
 * looper while the settings fetch runs on another thread, and tearDown stops the server and
 * empties NoFill.ids so that no state carries into the next test.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper
import com.mopub.mobileads.MoPubErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.NoFill
import stubs.server.LoopbackServer

@RunWith(RobolectricTestRunner::class)
class AdfurikunMovieTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server, activity and
     * events list.
     */
    private val server = LoopbackServer()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Both listeners append to this one list and share the names "start", "finish" and "click";
     * only the prepared and failure entries differ between them.
     */
    private val events = mutableListOf<String>()

    private val rewardListener = object : AdfurikunMovieRewardListener {
        override fun onPrepareSuccess(isTest: Boolean) { events += "prepared" }
        override fun onPrepareFailure(error: AdfurikunMovieError?) { events += "failed:${error?.errorType}" }
        override fun onStartPlaying() { events += "start" }
        override fun onFinishedPlaying() { events += "finish" }
        override fun onFailedPlaying() { events += "failedPlaying" }
        override fun onAdClick() { events += "click" }
        override fun onAdClose() { events += "close" }
    }

    private val interListener = object : AdfurikunInterListener {
        // The interstitial records isTest, which lets a test assert test mode network by network.
        override fun onInterPreparedSuccess(isTest: Boolean) { events += "prepared:$isTest" }
        override fun onInterPrepareError(error: AdfurikunMovieError?) { events += "failed:${error?.errorType}" }
        override fun adfurikunInterShowStart() { events += "start" }
        override fun adfurikunInterShowStartError(error: AdfurikunMovieError?) { events += "startError" }
        override fun onInterClicked() { events += "click" }
        override fun adfurikunInterShowFinish() { events += "finish" }
    }

    @Before
    fun setUp() {
        // Every ad in a test fetches this base followed by its app id, so serve() must use the
        // same app id as the ad.
        AdfurikunSdk.settingsUrl = server.url("/settings/")
    }

    @After
    fun tearDown() {
        server.stop()
        // NoFill.ids is reached statically and outlives this instance, so it must be emptied here.
        NoFill.ids.clear()
    }

    private fun serve(appId: String, networks: String, testMode: Boolean = false) {
        // networks is spliced raw between the brackets, so callers pass comma-separated objects;
        // serve("app1", "{…}") serves {"test_mode":false,"networks":[{…}]} at /settings/app1.
        server.put("/settings/$appId", "application/json", """{"test_mode":$testMode,"networks":[$networks]}""")
    }

    /** Runs the main looper until the condition holds (the settings arrive from a real thread). */
    private fun await(condition: () -> Boolean) {
        // 500 rounds of idle() plus a 10 ms sleep give about 5 s of real time; idle() runs due
        // tasks without moving the clock.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        // Putting events in the message shows how far the ad got when the wait ran out.
        throw AssertionError("timed out with events $events")
    }

    private fun loadAndPlay(ad: AdfurikunMovie) {
        ad.load()
        // The first wait ends on any callback, a failure included; the second then times out with
        // that failure in its message instead of calling play on an ad that is not ready.
        await { events.isNotEmpty() }
        await { ad.isPrepared }
        ad.play()
        // Runs the callbacks that play posted, so that start, finish and close are recorded before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rewardedMovieLoadsThroughTheServedNetworkAndPlaysToClose() {
        serve("app1", """{"key":"6017","options":{"appid":"pangle-app","ad_slot_id":"slot1"}}""")
        val reward = AdfurikunMovieReward("app1", activity)
        reward.setAdfurikunMovieRewardListener(rewardListener)
        loadAndPlay(reward)
        // The trailing "prepared" shows the facade prepares again after close, and the single
        // request shows that this second prepare does not fetch the settings again.
        assertEquals(listOf("prepared", "start", "finish", "close", "prepared"), events)
        assertTrue(reward.isPrepared)
        assertEquals("/settings/app1", server.requests.single().uri)
    }

    @Test
    fun nextNetworkIsUsedWhenTheFirstFailsToLoad() {
        // The first network's unit is marked as unfilled, so 6020 loads instead; the listener sees
        // no failure for 6019, only the final success.
        NoFill.ids += "admob-empty"
        serve("app2", """{"key":"6019","options":{"ad_unit_id":"admob-empty"}},
            {"key":"6020","options":{"ad_unit_id":"mopub-unit2"}}""")
        val reward = AdfurikunMovieReward("app2", activity)
        reward.setAdfurikunMovieRewardListener(rewardListener)
        loadAndPlay(reward)
        assertEquals(listOf("prepared", "start", "finish", "close", "prepared"), events)
    }

    @Test
    fun failuresAreReportedWhenNoWorkerCanLoad() {
        // without its app id, 6017 does not load the slot that would fill
        serve("app3", """{"key":"6017","options":{"ad_slot_id":"slot3"}}""")
        // With only this entry, which lacks its appid, the load ends in a single NO_AD.
        val blank = AdfurikunMovieReward("app3", activity)
        blank.setAdfurikunMovieRewardListener(rewardListener)
        blank.load()
        await { events.isNotEmpty() }
        assertEquals(listOf("failed:NO_AD"), events)

        // a rewarded load that fails ends the loading, so the failure is told
        events.clear()
        NoFill.ids += "admob-none"
        serve("app4", """{"key":"6019","options":{"ad_unit_id":"admob-none"}}""")
        val none = AdfurikunMovieReward("app4", activity)
        none.setAdfurikunMovieRewardListener(rewardListener)
        none.load()
        await { events.isNotEmpty() }
        // Calling play after a failed load gives failedPlaying instead of doing nothing.
        none.play()
        assertEquals(listOf("failed:NO_AD", "failedPlaying"), events)

        events.clear()
        // Both loads are in flight at once, hence the wait for two events; an app id with no
        // settings entry gives INVALID_APP_ID and the blank one gives NO_NETWORK.
        AdfurikunMovieReward("unknown-app", activity).apply { setAdfurikunMovieRewardListener(rewardListener) }.load()
        AdfurikunMovieReward("", activity).apply { setAdfurikunMovieRewardListener(rewardListener) }.load()
        await { events.size == 2 }
        assertEquals(listOf("failed:INVALID_APP_ID", "failed:NO_NETWORK"), events)

        // settings that arrive after onDestroy are dropped
        events.clear()
        serve("app1", """{"key":"6017","options":{"appid":"pangle-app","ad_slot_id":"slot1"}}""")
        val destroyed = AdfurikunMovieReward("app1", activity)
        destroyed.setAdfurikunMovieRewardListener(rewardListener)
        destroyed.load()
        destroyed.onDestroy()
        // Sleeps while the main looper has nothing queued, for up to about 5 s, so the settings
        // response can be posted; the idle() after it runs whatever was posted.
        repeat(500) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun interstitialShowsThroughEachOfTheThreeWorkersSkippingUnknownKeys() {
        // Each key gets its own app id, "inter" plus the key, and a leading entry with key 9999
        // that the facade has to skip.
        val options = mapOf(
            "6017" to """{"appid":"pangle-app","ad_slot_id":"slot-inter"}""",
            "6019" to """{"ad_unit_id":"admob-inter"}""",
            "6020" to """{"ad_unit_id":"mopub-inter"}"""
        )
        for ((key, option) in options) {
            events.clear()
            // Test mode is served as true for every key, yet isTest comes back true only for 6019.
            serve("inter$key", """{"key":"9999","options":{}},{"key":"$key","options":$option}""", testMode = true)
            val inter = AdfurikunInter("inter$key", activity)
            inter.setAdfurikunInterListener(interListener)
            loadAndPlay(inter)
            // only AdMob offers a test mode
            assertEquals("$key: $events", listOf("prepared:${key == "6019"}", "start", "finish", "prepared:${key == "6019"}"), events)
        }
    }

    @Test
    fun playFromThePreparedCallbackGoesToTheFirstPreparedNetworkInTheSettingsOrder() {
        serve("app5", """{"key":"6019","options":{"ad_unit_id":"admob5"}},
            {"key":"6020","options":{"ad_unit_id":"mopub5"}},{"key":"6017","options":{"appid":"p","ad_slot_id":"s5"}}""")
        val reward = AdfurikunMovieReward("app5", activity)
        // Delegating with by forwards every callback except onPrepareSuccess, which records the
        // event and calls play from inside the first prepared callback, the one that brings events
        // to size 1.
        reward.setAdfurikunMovieRewardListener(object : AdfurikunMovieRewardListener by rewardListener {
            override fun onPrepareSuccess(isTest: Boolean) {
                rewardListener.onPrepareSuccess(isTest)
                if (events.size == 1) reward.play()
            }
        })
        reward.load()
        await { events.contains("close") }
        assertEquals(listOf("prepared", "start", "finish", "close"), events.take(4))
        // The network that actually showed is read from Robolectric's ShadowLog under the
        // "adfurikun" tag, keeping only open, start and show messages; exactly one message is
        // expected, from 6019, the first entry in the settings.
        val shown = ShadowLog.getLogsForTag("adfurikun").map { it.msg }.filter { it.endsWith("Opened") || it.endsWith("Started") || it.endsWith("onAdShow") }
        assertEquals(listOf("AdMob(6019): RewardedAdCallback.onRewardedAdOpened"), shown)
    }

    @Test
    fun playAfterANetworksPlaybackErrorShowsTheNextNetwork() {
        serve("app6", """{"key":"6020","options":{"ad_unit_id":"mopub6"}},{"key":"6017","options":{"appid":"p","ad_slot_id":"s6"}}""")
        val reward = AdfurikunMovieReward("app6", activity)
        reward.setAdfurikunMovieRewardListener(rewardListener)
        reward.load()
        await { events.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        // The 6020 unit is marked only after it has loaded; the first play then gives
        // failedPlaying and the second shows through 6017, as the sequence below records.
        NoFill.ids += "mopub6"
        reward.play()
        shadowOf(Looper.getMainLooper()).idle()
        reward.play()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("prepared", "failedPlaying", "start", "finish", "close"), events.take(5))
        // the playback error is no load failure; the next load of the unit fails and sends its code
        val loadFailures = ShadowLog.getLogsForTag("adfurikun").map { it.msg }.filter { it.startsWith("6020: load failed") }
        // Exactly one 6020 load failure is logged, carrying NETWORK_NO_FILL's intCode and a null
        // message.
        assertEquals(listOf("6020: load failed errorCode=${MoPubErrorCode.NETWORK_NO_FILL.intCode} errorMessage=null"), loadFailures)
    }

    @Test
    fun interstitialWith6020LackingItsAdUnitIdFails() {
        // 6020 with empty options has no ad_unit_id, so the interstitial ends in NO_AD.
        serve("inter6", """{"key":"6020","options":{}}""")
        val inter = AdfurikunInter("inter6", activity)
        inter.setAdfurikunInterListener(interListener)
        inter.load()
        await { events.isNotEmpty() }
        assertEquals(listOf("failed:NO_AD"), events)
    }
}
