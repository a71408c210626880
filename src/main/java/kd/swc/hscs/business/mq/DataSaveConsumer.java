/*
 * Takes a save request off the queue, parses its record, batch and task ids to longs and has a new
 * FormulaCalRecord write the cached calculation result named by result_cache_key, logging start
 * and end with millisecond timestamps.
 */
package kd.swc.hscs.business.mq;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.formula.FormulaCalRecord;

public class DataSaveConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(DataSaveConsumer.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        consumeMessage((Map<String, String>) message);
    }

    private void consumeMessage(Map<String, String> messageMap) {
        // Long.parseLong throws NumberFormatException for a missing or non-numeric id, so such a
        // message fails before anything is saved.
        Long recordId = Long.parseLong(messageMap.get("calRecordId"));
        Long calBatchId = Long.parseLong(messageMap.get("calBatchId"));
        Long calTaskId = Long.parseLong(messageMap.get("calTaskId"));
        String cacheKey = messageMap.get("result_cache_key");
        log.info(String.format("DataSaveConsumer begin,recordId=%s,calBatchId=%s,time=%s", recordId, calBatchId, System.currentTimeMillis()));
        // The cache key goes both into the constructor and into saveCalResultData, and the current
        // time is passed as the record's date.
        FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId, recordId, calBatchId, new Date(), cacheKey);
        formulaCalRecord.saveCalResultData(cacheKey);
        log.info(String.format("DataSaveConsumer end,recordId=%s,calBatchId=%s,time=%s", recordId, calBatchId, System.currentTimeMillis()));
    }
}
