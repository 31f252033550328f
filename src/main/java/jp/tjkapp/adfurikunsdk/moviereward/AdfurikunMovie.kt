package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the rewarded and interstitial ad objects share. load fetches the app's mediation settings
 * (JSON: "networks" in order, each with its "key" and "options", and "test_mode"), creates the
 * worker of each network that is there to use, and preloads them all; play shows through the
 * first prepared worker in the settings' order. After each play the workers preload again.
 */
abstract class AdfurikunMovie internal constructor(
    protected val appId: String?,
    private val activity: Activity?,
    private val interstitial: Boolean
) {
    private val workers = mutableListOf<AdNetworkWorker>()
    /** Workers that reported prepared and have not played since: prepared even if they answer late. */
    private val reported = mutableSetOf<AdNetworkWorker>()
    private var settingsRequested = false
    private var settingsLoaded = false
    private var readyNotified = false
    /** Counts the destroys, so that settings asked for before one are dropped. */
    private var generation = 0

    init {
        AdfurikunSdk.mainThreadHandler = Handler(Looper.getMainLooper())
    }

    @get:JvmName("isPreparedNow")
    val isPrepared: Boolean get() = workers.any { isPrepared(it) }

    fun isPrepared(): Boolean = isPrepared

    private fun isPrepared(worker: AdNetworkWorker) = worker in reported || worker.isPrepared()

    fun load() {
        if (appId.isNullOrBlank() || activity == null) {
            notifyPrepareFailure(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID))
            return
        }
        if (settingsRequested) {
            // while the settings are on their way, their arrival preloads
            if (settingsLoaded) preloadAll()
            return
        }
        settingsRequested = true
        val current = generation
        AdfurikunSdk.loadSettings(appId) { settings ->
            if (current != generation) return@loadSettings
            if (settings == null) {
                settingsRequested = false
                notifyPrepareFailure(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_NETWORK))
            } else {
                setUpWorkers(activity, settings)
            }
        }
    }

    fun play() {
        val worker = workers.firstOrNull { isPrepared(it) }
        if (worker == null) {
            dispatch(AdNetworkWorker.Event.FAILED_PLAYING, false)
            return
        }
        reported.remove(worker)
        worker.play()
    }

    /** The movie workers keep no state across the activity's pause, so there is nothing to resume. */
    fun onResume() {}

    /** Drops the workers and the settings on their way; events that the workers still send are ignored, and a new load starts over. */
    fun onDestroy() {
        generation++
        workers.clear()
        reported.clear()
        settingsRequested = false
        settingsLoaded = false
    }

    private fun setUpWorkers(activity: Activity, settings: JSONObject) {
        val networks = settings.optJSONArray("networks") ?: JSONArray()
        for (i in 0 until networks.length()) {
            val network = networks.getJSONObject(i)
            val key = network.optString("key")
            val worker = try {
                Class.forName("${AdNetworkWorker::class.java.name}_$key").getDeclaredConstructor().newInstance() as AdNetworkWorker
            } catch (e: Exception) {
                LogUtil.debug("adfurikun", "$appId: ad network $key is skipped: $e")
                continue
            }
            if (!worker.isEnable) continue
            val options = AdfurikunSdk.options(network)
            worker.init(activity, options, interstitial, settings.optBoolean("test_mode"), this)
            workers.add(worker)
        }
        settingsLoaded = true
        preloadAll()
    }

    private fun preloadAll() {
        readyNotified = false
        workers.forEach { it.preload() }
        checkLoadFailed()
    }

    private fun checkLoadFailed() {
        if (!readyNotified && workers.none { it.mIsLoading || isPrepared(it) }) {
            notifyPrepareFailure(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD))
        }
    }

    internal fun onWorkerEvent(worker: AdNetworkWorker, event: AdNetworkWorker.Event) {
        if (worker !in workers) return
        when (event) {
            AdNetworkWorker.Event.PREPARED -> {
                reported.add(worker)
                if (!readyNotified) {
                    readyNotified = true
                    dispatch(event, worker.mIsTestMode)
                }
            }
            AdNetworkWorker.Event.LOAD_FAIL -> checkLoadFailed()
            AdNetworkWorker.Event.RESET -> preloadAll()
            else -> dispatch(event, worker.mIsTestMode)
        }
    }

    /** Tells the listener of a worker event: PREPARED, START, FINISH, FAILED_PLAYING, CLICK or CLOSE. */
    protected abstract fun dispatch(event: AdNetworkWorker.Event, isTest: Boolean)

    protected abstract fun notifyPrepareFailure(error: AdfurikunMovieError)
}
