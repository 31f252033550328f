/*
 * Holds either a value or an AdError, with success telling which; the factories fill one and leave
 * the other null.
 */
package com.elvovia.ad.internal.util;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;

/**
 * A value or the error that kept it from being made.
 */
public class Result<T> {

    public final boolean success;
    @Nullable public final T value;
    @Nullable public final AdError error;

    /**
     * Protected so subclasses such as VoidResult can build results without a value.
     */
    protected Result(boolean success, @Nullable T value, @Nullable AdError error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(true, value, null);
    }

    public static <T> Result<T> failure(AdError error) {
        return new Result<>(false, null, error);
    }
}
