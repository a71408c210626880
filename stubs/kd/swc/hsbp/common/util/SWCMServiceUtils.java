// Replacement of the salary base library: calls a service of another salary application (only hspp's IHSPPService here).
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.swc.hsbp.common.dto.salary.RepeatSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.SalarySlipDTO;

public class SWCMServiceUtils {

    /** Runs the method of the application's service with the arguments; an unknown service or method throws. */
    @SuppressWarnings("unchecked")
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        if (!"hspp".equals(appId) || !"IHSPPService".equals(serviceName) || args.length != 1) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName + " with " + args.length + " arguments");
        }
        switch (methodName) {
            case "releaseSalary":
                return HSPPService.releaseSalary((SalarySlipDTO) args[0]);
            case "repeatReleaseSalary":
                return HSPPService.repeatReleaseSalary((List<RepeatSalarySlipDTO>) args[0]);
            case "clearSalaryByIds":
                return HSPPService.clearSalaryByIds((List<Long>) args[0]);
            default:
                throw new IllegalArgumentException("IHSPPService has no method " + methodName);
        }
    }
}
