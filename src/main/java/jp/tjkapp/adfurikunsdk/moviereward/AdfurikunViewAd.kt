package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the banner, rectangle and native ad objects share. load fetches the app's mediation
 * settings, creates the worker of each network (the first of the object's worker families that
 * the network has, or the one its "worker" entry names), and preloads them all; the first worker
 * that loads gives the ad, set up at the object's size. A worker that never reports its load is
 * asked isPrepared until one has loaded, for READY_CHECK_LIMIT checks at most; then the load fails.
 * Only the latest load of an object not removed since applies its settings; a load ends once.
 */
abstract class AdfurikunViewAd internal constructor(
    protected val appId: String?,
    private val activity: Activity?,
    private val width: Int,
    private val height: Int,
    private val families: List<String>,
    private val nativeMode: Boolean
) {
    private val workers = mutableListOf<ViewAdWorker>()
    private val failed = mutableSetOf<ViewAdWorker>()
    private var loaded: ViewAdWorker? = null
    private var loadedInfo: AdfurikunNativeAdInfo? = null
    private var lastError: AdfurikunMovieError? = null
    /** Counts the loads and removals, so that a stale settings answer is dropped. */
    private var generation = 0
    private var loading = false
    private var readyChecksLeft = 0
    private val handler = Handler(Looper.getMainLooper())
    private val readyCheck = object : Runnable {
        override fun run() {
            if (!loading) return
            workers.firstOrNull { it !in failed && it.isPrepared() }?.let {
                onLoadSuccess(it, AdfurikunNativeAdInfo(it, it.adNetworkKey, null))
                return
            }
            if (--readyChecksLeft > 0) {
                handler.postDelayed(this, READY_CHECK_MS)
            } else {
                failed.addAll(workers)
                checkLoadFailed()
            }
        }
    }

    /** The loaded ad's view; null until an ad has loaded. */
    protected val adView: View? get() = loaded?.getNativeAdView()

    fun load() {
        if (appId.isNullOrBlank() || activity == null) {
            notifyLoadError(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID))
            return
        }
        remove()
        val current = generation
        AdfurikunSdk.loadSettings(appId) { settings ->
            if (current != generation) return@loadSettings
            if (settings == null) {
                notifyLoadError(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_NETWORK))
            } else {
                setUpWorkers(activity, settings)
            }
        }
    }

    private fun setUpWorkers(activity: Activity, settings: JSONObject) {
        val networks = settings.optJSONArray("networks") ?: JSONArray()
        for (i in 0 until networks.length()) {
            val network = networks.getJSONObject(i)
            val key = network.optString("key")
            val names = network.optString("worker").takeIf { it in families }?.let { listOf(it) } ?: families
            val worker = names.asSequence().mapNotNull {
                try {
                    Class.forName("${javaClass.`package`?.name}.${it}_$key").getDeclaredConstructor().newInstance() as ViewAdWorker
                } catch (e: Exception) {
                    null
                }
            }.firstOrNull()
            if (worker == null || !worker.isEnable) {
                LogUtil.debug("adfurikun", "$appId: ad network $key is skipped")
                continue
            }
            worker.init(activity, AdfurikunSdk.options(network), settings.optBoolean("test_mode"), nativeMode, this)
            workers.add(worker)
        }
        loading = true
        readyChecksLeft = READY_CHECK_LIMIT
        workers.forEach { it.preload() }
        checkLoadFailed()
        handler.postDelayed(readyCheck, READY_CHECK_MS)
    }

    private fun checkLoadFailed() {
        if (loading && workers.all { it in failed }) {
            loading = false
            handler.removeCallbacks(readyCheck)
            notifyLoadError(lastError ?: AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD))
        }
    }

    internal fun onLoadSuccess(worker: ViewAdWorker, adInfo: AdfurikunNativeAdInfo) {
        if (!loading || worker !in workers) return
        loading = false
        loaded = worker
        loadedInfo = adInfo
        handler.removeCallbacks(readyCheck)
        worker.setup(width, height)
        notifyLoadFinish(adInfo)
    }

    internal fun onLoadFailed(worker: ViewAdWorker, error: AdfurikunMovieError?) {
        if (worker !in workers || !failed.add(worker)) return
        if (error != null) lastError = error
        checkLoadFailed()
    }

    internal fun onWorkerEvent(worker: ViewAdWorker, event: AdNetworkWorker.Event, error: AdfurikunMovieError?, isVideoAd: Boolean = false) {
        if (worker == loaded) dispatch(event, loadedInfo, error, isVideoAd)
    }

    /** Shows the loaded ad: its view reports the impression once it is on screen. */
    fun play() {
        val worker = loaded
        if (worker == null) {
            dispatch(AdNetworkWorker.Event.FAILED_PLAYING, null,
                AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE), false)
            return
        }
        worker.play()
    }

    fun onResume() = workers.forEach { it.resume() }

    fun onPause() = workers.forEach { it.pause() }

    /** Destroys the workers and their ads. */
    fun remove() {
        generation++
        loading = false
        handler.removeCallbacks(readyCheck)
        workers.forEach { it.destroy() }
        workers.clear()
        failed.clear()
        loaded = null
        loadedInfo = null
        lastError = null
    }

    protected abstract fun notifyLoadFinish(adInfo: AdfurikunNativeAdInfo)

    protected abstract fun notifyLoadError(error: AdfurikunMovieError)

    /** Tells the video listener of START (the impression), FINISH, FAILED_PLAYING or CLICK. */
    protected abstract fun dispatch(event: AdNetworkWorker.Event, adInfo: AdfurikunNativeAdInfo?, error: AdfurikunMovieError?, isVideoAd: Boolean)

    companion object {
        const val READY_CHECK_MS = 1000L
        const val READY_CHECK_LIMIT = 30
    }
}
