/*
 * Holds one immutable flag for whether Moat is on for the media; toString shows it as
 * MoatMediaConfig{enabled=...}.
 */
package com.elvovia.ad.internal.media_config;

/**
 * The media's Moat setting.
 */
public class MoatMediaConfig {
    public final boolean enabled;

    public MoatMediaConfig(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "MoatMediaConfig{enabled=" + enabled + "}";
    }
}
