// Replacement of the salary base library: string helpers.
package kd.swc.hsbp.common.util;

/**
 * String helpers.
 */
public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    /**
     * True for null and for text made only of whitespace; callers use it to spot blank values
     * before parsing them as numbers.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
