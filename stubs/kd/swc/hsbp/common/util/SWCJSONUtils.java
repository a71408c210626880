// Replacement of the salary base library: JSON text of objects, written with fastjson.
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/**
 * JSON helper.
 */
public final class SWCJSONUtils {

    private SWCJSONUtils() {
    }

    /**
     * Returns the JSON text of the value.
     *
     * @throws IOException when the value cannot be written
     */
    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (RuntimeException e) {
            throw new IOException("cannot write JSON: " + e.getMessage(), e);
        }
    }
}
