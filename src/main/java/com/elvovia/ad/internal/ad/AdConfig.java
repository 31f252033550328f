package com.elvovia.ad.internal.ad;

import android.support.annotation.Nullable;

/**
 * Settings of how ads play.
 */
public class AdConfig {
    /** Whether the user turned the sound on or off; UNSPECIFIED until they choose. */
    public enum SoundState { UNSPECIFIED, ENABLED, DISABLED }

    /** Null plays movies with the defaults. */
    @Nullable public final MovieConfig movieConfig;

    public AdConfig(@Nullable MovieConfig movieConfig) {
        this.movieConfig = movieConfig;
    }
}
