package com.elvovia.ad.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable names for cache files: the hex SHA-256 digest of a text.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /** @return the lower-case hex digest, or null when the digest is not available. */
    @Nullable
    public static String hash(@NonNull String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
