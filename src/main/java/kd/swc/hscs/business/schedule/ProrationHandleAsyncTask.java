/*
 * Runs as a scheduled task that splits the file IDs in its parameters into batches of at most 500.
 * Each batch goes, with the queried calculation task record, the user ID and the current request
 * context, to a ProrationThreadTask on a shared pool. It returns after submitting, without waiting
 * for any batch.
 */
package kd.swc.hscs.business.schedule;

import com.kingdee.bos.qing.util.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hscs.business.thread.ProrationThreadTask;

/**
 * <p>
 * 处理分摊定时任务
 */
public class ProrationHandleAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ProrationHandleAsyncTask.class);

    private static final int DEFAULT_SIZE = 500;

    /**
     * Static, so every run of this task shares one pool sized to processor count plus one.
     */
    private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors()+1;

    private static final ExecutorService prorationHandleExecutorService =
            ThreadPools.newExecutorService("prorationHandle", THREAD_COUNT);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String calTaskId = String.valueOf(params.get("calTaskId"));
        Long userId = (Long)params.get("userId");
        List<Long> fileIdList = (List<Long>)params.get("fileIdList");
        // A missing or empty list ends the run before the calculation task is queried.
        if (CollectionUtils.isEmpty(fileIdList)){
            return;
        }
        log.info(String.format("ProrationHandleAsyncTask  start, calTaskId = %s", calTaskId));
        DynamicObject calTask = HandleProrationHelper.queryOriginalTaskInfoById(Long.valueOf(calTaskId));
        // 计算分批数
        int size = fileIdList.size();
        // Rounds up: 1201 IDs give 1201/500 = 2, and 2*500 ≠ 1201, so 3 batches.
        int partCount = size / DEFAULT_SIZE;
        if(partCount * DEFAULT_SIZE != size) {
            partCount++;
        }
        for (int index = 1; index <= partCount; index ++) {
            int start = (index-1) * DEFAULT_SIZE;
            int end = index * DEFAULT_SIZE;
            // Clamps the last batch: batch 3 runs from 1000 to 1201, not 1500.
            end = end > size ? size : end;
            // subList is a view backed by the original list, not a copy.
            List<Long> partFileIdList = fileIdList.subList(start, end);
            ProrationThreadTask task = new ProrationThreadTask(userId, partFileIdList, calTask, RequestContext.get());
            prorationHandleExecutorService.submit(task);
        }
    }
}
