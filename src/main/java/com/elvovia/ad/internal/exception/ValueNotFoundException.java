package com.elvovia.ad.internal.exception;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;

/**
 * A value looked up by name that is not there.
 */
public class ValueNotFoundException extends Exception {
    @NonNull public final ErrorCode code;

    public ValueNotFoundException(@NonNull ErrorCode code, @NonNull String name) {
        super(code.name() + ": " + name);
        this.code = code;
    }
}
