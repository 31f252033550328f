package com.elvovia.ad;

/**
 * Decides whether a real-value sample matches the value a beacon waits for.
 */
public final class RealValueMatcher {

    private static final double TOLERANCE = 1e-6;

    private RealValueMatcher() {
    }

    public static boolean matches(double value, double expected) {
        return Math.abs(value - expected) <= TOLERANCE;
    }
}
