/*
 * Exercises the adapter classes that the com.mopub SDK creates by name, and the FiveAdNative
 * wrapper. One settings entry for "mopub-app" lists four networks and serves every adapter. Each
 * BaseAd adapter is loaded with the "appid" extra; the full-screen ones are then shown until
 * dismissed, and the view ones must return a view. The native adapter is checked by the title of
 * the ad it loads. Callbacks land in events as strings, and loads with a missing or blank app id
 * must fail at once, before any settings fetch, which is why the second test sets no settings URL.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import com.elvovia.ad.FiveAd
import com.elvovia.ad.FiveAdConfig
import com.elvovia.ad.FiveAdState
import com.mopub.common.MoPubReward
import com.mopub.mobileads.AdData
import com.mopub.mobileads.AdLifecycleListener
import com.mopub.mobileads.BaseAd
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.nativeads.BaseNativeAd
import com.mopub.nativeads.CustomEventNative
import com.mopub.nativeads.NativeErrorCode
import com.mopub.nativeads.StaticNativeAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.LoopbackServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoPubAdapterTest {
    /**
     * The settings are registered when the server is built, and tearDown stops it after each test.
     */
    private val server = LoopbackServer().put("/settings/mopub-app", "application/json", """{"networks":[
        {"key":"6017","options":{"appid":"pangle","ad_slot_id":"slot"}},
        {"key":"6002","options":{"app_id":"adcolony","zone_id":"zone"}},
        {"key":"6019","options":{"ad_unit_id":"admob"}},
        {"key":"6020","options":{"ad_unit_id":"mopub"}}]}""")
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    /**
     * Load failures and show failures are both recorded as "failed <code>", so a test tells them
     * apart by their position in the sequence.
     */
    private val loadListener = object : AdLifecycleListener.LoadListener {
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdLoadFailed(errorCode: MoPubErrorCode) { events += "failed $errorCode" }
    }
    private val interactionListener = object : AdLifecycleListener.InteractionListener {
        override fun onAdShown() { events += "shown" }
        override fun onAdImpression() {}
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onAdFailed(errorCode: MoPubErrorCode) { events += "failed $errorCode" }
        override fun onAdComplete(reward: MoPubReward) { events += "rewarded" }
    }
    private val nativeListener = object : CustomEventNative.CustomEventNativeListener {
        // The cast throws ClassCastException if some other BaseNativeAd arrives, which fails the
        // test.
        override fun onNativeAdLoaded(nativeAd: BaseNativeAd) { events += "loaded ${(nativeAd as StaticNativeAd).title}" }
        override fun onNativeAdFailed(errorCode: NativeErrorCode) { events += "failed $errorCode" }
    }

    @After
    fun tearDown() = server.stop()

    private fun await(condition: () -> Boolean) {
        repeat(500) {
            // Each round advances the looper clock by 100 ms, so delayed tasks come due; 500
            // rounds allow up to 50 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out with events $events")
    }

    /** What the com.mopub SDK does: it creates the adapter by its class name. */
    private fun adapter(name: String) = Class.forName("jp.tjkapp.adfurikunsdk.moviereward.$name").getDeclaredConstructor().newInstance()

    @Test
    fun eachAdapterLoadsThroughTheMediationCoreAndTheFullScreenOnesShowAndDismiss() {
        AdfurikunSdk.settingsUrl = server.url("/settings/")
        val extras = AdData(mapOf("appid" to "mopub-app"))
        // All four adapters share the one extras map; only its "appid" is read from it.
        for (name in listOf("AdfurikunMoPubReward", "AdfurikunMoPubInterstitial", "AdfurikunMoPubBanner", "AdfurikunMoPubRectangle")) {
            events.clear()
            val ad = adapter(name) as BaseAd
            ad.internalLoad(activity, loadListener, interactionListener, extras)
            await { events.isNotEmpty() }
            // The adapter name is the assertion message, so a failure shows which adapter broke.
            assertEquals(name, listOf("loaded"), events)
            if (name.endsWith("Reward") || name.endsWith("Interstitial")) {
                ad.internalShow()
                await { "dismissed" in events }
                // takeWhile plus "dismissed" cuts off anything that comes after the first
                // dismissal; the reward adapter must put "rewarded" between shown and dismissed.
                assertEquals(name, if (name.endsWith("Reward")) listOf("loaded", "shown", "rewarded", "dismissed")
                    else listOf("loaded", "shown", "dismissed"), events.takeWhile { it != "dismissed" } + "dismissed")
            } else {
                // Banner and rectangle are never shown; the only requirement is that they return a
                // non-null view.
                assertNotNull(name, ad.internalGetAdView())
            }
            ad.internalInvalidate()
        }

        events.clear()
        val native = adapter("AdfurikunMoPubNativeAd") as CustomEventNative
        // The local extras are empty and the server extras carry the app id; the expected title
        // ends with "admob", the unit id of the 6019 entry.
        native.internalLoadNativeAd(activity, nativeListener, mapOf(), mapOf("appid" to "mopub-app"))
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded Headline of admob"), events)
    }

    @Test
    fun aMissingOrBlankAppIdFailsTheLoadWithTheConfigurationError() {
        // Three cases: no extras, a whitespace-only appid and a map without the "appid" key.
        for (extras in listOf(mapOf(), mapOf("appid" to " "), mapOf("other" to "x"))) {
            for (name in listOf("AdfurikunMoPubReward", "AdfurikunMoPubInterstitial", "AdfurikunMoPubBanner", "AdfurikunMoPubRectangle")) {
                events.clear()
                (adapter(name) as BaseAd).internalLoad(activity, loadListener, interactionListener, AdData(extras))
                // This is asserted right after internalLoad with no await, so the configuration
                // error has to be reported synchronously.
                assertEquals("$name $extras", listOf("failed ${MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR}"), events)
            }
            // The native adapter must report its own configuration error code for the same three
            // cases.
            events.clear()
            (adapter("AdfurikunMoPubNativeAd") as CustomEventNative).internalLoadNativeAd(activity, nativeListener, mapOf(), extras)
            assertEquals(listOf("failed ${NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR}"), events)
        }
    }

    @Test
    fun fiveAdNativeReadsALoadedAdAndFallsBackForNone() {
        // FiveAd is initialised with an app id before the library's native ad is created and
        // loaded.
        FiveAd.initialize(activity, FiveAdConfig("five-app"))
        // The load listener comes from a fresh LightAdWorker_6018.
        val loaded = com.elvovia.ad.FiveAdNative(activity, "slot7", LightAdWorker_6018().getFiveAdListener())
        loaded.load()
        shadowOf(Looper.getMainLooper()).idle()
        // The wrapper is given the library's loaded ad; the title and advertiser name it returns
        // both end with the slot id.
        val ad = FiveAdNative(loaded)
        assertEquals("Ad of slot7", ad.getAdTitle())
        assertEquals("Advertiser of slot7", ad.getAdvertiserName())
        assertEquals(320, ad.getContentViewLogicalWidth())
        assertEquals(180, ad.getContentViewLogicalHeight())
        assertEquals(FiveAdState.LOADED, ad.getState())
        assertEquals(com.elvovia.ad.CreativeType.MOVIE, ad.getCreativeType())
        ad.setFiveAdTag("tag")
        assertEquals("tag", ad.getFiveAdTag())
        ad.enableSound(false)
        assertEquals(false, ad.isSoundEnabled())
        // The icon arrives through a callback, so the looper is idled before its 16-pixel width is
        // checked.
        var icon: Bitmap? = null
        ad.loadIconImageAsync(object : FiveAdNative.LoadImageListener {
            override fun onImageLoad(image: Bitmap?) { icon = image }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(16, icon?.width)

        // Wrapping null yields defaults instead of throwing: an empty title, a width of 0,
        // NOT_LOADED for both state and creative type, and sound off.
        val none = FiveAdNative(null)
        assertEquals("", none.getAdTitle())
        assertEquals(0, none.getContentViewLogicalWidth())
        assertEquals(FiveAdState.NOT_LOADED, none.getState())
        assertEquals(com.elvovia.ad.CreativeType.NOT_LOADED, none.getCreativeType())
        assertEquals(false, none.isSoundEnabled())
    }
}
