package com.elvovia.ad.internal.util;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;

/**
 * A value or the error that kept it from being made. Callers read the outcome under several names
 * (success, isSuccess, isOk; error, failureReason), which all say the same.
 */
public class Result<T> {

    public final boolean success;
    public final boolean isSuccess;
    public final boolean isOk;
    @Nullable public final T value;
    @Nullable public final AdError error;
    @Nullable public final AdError failureReason;

    protected Result(boolean success, @Nullable T value, @Nullable AdError error) {
        this.success = success;
        this.isSuccess = success;
        this.isOk = success;
        this.value = value;
        this.error = error;
        this.failureReason = error;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(true, value, null);
    }

    public static <T> Result<T> ok(T value) {
        return success(value);
    }

    public static <T> Result<T> failure(AdError error) {
        return new Result<>(false, null, error);
    }

    public static <T> Result<T> err(AdError error) {
        return failure(error);
    }
}
