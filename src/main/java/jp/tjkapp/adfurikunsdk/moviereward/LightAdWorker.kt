package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

/**
 * The base of a light worker: it serves its network's ad view to the rectangle or, as a native ad
 * (isNativeAd), to the native ad object.
 */
abstract class LightAdWorker : ViewAdWorker() {
    /** The package that the network's ad names, from the settings. */
    var packageName: String? = null
        internal set

    abstract fun getAdView(): View?

    override fun getNativeAdView(): View? = getAdView()

    /** The options that a custom event of the network (DfpFiveCustomEventAdapter) is given. */
    fun getCustomEventExtras(): Bundle? = getOptions()
}
