package com.vungle.warren.error;

/** Stand-in for the Vungle SDK (stubs/): only what the banner worker calls; an error with its code. */
public class VungleException extends Exception {
    public static final int NO_SERVE = 1;
    public static final int CONFIGURATION_ERROR = 2;

    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super("Vungle error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
