package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.graphics.Point

object Util {
    /**
     * The activity's display size in pixels; 0 x 0 without an activity.
     */
    @JvmStatic
    fun getDisplaySize(activity: Activity?): Point {
        val size = Point()
        activity?.resources?.displayMetrics?.let { size.set(it.widthPixels, it.heightPixels) }
        return size
    }

    /** dp in pixels for the context's screen density. */
    @JvmStatic
    fun convertDpToPx(context: Context, dp: Int): Int =
        Math.round(dp * context.resources.displayMetrics.density)
}
