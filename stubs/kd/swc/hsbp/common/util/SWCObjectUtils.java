// Replacement of the salary base library: empty test for any object.
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Object helpers.
 */
public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /** True for null, an empty char sequence, an empty collection, map or array; false for anything else. */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
