// Stand-in of the host platform API: app parameters as the start set them, else null.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        Map<String, Object> parameters = Host.APP_PARAMETERS.get(appParam.getAppId());
        return parameters == null ? null : parameters.get(paramKey);
    }
}
