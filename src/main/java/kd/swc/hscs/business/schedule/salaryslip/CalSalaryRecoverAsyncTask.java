/*
 * Scheduled task that, for one calculation record, reads the batch id list from the record's app
 * cache and asks the salary slip service to recover each batch in turn, in list order.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cal.salaryslip.CalSalarySlipHSCSService;

/**
 * 算薪回收定时任务
 */
public class CalSalaryRecoverAsyncTask extends AbstractTask {

	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(CalSalaryRecoverAsyncTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		String recordId = String.valueOf(params.get("recordId"));
		log.info(String.format("CalSalaryReleaseAsyncTask  start, recordId = %s", recordId));

		// The cache name is the record id behind a fixed prefix, so record 42 reads
		// SWC_CAL_SALARY_42; it must already hold calBatchIdList, because the loop iterates it
		// without a null check.
		ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
		List<String> calBatchIdList = (List<String>) appCache.get("calBatchIdList", List.class);

		// 逐批回收
		CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
		for (String batchId : calBatchIdList) {
			calService.calRecover(recordId, batchId);
		}
	}

}
