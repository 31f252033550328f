/*
 * Delayed retry check posted by rescheduleDownloads. It refreshes the manager only if its token is
 * still the pending one, so superseded retries do nothing.
 */
package com.elvovia.ad.internal.http.movcache;

import android.support.annotation.NonNull;

public class CheckTokenTask implements Runnable {
    @NonNull
    public final MovieCacheManager manager;

    @NonNull
    public final Object token;

    public CheckTokenTask(@NonNull MovieCacheManager manager, @NonNull Object token) {
        this.manager = manager;
        this.token = token;
    }

    @Override
    public void run() {
        if (token.equals(manager.pendingToken)) {
            MovieCacheManager.refresh(manager);
        }
    }
}
