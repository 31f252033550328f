package com.elvovia.ad.internal.cache;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.media_config.MediaConfig;

/**
 * Told when the media settings arrive or change.
 */
public interface MovieCacheListener {
    void onMediaConfig(@NonNull MediaConfig mediaConfig);
}
