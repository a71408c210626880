/*
 * Starts the asynchronous release or recovery of salary slips for one calculation batch. Both
 * entry points read the batch description from an app cache scoped to the record id. That
 * description holds the calculation table ids, the task id and the operation type. The table ids
 * are split into sublists, and one thread task per sublist goes to a static pool. If building or
 * submitting the tasks throws, a CalSalarySlipRecordDTO that marks every table of the batch with
 * one fixed state is put in the same cache under a random key. That key and the record id are then
 * passed to sendSaveMessage, matching the pair that SaveCalSalarySlipRecord.saveCalResultData
 * reads.
 */
package kd.swc.hscs.business.cal.salaryslip;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipTableRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.dto.salary.CalTaskSalaryItemInfo;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.utils.CalSalarySlipUtils;
import kd.swc.hscs.business.thread.CalSalaryRecoverThreadTask;
import kd.swc.hscs.business.thread.CalSalaryReleaseThreadTask;

public class CalSalarySlipHSCSService{

    private static final Log log = LogFactory.getLog(CalSalarySlipHSCSService.class);

    /**
     * Static pools shared by all instances, each sized to the processor count plus one; release
     * and recovery tasks use separate pools.
     */
    private static ExecutorService TASK_RELEASE_POOL = ThreadPools.newExecutorService("salaryReleaseAsyncTask",
            Runtime.getRuntime().availableProcessors() + 1);

    private static ExecutorService TASK_RECOVER_POOL = ThreadPools.newExecutorService("salaryRecoverAsyncTask",
            Runtime.getRuntime().availableProcessors() + 1);

    /**
     * 批量发放异步任务
     */
    public void calRelease(String recordId, String calBatchId, Map<Long, Integer> dataPrecisionMap, Map<Long, CalTaskInfo> calTaskInfoMap,
                                    Map<Long, CalTaskSalaryItemInfo> salaryItemInfoMap, Boolean isUseOldView) {
        log.info("begin release,calBatchId = " + calBatchId);
        // Batch data and results for a record share the cache region named after that record id.
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
        Map<String,Object> calBatchMap = (Map<String,Object>)appCache.get(String.format("calbatch_%s",calBatchId),Map.class);
        // A missing batch entry ends the call silently, with no tasks started and no failure
        // result written.
        if (null == calBatchMap) {
            return;
        }
        //计算表ID列表
        List<Long> calTableIdList = (List<Long>)calBatchMap.get("calTableIdList");
        Long calTaskId = (Long)calBatchMap.get("calTaskId");
        CalTaskInfo taskInfo = calTaskInfoMap.get(calTaskId);
        String operationType = null;
        try {
            operationType = (String)calBatchMap.get("operationtype");

            CalSalarySlipViewDTO dto = appCache.get("calSalarySlipView", CalSalarySlipViewDTO.class);

            // The chunk size comes from CalSalarySlipUtils.getThreadCalCount(), so that setting
            // controls how many release tasks run for one batch.
            List<List<Long>> splitList = SWCListUtils.split(calTableIdList, CalSalarySlipUtils.getThreadCalCount());
            for (List<Long> list : splitList) {
                // RequestContext.get() is read on the calling thread and handed to each task,
                // because pooled threads do not carry the caller's context.
                CalSalaryReleaseThreadTask task = new CalSalaryReleaseThreadTask(RequestContext.get(), list, dto,calBatchId,recordId,operationType,
                        taskInfo, dataPrecisionMap, salaryItemInfoMap, isUseOldView);
                TASK_RELEASE_POOL.submit(task);
            }
        }catch (Exception e){
            // Every table of the batch is marked as failed to release, even when some sublists
            // were submitted before the exception.
            List<CalSalarySlipTableRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASEFAILED.getCode(), calTableIdList);
            CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId,operationType, list, null);
            // A random suffix keeps results for different batches from overwriting one another in
            // the shared record cache.
            String resultKey =  String.format("calbatch_result_%s",UUID.randomUUID().toString());
            appCache.put(resultKey, recordDTO);
            CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
        }

    }

    /**
     * 撤回异步任务
     */
    public void calRecover(String recordId, String calBatchId) {
        log.info("begin recover,calBatchId = " + calBatchId);
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
        Map<String,Object> calBatchMap = (Map<String,Object>)appCache.get(String.format("calbatch_%s", calBatchId), Map.class);
        if (null == calBatchMap) {
            return;
        }
        //计算表ID列表
        List<Long> calTableIdList = (List<Long>)calBatchMap.get("calTableIdList");
        Long calTaskId = (Long)calBatchMap.get("calTaskId");
        String operationType = null;
        try {
            operationType = (String)calBatchMap.get("operationtype");
            List<List<Long>> splitList = SWCListUtils.split(calTableIdList, CalSalarySlipUtils.getThreadCalCount());
            for (List<Long> list : splitList) {
                // Recovery tasks get only the ids and the operation type, without the precision,
                // view and salary item data that release uses.
                CalSalaryRecoverThreadTask task = new CalSalaryRecoverThreadTask(recordId, RequestContext.get(), calBatchId,calTaskId,list,operationType);
                TASK_RECOVER_POOL.submit(task);
            }
        }catch (Exception e){
            // On failure the tables are reported as still released, since the recovery did not
            // run.
            List<CalSalarySlipTableRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(), calTableIdList);
            //计算表生成记录
            CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId,operationType, list, null);

            String resultKey = String.format("calbatch_result_%s",UUID.randomUUID().toString());
            appCache.put(resultKey, recordDTO);
            CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
        }

    }



}
