/*
 * Takes a salary slip save request off the queue and has a SaveCalSalarySlipRecord write the
 * cached result named by result_cache_key for the given record id.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.cal.salaryslip.SaveCalSalarySlipRecord;

public class SalarySlipReleaseSaveConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(SalarySlipReleaseSaveConsumer.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        consumeMessage((Map<String, String>) message);
    }

    private void consumeMessage(Map<String, String> message) {
        // The begin log carries only a timestamp because the record id is read after it; the end
        // log adds the id. Both values are passed on as unparsed strings, so a missing key reaches
        // saveCalResultData as null.
        log.info(String.format("SalarySlipReleaseSaveConsumer begin,time=%s", System.currentTimeMillis()));
        SaveCalSalarySlipRecord salarySlipRecord = new SaveCalSalarySlipRecord();
        String recordId = message.get("calRecordId");
        String cacheKey = message.get("result_cache_key");
        salarySlipRecord.saveCalResultData(recordId, cacheKey);
        log.info(String.format("SalarySlipReleaseSaveConsumer end,recordId=%s,time=%s", recordId, System.currentTimeMillis()));
    }
}
