package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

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
}
