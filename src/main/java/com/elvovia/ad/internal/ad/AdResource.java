package com.elvovia.ad.internal.ad;

import android.support.annotation.NonNull;

/**
 * A file an ad needs, by URL. A permanent resource stays in the cache; others may be removed.
 */
public class AdResource {
    @NonNull public final String url;
    public final boolean permanent;

    public AdResource(@NonNull String url, boolean permanent) {
        this.url = url;
        this.permanent = permanent;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdResource)) return false;
        AdResource other = (AdResource) o;
        return permanent == other.permanent && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode() * 31 + (permanent ? 1 : 0);
    }
}
