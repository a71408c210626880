/*
 * Publishes a request to save calculation results to the save-data queue. If sending throws, it
 * dispatches a realtime scheduled task with the same parameters instead. The publisher is closed
 * in finally on either path.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class DataSavePublisher {
    private static final Log log = LogFactory.getLog(DataSavePublisher.class);

    public static void publishSaveCalResultMsg(Map<String, Object> param) {
        log.info("publishSaveCalResultMsg start");
        MessagePublisher publisher = null;
        try {
            publisher = CalUtils.createAndGetPublisher("swc", "hscs_savecaldata_queue");
            publisher.publish(param);
        } catch (Exception e) {
            log.error("send mq error", e);
            // 发送MQ失败，改为调度任务异步保存数据
            calDataAsyncSave(param);
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        log.info("publishSaveCalResultMsg end");
    }

    private static void calDataAsyncSave(Map<String, Object> param) {
        log.info("calDataAsyncSave begin");
        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME);
        job.setName("SaveCalDataAsyncTask");
        job.setAppId("0B1N=ELCC71V");
        // The job runs as the current request user in the current language. getUserId must return
        // a numeric string, or parseLong throws.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.swc.hscs.business.schedule.SaveCalDataAsyncTask");
        job.setParams(param);
        String taskId = JobClient.dispatch(job);
        log.info("calDataAsyncSave end,taskid=" + taskId);
    }
}
