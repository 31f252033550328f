package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

/**
 * The custom event through which an AdMob rectangle may be filled by Five; LightAdWorker_6019
 * hands it the Five settings of its options when they are complete.
 */
class DfpFiveCustomEventAdapter {
    companion object {
        /** Whether the extras name Five's app and slot. */
        @JvmStatic
        fun isContainsValue(bundle: Bundle): Boolean =
            !bundle.getString("app_id").isNullOrBlank() && !bundle.getString("slot_id").isNullOrBlank()
    }
}
