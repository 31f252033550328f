/*
 * Pairs a download priority with weak references to an ad and an ad context, so a queued request
 * does not keep either alive. getAd prefers the ad of a still-reachable context and falls back to
 * the ad given directly; hasLiveReference reports whether either referent is still reachable.
 */
package com.elvovia.ad.internal.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdContext;

import java.lang.ref.WeakReference;

public class HttpRequestContext
{
    @NonNull public final DownloadPriority priority;

    public final WeakReference<Ad> ad;
    public final WeakReference<AdContext> adContext;


    public HttpRequestContext(@Nullable Ad ad, @Nullable AdContext adContext, @NonNull DownloadPriority priority)
    {
        this.ad = new WeakReference<>(ad);
        this.adContext = new WeakReference<>(adContext);
        this.priority = priority;
    }

    @Nullable
    public Ad getAd()
    {
        AdContext adContext = this.adContext.get();
        if (adContext != null) {
            return adContext.ad;
        }
        return this.ad.get();
    }

    public boolean hasLiveReference()
    {
        return this.ad.get() != null || this.adContext.get() != null;
    }
}
