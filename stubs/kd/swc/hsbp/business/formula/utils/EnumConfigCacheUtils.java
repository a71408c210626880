// Replacement of the salary base library: values of a configured enumeration.
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class EnumConfigCacheUtils {

    /** Stored value -> display value of the enumeration (hsbs_enumconfig and its entry). */
    public static Map<String, String> getEnumValue(Long enumId) {
        Map<String, String> values = new HashMap<>(8);
        DynamicObject[] rows = new SWCDataServiceHelper("hsbs_enumconfig").queryOriginalArray(
            "hsbs_enumconfigentry.value,hsbs_enumconfigentry.name", new QFilter[] {new QFilter("id", "=", enumId)});
        for (DynamicObject row : rows) {
            values.put(row.getString("hsbs_enumconfigentry.value"), row.getString("hsbs_enumconfigentry.name"));
        }
        return values;
    }
}
