package com.amoad;

import android.view.View;

/** Passes clicks on to the app's listener, which may be null. */
final class NativeListenerWrapper {
    private final AMoAdNativeListener listener;

    NativeListenerWrapper(AMoAdNativeListener listener) {
        this.listener = listener;
    }

    void onClicked(String sid, String tag, View view) {
        if (listener != null) {
            listener.onClicked(sid, tag, view);
        }
    }
}
