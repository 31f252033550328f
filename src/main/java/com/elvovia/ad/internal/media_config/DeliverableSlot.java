package com.elvovia.ad.internal.media_config;

import android.support.annotation.NonNull;

/**
 * A slot of the media that ads may be delivered to.
 */
public class DeliverableSlot {
    @NonNull public final String slotId;

    public DeliverableSlot(@NonNull String slotId) {
        this.slotId = slotId;
    }

    @Override
    public String toString() {
        return slotId;
    }
}
