/*
 * Adds calculation persons to a payroll task in the background. It loads the task, turns its start
 * and end dates into a whole-day range, and puts a progress object in the app cache under a key
 * built from the task id. It then cuts the file id list into pages of 100 and submits each page to
 * a shared thread pool. Each worker copies the request context and adds its page's persons in a
 * new transaction. Under a distributed lock it raises the task's person count, then under a second
 * lock it merges its page result into the cached progress.
 */
package kd.swc.hscs.business.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalPersonAddService;

public class AddCalPersonAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(AddCalPersonAsyncTask.class);
    private static final int DEFAULT_SIZE = 100;
    private static final int THREAD_COUNT = 5;
    /**
     * Static, so one pool of THREAD_COUNT threads is shared by every run of this task in the
     * process.
     */
    private static final ExecutorService ADD_CAL_PERSON_POOL = ThreadPools.newExecutorService("ADD_CAL_PERSON_POOL", THREAD_COUNT);

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

            @Override
            public void execute(RequestContext context, Map<String, Object> params) throws KDException {
                // Both parameters are required: a null fileIdList fails at the size() call below.
                Long calTaskId = (Long) params.get("calTaskId");
                List<Long> fileIdList = (List<Long>) params.get("fileIdList");
                //获取核算任务
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObject task = taskHelper.queryOriginalOne(getTaskSelectProp(), calTaskId);
                String startDateStr = HandleProrationHelper.turnDateToStr(task.getDate(STARTDATE));
                // The string round trip drops the time of day, so the start becomes midnight and
                // the end becomes 23:59:59 of its day, covering the whole last day.
                Date startDate = HandleProrationHelper.turnStrToDateTime(startDateStr + " 00:00:00");
                String endDateStr = HandleProrationHelper.turnDateToStr(task.getDate(ENDDATE));
                Date endDate = HandleProrationHelper.turnStrToDateTime(endDateStr + " 23:59:59");
                // Captured here on the calling thread because pool threads do not carry it; each
                // worker copies it in before doing any work.
                RequestContext ctx = RequestContext.get();
                int size = fileIdList.size();
                CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
                if (AddCalPersonHelper.isHandleProration(task)) {
                    // A copy is passed so fileIdList keeps its contents and order for paging; the
                    // copy's size after the filter call becomes the proration total.
                    Set<Long> fileIdSet = new HashSet<>(fileIdList);
                    HandleProrationHelper.filterSalaryFileWithoutProration(fileIdSet, startDate, endDate);
                    progress.setProrationTotal(fileIdSet.size());
                }
                // Total counts every file id, not only those left after the proration filter.
                progress.setTotal(size);
                progress.setPageSize(DEFAULT_SIZE);
                progress.setStartDate(new Date());
                progress.setFailList(new ArrayList(10));
                progress.setFileIds(fileIdList);

                // 更新缓存中的进度信息
                SWCAppCache.get("hsas").put(String.format("cache_addperson_key_%s", calTaskId), progress);

                // 将人员ID拆分成页, 每页不超过100个人员, 创建线程提交进线程池
                // For 250 ids, pages 0 to 2 get 100, 100 and 50. For 200 ids, pages 0 and 1 get
                // 100 each. For 0 ids it is -1, so no page is submitted.
                int lastPageIndex = (size % DEFAULT_SIZE == 0) ? ((size / DEFAULT_SIZE) - 1) : (size/DEFAULT_SIZE);

                for(int i = 0; i <= lastPageIndex; ++i) {
                    int start = i * DEFAULT_SIZE;
                    int pageEnd = start + DEFAULT_SIZE;
                    // Clamps the last page, e.g. size 250 and i = 2 give start 200 and pageEnd
                    // 300, so end is 250.
                    int end = (pageEnd > size) ? size : pageEnd;
                    // A subList view backed by fileIdList, so that list must not be resized while
                    // workers still run.
                    final List<Long> fileIds = fileIdList.subList(start, end);
                    ADD_CAL_PERSON_POOL.submit(() -> {
                        RequestContext.copyAndSet(ctx);
                        Map<String, SWCOperationResult> result = new HashMap(2);

                        // Each page commits on its own, so a failing page rolls back only its own
                        // additions.
                        TXHandle txHandle = TX.requiresNew();
                        try {
                            //新增核算人员
                            CalPersonAddService service = new CalPersonAddService(task, fileIds);
                            result = service.batchAddCalPerson();

                            String lockKey = "_updateaddPersonCount_" + calTaskId;
                            DLock lock = DLock.create(lockKey);
                            try {
                                // Waits up to 300000 ms; if the lock is not obtained, the count
                                // update for this page is skipped without an error.
                                if (lock.tryLock(300000L)) {
                                    //新增核算主任务的核算人员数
                                    AddCalPersonHelper.addCalpayrollTaskPersonCount(calTaskId, result.get("addperson").getSuccess());
                                }
                            } catch (Exception e) {
                                log.error("获取分布式锁失败" + e);
                                // Rethrowing hands control to the outer catch, which rolls back
                                // this page's transaction.
                                throw e;
                            } finally {
                                lock.unlock();
                            }
                        } catch (Exception e) {
                            log.error("添加核算人员报错：", e);
                            txHandle.markRollback();
                            // Replaces the page's "addperson" result with one built from the page
                            // size and zero, so the cache merge below still gets a result for the
                            // page.
                            result.put("addperson", new SWCOperationResult(fileIds.size(), 0 , fileIds.size(), new ArrayList(10)));
                        } finally {
                            txHandle.close();
                        }

                        // A separate lock key from the count lock, so merges into the cached
                        // progress from parallel pages run one at a time apart from count updates.
                        String lockKey = "_updateaddPersonResult_" + calTaskId;
                        DLock lock = DLock.create(lockKey);
                        try {
                            if (lock.tryLock(300000L)) {
                                //往缓存中插入批处理结果
                                AddCalPersonHelper.setProgressToCache(calTaskId,
                                        size, result);
                            }
                        } catch (Exception e) {
                            log.error("获取分布式锁失败" + e);
                            return;
                        } finally {
                            lock.unlock();
                        }
                    });
                }
            }
    /**
     * The whole loaded task is passed to AddCalPersonHelper.isHandleProration and
     * CalPersonAddService, so this list sets which task properties they can read.
     */
    private String getTaskSelectProp() {
        return "id,startdate,enddate,calrulev.id,payrolldate,period,period.id,period.name,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,paysubject.id,paysubjectv.id,paysubjectv.exratetable.id,paysubjectv.exratetype,paysubjectv.currency.id,payrollgroupv.islssuepayslip,ishandleproration,isautoprorationtask";
    }
}
