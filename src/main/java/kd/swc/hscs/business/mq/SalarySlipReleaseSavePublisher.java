/*
 * Sends a salary slip save request to its own queue through a CalSalarySlipUtils publisher. When
 * sending throws, it dispatches a realtime scheduled task carrying the same entries. Send failures
 * are logged and absorbed, but errors from the fallback dispatch are not caught.
 */
package kd.swc.hscs.business.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.swc.hscs.business.cal.utils.CalSalarySlipUtils;

/**
 * 保存薪酬计算当前结果数据 讲计算结构缓存内的数据，全量的写入数据库
 */
public class SalarySlipReleaseSavePublisher {

    private static final Log log = LogFactory.getLog(SalarySlipReleaseSavePublisher.class);

    public static void publishSaveReleaseResultMsg(Map<String, String> mqMap) {
        log.info("publishSaveCalResultMsg start");
        MessagePublisher publisher = null;
        try {
            publisher = CalSalarySlipUtils.createAndGetPublisher("swc", "hscs_savesalaryslipdata_queue");
            publisher.publish(mqMap);
        } catch (Exception e) {
            log.error("send mq error", e);
            // 发送MQ失败，改为调度任务异步保存数据
            calDataAsyncSave(mqMap);
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        log.info("publishSaveCalResultMsg end");
    }

    private static void calDataAsyncSave(Map<String, String> mqMap) {
        log.info("calSalarySlipDataAsyncSave begin");
        // A Map<String, String> cannot be passed where a Map<String, Object> is expected, so the
        // entries are copied into a new map; 16 is only its starting capacity.
        Map<String, Object> param = new HashMap<>(16);
        // The task reads calRecordId and result_cache_key from its params, as the consumer does.
        param.putAll(mqMap);

        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME);
        job.setName("SaveCalDataAsyncTask");
        job.setAppId("0B1N=ELCC71V");
        // The task runs as the current request user and language. Its job name matches the one
        // DataSavePublisher dispatches, but it names a different task class.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.swc.hscs.business.schedule.salaryslip.SaveCalSalaryDataAsyncTask");
        job.setParams(param);
        String taskId = JobClient.dispatch(job);
        log.info("calSalarySlipAsyncSave end,taskid=" + taskId);
    }
}
