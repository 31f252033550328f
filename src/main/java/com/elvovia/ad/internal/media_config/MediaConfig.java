/*
 * Carries one ad's media playback and measurement settings, along with a JSON string, to the code
 * that reads them. Every field except soundEnabled is final, so only the sound setting can change
 * after construction. The thirdPartyMediaFeature field is how MoatManager.initialize learns
 * whether to start Moat.
 */
package com.elvovia.ad.internal.media_config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public class MediaConfig {
    public final long timeoutMillis;
    public final boolean autoplayEnabled;
    public final int bufferSeconds;
    @NonNull
    public final String jsonString;
    @NonNull
    public boolean soundEnabled;
    @NonNull public final List<DeliverableSlot> deliverableSlots;
    /**
     * Null is allowed, so readers must check it before iterating.
     */
    @Nullable public final List<Integer> webViewMediaIds;
    /**
     * MoatManager.initialize treats null here, or a null Moat part inside it, as Moat disabled and
     * records EXISTS_BUT_DISABLED when the SDK classes load.
     */
    @Nullable public final ThirdPartyMediaFeature thirdPartyMediaFeature;
    public final boolean closeOnComplete;
    /** Bytes of a movie that each preload request fetches. */
    public final int videoThreshold;

    /**
     * The lists are stored by reference, not copied, so a caller that changes a list afterwards
     * changes this config too. The parameter order differs from the field order, so check argument
     * positions when adding a field.
     */
    public MediaConfig(
            @NonNull String jsonString,
            @NonNull List<DeliverableSlot> deliverableSlots,
            boolean soundEnabled,
            @Nullable List<Integer> webViewMediaIds,
            @Nullable ThirdPartyMediaFeature thirdPartyMediaFeature,
            boolean autoplayEnabled,
            int bufferSeconds,
            long timeoutMillis,
            boolean closeOnComplete,
            int videoThreshold) {
        this.jsonString = jsonString;
        this.deliverableSlots = deliverableSlots;
        this.soundEnabled = soundEnabled;
        this.webViewMediaIds = webViewMediaIds;
        this.thirdPartyMediaFeature= thirdPartyMediaFeature;
        this.autoplayEnabled = autoplayEnabled;
        this.bufferSeconds = bufferSeconds;
        this.timeoutMillis = timeoutMillis;
        this.closeOnComplete = closeOnComplete;
        this.videoThreshold = videoThreshold;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MediaConfig{");
        sb.append("jsonString='").append(jsonString).append('\'');
        sb.append(", deliverableSlots=").append(deliverableSlots);

        sb.append(", soundEnabled=").append(soundEnabled);
        sb.append(", webViewMediaIds=").append(webViewMediaIds);
        sb.append(", thirdPartyMediaFeature=").append(thirdPartyMediaFeature);
        sb.append('}');
        return sb.toString();
    }
}
