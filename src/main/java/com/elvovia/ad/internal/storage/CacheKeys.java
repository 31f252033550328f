/*
 * Names every file the storage layer keeps and maps a file name back to a KeyType by its prefix or
 * suffix. A resource key joins a permanence prefix, a hash of the URL and the URL's extension. A
 * success marker is the resource key plus ".success", and removeSuccessSuffix strips that again.
 * User setting and media user attribute keys carry a number after their prefix, which restore
 * parses to keep only the newest file of each kind.
 */
package com.elvovia.ad.internal.storage;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.HashUtil;
import com.elvovia.ad.internal.ad.AdResource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheKeys {

    public enum KeyType {
        UNKNOWN, // unknown file entries
        SDK_VERSION,
        PERMANENT_RESOURCE,
        TEMPORARY_RESOURCE,
        SUCCESS,
        USER_SETTING,
        MEDIA_USER_ATTRIBUTE_HASH,
        OMID_JS_LIB
    }

    /**
     * Order matters: the ".success" test runs before the resource prefixes, so
     * "res-5.abc.mp4.success" is SUCCESS, not PERMANENT_RESOURCE. A name matching no rule is
     * UNKNOWN, and restore deletes it.
     */
    @NonNull
    public static CacheKeys.KeyType getType(@NonNull String key) {
        if (key.equals("sdk.version")) {
            return CacheKeys.KeyType.SDK_VERSION;
        } else if (key.endsWith(".success")) {
            return CacheKeys.KeyType.SUCCESS;
        } else if (key.startsWith("res-5.") && !key.endsWith(".success")) {
            return CacheKeys.KeyType.PERMANENT_RESOURCE;
        } else if (key.startsWith("res-6.") && !key.endsWith(".success")) {
            return CacheKeys.KeyType.TEMPORARY_RESOURCE;
        } else if (key.startsWith("omidjs-")) {
            return CacheKeys.KeyType.OMID_JS_LIB;
        } else if (key.startsWith("us-")) {
            return CacheKeys.KeyType.USER_SETTING;
        } else if (key.startsWith("mua-")) {
            return CacheKeys.KeyType.MEDIA_USER_ATTRIBUTE_HASH;
        } else {
            return CacheKeys.KeyType.UNKNOWN;
        }
    }

    @NonNull
    public static final Pattern SUFFIX_PATTERN = Pattern.compile("(\\.\\w+)$");

    // make resource key
    @NonNull
    public static String makeResourceKey(@NonNull AdResource resource) {
        String priorityPrefix = resource.permanent ? "res-5." : "res-6.";
        String hash = HashUtil.hash(resource.url);
        if (hash == null) {
            // ハッシュが計算できなかったとき用
            hash = resource.url.replaceAll("[^a-zA-Z0-9]", "_");
        }
        String ext = "";
        Matcher m = SUFFIX_PATTERN.matcher(resource.url);
        if (m.find()) {
            ext = m.group(1);
        }
        return priorityPrefix + hash + ext;
    }

    // make success key
    @NonNull
    public static String makeSuccessKey(@NonNull String resourceKey) {
        return resourceKey + ".success";
    }

    @NonNull
    public static String removeSuccessSuffix(@NonNull String successKey) {
        // 8 is the length of ".success". Callers must pass a key that ends with it, since a
        // shorter string throws StringIndexOutOfBoundsException.
        return successKey.substring(0, successKey.length() - 8);
    }

    public static boolean isUserSettingKey(@NonNull final String key) {
        return key.startsWith("us-");
    }

    @NonNull
    public static String makeUserSettingKey(final long timestamp) {
        return "us-" + timestamp;
    }

    @NonNull
    public static String makeOmidJsKey(@NonNull final String networkName) {
        return "omidjs-" + HashUtil.hash(networkName);
    }

    public static boolean isMediaUserAttributeHash(@NonNull final String key) {
        return key.startsWith("mua-");
    }
}
