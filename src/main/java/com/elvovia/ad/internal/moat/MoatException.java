package com.elvovia.ad.internal.moat;

/**
 * A call into the Moat SDK that failed, or found no SDK.
 */
public class MoatException extends Exception {
    public MoatException(Throwable cause) {
        super(cause);
    }
}
