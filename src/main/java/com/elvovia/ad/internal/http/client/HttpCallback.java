package com.elvovia.ad.internal.http.client;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

/**
 * What an HttpCall tells of its response, in order: one of onReadyToWrite (200, the whole body
 * from 0), onRangeReceived (206) or onSizeVerified (416, only the size); then the body in chunks;
 * then onCompleted, onResponseError or onCanceled.
 */
public interface HttpCallback {
    void onReadyToWrite();

    /** @param to the last byte of the range, inclusive */
    void onRangeReceived(int from, int to, int completeSize);

    void onSizeVerified(int completeSize);

    void onDataReceived(@NonNull byte[] buffer, int readLength);

    void onCompleted();

    void onResponseError(@NonNull AdError error);

    void onCanceled();
}
