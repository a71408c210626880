/*
 * Submits a prepared serverless job for a calculation batch from a worker thread, and falls back
 * when submission fails. run() installs the caller's request context, reads the record and batch
 * ids from the job parameters, and calls submit. submit reports success as a boolean instead of
 * throwing. On false, the same parameters go to CalSalarySlipUtils.sendBatchCalMessage.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;
import kd.swc.hscs.business.cal.utils.CalSalarySlipUtils;

public class CalSalaryReleaseServerlessJobThreadTask implements Runnable {

    private static final Log log = LogFactory.getLog(CalSalaryReleaseServerlessJobThreadTask.class);

    private RequestContext requestContext;
    private JobRequest jobTask;

    public CalSalaryReleaseServerlessJobThreadTask(JobRequest jobTask, RequestContext requestContext) {
        this.jobTask = jobTask;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);

        // The job parameters must be a map holding calRecordId and calBatchId as strings; any
        // other type fails the casts.
        Map<String, Object> params = (Map<String, Object>) jobTask.getParam();
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        log.info(String.format("submit serverless job begin,jobId=%s,calbatchId=%s", jobTask.getJobid(), calBatchId));
        // 超时时间，1小时
        int timeout = 3600;
        boolean isSuccess = this.submit(calBatchId, recordId, timeout);
        if (!isSuccess) {
            // Only a failed submission reaches here; after a successful one this thread has
            // nothing more to do.
            CalSalarySlipUtils.sendBatchCalMessage(params);
        }
    }

    /**
     * 提交扩容
     *
     * @param batchId
     * @param recordId
     * @param timeout
     */
    private boolean submit(String batchId, String recordId, int timeout) {
        boolean isSuccess = true;
        String msg = null;
        // Every exception from the submitter is caught, logged and turned into false, so run()
        // never sees it.
        try {
            //提交扩容
            ServerlessFactory.createSubmitter().submit(jobTask, timeout);
            //提交扩容成功
            msg = ResManager.loadKDString("批次为[{0}]提交扩容成功，扩容任务id为{1}", "SalaryCalculateAsyncTask_1", "swc-hscs-business", new Object[0]);
            log.info(MessageFormat.format(msg, batchId, jobTask.getJobid()));
        } catch (Exception e) {
            log.error(e);
            //提交扩容失败
            msg = ResManager.loadKDString("批次为[{0}]提交扩容失败，扩容任务id为{1}，错误信息为：{2}", "SalaryCalculateAsyncTask_0", "swc-hscs-business", new Object[0]);
            log.error(MessageFormat.format(msg, batchId, jobTask.getJobid(), e.getMessage()));
            isSuccess = false;
        }
        return isSuccess;
    }
}
