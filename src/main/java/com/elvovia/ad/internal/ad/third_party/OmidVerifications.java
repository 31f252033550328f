package com.elvovia.ad.internal.ad.third_party;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The Open Measurement verification scripts of an ad and how its impression is counted.
 */
public class OmidVerifications {
    /** In the Open Measurement SDK's order of impression types; OmidManager maps them by ordinal. */
    public enum ImpressionType {
        DEFINED_BY_JAVASCRIPT,
        UNSPECIFIED,
        LOADED,
        BEGIN_TO_RENDER,
        ONE_PIXEL,
        VIEWABLE,
        AUDIBLE,
        OTHER
    }

    @NonNull public final List<VerificationResource> resources;
    @Nullable public final String customReferenceData;
    @NonNull public final ImpressionType impressionType;

    public OmidVerifications(@NonNull List<VerificationResource> resources, @Nullable String customReferenceData,
                             @NonNull ImpressionType impressionType) {
        this.resources = resources;
        this.customReferenceData = customReferenceData;
        this.impressionType = impressionType;
    }
}
