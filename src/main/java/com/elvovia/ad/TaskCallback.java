package com.elvovia.ad;

/**
 * Told how a background task ended.
 */
public interface TaskCallback {

    void onSuccess();

    void onFailure();
}
