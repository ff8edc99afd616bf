package com.melletra.commons.lang;

/**
 * Simple utility for ensuring an integral value is within a particular range.
 */
public final class IntegerUtils {
    /**
     * @param val
     *        - the input value to verify is in a valid range.
     * @param min
     *        - the minimum allowed value that is valid.
     * @param max
     *        - the maximum allowed value that is valid.
     * @param fallback
     *        - the value to use if the input value is not in allowed range.
     */
    public static int ensureInRange(int val, int min, int max, int fallback) {
        // An inverted range is rejected before val is checked; min equal to max allows exactly one
        // value.
        if (max < min) {
            throw new IllegalArgumentException();
        }
        // Both bounds are inclusive, and fallback is returned as is, even when it is outside the
        // range.
        if (val < min || val > max) {
            return fallback;
        }
        return val;
    }
}
