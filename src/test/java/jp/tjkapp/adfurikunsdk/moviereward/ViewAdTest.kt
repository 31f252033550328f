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
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        AdfurikunSdk.settingsUrl = server.url("/settings/")
    }

    @After
    fun tearDown() {
        server.stop()
        NoFill.ids.clear()
    }

    private fun serve(appId: String, networks: String) {
        server.put("/settings/$appId", "application/json", """{"test_mode":false,"networks":[$networks]}""")
    }

    private fun await(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out with events $events")
    }

    /** Puts the ad's view on screen and lets the viewable checker look at it. */
    private fun show(view: View?) {
        val root = FrameLayout(activity)
        activity.setContentView(root)
        root.addView(view, FrameLayout.LayoutParams(300, 250))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private val bannerVideo = object : AdfurikunBannerVideoListener {
        override fun onBannerViewPlayStart(adInfo: AdfurikunBannerAdInfo?) { events += "impression ${adInfo?.adNetworkKey}" }
        override fun onBannerViewPlayFinish(adInfo: AdfurikunBannerAdInfo?, isVideoAd: Boolean) { events += "finish" }
        override fun onBannerViewPlayFail(adInfo: AdfurikunBannerAdInfo?, error: AdfurikunMovieError?) { events += "fail" }
        override fun onBannerViewClicked(adInfo: AdfurikunBannerAdInfo?) { events += "click ${adInfo?.adNetworkKey}" }
    }

    private fun loadBanner(appId: String): AdfurikunBanner {
        val banner = AdfurikunBanner(activity, appId, 320, 50)
        banner.setAdfurikunBannerLoadListener(object : AdfurikunBannerLoadListener {
            override fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?) { events += "loaded ${adInfo?.adNetworkKey}" }
            override fun onBannerLoadError(error: AdfurikunMovieError?, appId: String?) { events += "error ${error?.errorType}" }
        })
        banner.setAdfurikunBannerVideoListener(bannerVideo)
        banner.load()
        await { events.isNotEmpty() }
        return banner
    }

    @Test
    fun bannerLoadsThroughEachNetworkAndReportsItsImpressionOnceShown() {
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
            banner.play()
            show(banner.bannerView)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            banner.bannerView!!.performClick()
            assertEquals(listOf("loaded $key", "impression $key", "click $key"), events)
            banner.remove()
        }

        // a network that does not fill gives way to the next; none filling is an error
        events.clear()
        NoFill.ids += "zone2"
        serve("banner2", """{"key":"6002","options":{"app_id":"ac-app","zone_id":"zone2"}},
            {"key":"6009","options":{"api_key":"nend-key2","adspot_id":"7"}}""")
        loadBanner("banner2")
        assertEquals(listOf("loaded 6009"), events)
        events.clear()
        NoFill.ids += "nend-key3"
        serve("banner3", """{"key":"6009","options":{"api_key":"nend-key3","adspot_id":"7"}}""")
        loadBanner("banner3")
        assertEquals(listOf("error NO_AD"), events)
    }

    private fun loadRectangle(appId: String): AdfurikunRectangle {
        val rectangle = AdfurikunRectangle(activity, appId, 300, 250)
        rectangle.setAdfurikunRectangleLoadListener(object : AdfurikunRectangleLoadListener {
            override fun onRectangleLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appId: String?) { events += "loaded ${adInfo?.adNetworkKey}" }
            override fun onRectangleLoadError(error: AdfurikunMovieError?, appId: String?) { events += "error ${error?.errorType}" }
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
        assertTrue(mopub.getRectangleView() is MoPubView)

        events.clear()
        serve("rect6019", """{"key":"6019","options":{"ad_unit_id":"admob-rect"}}""")
        val admob = loadRectangle("rect6019")
        assertEquals(listOf("loaded 6019"), events)
        assertEquals("admob-rect", (admob.getRectangleView() as PublisherAdView).adUnitId)
    }

    private fun loadNative(appId: String, networks: String): Pair<AdfurikunNativeAd, AdfurikunNativeAdInfo?> {
        events.clear()
        serve(appId, networks)
        var info: AdfurikunNativeAdInfo? = null
        val nativeAd = AdfurikunNativeAd(activity, appId, 640, 360)
        nativeAd.setAdfurikunNativeAdLoadListener(object : AdfurikunNativeAdLoadListener {
            override fun onNativeAdLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?) {
                info = adInfo
                events += "loaded ${adInfo?.adNetworkKey}"
            }
            override fun onNativeAdLoadError(error: AdfurikunMovieError?, appId: String?) { events += "error ${error?.errorType}" }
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
        assertEquals(headline, light.getNativeAdView()!!.findViewById<TextView>(R.id.admob_native_headline).text.toString())

        val (native, nativeInfo) = loadNative("nativeWorker6019",
            """{"key":"6019","worker":"NativeAdWorker","options":{"ad_unit_id":"admob-native2"}}""")
        assertTrue(nativeInfo is AdfurikunMovieNativeAdInfo)
        assertEquals(nativeInfo!!.adMobParts.body,
            native.getNativeAdView()!!.findViewById<TextView>(R.id.admob_native_body).text.toString())

        val (mopub, _) = loadNative("native6020", """{"key":"6020","options":{"ad_unit_id":"mopub-native"}}""")
        assertEquals(listOf("loaded 6020"), events)
        assertEquals("Title of mopub-native",
            mopub.getNativeAdView()!!.findViewById<TextView>(R.id.mopub_native_title).text.toString())

        // Five tells only its errors: its ad is found prepared
        val (_, fiveInfo) = loadNative("native6018", """{"key":"6018","options":{"app_id":"five-app","slot_id":"slot1"}}""")
        assertEquals("6018", fiveInfo?.adNetworkKey)
        assertNotNull(fiveInfo)
    }
}
