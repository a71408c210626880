/*
 * Runs proration for one slice of payroll files within a calculation task's start and end dates.
 * It then adds the slice's outcome to a shared progress record for the task, kept in the "SWC_CAL"
 * app cache. Every file in the slice succeeds or fails together. A distributed lock keyed by task
 * id makes the cache update one at a time across threads.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.proration.HandleProrationService;

/**
 * description: 按核算任务的start/end日期进行分摊处理的线程任务
 */
public class ProrationThreadTask implements Runnable {

	private static final Log log = LogFactory.getLog(ProrationThreadTask.class);

	private Long userId;
	private List<Long> fileIdList;
	private DynamicObject calTask;
	private RequestContext requestContext;

	public ProrationThreadTask(Long userId, List<Long> fileIdList, DynamicObject calTask, RequestContext requestContext) {
		this.userId = userId;
		this.fileIdList = fileIdList;
		this.calTask = calTask;
		this.requestContext = requestContext;
	}

	@Override
	public void run() {
		// Worker threads do not carry the caller's request context, so it is copied in before any
		// service call.
		RequestContext.copyAndSet(requestContext);

		int successCount = 0;
		int failCount = 0;
		int handleCount = fileIdList.size();

		try {
			Map<String,Map<Long,List<DynamicObject>>> paramMap = HandleProrationHelper.getParam(calTask.getLong("id"), fileIdList, calTask.getDate("startdate"), calTask.getDate("enddate"));
			HandleProrationService  service = new HandleProrationService(userId,calTask,paramMap);
			service.startHandle();
			// Counts are all-or-nothing: if any exception is thrown, every file in the slice is
			// counted as failed.
			successCount = handleCount;
		} catch (Exception e) {
			log.error(e);
			failCount = handleCount;
		}

		// 更新处理缓存
		ISWCAppCache appCache = SWCAppCache.get("SWC_CAL");
		String lockKey = "_updateHandleResult_" + calTask.getLong("id");
		// The cache update reads, changes and writes the counts, so concurrent slices of the same
		// task must take turns here or their counts would overwrite each other.
		DLock lock = DLock.create(lockKey);
		try {
			// Waits up to 300000 ms; if the lock is not acquired, this slice's counts are not
			// added.
			if (lock.tryLock(300000L)) {
				Map<String, Object> handleProcess = appCache.get(MessageFormat.format("handle_process_{0}",String.valueOf(calTask.getLong("id"))), Map.class);
				int success = (int) handleProcess.get("success") + successCount;
				int fail = (int) handleProcess.get("fail") + failCount;
				int total = (int) handleProcess.get("total");
				// Pending work shrinks by the slice size whatever the outcome.
				int todo = (int)handleProcess.get("todo") - handleCount;
				// Integer percentage: for success 30, fail 10 and total 80, this is 4000 / 80 =
				// 50, and any fraction is dropped.
				int process = ((success + fail) * 100) / total;
				HandleProrationHelper.updateHandleProcess(handleProcess, success, fail, todo, total, process,appCache,calTask.getLong("id"));
			}
		} catch (Exception e) {
			log.error("获取分布式锁失败" + e);
		} finally {
			lock.unlock();
		}
	}
}
