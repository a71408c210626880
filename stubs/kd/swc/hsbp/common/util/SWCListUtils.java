// Replacement of the salary base library: list helpers (empty test, splitting into chunks).
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public final class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Splits the list into consecutive chunks of at most {@code size} elements, in order. A size
     * below 1 gives the whole list as one chunk; an empty or null list gives no chunks.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<>();
        if (isEmpty(list)) {
            return chunks;
        }
        int step = size < 1 ? list.size() : size;
        for (int from = 0; from < list.size(); from += step) {
            chunks.add(new ArrayList<>(list.subList(from, Math.min(from + step, list.size()))));
        }
        return chunks;
    }
}
