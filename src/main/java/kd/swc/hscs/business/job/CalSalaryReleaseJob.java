/*
 * Runs as a serverless job that unpacks a salary release request from its argument map and passes
 * it to CalSalarySlipHSCSService.calRelease, logging before and after. It reads the same keys as
 * SalarySlipBatchConsumer, so one request map serves either entry point.
 */
package kd.swc.hscs.business.job;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.Job;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.dto.salary.CalTaskSalaryItemInfo;
import kd.swc.hscs.business.cal.salaryslip.CalSalarySlipHSCSService;

public class CalSalaryReleaseJob implements Job {

    private static final Log log = LogFactory.getLog(CalSalaryReleaseJob.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(String jobId, Object arg) {
        // The argument must be a Map, or this cast throws ClassCastException before anything is
        // logged. The ids must be stored as String and the flag as Boolean, or the casts below
        // throw. A missing key yields null, which is passed on unchanged.
        Map<String, Object> params = (Map<String, Object>) arg;
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        Boolean isUseOldView = (Boolean) params.get("calIsUseOldView");
        Map<Long, Integer> dataprecisionMap = (Map<Long, Integer>) params.get("data_precision");
        Map<Long, CalTaskSalaryItemInfo> salaryItemInfoMap = (Map<Long, CalTaskSalaryItemInfo>) params.get("salaryitem_relation");
        Map<Long, CalTaskInfo> calTaskInfoMap = (Map<Long, CalTaskInfo>) params.get("caltask_relation");
        log.info(String.format("CalSalaryReleaseJob start,jobId=%s,recordId=%s,calBatchId=%s", jobId, recordId, calBatchId));
        CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
        calService.calRelease(recordId, calBatchId, dataprecisionMap, calTaskInfoMap, salaryItemInfoMap, isUseOldView);
        log.info(String.format("CalSalaryReleaseJob end,jobId=%s,recordId=%s,calBatchId=%s", jobId, recordId, calBatchId));
    }
}
