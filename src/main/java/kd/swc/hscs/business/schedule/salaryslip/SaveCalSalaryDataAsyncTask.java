/*
 * Scheduled task that saves salary calculation results: it takes a record id and a result cache
 * key from the job parameters and passes both to SaveCalSalarySlipRecord, logging start and end
 * times in epoch milliseconds.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hscs.business.cal.salaryslip.SaveCalSalarySlipRecord;
import kd.swc.hscs.business.schedule.SaveCalDataAsyncTask;

/**
 * 薪资核算结果保存定时任务
 */
public class SaveCalSalaryDataAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(SaveCalDataAsyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        long startTime = System.currentTimeMillis();
        log.info(String.format("SalarySlipReleaseSaveConsumer begin,time=%s", startTime));

        SaveCalSalarySlipRecord salarySlipRecord = new SaveCalSalarySlipRecord();
        // Both parameters are cast directly, so a value that is not a String throws
        // ClassCastException, while a missing one is passed on as null.
        String recordId = (String) params.get("calRecordId");
        String cacheKey = (String)params.get("result_cache_key");
        salarySlipRecord.saveCalResultData(recordId, cacheKey);
        long endTime = System.currentTimeMillis();
        log.info(String.format("SalarySlipReleaseSaveConsumer end,recordId=%s,time=%s", recordId, endTime));
    }

}
