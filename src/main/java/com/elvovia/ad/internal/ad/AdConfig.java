package com.elvovia.ad.internal.ad;

/**
 * Settings of how ads play.
 */
public class AdConfig {
    /** Whether the user turned the sound on or off; UNSPECIFIED until they choose. */
    public enum SoundState { UNSPECIFIED, ENABLED, DISABLED }
}
