// Replacement of the salary base library: item code lists and custom functions of formulas.
package kd.swc.hsbp.business.cal.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalHelper {

    /** Adds each code of a comma-separated dependency string to the list, once. */
    public static void addItemCodeToList(String itemCodes, List<String> uniqueCodeList) {
        if (itemCodes == null) {
            return;
        }
        for (String code : itemCodes.split(",")) {
            code = code.trim();
            if (!code.isEmpty() && !uniqueCodeList.contains(code)) {
                uniqueCodeList.add(code);
            }
        }
    }

    /** Function unique code -> the Java source of its method (hsas_function executeexp). */
    public static Map<String, String> getFuncMap(List<String> funcUniqueCodeList) {
        Map<String, String> funcMap = new HashMap<>(funcUniqueCodeList.size());
        if (funcUniqueCodeList.isEmpty()) {
            return funcMap;
        }
        DynamicObject[] functions = new SWCDataServiceHelper("hsas_function").queryOriginalArray("uniquecode,executeexp",
            new QFilter[] {new QFilter("uniquecode", "in", funcUniqueCodeList)});
        for (DynamicObject function : functions) {
            funcMap.put(function.getString("uniquecode"), function.getString("executeexp"));
        }
        return funcMap;
    }
}
