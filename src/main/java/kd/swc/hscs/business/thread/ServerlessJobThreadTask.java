/*
 * Submits a serverless job for a calculation batch on a worker thread. It logs the outcome and
 * saves it as one expand operation record. run takes the batch id and record id from the job's
 * parameter map and calls submit. submit inserts the record whether the submission worked or
 * threw, and returns the result. Only a failed submission makes run send the batch calculation
 * message with the job's full parameter map.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;

/**
 *
 * description: 处理函数服务任务项的线程任务
 */
public class ServerlessJobThreadTask implements Runnable{

	private static final Log log = LogFactory.getLog(ServerlessJobThreadTask.class);
	private RequestContext requestContext;
	private JobRequest jobTask;

	public ServerlessJobThreadTask(JobRequest jobTask, RequestContext requestContext) {
		this.jobTask = jobTask;
		this.requestContext = requestContext;
	}

	@Override
	public void run() {
		// Copies the caller's request context onto this thread before any platform call.
		RequestContext.copyAndSet(requestContext);
		// The casts here and below assume a map whose two ids are strings.
		Map<String,Object> params = (Map<String,Object>)jobTask.getParam();
		String recordId = (String) params.get("calRecordId");
		String calBatchId = (String)params.get("calBatchId");
		log.info(String.format("submit serverless job begin,jobId=%s,calbatchId=%s",jobTask.getJobid(),calBatchId));
		// 60 * 60 = 3600, passed to the submitter as its timeout.
		int timeout = 60 * 60;
		boolean isSuccess = submit(calBatchId, recordId, timeout);

		if(!isSuccess){
			CalUtils.sendBatchCalMessage(params);
		}
	}

	/**
	 * 提交函数服务
	 */
	private boolean submit(String batchId, String recordId, int timeout){
		// Stays true unless the submission throws.
		boolean isSuccess = true;
		String msg = null;
		// Taken before submitting, so the record spans the submission attempt.
		Date startDate = new Date();
		DynamicObjectCollection opCollection = new DynamicObjectCollection();
		try {
			ServerlessFactory.createSubmitter().submit(this.jobTask,timeout);
			// The loaded template is filled with {0} as the batch id and {1} as the job id.
			msg = ResManager.loadKDString("批次为[{0}]提交扩容成功，扩容任务id为{1}", "SalaryCalculateAsyncTask_1",
					"swc-hscs-business", new Object[0]);
			log.info(MessageFormat.format(msg, batchId, jobTask.getJobid()));
			opCollection.add(CalUtils.getOperationObj(recordId, batchId, startDate, new Date(), OperationTypeEnum.EXPAND.getCode(), MessageFormat.format(msg, batchId, jobTask.getJobid())));
		}catch(Exception e){
			log.error(e);
			// The failure template adds {2}, filled with the exception's message.
			msg = ResManager.loadKDString("批次为[{0}]提交扩容失败，扩容任务id为{1}，错误信息为：{2}",
					"SalaryCalculateAsyncTask_0",
					"swc-hscs-business", new Object[0]);
			log.error(MessageFormat.format(msg, batchId, jobTask.getJobid(),e.getMessage()));
			opCollection.add(CalUtils.getOperationObj(recordId, batchId, startDate, new Date(), OperationTypeEnum.EXPAND.getCode(), MessageFormat.format(msg, batchId, jobTask.getJobid(), e.getMessage())));
			isSuccess = false;
		}
		CalOperationHelper calOpHelper  = new CalOperationHelper();
		// Called outside the try, so one record is saved for success or failure, and an exception
		// here leaves run before any message is sent.
		calOpHelper.batchInsertOperationRecord(opCollection);
		return isSuccess;
	}

}
