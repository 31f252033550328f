package com.elvovia.ad.internal.view;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Run on the view's handler: shows that playback waits for the movie's download.
 */
public class StallViewRunnable implements Runnable {
    @NonNull public final AdVideoView view;

    public StallViewRunnable(@NonNull AdVideoView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.stallView.setVisibility(View.VISIBLE);
    }
}
