// Stand-in of the host platform API: JSON text to objects, read with fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Serialization helpers.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    /** Parses the JSON text into the type; null or empty text gives null. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
