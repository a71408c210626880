/*
 * Calculates salary items for one slice of calculation tables in a batch, on a worker thread.
 * call() installs the request context and stops early if the record was cancelled. Otherwise it
 * runs proration, fetches item data, then evaluates each table with formula engines cloned once
 * per thread and batch. Cancellation, each failure and normal completion all end the same way: a
 * BatchCalResultParamVO goes into the SWC_CAL_<recordId> cache under a fresh key, and
 * CalUtils.sendSaveMessage announces that key. After cancellation no progress is written; on every
 * other path progress counts go to the cache through FormulaCacheUtils. call() returns null on
 * every path shown.
 */
package kd.swc.hscs.business.thread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.cal.FormulaParse;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cal.helper.HandleCalProrationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.formula.FormulaFecthData;
import kd.swc.hscs.common.enums.FailureTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalParamVO;

public class CalculateThreadTask implements Callable<String> {

    private static final Log log = LogFactory.getLog(CalculateThreadTask.class);

    /**
     * Tables of this task's slice; also the set that failure records cover and the failure count
     * reported when the whole slice fails.
     */
    private List<Long> calTableIdList;

    /**
     * Template engine that is never evaluated directly; each thread works on its own clone.
     */
    private FormulaParse formulaParse;

    /**
     * Shared across tasks; holds per-thread clones keyed by thread name and batch id, so later
     * tasks on the same thread reuse them.
     */
    private volatile Map<String, FormulaParse> threadClassMap;

    private CalParamVO calParamVO;

    private RequestContext requestContext;

    /**
     * May be null, in which case no proportion engine is cloned and null is passed to the item
     * calculation.
     */
    private FormulaParse calProportionClass;

    public CalculateThreadTask(List<Long> calTableIdList, FormulaParse formulaParse,
                               Map<String, FormulaParse> threadClassMap, CalParamVO calParamVO,
                               RequestContext requestContext, FormulaParse calProportionClass) {
        this.calTableIdList = calTableIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = threadClassMap;
        this.calParamVO = calParamVO;
        this.requestContext = requestContext;
        this.calProportionClass = calProportionClass;
    }

    @Override
    public String call() throws Exception {
        // Set first so the cache and helper calls below run under the caller's context on this
        // pooled thread.
        RequestContext.copyAndSet(requestContext);
        String threadName = Thread.currentThread().getName();
        log.info("begin call,calBatchId=" + calParamVO.getCalBatchId() + ",thread name = " + threadName);

        // Cancellation is checked once, before any work; a cancel set later does not stop a
        // running loop.
        if (isTerminateCal()) {
            return null;
        }

        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calParamVO.getRecordId()));

        BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
        batchResultVO.setCalTableIdList(calTableIdList);

        // The parameter map is expected to hold this list; setItemCount below reads its size.
        List<String> needSaveSalaryItemList = (List<String>)calParamVO.getCalParamMap().get("needsavesalaryItemList");
        HandleCalProrationHelper calProrationHelper = new HandleCalProrationHelper(calParamVO, calTableIdList,needSaveSalaryItemList);

        try {
            // A proration failure marks the whole slice as fetch failed with status "2", reports
            // zero successes and every table as failed, and skips calculation.
            calProrationHelper.dealProration();
        } catch (Exception e) {
            log.error(String.format("deal proration error,calBatchId=%s", calParamVO.getCalBatchId()), e);
            String msg = e.getMessage();
            // Some exceptions carry no message, so a localized fetch-failure text is used instead.
            if (msg == null) {
                msg = ResManager.loadKDString("取数失败，未知异常", "CalculateThreadTask_5", "swc-hscs-business", new Object[0]);
            }

            Map<Long, Map<String, Object>> resultMap = CalUtils.getCalRecordList(calParamVO.getRecordId(), calParamVO.getCalBatchId(), calTableIdList,
                    msg, FailureTypeEnum.FETCHDATA_FAIL.getCode(), "2");
            String resultKey = String.format("calbatch_result_%s", UUID.randomUUID().toString());
            batchResultVO.setCalResultMap(resultMap);
            appCache.put(resultKey, batchResultVO);
            CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(), resultKey);

            FormulaCacheUtils.putCalProcessToRedis(appCache, calParamVO.getCalBatchId(), 0, calTableIdList.size());
            return null;
        }

        batchResultVO.setItemCount(needSaveSalaryItemList.size());
        // The relation map is taken from the proration helper only after dealProration has
        // succeeded.
        batchResultVO.setCalTableIdRelationMap(calProrationHelper.getCalTableIdRelationMap());
        // 取数导致计算不正常，直接回写计算失败单据，不进行计算
        Map<String, Object> calItemQueryDataMap = this.getCalItemDataMap(calProrationHelper, batchResultVO);
        // A null map means getCalItemDataMap has already stored the failure result and sent the
        // save message, so returning is all that is left.
        if (calItemQueryDataMap == null) {
            return null;
        }
        batchResultVO.setBsDataRelationMap((Map) calItemQueryDataMap.get("bsDataRelationCalTask"));

        // Filled by salaryItemCal per table; if an exception is thrown, failure records for all
        // tables are merged in with putAll, replacing entries under equal keys.
        Map<Long, Map<String, Object>> result = new HashMap<>(10);
        SalaryCalServiceHelper calServiceHelper = new SalaryCalServiceHelper(this.calParamVO);

        try {
            // Clones are looked up by thread name, so a pool thread reuses its engines for every
            // slice of the same batch.
            FormulaParse formulaCalImpl = this.getSalaryCalClass(threadName);
            FormulaParse calProportionImpl = this.getCalProportionClass(threadName);
            this.setCalServiceHelperProp(calServiceHelper, calItemQueryDataMap, calProrationHelper);
            boolean isSuccess = true;
            // 每计算10次保存一次进度
            int totalCount = 0;
            int successCount = 0;
            int failCount = 0;
            // Progress is flushed in groups of ten tables, each flush holding only that group's
            // counts; for example, 23 tables give flushes of 10 and 10 in the loop and 3 after it.
            for (Long calTableId : calTableIdList) {

                // 计算薪资项目
                isSuccess = calServiceHelper.salaryItemCal(calProportionImpl, formulaCalImpl, result, calTableId);

                if (isSuccess) {
                    successCount++;
                } else {
                    failCount++;
                }

                totalCount++;
                if (totalCount == 10) {
                    FormulaCacheUtils.putCalProcessToRedis(appCache, calParamVO.getCalBatchId(), successCount,
                            failCount);
                    // Counters restart at zero after each flush so the next group is counted on
                    // its own.
                    totalCount = 0;
                    successCount = 0;
                    failCount = 0;
                }
            }

            // 不是10的整数时，也要保存缓存数据
            if (totalCount > 0) {
                // Covers the remainder; with exactly 20 tables totalCount is 0 here and no extra
                // flush happens.
                FormulaCacheUtils.putCalProcessToRedis(appCache, calParamVO.getCalBatchId(), successCount, failCount);
            }
        } catch (Exception e) {
            log.error(String.format("calBatchId=%s,call error", calParamVO.getCalBatchId()), e);
            String msg = e.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("计算失败，未知异常", "CalculateThreadTask_4", "swc-hscs-business", new Object[0]);
            }

            // Every table of the slice gets a calculation failure record with status "2", whatever
            // salaryItemCal had stored for tables before the error.
            result.putAll(CalUtils.getCalRecordList(calParamVO.getRecordId(), calParamVO.getCalBatchId(), calTableIdList,
                    msg, FailureTypeEnum.CAL_FAIL.getCode(), "2"));

            // Reports zero successes and the full slice size as failures, regardless of groups
            // already flushed in the loop.
            FormulaCacheUtils.putCalProcessToRedis(appCache, calParamVO.getCalBatchId(), 0, calTableIdList.size());
        }

        // Reached after the loop finishes or after the catch; a random key keeps slices of the
        // same record from overwriting each other.
        String key = String.format("calbatch_result_%s", UUID.randomUUID().toString());
        batchResultVO.setCalResultMap(result);
        appCache.put(key, batchResultVO);

        CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(), key);

        return null;
    }


    /**
     * 初始化计算需要的参数
     *
     * @param calServiceHelper
     * @param calItemQueryDataMap
     * @param calProrationHelper
     */
    private void setCalServiceHelperProp(SalaryCalServiceHelper calServiceHelper, Map<String, Object> calItemQueryDataMap,
                                         HandleCalProrationHelper calProrationHelper) {
        // Keys must match those produced by FormulaFecthData.getCalItemData; a missing key hands
        // the setter null.
        calServiceHelper.setBusinessItemMap((Map) calItemQueryDataMap.get("resultWithoutProration"));
        calServiceHelper.setBusinessItemProrationMap((Map) calItemQueryDataMap.get("itemProrationResult"));
        calServiceHelper.setSalaryItemMap((Map) calItemQueryDataMap.get("siItemMap"));
        calServiceHelper.setSalaryItemProrateDetailMap((Map) calItemQueryDataMap.get("itemProrateCoverMap"));

        calServiceHelper.setCalConvertSectionMap(calProrationHelper.getCalConvertSectionMap());
        calServiceHelper.setCalTableIdRelationMap(calProrationHelper.getCalTableIdRelationMap());
        calServiceHelper.setEndSectionSetMap(calProrationHelper.getEndSectionSetMap());
        calServiceHelper.setStartSectionSetMap(calProrationHelper.getStartSectionSetMap());
        calServiceHelper.setItemConvertMap(calProrationHelper.getItemConvertMap());
        calServiceHelper.setItemDetailMap(calProrationHelper.getItemDetailMap());
        calServiceHelper.setItemSectionMap(calProrationHelper.getItemSectionMap());
    }

    /**
     * 获取公式解析引擎类，每个线程拥有一个自己的变量
     *
     * @return
     */
    private FormulaParse getSalaryCalClass(String threadName) {
        // Example: thread pool-1 on batch B7 uses key pool-1_B7 here and B7_@@_pool-1 for the
        // proportion engine, so the two clones never share a key, and tasks on different threads
        // never write the same entry.
        String key = String.format("%s_%s", threadName, calParamVO.getCalBatchId());
        FormulaParse formulaCalImpl = threadClassMap.get(key);
        if (formulaCalImpl == null) {
            // Cloning gives each thread its own engine instead of evaluating the shared template
            // concurrently.
            formulaCalImpl = (FormulaParse) formulaParse.clone();
            threadClassMap.put(key, formulaCalImpl);
        }
        return formulaCalImpl;
    }

    /**
     * 获取比例计算公式解析引擎类，每个线程拥有一个自己的变量
     *
     * @param threadName
     * @return
     */
    private FormulaParse getCalProportionClass(String threadName) {
        // Without a proportion template nothing is cached and the caller receives null.
        if (null == calProportionClass) {
            return null;
        }
        String key = String.format("%s_@@_%s", calParamVO.getCalBatchId(), threadName);
        FormulaParse calProportionImpl = threadClassMap.get(key);
        if (calProportionImpl == null) {
            calProportionImpl = (FormulaParse) calProportionClass.clone();
            threadClassMap.put(key, calProportionImpl);
        }
        return calProportionImpl;
    }

    /**
     * 拼接计算需要的参数
     *
     * @param calProrationHelper
     * @return
     */
    private Map<String, Object> getCalItemDataMap(HandleCalProrationHelper calProrationHelper, BatchCalResultParamVO batchResultVO) {
        try {
            // Uses the table list without main ids and the four range query maps built during
            // proration, so it must run after dealProration.
            FormulaFecthData fecthData = new FormulaFecthData(calProrationHelper.getCalTableWithOutMainIdList(),
                    calParamVO, calProrationHelper.getPeriodProrateRangeQueryMap(), calProrationHelper.getBcItemProrateRangeQueryMap(),
                    calProrationHelper.getBsItemProrateRangeQueryMap(), calProrationHelper.getSdItemProrateRangeQueryMap());
            return fecthData.getCalItemData();
        } catch (Exception e) {
            log.error(String.format("calBatchId=%s,getCalItemDataMap error", calParamVO.getCalBatchId()), e);
            String msg = e.getMessage();
            // 在一些特殊情况下，异常信息可能为空
            if (msg == null) {
                msg = ResManager.loadKDString("取数失败，未知异常", "CalculateThreadTask_5", "swc-hscs-business", new Object[0]);
            }

            // Same handling as the proration failure in call(): fetch-failed records with status
            // "2" under a fresh key, a save message, and zero successes against the full slice.
            Map<Long, Map<String, Object>> resultMap = CalUtils.getCalRecordList(calParamVO.getRecordId(), calParamVO.getCalBatchId(), calTableIdList,
                    msg, FailureTypeEnum.FETCHDATA_FAIL.getCode(), "2");
            ISWCAppCache swcAppCache = SWCAppCache.get(String.format("SWC_CAL_%s", calParamVO.getRecordId()));
            String resultKey = String.format("calbatch_result_%s", UUID.randomUUID().toString());
            batchResultVO.setCalResultMap(resultMap);
            swcAppCache.put(resultKey, batchResultVO);
            CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(), resultKey);

            FormulaCacheUtils.putCalProcessToRedis(swcAppCache, calParamVO.getCalBatchId(), 0, calTableIdList.size());
            // null tells call() the failure is already reported.
            return null;
        }
    }

    /**
     * 判断是否取消计算，如果被取消，则把这批核算记录的结果放入缓存并发送保存消息
     *
     * @return
     */
    private boolean isTerminateCal() {
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calParamVO.getRecordId()));
        // The cancel flag lives in the same per-record region under isCancel_<recordId>; absent or
        // false means the calculation continues.
        Boolean isCancel = appCache.get(String.format("isCancel_%s", calParamVO.getRecordId()), Boolean.class);
        if (isCancel != null && isCancel) {
            log.info(String.format("terminate cal,calBatchId = %s", calParamVO.getCalBatchId()));
            // Cancelled tables get status "3" with no message and no failure type.
            Map<Long, Map<String, Object>> resultMap = CalUtils.getCalRecordList(calParamVO.getRecordId(), calParamVO.getCalBatchId(), calTableIdList,
                    null, null, "3");

            String resultKey = String.format("calbatch_result_%s", UUID.randomUUID().toString());
            BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
            batchResultVO.setCalTableIdList(calTableIdList);
            batchResultVO.setCalResultMap(resultMap);
            appCache.put(resultKey, batchResultVO);
            CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(), resultKey);
            // true makes call() return at once, so no proration or calculation runs for this
            // slice.
            return true;
        }
        return false;
    }
}
