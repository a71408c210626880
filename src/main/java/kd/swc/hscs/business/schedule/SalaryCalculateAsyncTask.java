/*
 * Prepares one salary-calculation run for a task id and a record id, then dispatches it batch by
 * batch. execute loads a parameter map from a record-scoped app cache and fills it in a fixed
 * order: proration formulas, pay subject precision, salary item type mappings, business items and
 * standard items. It writes the map back before any batch is started. Each batch id then gets a
 * three-entry parameter map and is either submitted as a serverless job on a shared thread pool or
 * sent as a batch calculation message, as chosen by an application parameter. Only the message
 * path records an expansion operation.
 */
package kd.swc.hscs.business.schedule;

import java.io.Serializable;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.serverless.api.JobRequest;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.cal.helper.CalHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FormulaVO;
import kd.swc.hsbp.common.vo.SalaryItemVO;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.ServerlessJobThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.ProrationRuleVO;

/**
 * Keeps no instance state; all data shared with later steps goes through the app cache, and the
 * lookup tables below are fixed once in the static block.
 */
public class SalaryCalculateAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(SalaryCalculateAsyncTask.class);

    /**
     * Name given to every serverless JobRequest built in useServerless.
     */
    private static final String JOBNAME = "SalaryCalculateJob";

    /**
     * Org id used only when loading the application parameter that switches serverless calculation
     * on.
     */
    private static final long ORGID = 100000L;

    /**
     * View type used for that same parameter lookup.
     */
    private static final String VIEWTYPE = "15";
    /**
     * serverless应用参数key
     */
    private static final String USESERVERLESS_KEY = "useserverless";

    /**
     * 薪酬项目数据类型的映射关系
     */
    private static final Map<String, String> dataTypeMap = new HashMap<>(6);

    /**
     * 薪酬项目值类型映射关系
     */
    private static final Map<String, String> itemDetailTypeMap = new HashMap<>(6);

    /**
     * 调用serverless算薪的线程池
     */
    private static final ExecutorService serverlessExecutorService = ThreadPools.newCachedExecutorService("serverlessCal", 2, 20);

    // 初始化数据
    static {
        // 薪酬项目数据类型的映射关系
        dataTypeMap.put("text", "hsas_caltableentry.textvalue");
        // bool is stored in the text column and int in the numeric column, so six show types map
        // onto four value columns; a show type missing here yields a null value in the maps built
        // from this table.
        dataTypeMap.put("bool", "hsas_caltableentry.textvalue");
        dataTypeMap.put("int", "hsas_caltableentry.numvalue");
        dataTypeMap.put("num", "hsas_caltableentry.numvalue");
        dataTypeMap.put("amount", "hsas_caltableentry.calamountvalue");
        dataTypeMap.put("date", "hsas_caltableentry.datevalue");
        //薪酬项目值类型映射关系
        itemDetailTypeMap.put("text", "textvalue");
        // Same columns without the hsas_caltableentry prefix; these end up in the cache under
        // itemdetailshowtype.
        itemDetailTypeMap.put("bool", "textvalue");
        itemDetailTypeMap.put("int", "numvalue");
        itemDetailTypeMap.put("num", "numvalue");
        itemDetailTypeMap.put("amount", "calamountvalue");
        itemDetailTypeMap.put("date", "datevalue");
    }

    /**
     * Reads calTaskId and recordId through String.valueOf, so a missing entry becomes the text
     * "null" here rather than failing.
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // 拿到当前薪酬核算任务id
        String calTaskId = String.valueOf(params.get("calTaskId"));
        // 拿到当前核算记录id
        String recordId = String.valueOf(params.get("recordId"));
        // Start time of the run, used as the begin time of the expansion operation record written
        // at the end.
        Date startDate = new Date();
        log.info(String.format("SalaryCalculateAsyncTask  start, calTaskId = %s,recordId = %s", calTaskId, recordId));
        //获取缓存中的数据
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", recordId));
        // The cache is scoped per record and the map is keyed by task and record; for example task
        // 11 and record 22 use cache SWC_CAL_22 and key 11_22.
        String key = String.format("%s_%s", calTaskId, recordId);
        Map<String, Object> calParamMap = appCache.get(key, Map.class);
        // The enrichment order matters. dealProration adds formula dependencies to
        // bsUniqueCodeList and sdUniqueCodeList, so it must run before handleBsItem and
        // handleSdItem query those lists. cachePaysubjectData returns the amount precision that
        // cacheSalaryItemRelationMap needs.
        List<String> calBatchIdList = (List<String>) calParamMap.get("calBatchIdList");
        //如果开启定调薪核算自动计算薪酬项目分摊以及转换公式参数，则缓存分摊规则，分摊规则公式，中间变量等信息。
        dealProration(calParamMap, appCache, key);
        //缓存薪资核算科目信息
        int amtPrecision = cachePaysubjectData(calParamMap, appCache, recordId);
        // 缓存薪酬项目唯一标注和类型映射关系
        cacheSalaryItemRelationMap(calParamMap, appCache, calTaskId, recordId, amtPrecision);
        // 处理业务项目数据
        handleBsItem(calParamMap);
        // 处理标准项目数据
        handleSdItem(calParamMap, calTaskId);
        //将缓存数据更新到缓存中
        appCache.put(key, calParamMap);
        // 项目操作记录表tab集合
        DynamicObjectCollection opCollection = new DynamicObjectCollection();

        // 是否使用serverless算薪
        Boolean isUseServerless = null;
        // A failure while loading the parameter is only logged and leaves isUseServerless null,
        // which leads to the message path below.
        try {
            AppParam appParam = new AppParam();
            // The application id is passed exactly as written; together with ORGID and VIEWTYPE it
            // identifies where the useserverless flag is read.
            appParam.setAppId("/UHLXNRR9KPZ");// 算薪应用id
            appParam.setOrgId(ORGID);
            appParam.setViewType(VIEWTYPE);
            isUseServerless = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, USESERVERLESS_KEY);
        } catch (Exception e) {
            log.error("get app parameter error", e);
        }
        log.info("isUseServerless =" + isUseServerless);
        // Only an explicit TRUE selects serverless; null and false both send batch messages.
        if (isUseServerless != null && isUseServerless) {
            // 使用serverless算薪
            useServerless(calTaskId, recordId, calBatchIdList);
        } else {
            // 循环多线程数据调用子任务
            for (String batchId : calBatchIdList) {
                /** 组装子任务所需的参数map并发送批次算薪消息 */
                CalUtils.sendBatchCalMessage(getCalParamsMap(calTaskId, recordId, batchId));
            }
            // The EXPAND record spans from startDate to now and is inserted only after every batch
            // message has been sent.
            CalOperationHelper calOpHelper = new CalOperationHelper();
            opCollection.add(CalUtils.getOperationObj(recordId, null, startDate, new Date(), OperationTypeEnum.EXPAND.getCode(), null));
            calOpHelper.batchInsertOperationRecord(opCollection);
        }
        log.info(String.format("SalaryCalculateAsyncTask end, calTaskId = %s,recordId = %s", calTaskId, recordId));

    }

    /**
     * 获取业务项目数据并缓存
     *
     * @param calParamMap
     */
    private void handleBsItem(Map<String, Object> calParamMap) {
        // When the list is missing or empty, the method returns and calParamMap gets no bsMapKey
        // entry.
        List<String> bsUniqueCodeList = (List<String>) calParamMap.get("bsUniqueCodeList");
        if (SWCListUtils.isEmpty(bsUniqueCodeList)) {
            return;
        }
        SWCDataServiceHelper bsHelper = new SWCDataServiceHelper("hsbs_bizitem");
        String selectProperties = "id,applylevel,datatype.showtype,uniquecode";
        QFilter qfilter = new QFilter("uniquecode", "in", bsUniqueCodeList);
        // Reads each matching business item's id, apply level, data show type and unique code.
        DynamicObjectCollection bsData = bsHelper.queryOriginalCollection(selectProperties, new QFilter[]{qfilter});
        List<Long> bsIdForPersonList = new ArrayList<>(10);
        List<Long> bsIdForFileList = new ArrayList<>(10);
        Map<String, String> bsDataTypeMap = new HashMap<>(16);
        for (DynamicObject bs : bsData) {
            // Apply level "1" puts the id in the list stored under key "1"; any other value,
            // including null, puts it under "2".
            if ("1".equals(bs.getString("applylevel"))) {
                bsIdForPersonList.add(bs.getLong("id"));
            } else {
                bsIdForFileList.add(bs.getLong("id"));
            }
            // If two rows share a unique code, the later row's show type wins.
            bsDataTypeMap.put(bs.getString("uniquecode"), bs.getString("datatype.showtype"));
        }
        // Stored shape: {"1": ids, "2": ids, "bsDataTypeKey": uniquecode → showtype} under
        // bsMapKey.
        Map<String, Object> bsDataMap = new HashMap<>(3);
        bsDataMap.put("1", bsIdForPersonList);
        bsDataMap.put("2", bsIdForFileList);
        bsDataMap.put("bsDataTypeKey", bsDataTypeMap);
        calParamMap.put("bsMapKey", bsDataMap);
    }

    /**
     * 获取标准项目数据并缓存
     *
     * @param calParamMap
     */
    private void handleSdItem(Map<String, Object> calParamMap, String calTaskId) {
        // As with business items, an empty or missing list means no sdMapKey entry is written.
        List<String> sdUniqueCodeList = (List<String>) calParamMap.get("sdUniqueCodeList");
        if (SWCListUtils.isEmpty(sdUniqueCodeList)) {
            return;
        }
        SWCDataServiceHelper sdHelper = new SWCDataServiceHelper("hsbs_standarditem");
        String selectProperties = "id,biztype";
        QFilter qfilter = new QFilter("uniquecode", "in", sdUniqueCodeList);
        DynamicObjectCollection sdItemDataList = sdHelper.queryOriginalCollection(selectProperties, new QFilter[]{qfilter});
        List<Long> sdIdForManageList = new ArrayList<>(10);
        List<Long> sdIdForCalList = new ArrayList<>(10);
        for (DynamicObject sdItem : sdItemDataList) {
            // biztype "1" goes to the list under key "1", and every other value goes to the list
            // under "2".
            if ("1".equals(sdItem.getString("biztype"))) {
                sdIdForManageList.add(sdItem.getLong("id"));
            } else {
                sdIdForCalList.add(sdItem.getLong("id"));
            }
        }
        //变量：本次核算期间（yyyy-mm）发薪频率系数
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields =
            "exratedate,paysubjectv.exratetable.id,paysubjectv.exratetype,paysubjectv.currency.id,calfrequency.id,calfrequency.coefficient";
        // Loads the payroll task itself to get the pay subject's currency and exchange-rate
        // settings and the pay frequency.
        DynamicObject calTask = calTaskHelper.queryOriginalOne(fields, calTaskId);
        Map<String, Object> sdItemDataMap = new HashMap<>(8);
        sdItemDataMap.put("1", sdIdForManageList);
        sdItemDataMap.put("2", sdIdForCalList);
        sdItemDataMap.put("currencyId", String.valueOf(calTask.getLong("paysubjectv.currency.id")));
        // The exchange-rate date is stored as yyyy-MM-dd text, for example 2024-03-31, while
        // currency and rate table ids are stored as strings.
        sdItemDataMap.put("exratedate", SWCDateTimeUtils.format(calTask.getDate("exratedate"), "yyyy-MM-dd"));
        sdItemDataMap.put("exratetableId", String.valueOf(calTask.getLong("paysubjectv.exratetable.id")));
        sdItemDataMap.put("exratetype", calTask.getString("paysubjectv.exratetype"));
        // Frequency id and coefficient are added only when the coefficient is set, so the map may
        // lack both keys.
        if (null != calTask.getBigDecimal("calfrequency.coefficient")) {
            //发薪频率信息
            sdItemDataMap.put("calfrequencyId", String.valueOf(calTask.getLong("calfrequency.id")));
            sdItemDataMap.put("coefficient", calTask.getBigDecimal("calfrequency.coefficient"));
        }
        calParamMap.put("sdMapKey", sdItemDataMap);
    }

    /***
     * 缓存薪资核算科目信息并返回金额精度
     * @param calData
     * @param appCache
     * @param recordId
     * @return
     */
    private int cachePaysubjectData(Map<String, Object> calData, ISWCAppCache appCache, String recordId) {
        // paySubjectHisId is expected as a Long in the cached map; it selects one pay subject
        // history row.
        Long paySubjectHisId = (Long) calData.get("paySubjectHisId");
        SWCDataServiceHelper paySubjectHelper = new SWCDataServiceHelper("hsbs_paysubjecthis");
        String fields = "id,dataprecision.scale,dataround.id,currency.amtprecision";
        QFilter qFilter = new QFilter("id", "=", paySubjectHisId);
        DynamicObject paySubject = paySubjectHelper.queryOne(fields, new QFilter[]{qFilter});
        Map<String, Object> paySubjectMap = new HashMap<>(2);
        int amtPrecision = 0;
        // A found row supplies scale, rounding id and the currency's amount precision. Otherwise
        // scale and precision both default to 2 and no dataroundId is stored.
        if (paySubject != null) {
            paySubjectMap.put("scale", paySubject.getInt("dataprecision.scale"));
            paySubjectMap.put("dataroundId", paySubject.getLong("dataround.id"));
            amtPrecision = paySubject.getInt("currency.amtprecision");
        } else {
            paySubjectMap.put("scale", 2);
            amtPrecision = 2;
        }
        // Cached separately from the parameter map, under cal_paysubject_<recordId>.
        appCache.put(String.format("cal_paysubject_%s", recordId), paySubjectMap);
        // The returned precision is the scale given later to every amount-type salary item.
        return amtPrecision;
    }

    /**
     * 薪酬项目信息缓存
     * 存relationMap
     * 存calItemUniqueCodeMap
     *
     * @param calData
     * @param appCache
     * @param calTaskId
     * @param recordId
     * @param amtPrecision
     */
    private void cacheSalaryItemRelationMap(Map<String, Object> calData, ISWCAppCache appCache, String calTaskId, String recordId, int amtPrecision) {
        Map<String, Object> salaryItemData = new HashMap<>(4);
        List<String> queryUniqueCodeList = new ArrayList<>(10);
        List<String> slUniqueCodeList = (List<String>) calData.get("slUniqueCodeList");
        List<String> saveSlUniqueCodeList = (List<String>) calData.get("needsavesalaryItemList");
        // Both lists are queried together. A code in both lists appears twice in the IN filter but
        // yields one row per stored item.
        queryUniqueCodeList.addAll(slUniqueCodeList);
        queryUniqueCodeList.addAll(saveSlUniqueCodeList);
        DynamicObject[] collection = getSalaryItemCollection(queryUniqueCodeList);
        // The first three maps are keyed by the salary item id as a string, and the last by unique
        // code.
        Map<String, String> showTypeMap = new HashMap<>(collection.length);
        Map<String, String> itemShowTypeMap = new HashMap<>(collection.length);
        Map<String, String> salaryItemMap = new HashMap<>(collection.length);
        Map<String, SalaryItemVO> itemUniqueCodeMap = new HashMap<>(collection.length);
        String salaryItemId = null;
        for (DynamicObject item : collection) {
            salaryItemId = String.valueOf(item.getLong("id"));
            String datatype = item.getString("datatype.showtype");
            String uniquecode = item.getString("uniquecode");
            // 薪酬项目数据类型
            showTypeMap.put(salaryItemId, dataTypeMap.get(datatype));
            itemShowTypeMap.put(salaryItemId, itemDetailTypeMap.get(datatype));
            salaryItemMap.put(salaryItemId, uniquecode);
            // Only items listed in needsavesalaryItemList are turned into SalaryItemVO objects.
            if (saveSlUniqueCodeList.contains(uniquecode)) {
                itemUniqueCodeMap.put(uniquecode, getSalaryItemObj(item, amtPrecision));
            }
        }
        salaryItemData.put("cache_salaryshowtype", showTypeMap);
        salaryItemData.put("itemdetailshowtype", itemShowTypeMap);
        salaryItemData.put("sitem_uniquecode_relation", salaryItemMap);
        // 将盛放key-薪酬项目value的HashMap放入缓存
        appCache.put(String.format("salaryitem_relation_%s_%s", calTaskId, recordId), salaryItemData);
        appCache.put(String.format("calItemUniqueCodeMap_%s", recordId), itemUniqueCodeMap);
    }

    /**
     * 将CORE数据转换为SalaryItemVO对象
     *
     * @param item
     * @param amtPrecision
     * @return
     */
    private SalaryItemVO getSalaryItemObj(DynamicObject item, int amtPrecision) {
        SalaryItemVO salaryItem = new SalaryItemVO();
        salaryItem.setUniqueCode(item.getString("uniquecode"));
        salaryItem.setName(item.getString("name"));
        salaryItem.setId(item.getLong("id"));
        salaryItem.setDataLength(item.getInt("datalength"));
        salaryItem.setDataroundId(item.getLong("dataround.id"));
        salaryItem.setShowType(item.getString("datatype.showtype"));
        // Amount items take the currency precision passed in instead of their own
        // dataprecision.scale; all other types use their own scale.
        if (SWCStringUtils.equals("amount", salaryItem.getShowType())) {
            salaryItem.setScale(amtPrecision);
            salaryItem.setProratesummarytype(item.getString("proratesummarytype"));
        } else {
            salaryItem.setScale(item.getInt("dataprecision.scale"));
        }
        // The proration summary type is copied only for amount and num items; other types keep the
        // SalaryItemVO default.
        if (SWCStringUtils.equals("num", salaryItem.getShowType())) {
            salaryItem.setProratesummarytype(item.getString("proratesummarytype"));
        }
        return salaryItem;
    }

    /**
     * 薪酬项目条件查询，并返回数据集
     *
     * @param uniqueCodeList 唯一标识列表
     * @return
     */
    private DynamicObject[] getSalaryItemCollection(List<String> uniqueCodeList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        // 业务数据查询
        String selectProperties = "id,name,number,uniquecode,datatype.showtype,dataprecision.scale,dataround.id,datalength,proratesummarytype";
        QFilter filter = new QFilter("uniquecode", "in", uniqueCodeList);
        return helper.query(selectProperties, new QFilter[]{filter});
    }

    /**
     * 定调薪发放额核算结果自动转换至薪酬项目数据，查询分摊公式以及转换公式并缓存
     *
     * @param calParamMap
     * @param appCache
     * @param key         =  String.format("%s_%s", calTaskId, recordId);
     */
    private void dealProration(Map<String, Object> calParamMap, ISWCAppCache appCache, String key) {
        Boolean isHandleProration = (Boolean) calParamMap.get("ishandleproration");
        Map<String, List<String>> prorationItemRelationMap = (Map<String, List<String>>) calParamMap.get("prorationItemRelationKey");
        // Without the flag or with no rule links, nothing is cached, and the bc/bs/sd code lists
        // stay as they came.
        if (!isHandleProration || prorationItemRelationMap.size() == 0) {
            return;
        }
        //查询薪酬项目关联的分摊规则
        DynamicObject[] ruleDataArray = getProrationRuleData(prorationItemRelationMap);
        //转换公式以项目唯一编码为key，分摊规则对象为value。
        Map<String, ProrationRuleVO> itemConvertFormulaMap = new HashMap<>(ruleDataArray.length);
        // Collects the numerator and denominator formula ids of every rule; the set removes
        // duplicates shared between rules.
        Set<Long> formulaIdSet = new HashSet<>(16);
        String ruleId = null;
        Map<Long, List<String>> tempFormulaMap = new HashMap<>(16);
        for (DynamicObject ruleObj : ruleDataArray) {
            // The primary key is turned into a string so it matches the keys of
            // prorationItemRelationMap, for example rule 501 becomes "501".
            ruleId = String.valueOf(ruleObj.getPkValue());
            formulaIdSet.add(ruleObj.getLong("numerator.id"));
            formulaIdSet.add(ruleObj.getLong("denominator.id"));
            //处理 itemConvertFormulaMap
            putDataToItemConvertMap(prorationItemRelationMap.get(ruleId), getProrationRule(ruleObj, ruleId), itemConvertFormulaMap);
            //处理tempFormulaMap
            putDataToFormulaMap(prorationItemRelationMap, ruleId, tempFormulaMap, ruleObj);
        }
        // These lists are extended in place by handleProrationItemData with the codes each formula
        // depends on.
        List<String> bcUniqueCodeList = (List<String>) calParamMap.get("bcUniqueCodeList");
        List<String> bsUniqueCodeList = (List<String>) calParamMap.get("bsUniqueCodeList");
        List<String> sdUniqueCodeList = (List<String>) calParamMap.get("sdUniqueCodeList");
        //分摊公式缓存列表
        List<FormulaVO> prorationFormulaList = new ArrayList<>(10);
        // Shape: item type (BC, BS or SD) → salary item code → comma-joined dependency codes.
        Map<String, Map<String, String>> prorateItemRelationMap = new HashMap<>(16);
        List<String> fcUniqueCodeList = new ArrayList<>(10);
        List<String> slUniqueCodeList = null;
        // Rule numerator and denominator ids are matched against formulabase, so several formula
        // rows can come back for one id.
        DynamicObject[] formulaArray = getFormulaData(formulaIdSet);
        for (DynamicObject formulaTemp : formulaArray) {
            prorationFormulaList.add(getFormulaObj(formulaTemp));
            CalHelper.addItemCodeToList(formulaTemp.getString("dependonfunc"), fcUniqueCodeList);
            // The salary items whose rules use this formula base; null when none do, and then no
            // relation entries are added.
            slUniqueCodeList = tempFormulaMap.get(formulaTemp.getLong("formulabase.id"));
            //处理BC类型项目
            handleProrationItemData(formulaTemp.getString("dependonbitem"), "BC", slUniqueCodeList, prorateItemRelationMap, bcUniqueCodeList);
            //处理业务项目
            handleProrationItemData(formulaTemp.getString("dependonbsitem"), "BS", slUniqueCodeList, prorateItemRelationMap, bsUniqueCodeList);
            //处理标准项目数据
            handleProrationItemData(formulaTemp.getString("dependonsditem"), "SD", slUniqueCodeList, prorateItemRelationMap, sdUniqueCodeList);
        }
        // Turns the collected function codes into a map from function code to function path.
        Map<String, String> prorationFcMap = CalHelper.getFuncMap(fcUniqueCodeList);
        // 自定义函数key-函数全路径value
        calParamMap.put("prorationFcMapKey", prorationFcMap);
        // The same list objects, now carrying the formula dependencies, are put back. The whole
        // map is cached here and again at the end of execute.
        calParamMap.put("bcUniqueCodeList", bcUniqueCodeList);
        calParamMap.put("bsUniqueCodeList", bsUniqueCodeList);
        calParamMap.put("sdUniqueCodeList", sdUniqueCodeList);
        //计算转换公式的项目所依赖的公式列表
        calParamMap.put("calCovertFormulaKey", prorationFormulaList);
        //itemConvertFormulaKey-salaryitem uniqueCode  value-分摊规则公式相关参数
        calParamMap.put("itemConvertFormulaKey", itemConvertFormulaMap);
        //prorateItemRelationKey-项目类型  value-薪酬项目唯一标识与分摊规则公式相关项目唯一标识的映射
        calParamMap.put("prorateItemRelationKey", prorateItemRelationMap);
        //缓存数据
        appCache.put(key, calParamMap);
    }

    /**
     * 分别处理计算分摊公式依赖的公式各种类型项目
     *
     * @param itemStr
     * @param itemType
     * @param slUniqueCodeList
     * @param prorateItemRelationMap
     * @param uniqueCodeList
     */
    private void handleProrationItemData(String itemStr, String itemType, List<String> slUniqueCodeList, Map<String, Map<String, String>> prorateItemRelationMap, List<String> uniqueCodeList) {
        // A formula with no dependency of this type changes nothing.
        if (SWCStringUtils.isEmpty(itemStr)) {
            return;
        }
        // The dependency codes are added to the type's list even when no salary item uses the
        // formula.
        CalHelper.addItemCodeToList(itemStr, uniqueCodeList);
        if (null == slUniqueCodeList || slUniqueCodeList.size() == 0) {
            return;
        }
        // The inner map for a type is created on first use, so prorateItemRelationMap holds only
        // types that had dependencies.
        Map<String, String> itemMap = prorateItemRelationMap.get(itemType);
        if (null == itemMap) {
            itemMap = new HashMap<>(3);
            prorateItemRelationMap.put(itemType, itemMap);
        }
        String tempItem = null;
        // New dependencies are put in front of existing ones; for example existing "A" and itemStr
        // "B" give "B,A" for that salary item.
        for (String slCode : slUniqueCodeList) {
            tempItem = itemMap.get(slCode);
            if (SWCStringUtils.isNotEmpty(tempItem)) {
                itemMap.put(slCode, itemStr + "," + tempItem);
            } else {
                itemMap.put(slCode, itemStr);
            }
        }
    }

    /**
     * 处理itemConvertFormulaMap数据
     *
     * @param uniqueCodeList
     * @param prorationRule
     * @param itemConvertFormulaMap
     */
    private void putDataToItemConvertMap(List<String> uniqueCodeList, ProrationRuleVO prorationRule, Map<String, ProrationRuleVO> itemConvertFormulaMap) {
        // Items of one rule share a single ProrationRuleVO instance; if a code belongs to two
        // rules, the later rule overwrites it.
        if (SWCListUtils.isEmpty(uniqueCodeList)) {
            return;
        }
        for (String uniqueCode : uniqueCodeList) {
            itemConvertFormulaMap.put(uniqueCode, prorationRule);
        }
    }

    /**
     * 处理tempFormulaMap数据
     *
     * @param prorationItemRelationMap
     * @param ruleId
     * @param tempFormulaMap
     * @param ruleObj
     */
    private void putDataToFormulaMap(Map<String, List<String>> prorationItemRelationMap, String ruleId, Map<Long, List<String>> tempFormulaMap, DynamicObject ruleObj) {
        List<String> tempUniqueCodeList = null;
        // The rule's salary item codes are registered under both its numerator and denominator
        // ids; when both ids are equal, the codes land twice in one list.
        tempUniqueCodeList = tempFormulaMap.get(ruleObj.getLong("numerator.id"));
        if (tempUniqueCodeList == null) {
            tempUniqueCodeList = new ArrayList<>();
            tempFormulaMap.put(ruleObj.getLong("numerator.id"), tempUniqueCodeList);
        }
        tempUniqueCodeList.addAll(prorationItemRelationMap.get(ruleId));
        tempUniqueCodeList = tempFormulaMap.get(ruleObj.getLong("denominator.id"));
        if (tempUniqueCodeList == null) {
            tempUniqueCodeList = new ArrayList<>();
            tempFormulaMap.put(ruleObj.getLong("denominator.id"), tempUniqueCodeList);
        }
        tempUniqueCodeList.addAll(prorationItemRelationMap.get(ruleId));
    }

    /***
     * 根据数据库数据装配formulaObj
     * @param formulaTemp
     * @return
     */
    private FormulaVO getFormulaObj(DynamicObject formulaTemp) {
        // Only the formula base name and the executable expression are carried over.
        FormulaVO formulaObj = new FormulaVO();
        formulaObj.setName(formulaTemp.getString("formulabase.name"));
        formulaObj.setExecuteCode(formulaTemp.getString("executeexp"));
        return formulaObj;
    }

    /***
     * 根据分摊规则上的公式获取公式的详细信息
     * @param formulaIdSet
     * @return
     */
    private DynamicObject[] getFormulaData(Set<Long> formulaIdSet) {
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        // Filters on formulabase rather than id, because the rule fields hold formula base ids.
        QFilter condition = new QFilter("formulabase", "in", formulaIdSet);
        String formulaFields =
            "id,executeexp,dependonfunc,dependonbitem,dependonsditem,dependonbsitem,formulabase.name,formulabase.number";
        return formulaHelper.query(formulaFields, new QFilter[]{condition});
    }

    /**
     * 根据薪酬项目关联的分摊规则编号获取数据详细信息
     *
     * @param prorationItemRelationMap
     * @return
     */
    private DynamicObject[] getProrationRuleData(Map<String, List<String>> prorationItemRelationMap) {
        SWCDataServiceHelper prorationRuleHelper = new SWCDataServiceHelper("hsas_prorationrule");
        String fields = "id,numerator,denominator,dataprecision.scale,dataround";
        // The string rule ids from the relation map are used directly as id values in the filter.
        QFilter qFilter = new QFilter("id", "in", prorationItemRelationMap.keySet());
        return prorationRuleHelper.query(fields, new QFilter[]{qFilter});
    }

    /**
     * 组装转换规则ProrationRuleVO信息
     *
     * @param ruleObj
     * @param ruleId
     * @return
     */
    private ProrationRuleVO getProrationRule(DynamicObject ruleObj, String ruleId) {
        // The string rule id is kept as given, while numerator, denominator and rounding are
        // stored as numeric ids.
        ProrationRuleVO rule = new ProrationRuleVO();
        rule.setId(ruleId);
        rule.setNumeratorId(ruleObj.getLong("numerator.id"));
        rule.setDenominatorId(ruleObj.getLong("denominator.id"));
        rule.setDataroundId(ruleObj.getLong("dataround.id"));
        rule.setScale(ruleObj.getInt("dataprecision.scale"));
        return rule;
    }

    /**
     * 使用serverless算薪
     *
     * @param calTaskId
     * @param recordId
     * @param calBatchIdList
     */
    private void useServerless(String calTaskId, String recordId, List<String> calBatchIdList) {
        JobRequest jobTask = null;
        Map<String, Object> params = null;
        ServerlessJobThreadTask task = null;
        // Each batch becomes one JobRequest, wrapped with the calling thread's RequestContext and
        // handed to the shared pool.
        for (String calBatchId : calBatchIdList) {
            params = getCalParamsMap(calTaskId, recordId, calBatchId);
            jobTask = new JobRequest(JOBNAME, (Serializable) params);
            task = new ServerlessJobThreadTask(jobTask, RequestContext.get());
            // submit does not wait, so this method returns before the jobs finish, and no
            // operation record is written for this path.
            serverlessExecutorService.submit(task);
        }
    }

    /**
     * 获取算薪参数Map
     *
     * @param calTaskId
     * @param recordId
     * @param calBatchId
     * @return
     */
    private Map<String, Object> getCalParamsMap(String calTaskId, String recordId, String calBatchId) {
        // The record id goes under calRecordId, a different key from the recordId that execute
        // reads.
        Map<String, Object> params = new HashMap<>(3);
        params.put("calTaskId", calTaskId);
        params.put("calRecordId", recordId);
        params.put("calBatchId", calBatchId);
        return params;
    }

}
