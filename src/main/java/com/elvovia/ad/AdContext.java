/*
 * Sends SDK log lines and errors to android.util.Log at three levels: log and debug write debug
 * lines, while warn and the Throwable and AdError log overloads write warnings. Every report
 * method writes errors under the FiveAd tag.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.util.Log;

import com.elvovia.ad.internal.AdError;

/**
 * The SDK's logger and error sink, which every part takes; everything goes to android.util.Log.
 */
public class AdContext {

    private static final String TAG = "FiveAd";

    public void log(@NonNull String tag, @NonNull String message) {
        Log.d(tag, message);
    }

    public void log(@NonNull String message) {
        Log.d(TAG, message);
    }

    public void log(@NonNull Throwable throwable) {
        Log.w(TAG, Log.getStackTraceString(throwable));
    }

    public void log(@NonNull AdError error) {
        Log.w(TAG, error.getDescription());
    }

    public void debug(@NonNull String tag, @NonNull String message) {
        Log.d(tag, message);
    }

    public void warn(@NonNull String tag, @NonNull String message) {
        Log.w(tag, message);
    }

    /**
     * Passes the error's cause as the throwable, so its stack trace follows the description.
     */
    public void reportError(@NonNull AdError error) {
        Log.e(TAG, error.getDescription(), error.cause);
    }

    /**
     * Delegates so both Throwable reports log the same line.
     */
    public void reportError(@NonNull Throwable throwable) {
        reportException(throwable);
    }

    public void reportException(@NonNull Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public void reportMessage(@NonNull String message) {
        Log.e(TAG, message);
    }
}
