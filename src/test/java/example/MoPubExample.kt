/*
 * Drives the three mediation adapters one after another, as the com.mopub SDK host would, against
 * one settings entry for "example-app" that lists networks 6017 and 6020. For each class name it
 * builds the adapter by reflection and loads it with one object that serves as both load and
 * interaction listener. It then pumps the main looper until a callback sets done, and for the
 * reward and interstitial adapters it calls internalShow and pumps again until dismissal. Each
 * adapter is invalidated before the next one starts, and the server is stopped once all three have
 * run.
 */
package example

import android.app.Activity
import android.os.Looper
import com.mopub.common.MoPubReward
import com.mopub.mobileads.AdData
import com.mopub.mobileads.AdLifecycleListener
import com.mopub.mobileads.BaseAd
import com.mopub.mobileads.MoPubErrorCode
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.LoopbackServer
import java.time.Duration

/**
 * The com.mopub SDK's part (its stand-in in stubs/ plays the host): it creates the mediation
 * adapters by class name, passes the "appid" extra whose settings the loopback stand-in serves,
 * loads each ad and shows the full-screen ones, printing what the adapters tell it. Run it with the
 * README's second example command.
 */
@RunWith(RobolectricTestRunner::class)
class MoPubExample {
    @Test
    fun run() {
        // The path is the settings base plus the app id that every adapter receives in its "appid"
        // extra, so the adapters fetch exactly this entry.
        val server = LoopbackServer().put("/settings/example-app", "application/json", """{"networks":[
            {"key":"6017","options":{"appid":"example","ad_slot_id":"example-slot"}},
            {"key":"6020","options":{"ad_unit_id":"example-unit"}}]}""")
        AdfurikunSdk.settingsUrl = server.url("/settings/")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        for (name in listOf("AdfurikunMoPubReward", "AdfurikunMoPubInterstitial", "AdfurikunMoPubRectangle")) {
            // done is reset for each adapter and set by a load failure or a dismissal; a
            // successful load sets it only for the rectangle, which is never shown and so never
            // gets a dismissal to wait for.
            var done = false
            val listener = object : AdLifecycleListener.LoadListener, AdLifecycleListener.InteractionListener {
                override fun onAdLoaded() = println("example: $name loaded").also { done = done || name.endsWith("Rectangle") }
                override fun onAdLoadFailed(errorCode: MoPubErrorCode) = println("example: $name failed: $errorCode").also { done = true }
                override fun onAdShown() = println("example: $name shown")
                override fun onAdImpression() {}
                override fun onAdClicked() = println("example: $name clicked")
                override fun onAdDismissed() = println("example: $name dismissed").also { done = true }
                override fun onAdFailed(errorCode: MoPubErrorCode) = println("example: $name failed to show: $errorCode")
                override fun onAdComplete(reward: MoPubReward) = println("example: $name rewarded")
            }
            // getDeclaredConstructor().newInstance() needs a public no-argument constructor, and a
            // misspelt name throws ClassNotFoundException.
            val ad = Class.forName("jp.tjkapp.adfurikunsdk.moviereward.$name").getDeclaredConstructor().newInstance() as BaseAd
            ad.internalLoad(activity, listener, listener, AdData(mapOf("appid" to "example-app")))
            // Up to 100 rounds, each advancing the looper clock by 100 ms so that delayed tasks
            // come due, which allows up to 10 s of looper time; the 10 ms real sleep gives other
            // threads time to post their results.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (done) break
                Thread.sleep(10)
            }
            // internalGetAdView may return null, hence the safe call; only a real view is printed.
            ad.internalGetAdView()?.let { println("example: $name gives its view ${it.javaClass.simpleName}") }
            if (!name.endsWith("Rectangle")) {
                ad.internalShow()
                // idle() runs only tasks that are already due and does not move the clock, unlike
                // the load loop.
                for (i in 0 until 100) {
                    shadowOf(Looper.getMainLooper()).idle()
                    if (done) break
                    Thread.sleep(10)
                }
                // done is not reset after loading, so a load failure also satisfies this check.
                check(done) { "the example's $name did not show" }
            }
            ad.internalInvalidate()
        }
        server.stop()
    }
}
