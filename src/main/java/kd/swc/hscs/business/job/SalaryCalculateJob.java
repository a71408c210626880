/*
 * Runs as a serverless job that takes the calculation task id, record id and batch id from its
 * argument map and calls CalService.cal with them, the same work BatchCalConsumer does for queue
 * messages.
 */
package kd.swc.hscs.business.job;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.Job;
import kd.swc.hscs.business.cal.CalService;

public class SalaryCalculateJob implements Job {
    private static final Log log = LogFactory.getLog(SalaryCalculateJob.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(String jobId, Object arg) {
        // All values are read as strings, and a missing key gives null, which reaches cal as is.
        Map<String, String> params = (Map<String, String>) arg;
        String calTaskId = params.get("calTaskId");
        String recordId = params.get("calRecordId");
        String calBatchId = params.get("calBatchId");
        log.info(String.format("SalaryCalculateJob start,jobId=%s,recordId=%s,calBatchId=%s", jobId, recordId, calBatchId));
        CalService calService = new CalService();
        calService.cal(calTaskId, recordId, calBatchId);
        log.info(String.format("SalaryCalculateJob end,jobId=%s,recordId=%s,calBatchId=%s", jobId, recordId, calBatchId));
    }

}
