/*
 * Holds the download state of one request as the manager works through it: resources still to hand
 * out, skipped and completed resources, and a backoff level. The manager polls pendingResources
 * one at a time and moves each uncached resource to completedResources.
 * DownloadQueue.requeueWaiting puts skippedResources back at the end of pendingResources and
 * raises backoffLevel. cacheInfo is taken from the ad once, at construction, so it stays set after
 * the weakly held ad is collected.
 */
package com.elvovia.ad.internal.http.auxcache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.context.SdkContext;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.CacheInfo;
import com.elvovia.ad.internal.http.HttpRequestContext;
import com.elvovia.ad.internal.storage.ResourceCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuxiliaryResourceDownloadTask
{
    // don't modify these after construction
    @NonNull public final HttpRequestContext request;
    @NonNull public final ResourceCache storage;
    @NonNull public final SdkContext sdkContext;

    public ArrayDeque<AdResource> pendingResources;
    public List<AdResource> skippedResources;
    public List<AdResource> completedResources;
    public Map<AdResource, List<String>> resourceUrls;
    public int backoffLevel;
    public boolean paused;
    @Nullable public final CacheInfo cacheInfo;

    public AuxiliaryResourceDownloadTask(
            @NonNull HttpRequestContext context,
            @NonNull ResourceCache storage,
            @NonNull List<AdResource> requesterRequestedResources,
            @NonNull SdkContext sdkContext)
    {
        this.request = context;
        this.storage = storage;
        this.sdkContext = sdkContext;
        this.pendingResources = new ArrayDeque<AdResource>();
        this.pendingResources.addAll(requesterRequestedResources);
        this.skippedResources = new ArrayList<AdResource>();
        this.completedResources = new ArrayList<AdResource>();
        // resourceUrls starts null and is not filled in by this constructor.
        this.resourceUrls = null;
        this.backoffLevel = 0;
        this.paused = false;
        // getAd prefers the context's ad, so cacheInfo comes from that ad when a context is
        // present.
        Ad ad = context.getAd();
        this.cacheInfo = ad != null ? ad.cacheInfo : null;
    }
}
