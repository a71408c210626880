// Stand-in of the host platform API: filter conditions of a filter grid.
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    /**
     * The QFilter of a filter grid: a JSON array of rows {"field", "compare", "value", "logic"}, joined left to right
     * by each later row's logic ("and", the default, or "or"); null for an empty grid. Fields are paths of the entity.
     */
    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String filterGridJson) {
        JSONArray rows = JSON.parseArray(filterGridJson);
        QFilter filter = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String field = row.getString("field");
            String compare = row.getString("compare");
            Object value = row.get("value");
            if (filter == null) {
                filter = new QFilter(field, compare, value);
            } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                filter.or(field, compare, value);
            } else {
                filter.and(field, compare, value);
            }
        }
        return filter;
    }
}
