package com.elvovia.ad.internal.http.movcache;

/**
 * What a PartialCacheListener hands a movie download's progress to: the partial movie cache of a
 * player (PartialCacheListener reaches it as that class).
 */
public interface PartialCacheTarget {
}
