// Replacement of the salary base library: the in-process app cache; put stores JSON (fastjson, dates as text), get parses
// it into the asked class.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SWCAppCache implements ISWCAppCache {
    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, name -> new SWCAppCache());
    }

    /** The JSON text of every entry of a region. */
    public static Map<String, String> entries(String region) {
        return ((SWCAppCache) get(region)).entries;
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        String json = entries.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    @Override
    public void put(String key, Object value) {
        entries.put(key, JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat));
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }
}
