/*
 * Tests the view-based facades (banner, rectangle and native) against settings served for each app
 * id. A typical pass serves the networks, builds the facade at a given size, sets its load and
 * video listeners and loads, waiting only for the first load event. It then calls play, puts the
 * facade's view into a fresh content root and advances the looper clock so that the impression can
 * be reported, and finally clicks the view and compares the recorded events, each tagged with its
 * network key. Ids added to NoFill.ids drive the fallback and no-fill cases, and tearDown empties
 * them and stops the server.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.mopub.mobileads.MoPubView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.NoFill
import stubs.server.LoopbackServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewAdTest {
    private val server = LoopbackServer()
    /**
     * visible() shows the activity's window, so views added in show() sit in a window that is on
     * screen.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // Each facade fetches this base followed by its app id.
        AdfurikunSdk.settingsUrl = server.url("/settings/")
    }

    @After
    fun tearDown() {
        server.stop()
        NoFill.ids.clear()
    }

    private fun serve(appId: String, networks: String) {
        // Test mode is always served as false here, unlike in the movie tests.
        server.put("/settings/$appId", "application/json", """{"test_mode":false,"networks":[$networks]}""")
    }

    private fun await(condition: () -> Boolean) {
        repeat(500) {
            // Advancing the clock by 100 ms per round lets delayed checks run; 500 rounds allow up
            // to 50 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out with events $events")
    }

    /** Puts the ad's view on screen and lets the viewable checker look at it. */
    private fun show(view: View?) {
        // A new root replaces the whole content view each time, so only the latest ad's view is on
        // screen; it is laid out at 300×250 whatever size the facade was built with.
        val root = FrameLayout(activity)
        activity.setContentView(root)
        root.addView(view, FrameLayout.LayoutParams(300, 250))
        // One second of looper time lets checks posted with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Shared by every banner; an impression is recorded from play start, with the network key.
     */
    private val bannerVideo = object : AdfurikunBannerVideoListener {
        override fun onBannerViewPlayStart(adInfo: AdfurikunBannerAdInfo?) { events += "impression ${adInfo?.adNetworkKey}" }
        override fun onBannerViewPlayFinish(adInfo: AdfurikunBannerAdInfo?, isVideoAd: Boolean) { events += "finish" }
        override fun onBannerViewPlayFail(adInfo: AdfurikunBannerAdInfo?, error: AdfurikunMovieError?) { events += "fail" }
        override fun onBannerViewClicked(adInfo: AdfurikunBannerAdInfo?) { events += "click ${adInfo?.adNetworkKey}" }
    }

    /**
     * Every banner is built at 320×50 with the same load and video listeners.
     */
    private fun newBanner(appId: String) = AdfurikunBanner(activity, appId, 320, 50).apply {
        setAdfurikunBannerLoadListener(object : AdfurikunBannerLoadListener {
            override fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?) { events += "loaded ${adInfo?.adNetworkKey}" }
            override fun onBannerLoadError(error: AdfurikunMovieError?, appId: String?) { events += "error ${error?.errorType}" }
        })
        setAdfurikunBannerVideoListener(bannerVideo)
    }

    /**
     * Waits only for the first load event, success or error.
     */
    private fun loadBanner(appId: String): AdfurikunBanner = newBanner(appId).apply {
        load()
        await { events.isNotEmpty() }
    }

    @Test
    fun bannerLoadsThroughEachNetworkAndReportsItsImpressionOnceShown() {
        // Each network takes its own option names.
        val options = mapOf(
            "6002" to """{"app_id":"ac-app","zone_id":"zone1"}""",
            "6006" to """{"application_id":"vungle-app","placement_reference_id":"place1"}""",
            "6009" to """{"api_key":"nend-key","adspot_id":"123"}"""
        )
        for ((key, option) in options) {
            events.clear()
            serve("banner$key", """{"key":"$key","options":$option}""")
            val banner = loadBanner("banner$key")
            assertEquals(listOf("loaded $key"), events)
            // play comes before the view is on screen; the impression appears only after show()
            // and a further 2 s of looper time, and before the click.
            banner.play()
            show(banner.bannerView)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // A click on the banner view itself must reach onBannerViewClicked.
            banner.bannerView!!.performClick()
            assertEquals(listOf("loaded $key", "impression $key", "click $key"), events)
            // remove() between iterations keeps the earlier banner from adding events to the next
            // one's list.
            banner.remove()
        }

        // a network that does not fill gives way to the next; none filling is an error
        events.clear()
        // zone2 is left unfilled, so 6009 loads and no error for 6002 reaches the listener.
        NoFill.ids += "zone2"
        serve("banner2", """{"key":"6002","options":{"app_id":"ac-app","zone_id":"zone2"}},
            {"key":"6009","options":{"api_key":"nend-key2","adspot_id":"7"}}""")
        loadBanner("banner2")
        assertEquals(listOf("loaded 6009"), events)
        events.clear()
        // When the only network does not fill, the load ends with NO_AD.
        NoFill.ids += "nend-key3"
        serve("banner3", """{"key":"6009","options":{"api_key":"nend-key3","adspot_id":"7"}}""")
        loadBanner("banner3")
        assertEquals(listOf("error NO_AD"), events)
    }

    private fun loadRectangle(appId: String): AdfurikunRectangle {
        // Every rectangle is built at 300×250.
        val rectangle = AdfurikunRectangle(activity, appId, 300, 250)
        rectangle.setAdfurikunRectangleLoadListener(object : AdfurikunRectangleLoadListener {
            override fun onRectangleLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appId: String?) { events += "loaded ${adInfo?.adNetworkKey}" }
            override fun onRectangleLoadError(error: AdfurikunMovieError?, appId: String?) { events += "error ${error?.errorType}" }
        })
        rectangle.setAdfurikunRectangleVideoListener(object : AdfurikunRectangleVideoListener {
            override fun onRectangleViewPlayStart(adInfo: AdfurikunRectangleAdInfo?) { events += "impression ${adInfo?.adNetworkKey}" }
            override fun onRectangleViewPlayFinish(adInfo: AdfurikunRectangleAdInfo?, isVideoAd: Boolean) { events += "finish" }
            override fun onRectangleViewPlayFail(adInfo: AdfurikunRectangleAdInfo?, error: AdfurikunMovieError?) { events += "fail" }
            override fun onRectangleViewClicked(adInfo: AdfurikunRectangleAdInfo?) { events += "click" }
        })
        rectangle.load()
        await { events.isNotEmpty() }
        return rectangle
    }

    @Test
    fun rectangleLoadsThroughRectangleWorker6020AndTheRectangleModeOfLightAdWorker6019() {
        serve("rect6020", """{"key":"6020","options":{"ad_unit_id":"mopub-rect"}}""")
        val mopub = loadRectangle("rect6020")
        assertEquals(listOf("loaded 6020"), events)
        // 6020 hands back a MoPubView, and 6019 a PublisherAdView that carries the served unit id.
        assertTrue(mopub.getRectangleView() is MoPubView)

        events.clear()
        serve("rect6019", """{"key":"6019","options":{"ad_unit_id":"admob-rect"}}""")
        val admob = loadRectangle("rect6019")
        assertEquals(listOf("loaded 6019"), events)
        assertEquals("admob-rect", (admob.getRectangleView() as PublisherAdView).adUnitId)

        // the native worker's info is handed on as a rectangle's
        events.clear()
        // "worker":"NativeAdWorker" picks the native worker, and the rectangle listener still gets
        // "loaded 6019".
        serve("rectNative6019", """{"key":"6019","worker":"NativeAdWorker","options":{"ad_unit_id":"admob-rect2"}}""")
        loadRectangle("rectNative6019")
        assertEquals(listOf("loaded 6019"), events)
    }

    @Test
    fun rectangleOfTheLightWorkersReportsOneImpressionWhenShown() {
        for (key in listOf("6020", "6019")) {
            events.clear()
            // "worker":"LightAdWorker" picks the light worker; play runs both before and after
            // show(), and only one impression may result.
            serve("rectLight$key", """{"key":"$key","worker":"LightAdWorker","options":{"ad_unit_id":"light-$key"}}""")
            val rectangle = loadRectangle("rectLight$key")
            rectangle.play()
            show(rectangle.getRectangleView())
            rectangle.play()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(listOf("loaded $key", "impression $key"), events)
            rectangle.remove()
        }
    }

    @Test
    fun viewAdLoadEndsOnceAndOnlyForTheLatestLoad() {
        // 6002 without its zone never reports; 6018 without its slot fails in preload
        serve("blank6002", """{"key":"6002","options":{"app_id":"ac-app","zone_id":""}}""")
        loadBanner("blank6002")
        // READY_CHECK_LIMIT is read as seconds; advancing the looper by that much lets the facade
        // give up on the silent 6002 and report NO_AD exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AdfurikunViewAd.READY_CHECK_LIMIT.toLong()))
        assertEquals(listOf("error NO_AD"), events)
        // loadNative clears events first, so the list holds only the native error.
        loadNative("blank6018", """{"key":"6018","options":{"app_id":"five-app","slot_id":""}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("error PLAYER_ITEM_LOAD_FAILURE"), events)

        // an answer that comes after remove() is dropped
        events.clear()
        serve("removed", """{"key":"6002","options":{"app_id":"ac-app","zone_id":"zone1"}}""")
        val banner = newBanner("removed")
        banner.load()
        banner.remove()
        // Sleeps while the looper has nothing queued, for up to about 5 s, so the late settings
        // can be posted; the 2 s idle then runs them, and nothing may be recorded.
        repeat(500) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(emptyList<String>(), events)
    }

    /**
     * Returns both the facade and the info captured in the load callback; the info stays null when
     * the load fails.
     */
    private fun loadNative(appId: String, networks: String): Pair<AdfurikunNativeAd, AdfurikunNativeAdInfo?> {
        events.clear()
        serve(appId, networks)
        var info: AdfurikunNativeAdInfo? = null
        // Every native ad is requested at 640×360.
        val nativeAd = AdfurikunNativeAd(activity, appId, 640, 360)
        nativeAd.setAdfurikunNativeAdLoadListener(object : AdfurikunNativeAdLoadListener {
            override fun onNativeAdLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?) {
                info = adInfo
                events += "loaded ${adInfo?.adNetworkKey}"
            }
            override fun onNativeAdLoadError(error: AdfurikunMovieError?, appId: String?) { events += "error ${error?.errorType}" }
        })
        nativeAd.setAdfurikunNativeAdVideoListener(object : AdfurikunNativeAdVideoListener {
            override fun onNativeAdViewPlayStart(adInfo: AdfurikunNativeAdInfo?) { events += "impression ${adInfo?.adNetworkKey}" }
            override fun onNativeAdViewPlayFinish(adInfo: AdfurikunNativeAdInfo?, isVideoAd: Boolean) { events += "finish" }
            override fun onNativeAdViewPlayFail(adInfo: AdfurikunNativeAdInfo?, error: AdfurikunMovieError?) { events += "fail" }
            override fun onNativeAdViewClicked(adInfo: AdfurikunNativeAdInfo?) { events += "click ${adInfo?.adNetworkKey}" }
        })
        nativeAd.load()
        await { events.isNotEmpty() }
        return nativeAd to info
    }

    @Test
    fun nativeAdLoadsThroughTheNativeModeOfTheLightAndNativeWorkers() {
        val (light, lightInfo) = loadNative("native6019", """{"key":"6019","options":{"ad_unit_id":"admob-native"}}""")
        assertEquals(listOf("loaded 6019"), events)
        val headline = lightInfo!!.adMobParts.headline
        // The headline in the info must match the text shown in the admob_native_headline view, so
        // the view is filled from the same ad.
        assertEquals(headline, light.getNativeAdView()!!.findViewById<TextView>(R.id.admob_native_headline).text.toString())
        // shown and tapped, the AdMob ad reports its impression and the click
        show(light.getNativeAdView())
        light.getNativeAdView()!!.performClick()
        assertEquals(listOf("loaded 6019", "impression 6019", "click 6019"), events)

        val (native, nativeInfo) = loadNative("nativeWorker6019",
            """{"key":"6019","worker":"NativeAdWorker","options":{"ad_unit_id":"admob-native2"}}""")
        // The native worker hands back the AdfurikunMovieNativeAdInfo subtype.
        assertTrue(nativeInfo is AdfurikunMovieNativeAdInfo)
        assertEquals(nativeInfo!!.adMobParts.body,
            native.getNativeAdView()!!.findViewById<TextView>(R.id.admob_native_body).text.toString())
        show(native.getNativeAdView())
        native.getNativeAdView()!!.performClick()
        // loadNative cleared events, so this sequence belongs to the second ad alone.
        assertEquals(listOf("loaded 6019", "impression 6019", "click 6019"), events)

        val (mopub, _) = loadNative("native6020", """{"key":"6020","options":{"ad_unit_id":"mopub-native"}}""")
        assertEquals(listOf("loaded 6020"), events)
        // The 6020 title is "Title of " followed by the served unit id.
        assertEquals("Title of mopub-native",
            mopub.getNativeAdView()!!.findViewById<TextView>(R.id.mopub_native_title).text.toString())

        // Five tells only its errors: its ad is found prepared
        val (_, fiveInfo) = loadNative("native6018", """{"key":"6018","options":{"app_id":"five-app","slot_id":"slot1"}}""")
        // For 6018 only the load's network key and a non-null info are checked; no impression or
        // click is asserted.
        assertEquals("6018", fiveInfo?.adNetworkKey)
        assertNotNull(fiveInfo)
    }
}
