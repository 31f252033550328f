package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.URL

/**
 * SDK-wide settings and the handler that workers post to the main thread with.
 */
object AdfurikunSdk {
    /**
     * Where an app's mediation settings come from: this URL followed by the app id.
     */
    @JvmStatic
    var settingsUrl: String = "https://mediation.ads.example/settings/"

    /**
     * Turns every network's test mode on.
     */
    @JvmStatic
    var adNetworkTestMode: Boolean = false

    /**
     * Set once the first ad object is created.
     */
    @JvmStatic
    var mainThreadHandler: Handler? = null
        internal set

    @JvmStatic
    fun isAdNetworkTestMode(): Boolean = adNetworkTestMode

    /**
     * Fetches the app's mediation settings on a thread and hands them (null on failure) to the
     * main thread.
     */
    internal fun loadSettings(appId: String, done: (JSONObject?) -> Unit) {
        val handler = mainThreadHandler ?: Handler(Looper.getMainLooper()).also { mainThreadHandler = it }
        val url = settingsUrl + appId
        Thread {
            val settings = try {
                JSONObject(URL(url).readText())
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "$appId: mediation settings failed: $e")
                null
            }
            handler.post { done(settings) }
        }.start()
    }

    /** The network's options from its settings entry, as strings. */
    internal fun options(network: JSONObject): Bundle = Bundle().also { options ->
        network.optJSONObject("options")?.let { json ->
            json.keys().forEach { options.putString(it, json.optString(it)) }
        }
    }
}
