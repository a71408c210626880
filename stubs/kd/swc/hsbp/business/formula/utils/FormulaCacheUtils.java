// Replacement of the salary base library: progress counts of calculation and save, kept in the app cache.
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.common.cache.ISWCAppCache;

public class FormulaCacheUtils {
    private static final String SUCCESS = "sucesscount";
    private static final String FAIL = "failcount";

    /** Adds a batch's calculated success and fail counts under "cal_process_<batchId>". */
    public static void putCalProcessToRedis(ISWCAppCache appCache, String calBatchId, int successCount, int failCount) {
        addCounts(appCache, "cal_process_" + calBatchId, successCount, failCount);
    }

    /** Adds a record's saved success and fail counts under "save_process_<recordId>" and returns the totals. */
    public static Map<String, Integer> putSaveDataProcessToRedis(ISWCAppCache appCache, String recordId, int successCount,
        int failCount) {
        return addCounts(appCache, "save_process_" + recordId, successCount, failCount);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Integer> addCounts(ISWCAppCache appCache, String key, int successCount,
        int failCount) {
        Map<String, Integer> counts = new HashMap<>(2);
        Map<String, Object> cached = appCache.get(key, Map.class);
        counts.put(SUCCESS, successCount + (cached == null ? 0 : ((Number) cached.get(SUCCESS)).intValue()));
        counts.put(FAIL, failCount + (cached == null ? 0 : ((Number) cached.get(FAIL)).intValue()));
        appCache.put(key, counts);
        return counts;
    }
}
