/*
 * Runs formula calculation for one batch of calculation tables, using only data that earlier steps
 * placed in the per-record cache SWC_CAL_<recordId>. cal reads the batch's table ids and returns
 * at once if the batch entry is gone. On a cancel flag or a failure to build the formulas, it
 * stores a batch result in the cache and calls CalUtils.sendSaveMessage with that key. Otherwise
 * it builds a main formula class and an optional proration class, splits the tables into sublists
 * and runs one CalculateThreadTask per sublist on a shared pool, recording analysis, fetch and
 * calculate steps as operation records.
 */
package kd.swc.hscs.business.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.cal.FormulaParse;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.formula.utils.FormulaUtils;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.FormulaVO;
import kd.swc.hsbp.common.vo.SalaryItemVO;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.formula.FormulaAnalysis;
import kd.swc.hscs.business.thread.CalculateThreadTask;
import kd.swc.hscs.common.enums.FailureTypeEnum;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalParamVO;

public class CalService {
    private static final Log log = LogFactory.getLog(CalService.class);
    // 单表批量核算数量（默认500）
    private static final int DEFAULT_SIZE = 500;
    /**
     * The pool is static, so every call shares it. It is sized to available processors plus one (9
     * threads on an 8-processor host), and concurrent batches queue for the same threads.
     */
    private static final ExecutorService calExecutorService;
    static {
        calExecutorService = ThreadPools.newExecutorService("formulaCal",
                Runtime.getRuntime().availableProcessors() + 1);
    }

    /**
     * 核算服务
     * 
     * @param calTaskId 核算任务ID
     * @param recordId 核算记录ID
     * @param calBatchId 核算批次ID
     */
    public void cal(String calTaskId, String recordId, String calBatchId) {
        log.info("begin cal,calBatchId = " + calBatchId);
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", recordId));
        Map<String, Object> calBatchMap = appCache.get(String.format("calbatch_%s", calBatchId), Map.class);
        // A missing batch entry produces no result and no save message.
        if (null == calBatchMap) {
            return;
        }
        // 核算表List
        List<Long> calTableIdList = (List<Long>) calBatchMap.get("calTableIdList");

        String key = String.format("%s_%s", calTaskId, recordId);
        // calData holds the formula lists, code maps and proration settings read by
        // createAndGetCalClass and getCalProportionClass, which expect it to be present.
        Map<String, Object> calData = appCache.get(key, Map.class);

        String resultKey = null;
        Boolean isCancel = appCache.get(String.format("isCancel_%s", recordId), Boolean.class);
        // A cancelled record turns the whole batch into a result built with "3" and no error text.
        // That result is saved under calbatch_result_<batchId> before the save message, and the
        // batch entry is left in the cache.
        if (isCancel != null && isCancel) {
            Map<Long, Map<String, Object>> resultMap = CalUtils.getCalRecordList(recordId, calBatchId, calTableIdList,
                    null, null, "3");

            BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
            batchResultVO.setCalResultMap(resultMap);
            batchResultVO.setCalTableIdList(calTableIdList);

            resultKey = String.format("calbatch_result_%s", calBatchId);
            appCache.put(resultKey, batchResultVO);
            CalUtils.sendSaveMessage(calBatchId, calTaskId, recordId, resultKey);
            return;
        }

        String salaryItemCachekey = String.format("salaryitem_relation_%s_%s", calTaskId, recordId);
        Map<String, Object> salaryRelationMap = appCache.get(salaryItemCachekey, Map.class);

        CalParamVO calParamVO = new CalParamVO();
        calParamVO.setCalBatchId(calBatchId);
        calParamVO.setRecordId(recordId);
        calParamVO.setCalTaskId(calTaskId);
        calParamVO.setCalParamMap(calData);
        calParamVO.setSalaryRelations(salaryRelationMap);
        // 核算方案配置信息
        Map<String, Object> paySubjectMap =
                appCache.get(String.format("cal_paysubject_%s", recordId), Map.class);
        // The pay-subject entry must exist and hold an Integer scale. dataroundId goes through
        // String.valueOf, so a cached 1001 and "1001" both become 1001L.
        calParamVO.setScale((Integer) paySubjectMap.get("scale"));
        String dataroundId = String.valueOf(paySubjectMap.get("dataroundId"));
        calParamVO.setDataroundId(Long.valueOf(dataroundId));
        // 核算项目唯一码缓存
        calParamVO.setUniqueCodeMap(mapToBean(
                appCache.get(String.format("calItemUniqueCodeMap_%s", recordId), Map.class)));

        CalOperationHelper calOpHelper = new CalOperationHelper();
        DynamicObjectCollection opCollection = new DynamicObjectCollection();// 日志DO集合
        Date startParseDate = new Date();
        FormulaParse formulaParse = null;
        FormulaParse calProportionClass = null;
        try {
            // Both classes are built in one try, so a failure in either sends every table of the
            // batch down the analysis-failure path.
            formulaParse = createAndGetCalClass(calParamVO);
            calProportionClass = getCalProportionClass(calParamVO);
        } catch (Exception e) {
            log.error(String.format("create cal class error,calbatchId=%s", calBatchId), e);
            // On this path, the analysis step is logged with the exception message and every table
            // is marked ANALYSIS_FAIL with "2". Progress is written as 0 of calTableIdList.size()
            // before the save message is sent.
            opCollection.add(CalUtils.getOperationObj(calParamVO.getRecordId(), calParamVO.getCalBatchId(),
                    new Date(), new Date(), OperationTypeEnum.ANALYSIS.getCode(), e.getMessage()));
            calOpHelper.batchInsertOperationRecord(opCollection);
            Map<Long, Map<String, Object>> resultMap = CalUtils.getCalRecordList(calParamVO.getRecordId(),
                    calParamVO.getCalBatchId(), calTableIdList, e.getMessage(), FailureTypeEnum.ANALYSIS_FAIL.getCode(),
                    "2");
            BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
            batchResultVO.setCalResultMap(resultMap);
            batchResultVO.setCalTableIdList(calTableIdList);

            resultKey = String.format("calbatch_result_%s", calParamVO.getCalBatchId());
            appCache.put(resultKey, batchResultVO);
            FormulaCacheUtils.putCalProcessToRedis(appCache, calParamVO.getCalBatchId(), 0, calTableIdList.size());
            CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(),
                    resultKey);
            return;
        }

        // The analysis record is only collected here; it is inserted together with the calculation
        // records after the threads finish.
        opCollection.add(CalUtils.getOperationObj(recordId, calBatchId, startParseDate, new Date(),
                OperationTypeEnum.ANALYSIS.getCode(), null));
        Date calStartDate = new Date();
        try {
            // The per-thread count from getThreadCalCount sets how the table ids are divided, and
            // each sublist becomes one task.
            List<List<Long>> splitList = SWCListUtils.split(calTableIdList, getThreadCalCount());
            CalculateThreadTask task = null;
            List<CalculateThreadTask> taskList = new ArrayList<>(splitList.size());
            // This one concurrent map is passed to every task, so tasks on different threads share
            // what it holds.
            Map<String, FormulaParse> threadClassMap = new ConcurrentHashMap<>(10);
            for (List<Long> list : splitList) {
                task = new CalculateThreadTask(list, formulaParse, threadClassMap, calParamVO, RequestContext.get(),
                        calProportionClass);
                taskList.add(task);
            }

            // invokeAll blocks until every task has finished. An exception thrown inside a task is
            // kept in its Future rather than rethrown, so the catch below sees failures of this
            // thread, such as interruption.
            calExecutorService.invokeAll(taskList);

            // The fetch and calculate records share one start and end span because both took place
            // inside the thread tasks.
            opCollection.add(CalUtils.getOperationObj(recordId, calBatchId, calStartDate, new Date(),
                    OperationTypeEnum.FECTHDATA.getCode(), null));
            opCollection.add(CalUtils.getOperationObj(recordId, calBatchId, calStartDate, new Date(),
                    OperationTypeEnum.CALCULATE.getCode(), null));
            calOpHelper.batchInsertOperationRecord(opCollection);
            log.info("end cal,calBatchId = " + calBatchId);
        } catch (Exception e) {
            log.error(e);
            // Every table of the batch is marked CAL_FAIL with the exception message. Unlike the
            // analysis-failure path, no progress entry is written.
            opCollection.add(CalUtils.getOperationObj(recordId, calBatchId, calStartDate, new Date(),
                    OperationTypeEnum.CALCULATE.getCode(), e.getMessage()));
            calOpHelper.batchInsertOperationRecord(opCollection);
            Map<Long, Map<String, Object>> resultMap = CalUtils.getCalRecordList(recordId, calBatchId, calTableIdList,
                    e.getMessage(), FailureTypeEnum.CAL_FAIL.getCode(), "2");
            BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
            batchResultVO.setCalResultMap(resultMap);
            batchResultVO.setCalTableIdList(calTableIdList);

            resultKey = String.format("calbatch_result_%s", calBatchId);
            appCache.put(resultKey, batchResultVO);
            CalUtils.sendSaveMessage(calBatchId, calTaskId, recordId, resultKey);
        }

        // Reached after the success and calculation-failure paths only; the cancel and
        // analysis-failure returns above leave the batch entry cached.
        appCache.remove(String.format("calbatch_%s", calBatchId));
    }

    /**
     * map转bean
     * 
     * @param itemUniqueCodeMap 核算项目唯一码Map
     * @return 核算项目唯一码与核算项目VO的映射
     */
    private Map<String, SalaryItemVO> mapToBean(Map<String, Object> itemUniqueCodeMap) {
        // Each cached value is a plain map, converted to a SalaryItemVO under the same unique-code
        // key; the cache entry must exist, or the size call fails.
        Map<String, SalaryItemVO> uniqueCodeMap = new HashMap<>(itemUniqueCodeMap.size());
        for (Map.Entry<String, Object> entry : itemUniqueCodeMap.entrySet()) {
            uniqueCodeMap.put(entry.getKey(), FormulaUtils.map2Bean((Map) entry.getValue(), SalaryItemVO.class));
        }
        return uniqueCodeMap;
    }

    /**
     * 获取核算公式执行类
     * 
     * @param calParam 核算参数
     * @return 公式执行类
     * @throws Exception
     */
    private FormulaParse createAndGetCalClass(CalParamVO calParam) throws Exception {
        Map<String, Object> calData = calParam.getCalParamMap();
        // formulaList and fcMapKey come from the cached calculation data; the list order is kept
        // when converting to FormulaVO objects.
        List<LinkedHashMap<String, Object>> formulaList =
                (List<LinkedHashMap<String, Object>>) calData.get("formulaList");
        Map<String, String> fcMap = (Map<String, String>) calData.get("fcMapKey");
        List<FormulaVO> formulaInfoList = formulaMapToList(formulaList);
        return createFormulaClass(formulaInfoList, fcMap);
    }

    /**
     * 根据公式列表生成公式执行类
     *
     * @param formulaInfoList 公式列表
     * @param fcMap 公式编码映射
     * @return 公式执行类
     * @throws Exception
     */
    private FormulaParse createFormulaClass(List<FormulaVO> formulaInfoList, Map<String, String> fcMap)
            throws Exception {
        log.info("formula parse begin,start time is:" + System.currentTimeMillis());
        FormulaParse formulaParse = FormulaAnalysis.getFormulaExcuteInstance(formulaInfoList, fcMap);
        log.info("formula parse end,end time is:" + System.currentTimeMillis());
        return formulaParse;
    }

    private FormulaParse getCalProportionClass(CalParamVO calParam) throws Exception {
        // 是否是定调薪回算核算
        FormulaParse calProportionClass = null;
        Map<String, Object> calData = calParam.getCalParamMap();
        Boolean isHandleProration = (Boolean) calData.get("ishandleproration");
        // The flag is copied into the parameters before the check, so tasks receive it even when
        // no proration class is built. A missing flag fails on unboxing.
        calParam.setHandleProration(isHandleProration);
        // 查询定调薪核算项是否有绑定核算项
        Map<String, List<String>> prorationItemRelationMap =
                (Map<String, List<String>>) calData.get("prorationItemRelationKey");
        // A proration class is built only when the flag is true and at least one proration item
        // relation exists. It uses calCovertFormulaKey and prorationFcMapKey instead of the main
        // formulas; otherwise null is returned.
        if (isHandleProration && prorationItemRelationMap.size() != 0) {
            // 获取折算公式
            List<LinkedHashMap<String, Object>> formulaMapList =
                    (List<LinkedHashMap<String, Object>>) calData.get("calCovertFormulaKey");
            List<FormulaVO> formulaInfoList = formulaMapToList(formulaMapList);
            Map<String, String> fcMap = (Map<String, String>) calData.get("prorationFcMapKey");
            calProportionClass = createFormulaClass(formulaInfoList, fcMap);
            return calProportionClass;
        }
        return calProportionClass;

    }

    /**
     * 公式Map转List
     * 
     * @param formulaList 公式Map列表
     * @return 公式VO列表
     */
    private List<FormulaVO> formulaMapToList(List<LinkedHashMap<String, Object>> formulaList) {
        List<FormulaVO> result = new ArrayList<>(formulaList.size());
        FormulaVO formulaInfo = null;
        // Maps are converted in list order, so each FormulaVO keeps its input position.
        for (Map<String, Object> map : formulaList) {
            formulaInfo = FormulaUtils.map2Bean(map, FormulaVO.class);
            result.add(formulaInfo);
        }
        return result;
    }

    /**
     * 获取每个线程核算的核算表数量，未配置或配置小于1时取默认值
     *
     * @return 每个线程核算的核算表数量
     */
    private int getThreadCalCount() {
        AppParam appParam = new AppParam();
        appParam.setAppId("/UHLXNRR9KPZ");
        appParam.setOrgId(100000L);
        appParam.setViewType("15");
        Integer calCount = (Integer) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "calcount");
        // A missing value or a value below 1 falls back to 500: calcount 0 gives 500, while 800 is
        // used as is.
        if (null != calCount && calCount.intValue() >= 1) {
            return calCount;
        }
        return DEFAULT_SIZE;
    }

}
