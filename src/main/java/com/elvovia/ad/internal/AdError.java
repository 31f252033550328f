/*
 * Describes an SDK failure as a code, an optional detail, an optional exception and, optionally,
 * the earlier AdError it followed. Each shorter constructor ends in the full one, with null for
 * whatever it omits.
 */
package com.elvovia.ad.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An error of the SDK's internals: its code, an optional detail and the exception behind it.
 */
public class AdError {

    @NonNull public final ErrorCode code;
    @Nullable public final String info;
    @Nullable public final Throwable cause;
    /** The error that led to this one, if any. */
    @Nullable public final AdError causeError;

    public AdError(@NonNull ErrorCode code) {
        this(code, null, null);
    }

    public AdError(@NonNull ErrorCode code, @Nullable String info) {
        this(code, info, null);
    }

    public AdError(@NonNull ErrorCode code, @Nullable Throwable cause) {
        this(code, null, cause);
    }

    public AdError(@NonNull ErrorCode code, @Nullable String info, @Nullable Throwable cause) {
        this(code, info, cause, null);
    }

    public AdError(@NonNull ErrorCode code, @Nullable String info, @Nullable Throwable cause,
            @Nullable AdError causeError) {
        this.code = code;
        this.info = info;
        this.cause = cause;
        this.causeError = causeError;
    }

    @NonNull
    public String getMessage() {
        // For a code named NAME whose value is 3 and info "late", this gives "NAME(3): late";
        // without info, it gives just "NAME(3)".
        return code.name() + "(" + code.value + ")" + (info != null ? ": " + info : "");
    }

    @NonNull
    public String getDescription() {
        // Recurses through causeError, so each earlier error in the chain appends its own full
        // description after ", after: ".
        return getMessage() + (cause != null ? ", cause: " + cause : "")
                + (causeError != null ? ", after: " + causeError.getDescription() : "");
    }
}
