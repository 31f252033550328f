package com.amoad;

import android.view.View;

/** What the app hears of the ad rows of a slot. */
interface AMoAdNativeListener {
    enum Result { Success, Failure }

    /** An ad row got its ad, or failed to. */
    void onReceived(String sid, String tag, View view, Result result);

    void onClicked(String sid, String tag, View view);
}
