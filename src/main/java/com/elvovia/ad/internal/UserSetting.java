package com.elvovia.ad.internal;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdConfig;

/**
 * The user's own settings, kept across sessions by ResourceCache. toString gives the "key:value"
 * lines that ResourceCache.restore reads back.
 */
public class UserSetting {
    public static final UserSetting DEFAULT = new UserSetting(AdConfig.SoundState.UNSPECIFIED);

    @NonNull public final AdConfig.SoundState soundState;

    public UserSetting(@NonNull AdConfig.SoundState soundState) {
        this.soundState = soundState;
    }

    @Override
    public String toString() {
        return "soundEnabled:" + soundState.name() + "\n";
    }
}
