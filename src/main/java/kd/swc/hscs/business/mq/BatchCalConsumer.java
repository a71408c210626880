/*
 * Consumes queue messages, reading the task, record and batch ids from each and running
 * CalService.cal on them, as SalaryCalculateJob does for jobs.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.cal.CalService;

public class BatchCalConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(BatchCalConsumer.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        consumeMessage((Map<String, String>) message);
    }

    /**
     * Expects a map of string values; a missing calTaskId, calRecordId or calBatchId comes through
     * as null.
     */
    private void consumeMessage(Map<String, String> params) {
        String calTaskId = params.get("calTaskId");
        String recordId = params.get("calRecordId");
        String calBatchId = params.get("calBatchId");
        log.info(String.format("BatchCalConsumer begin,recordId=%s,calBatchId=%s", recordId, calBatchId));
        CalService calService = new CalService();
        calService.cal(calTaskId, recordId, calBatchId);
        log.info(String.format("BatchCalConsumer end,recordId=%s,calBatchId=%s", recordId, calBatchId));
    }
}
