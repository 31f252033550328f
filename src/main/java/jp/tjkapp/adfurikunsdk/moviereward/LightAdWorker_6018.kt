/*
 * Adapts the native ad type of the com.elvovia.ad library to the LightAdWorker lifecycle under
 * network key 6018. initWorker reads app_id and slot_id from the options and initializes the
 * library singleton if it is not yet initialized. preload then builds a native ad on the UI thread
 * and keeps it untyped in adNative, and currentState reads its state by reflection for both
 * preload and isPrepared. A single lazily created FiveAdListener per worker turns every library
 * error into a load failure, and destroy drops both the ad and the listener. play does nothing and
 * getAdView returns null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View

import com.elvovia.ad.FiveAd
import com.elvovia.ad.FiveAdConfig
import com.elvovia.ad.FiveAdFormat
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdListener
import com.elvovia.ad.FiveAdState

import java.util.EnumSet

class LightAdWorker_6018 : LightAdWorker() {

    /**
     * Set in initWorker; a null or blank value makes preload report a failure.
     */
    internal var slotId: String? = null
    /**
     * Holds the library's native ad as Any. It is assigned only inside the UI-thread block in
     * preload, after load() has been called.
     */
    internal var adNative: Any? = null

    private var fiveAdListener: FiveAdListener? = null
    /**
     * Falls back to NOT_LOADED when adNative is null or the reflective call fails, so until the
     * first preload block has run, both preload and isPrepared see an unloaded ad.
     */
    private fun currentState(): FiveAdState = try {
        adNative?.javaClass?.getMethod("getState")?.invoke(adNative) as? FiveAdState
            ?: FiveAdState.NOT_LOADED
    } catch (e: Exception) {
        FiveAdState.NOT_LOADED
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix() + ": init")
        getActivity()?.let { activity ->
            val appId = getOptions()?.getString("app_id")
            if (appId != null) {
                slotId = getOptions()?.getString("slot_id")

                if (!slotId.isNullOrBlank()) {
                    // FiveAd is a process-wide singleton, so only a worker that finds it
                    // uninitialized sets the formats and test mode; a worker that finds it already
                    // initialized skips this block and never calls setSdkVersion.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        config.formats = EnumSet.of(
                            FiveAdFormat.VIDEO_REWARD,
                            FiveAdFormat.W320_H180,
                            FiveAdFormat.CUSTOM_LAYOUT
                        )
                        // The SDK-wide test mode overrides this worker's mIsTestMode when it is
                        // on; otherwise mIsTestMode decides.
                        config.isTest = if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode
                        FiveAd.initialize(activity, config)
                        setSdkVersion(FiveAd.getSingleton().version.toString())
                        LogUtil.debug("adfurikun", getLogPrefix() + ": >>>>>> sdk_version:${getSdkVersion()}")
                    }
                } else {
                    LogUtil.debug_e("adfurikun", getLogPrefix() + ": init is failed. slot_id is empty")
                }
            } else {
                LogUtil.debug_e("adfurikun", getLogPrefix() + ": init is failed. app_id is empty")
            }
            // Runs whether or not init succeeded, as long as there is an activity.
            packageName = getOptions()?.getString("package_name")
        }
    }

    override fun resume() {
        super.resume()
        // The viewable checker starts after the base resume, and in pause it stops before the base
        // pause, so the checker's run sits inside the base resume and pause pair.
        startViewableChecker()
    }

    override fun pause() {
        stopViewableChecker()
        super.pause()
    }

    override fun preload() {
        getActivity()?.let { activity ->
            val enableState =
                if (FiveAd.isInitialized() && !slotId.isNullOrBlank()) {
                    // The return inside the let lambda leaves preload itself, so a load that is in
                    // progress or finished is not started again and no failure is reported.
                    when (currentState()) {
                        FiveAdState.LOADING,
                        FiveAdState.LOADED -> return // 既に読み込み中か読み込み完了

                        else -> {
                            true // 読み込み未開始か読み込み失敗 -> 処理続行
                        }
                    }
                } else {
                    false // 失敗状態にする
                }

            if (enableState) {
                try {
                    // runOnUiThread runs the block at once when it is called on the UI thread, and
                    // the catch then also covers the block's body; called from another thread, it
                    // only queues the block, and errors thrown later are not caught here.
                    activity.runOnUiThread {
                        // Passes the shared listener, so errors from this ad arrive in
                        // onFiveAdError of getFiveAdListener.
                        val fiveAdNative = com.elvovia.ad.FiveAdNative(activity, slotId ?: "", getFiveAdListener())
                        fiveAdNative.setFiveAdTag("adfurikun")
                        fiveAdNative.setAdParameter("playback_position_type=reward;")
                        fiveAdNative.load()

                        adNative = fiveAdNative
                    }
                } catch (e: Exception) {
                    notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE))
                }
            } else {
                // Reached when the SDK is not initialized or slot_id is blank, for example after
                // initWorker has logged a missing app_id.
                notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE))
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Only LOADED counts as prepared; LOADING and the NOT_LOADED fallback both give false.
        val result = currentState() == FiveAdState.LOADED
        LogUtil.debug("adfurikun", getLogPrefix() + ": try isPrepared: " + result)
        return result
    }

    override fun play() {
        // nop
    }

    /**
     * Creates the listener on the first call and returns the same instance after that until
     * destroy clears it; the !! relies on the assignment just above.
     */
    internal fun getFiveAdListener(): FiveAdListener {
        if (fiveAdListener == null) {
            fiveAdListener = object : FiveAdListener {
                override fun onFiveAdLoad(ad: FiveAdInterface?) {
                    LogUtil.debug("adfurikun", getLogPrefix() + ": FiveAdListener.onFiveAdLoad")
                }

                // Any error the library reports, at any point, becomes a PLAYER_ITEM_LOAD_FAILURE.
                override fun onFiveAdError(ad: FiveAdInterface?, errorCode: FiveAdListener.ErrorCode?) {
                    LogUtil.debug_e("adfurikun", getLogPrefix() + ": FiveAdListener.onFiveAdError: " + errorCode)
                    notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE))
                }

                override fun onFiveAdClick(ad: FiveAdInterface?) {}

                override fun onFiveAdClose(ad: FiveAdInterface?) {}

                override fun onFiveAdStart(ad: FiveAdInterface?) {}

                override fun onFiveAdPause(ad: FiveAdInterface?) {}

                override fun onFiveAdResume(ad: FiveAdInterface?) {}

                override fun onFiveAdViewThrough(ad: FiveAdInterface?) {}

                override fun onFiveAdReplay(ad: FiveAdInterface?) {}

                override fun onFiveAdStall(ad: FiveAdInterface?) {}

                override fun onFiveAdRecover(ad: FiveAdInterface?) {}
            }
        }
        return fiveAdListener!!
    }

    override fun changeAdSize(width: Int, height: Int) {
        // nop
    }

    override fun getAdView(): View? = null

    override fun getAdNetworkKey(): String = "6018"

    override fun getAdNetworkName(): String = "Five Custom"

    /**
     * Passes this network's key and the library's native ad class name to the base class's
     * isEnable check.
     */
    override fun isEnable(): Boolean =
        isEnable(getAdNetworkKey(), "com.elvovia.ad.FiveAdNative")

    override fun isProvideTestMode(): Boolean = true

    /**
     * Clearing the fields after super.destroy means a later preload on this worker would see
     * NOT_LOADED and a later getFiveAdListener call would build a new listener.
     */
    override fun destroy() {
        super.destroy()
        adNative = null
        fiveAdListener = null
    }
}
