package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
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
}
