/*
 * Each method passes its tag and message straight to android.util.Log at one level: debug at
 * debug, both debug_e overloads at error, and detail at verbose.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/**
 * The SDK's log, written to android.util.Log.
 */
object LogUtil {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun debug_e(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun debug_e(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.toString(), throwable)
    }

    @JvmStatic
    fun detail(tag: String, message: String) {
        Log.v(tag, message)
    }
}
