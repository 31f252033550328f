package com.elvovia.ad.internal.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.ElementBeacon;
import com.elvovia.ad.internal.ad.beacon.TrackingBeacon;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyInfo;

import java.util.List;

/**
 * A loaded ad, as the SDK's internals read it.
 */
public class Ad {

    @NonNull public final CacheInfo cacheInfo;
    @NonNull public final CreativeType creativeType;
    /** Length of the movie in ms; 0 when unknown or not a movie. */
    public final long movieDuration;
    @NonNull public final ElementBeacon impression;
    @NonNull public final ElementBeacon viewable;
    @Nullable public final List<ElementBeacon> elementBeacons;
    @Nullable public final List<TrackingBeacon> trackingBeacons;
    /** Every file the ad needs, its main resource among them. */
    @NonNull public final List<AdResource> resources;
    @NonNull public final AdResource mainResource;
    /** The main resource, under the name that the movie cache reads. */
    @NonNull public final AdResource movieUrl;
    /** How much of the movie to preload; null preloads it whole. */
    @Nullable public final PreloadConfig preloadConfig;
    /** What third-party measurement the ad asks for; null when none. */
    @Nullable public final ThirdPartyInfo thirdPartyInfo;

    public Ad(@NonNull CacheInfo cacheInfo, @NonNull CreativeType creativeType, long movieDuration,
            @NonNull ElementBeacon impression, @NonNull ElementBeacon viewable,
            @Nullable List<ElementBeacon> elementBeacons, @Nullable List<TrackingBeacon> trackingBeacons,
            @NonNull List<AdResource> resources, @NonNull AdResource mainResource, @Nullable PreloadConfig preloadConfig,
            @Nullable ThirdPartyInfo thirdPartyInfo) {
        this.cacheInfo = cacheInfo;
        this.creativeType = creativeType;
        this.movieDuration = movieDuration;
        this.impression = impression;
        this.viewable = viewable;
        this.elementBeacons = elementBeacons;
        this.trackingBeacons = trackingBeacons;
        this.resources = resources;
        this.mainResource = mainResource;
        this.movieUrl = mainResource;
        this.preloadConfig = preloadConfig;
        this.thirdPartyInfo = thirdPartyInfo;
    }

    public boolean hasPreloadLimit() {
        return preloadConfig != null;
    }
}
