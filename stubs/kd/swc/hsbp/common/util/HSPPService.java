// Replacement of the salary base library: the hspp application's salary slip service (IHSPPService) that
// SWCMServiceUtils reaches; it keeps the slips it is sent in the app cache region "hspp", one per calculation table.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.RepeatSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.SalaryCalTableDTO;
import kd.swc.hsbp.common.dto.salary.SalarySlipDTO;

/**
 * Released slips, keyed by the calculation they belong to (pay subject, payroll date, count, salary file), so a
 * resend replaces the slip it sent before. Each holds its view, encryption and encrypted salary structure.
 */
public class HSPPService {
    public static final String REGION = "hspp";

    public static String releaseSalary(SalarySlipDTO slip) {
        if (slip == null || slip.getSalaryCalTableDTOList() == null) {
            return "no salary slips to release";
        }
        List<Map<String, Object>> slips = new ArrayList<>();
        for (SalaryCalTableDTO line : slip.getSalaryCalTableDTOList()) {
            slips.add(slip(line, slip.getSalaryViewId(), slip.getSalaryViewVId(), slip.getEncryptLevel(),
                slip.getEncryptType(), slip.getInvalidTime(), new Date()));
        }
        return keep(slips);
    }

    public static String repeatReleaseSalary(List<RepeatSalarySlipDTO> repeats) {
        if (repeats == null) {
            return "no salary slips to release";
        }
        List<Map<String, Object>> slips = new ArrayList<>();
        for (RepeatSalarySlipDTO one : repeats) {
            slips.add(slip(one.getSalaryCalTableDTO(), one.getSalaryViewId(), one.getSalaryViewVId(),
                one.getEncryptLevel(), one.getEncryptType(), one.getInvalidTime(), one.getSendTime()));
        }
        return keep(slips);
    }

    /** Removes the slips with these ids; an id it does not hold is an error, and then nothing is removed. */
    public static String clearSalaryByIds(List<Long> slipIds) {
        if (slipIds == null) {
            return "no salary slip ids given";
        }
        Map<String, String> kept = SWCAppCache.entries(REGION);
        Set<Long> missing = new HashSet<>(slipIds);
        List<String> keys = new ArrayList<>();
        kept.forEach((key, json) -> {
            if (missing.remove(JSON.parseObject(json).getLong("slipId"))) {
                keys.add(key);
            }
        });
        if (!missing.isEmpty()) {
            return "salary slips " + missing + " are not released";
        }
        keys.forEach(kept::remove);
        return "success";
    }

    private static Map<String, Object> slip(SalaryCalTableDTO line, Long viewId, Long viewVId, String encryptLevel,
        String encryptType, Date invalidTime, Date sendTime) {
        if (line == null || line.getSlipId() == 0L || SWCStringUtils.isEmpty(line.getStructureSalary())) {
            return null;
        }
        Map<String, Object> slip = new LinkedHashMap<>();
        slip.put("slipId", line.getSlipId());
        slip.put("personId", line.getPersonId());
        slip.put("salaryFileId", line.getSalaryFileId());
        slip.put("paySubjectId", line.getPaySubjectId());
        slip.put("payRollDate", line.getPayRollDate());
        slip.put("calCount", line.getCalCount());
        slip.put("salaryViewId", viewId);
        slip.put("salaryViewVId", viewVId);
        slip.put("encryptLevel", encryptLevel);
        slip.put("encryptType", encryptType);
        slip.put("invalidTime", invalidTime);
        slip.put("sendTime", sendTime);
        slip.put("structureSalary", line.getStructureSalary());
        return slip;
    }

    private static String keep(List<Map<String, Object>> slips) {
        if (slips.isEmpty() || slips.contains(null)) {
            return "a salary slip has no id or no salary structure";
        }
        ISWCAppCache cache = SWCAppCache.get(REGION);
        for (Map<String, Object> slip : slips) {
            cache.put(slip.get("paySubjectId") + "_" + SWCDateTimeUtils.format((Date) slip.get("payRollDate"), "yyyy-MM-dd")
                + "_" + slip.get("calCount") + "_" + slip.get("salaryFileId"), slip);
        }
        return "success";
    }
}
