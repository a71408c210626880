/*
 * Saves the calculation results of one batch by passing the task, record and batch ids and a
 * result cache key to a FormulaCalRecord.
 */
package kd.swc.hscs.business.schedule;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hscs.business.formula.FormulaCalRecord;

public class SaveCalDataAsyncTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(SaveCalDataAsyncTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // All three ids must arrive as numeric strings; parseLong throws on a missing or
        // non-numeric value.
        Long recordId = Long.parseLong((String) params.get("calRecordId"));
        Long calBatchId = Long.parseLong((String) params.get("calBatchId"));
        Long calTaskId = Long.parseLong((String) params.get("calTaskId"));
        String cacheKey = (String) params.get("result_cache_key");
        log.info(String.format("SaveCalDataAsyncTask begin,calTaskId=%s,recordId=%s,calBatchId=%s", calTaskId, recordId, calBatchId));
        FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId, recordId, calBatchId, new Date(), cacheKey);
        // The cache key is given both to the constructor and to the save call.
        formulaCalRecord.saveCalResultData(cacheKey);
        log.info(String.format("SaveCalDataAsyncTask end,calTaskId=%s,recordId=%s,calBatchId=%s", calTaskId, recordId, calBatchId));
    }
}
