// Stand-in of the host platform API: empty test for objects.
package kd.bos.dataentity.utils;

/**
 * Object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True for null, an empty char sequence, collection, map or array; false otherwise. */
    public static boolean isEmpty(Object obj) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(obj);
    }
}
