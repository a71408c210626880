// Replacement of the salary base library: formula helpers (map to bean conversion and integer range checks).
package kd.swc.hsbp.business.formula.utils;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class FormulaUtils {
    private static final BigDecimal MAX_INTEGER = BigDecimal.valueOf(Integer.MAX_VALUE);
    private static final BigDecimal MIN_INTEGER = BigDecimal.valueOf(Integer.MIN_VALUE);

    /** A bean of the given class with the map's values, converted to the bean's property types. */
    public static <T> T map2Bean(Map<String, Object> map, Class<T> beanClass) {
        return new JSONObject(map).toJavaObject(beanClass);
    }

    public static boolean isGtMaxInteger(String value) {
        return new BigDecimal(value.trim()).compareTo(MAX_INTEGER) > 0;
    }

    public static boolean isLtMinInteger(String value) {
        return new BigDecimal(value.trim()).compareTo(MIN_INTEGER) < 0;
    }
}
