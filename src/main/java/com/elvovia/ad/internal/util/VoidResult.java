package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdError;

/**
 * A result that carries no value, only success or its error.
 */
public class VoidResult extends Result<Void> {

    private VoidResult(boolean success, AdError error) {
        super(success, null, error);
    }

    public static VoidResult success() {
        return new VoidResult(true, null);
    }

    public static VoidResult failure(AdError error) {
        return new VoidResult(false, error);
    }
}
