/*
 * Persists one cached batch of formula calculation results for a calc record and updates the
 * progress of the whole run. saveCalResultData reads the batch from the record's application
 * cache, splits its cal table ids and hands each sublist to batchDealCalResult. That method writes
 * item values (amounts encrypted), cal table states and business-data relation rows in a new
 * transaction, then writes one calc detail row per result. Afterwards the batch status and an
 * operation row are saved, and the summed counts are merged under a distributed lock into the calc
 * record. The record is marked done once its processed count reaches its total.
 */
package kd.swc.hscs.business.formula;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.formula.utils.FormulaUtils;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.enums.FailureTypeEnum;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.sql.CalResultSaveSql;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * 公式计算结果记录
 *
 */
public class FormulaCalRecord {
    public static final Log logger = LogFactory.getLog(FormulaCalRecord.class);
    /**
     * Value "2" serves three roles here: the cal table state after a successful calculation, the
     * batch status, and the calc record status once all rows are counted.
     */
    private static final String CALTABLE_STATE_DONE = "2";
    private static final String HSAS_CALTABLE= "hsas_caltable";
    /**
     * Cache key format for the task record id, filled with recordId; read only once the whole
     * record is finished.
     */
    private static final String TASK_RECORD = "task_record_%s";
    private static final String EMPTY_STRING = "";
    private Long taskId;
    private Long recordId;
    private Long batchId;
    private Date startDate;
    /**
     * Per-sublist counters, reset at the start of each batchDealCalResult call and then added into
     * the sums.
     */
    private int successCount;
    private int failureCount;
    /**
     * Running totals over all sublists of one saveCalResultData call; they are never reset, so a
     * second call on the same instance keeps adding to them.
     */
    private int sumSuccessCount;
    private int sumFailureCount;
    /**
     * Cal table ids skipped because the run was cancelled, summed over sublists and added to the
     * stored cancel count of the calc record.
     */
    private int cancelCount;

    private String traceId;

    /**
     * Captures the identifiers of the task, calc record and batch that every saved row points to;
     * startDate becomes the start time of the operation row.
     */
    public FormulaCalRecord(Long taskId, Long recordId, Long batchId, Date startDate,String traceId){
        this.taskId = taskId;
        this.recordId = recordId;
        this.batchId = batchId;
        this.startDate = startDate;
        this.successCount = 0;
        this.failureCount = 0;
        this.sumSuccessCount = 0;
        this.sumFailureCount = 0;
        this.cancelCount = 0;
        this.traceId = traceId;
    }

    /**
     * Entry point for one cached batch; cacheKey names the BatchCalResultParamVO in the record's
     * cache region, and an absent entry makes the call a no-op.
     */
    public void saveCalResultData(String cacheKey){
        logger.info("saveCalResultData begin,calBatchId="+batchId+",traceId="+traceId+",time="+System.currentTimeMillis());
        // One cache region per calc record holds the batch results, the prior cal table states,
        // the cancel flag and the task record id.
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", recordId));
        BatchCalResultParamVO batchResult  = appCache.get(cacheKey,BatchCalResultParamVO.class);
        if(null == batchResult){
            return;
        }
        // States the cal tables had before calculation, keyed by cal table id as a string; used to
        // restore them when a result fails or a save rolls back.
        Map<String , String> oldCalTableStateMap = appCache.get(String.format("cache_caltablestate_key_%s", recordId), Map.class);
        List<Long> calTableIdList = batchResult.getCalTableIdList();
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProperties = "periodcategory,number,payrollgroup.id,calrule.id,periodtype.id,period.id,"
            + "startdate,enddate,calrulev.id,paysubjectv.currency.id";
        DynamicObject task = taskHelper.queryOriginalOne(selectProperties, taskId);
        // The split count stays the full list size unless the batch holds more than 100 items, in
        // which case it becomes 100; each sublist from SWCListUtils.split is saved separately.
        int splitCount = calTableIdList.size();
        if (batchResult.getItemCount() > 100) {
            splitCount = 100;
        }
        List<List<Long>> splitIdList = SWCListUtils.split(calTableIdList, splitCount);
        for(List<Long> tempIdList : splitIdList){
            batchDealCalResult(batchResult,tempIdList,oldCalTableStateMap,task);
        }
        // Only the operation row and the batch status are guarded here; an error in them is logged
        // and the progress update in finally still runs.
        try {
            insertOperationRecord(null);
            updateCalBatch(CALTABLE_STATE_DONE);
        }catch(Exception e){
            logger.error(String.format("save calOperation or updatestate error,recordId = %s", recordId),e);
        }finally {
            // Reports the summed counts even if the batch or operation update failed, so the
            // record's progress can still reach its total.
            updateSaveProcess(sumSuccessCount,sumFailureCount,cancelCount,appCache);
            // Removes the batch only after its progress is reported, so the same cacheKey cannot
            // be saved twice.
            appCache.remove(cacheKey);
        }
        logger.info("saveCalResultData end,calBatchId="+batchId+",traceId="+traceId+",time="+System.currentTimeMillis());
    }

    /**
     * 批量处理计算结果
     */
    private void batchDealCalResult(BatchCalResultParamVO batchResult ,List<Long> calTableIdList,
                                   Map<String , String> oldCalTableStateMap,DynamicObject task){
        // Processes one sublist: derives each cal table's new state, gathers its value rows and
        // those of its related prorated tables, then saves everything in a new transaction, with a
        // separate step that writes detail rows whether the save succeeds or fails.
        logger.info("batchDealCalResult begin,calBatchId="+batchId+",traceId="+traceId+",time="+System.currentTimeMillis());
        this.successCount = 0;
        this.failureCount = 0;
        Map<Long,Map<String,Object>> calResultMap = batchResult.getCalResultMap();
        Map<Long,List<Long>> calTableIdRelationMap = batchResult.getCalTableIdRelationMap();
        List<CalRecordVO> calDetailList = new ArrayList<CalRecordVO>(calTableIdList.size());
        List<CalResultVO> calResultList = new ArrayList<CalResultVO>(10);
        List<CalResultVO> itemCalResultList = new ArrayList<CalResultVO>(10);
        Map<String,String> updateCalTableStateMap = new HashMap<String,String>(16);
        // Loads the listed cal tables and every table whose calmainid is in the list, so related
        // prorated tables get their states updated too.
        DynamicObject[] updateCalTableData = getCalTableList(calTableIdList);
        Map<Long , DynamicObject> calTableMap = getCaltableMap(updateCalTableData);
        Map<String,Object> tempCalResultMap = null;
        CalRecordVO tempCalRecord = null;
        List<Map<String,Object>> tempResultList = null;
        for(Long calTableId : calTableIdList){
            tempCalResultMap = calResultMap.get(calTableId);
            if(null == tempCalResultMap){
                continue;
            }
            // Returns null when the result has no calRecord; the value rows are still gathered
            // below.
            tempCalRecord = getCalDetail(oldCalTableStateMap,updateCalTableStateMap,tempCalResultMap,
                    String.valueOf(calTableId),calTableIdRelationMap);
            if(null != tempCalRecord){
                setCalRecordProp(calTableMap,tempCalRecord,calTableId);
                calDetailList.add(tempCalRecord);
            }
            tempResultList = (List<Map<String, Object>>)tempCalResultMap.get("calResult");
            calResultList.addAll(calResultMapToBean(tempResultList));

            tempResultList = (List<Map<String,Object>>)tempCalResultMap.get("calItemProrateResult");
            itemCalResultList.addAll(calResultMapToBean(tempResultList));
            // Pulls in value rows of the tables related to this main id, so they are written with
            // it in the same transaction.
            dealProrateData(calTableIdRelationMap.get(calTableId),calResultList,itemCalResultList,calResultMap);
        }
        // States are set on the loaded objects in memory only; they reach the database in the
        // transaction below.
        setCalState(updateCalTableData,updateCalTableStateMap);
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", recordId));
        Boolean isCancel = appCache.get(String.format("isCancel_%s", recordId), Boolean.class);
        logger.info(String.format("Terminate caltask flag, isCancel = %s", isCancel));
        // On cancel this chunk counts toward cancelCount only. The return comes before the try, so
        // the chunk's success and failure counts are not added to the sums, and its detail rows
        // record the old cal table states.
        if(!ObjectUtils.isEmpty(isCancel) && isCancel){
            //判断是否终止计算、终止状态计算明细不能改变计算表
            this.cancelCount += calTableIdList.size();
            saveCalDetail(calDetailList,"3",null,null,oldCalTableStateMap);
            return;
        }
        List<Long> delCalTableIds = new ArrayList<Long>(10);
        // Fills delCalTableIds with the ids whose relation rows are replaced; the list stays empty
        // when the batch has no business data relations.
        DynamicObjectCollection calBizDataRelList = getCalBizDataRelData(batchResult,calTableIdList,delCalTableIds,task);
        //判断是否需要加密处理
        boolean isEncryp = true;
        //判断结果是否保存成功，保存失败要回滚
        boolean isSaveSuccess = true;
        String calStatus = null;
        String failMsg = null;
        String failType = null;
        TXHandle txHandle = TX.requiresNew();
        try{
            logger.info("operate db begin,traceId="+traceId+",time="+System.currentTimeMillis());
            // Mode 0 writes plain results keyed by cal table and salary item; mode 1 writes
            // prorated item results keyed by their detail id.
            saveCalItemValueData(calResultList, isEncryp, 0);
            saveCalItemValueData(itemCalResultList,isEncryp,1);

            SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper(HSAS_CALTABLE);
            calTableHelper.update(updateCalTableData);

            if(calBizDataRelList.size() > 0){
                SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
                // Existing relation rows of the affected cal tables are deleted first, so
                // rerunning a calculation does not leave duplicates next to the new rows.
                relHelper.deleteByFilter(new QFilter[]{new QFilter("caltableid","in",delCalTableIds)});
                relHelper.save(calBizDataRelList);
            }
            logger.info("operate db end,traceId="+traceId+",time="+System.currentTimeMillis());
        }catch(Exception e){
            logger.error(String.format("save cal result error,recordId=%s", recordId), e);
            //结果失败要回滚
            isSaveSuccess = false;
            this.successCount = 0;
            // A failed save counts every id of the sublist as failed, including ids that had no
            // result, and drops its successes.
            this.failureCount = calTableIdList.size();
            txHandle.markRollback();
            calStatus = "2";
            failMsg = e.getMessage();
            failType = FailureTypeEnum.SAVE_FAIL.getCode();
        }finally{
            //成功则无修改，失败则恢复计算表原计算状态
            txHandle.close();
            if(!isSaveSuccess){
                // Runs after the rolled-back transaction is closed, so the restored states stay in
                // place and the in-memory success states are overwritten first.
                updateCalTableStatus(updateCalTableData,oldCalTableStateMap);
                this.saveCalDetail(calDetailList,calStatus,failType,failMsg,oldCalTableStateMap);
            }else{
                // With calStatus null each detail row keeps the status carried by its own
                // CalRecordVO.
                this.saveCalDetail(calDetailList,calStatus,null,null,updateCalTableStateMap);
            }
            this.sumSuccessCount += this.successCount;
            this.sumFailureCount += this.failureCount;
        }
        logger.info("batchDealCalResult end,calBatchId="+batchId+",traceId="+traceId+",time="+System.currentTimeMillis());
    }

    private DynamicObjectCollection getCalBizDataRelData(BatchCalResultParamVO batchResult,List<Long> calTableIdList
    ,List<Long> delCalTableIds,DynamicObject task){
        // Builds relation rows from the batch's business-data map; an empty or missing map yields
        // an empty collection and no deletion.
        DynamicObjectCollection calBizDataRelList = new DynamicObjectCollection();
        Map<Long,Set<Long>> bsDataRelationMap = batchResult.getBsDataRelationMap();
        if(bsDataRelationMap == null || bsDataRelationMap.size() == 0){
            return calBizDataRelList;
        }
        // Relation rows are keyed by the related table ids where a main id has them; for ids [10]
        // with relations {10:[11,12]} and business data {11:{a,b}}, two rows for table 11 are
        // built and only 11 is deleted.
        List<Long> idList = replaceCalMainId(batchResult.getCalTableIdRelationMap(),calTableIdList);
        Set<Long> bsDataIdList = null;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_calbizdatarel");
        DynamicObject calBizDataRel = null;
        Date currentDate = new Date();
        String userId = RequestContext.get().getUserId();
        for(Long id : idList){
            bsDataIdList = bsDataRelationMap.get(id);
            if(null == bsDataIdList){
                continue;
            }
            // An id is queued for deletion only if it has business data, so tables without any
            // keep their existing relation rows.
            delCalTableIds.add(id);
            for(Long dataId : bsDataIdList){
                calBizDataRel = (DynamicObject) dataEntityType.createInstance();
                calBizDataRel.set("bizdataid",dataId);
                calBizDataRel.set("caltaskid",taskId);
                calBizDataRel.set("caltableid",id);
                calBizDataRel.set("caltasknumber",task.getString("number"));
                calBizDataRel.set("creator",userId);
                calBizDataRel.set("createtime",currentDate);
                calBizDataRel.set("modifier",userId);
                calBizDataRel.set("modifytime",currentDate);
                calBizDataRelList.add(calBizDataRel);
            }
        }
        return calBizDataRelList;
    }

    /**
     * Replaces each main id with its related ids and keeps ids without a mapping as they are; a
     * main id with a mapping is dropped from the result. An empty map returns the input list
     * itself.
     */
    private List<Long> replaceCalMainId(Map<Long,List<Long>> calTableIdRelationMap,List<Long> calTableIdList){
        if(calTableIdRelationMap.size() == 0){
            return calTableIdList;
        }
        List<Long> calTableWithOutMainIdList = new ArrayList<Long>();
        List<Long> tempCalIdList = null;
        for(Long tempId : calTableIdList){
            tempCalIdList = calTableIdRelationMap.get(tempId);
            if(tempCalIdList == null){
                calTableWithOutMainIdList.add(tempId);
                continue;
            }
            calTableWithOutMainIdList.addAll(tempCalIdList);
        }
        return calTableWithOutMainIdList;
    }

    /**
     * Copies person and salary file from the loaded cal table onto the detail record; a table not
     * found leaves both unset on the record.
     */
    private void setCalRecordProp(Map<Long , DynamicObject> calTableMap,CalRecordVO calRecord,Long calTableId){
        DynamicObject calTable = calTableMap.get(calTableId);
        if(calTable == null){
            return;
        }
        calRecord.setPersonId(calTable.getLong("person.id"));
        calRecord.setSalaryfileId(calTable.getLong("salaryfile.id"));
    }

    private Map<Long , DynamicObject> getCaltableMap(DynamicObject[] updateCalTableData){
        // Keyed by id, so related tables loaded through calmainid are in the map too.
        Map<Long , DynamicObject> calTableMap = new HashMap<Long , DynamicObject>(updateCalTableData.length);
        for(DynamicObject obj : updateCalTableData){
            calTableMap.put(obj.getLong("id"),obj);
        }
        return calTableMap;
    }

    /**
     * Groups the results by display type and runs one batch update per non-empty group; types
     * other than those listed are skipped, and an empty list returns without the end log.
     */
    private void saveCalItemValueData(List<CalResultVO> calResultList,boolean isEncryp,int saveType){
        logger.info("saveCalItemValueData begin,saveType="+saveType+",traceId="+traceId+",time="+System
            .currentTimeMillis());
        if(SWCListUtils.isEmpty(calResultList)){
            return;
        }
        try{
            // Full results are logged per call; a serialization error is only logged so it cannot
            // stop the save.
            logger.info("traceId="+traceId+",calResultList="+SWCJSONUtils.toString(calResultList));
        }catch(Exception e){
            logger.error("json calResultList error",e);
        }
        List<Object[]> textParams = new ArrayList<Object[]>();
        List<Object[]> amountParams = new ArrayList<Object[]>();
        List<Object[]> numParams = new ArrayList<Object[]>();
        List<Object[]> dateParams = new ArrayList<Object[]>();
        Encrypter encrypter = EncrypterFactory.getEncrypter();
        for(CalResultVO calResult : calResultList){
            // Each parameter array is one row of bind values for the statement picked by saveType,
            // so element order and count differ between saves of type 0 and type 1.
            switch (calResult.getDataShowType()) {
                case "text":
                case "bool":
                    textParams.add(getTextParam(calResult,saveType));
                    break;
                case "int":
                case "num":
                    numParams.add(getNumParam(calResult,saveType));
                    break;
                case "date":
                    dateParams.add(getDateParam(calResult,saveType));
                    break;
                case "amount":
                    amountParams.add(getAmountParam(calResult,isEncryp,encrypter,saveType));
                    break;
                default:
            }
        }
        String updateSql = null;
        if(!textParams.isEmpty()){
            updateSql = CalResultSaveSql.updateTextSql(saveType);
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE,updateSql,textParams);
        }
        if (!amountParams.isEmpty()) {
            updateSql = CalResultSaveSql.updateAmountSql(saveType);
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE,updateSql,amountParams);
        }
        if(!numParams.isEmpty()){
            updateSql = CalResultSaveSql.updateNumSql(saveType);
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE,updateSql,numParams);
        }
        if(!dateParams.isEmpty()){
            updateSql = CalResultSaveSql.updateDateSql(saveType);
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE,updateSql,dateParams);
        }
        logger.info("saveCalItemValueData end,saveType="+saveType+",traceId="+traceId+",time="+System.currentTimeMillis());
    }

    private Object[] getDateParam(CalResultVO calResult,int saveType){
        Date dateValue = null;
        // Null and Date values are used as they are; other values are taken as strings and parsed,
        // and a parse error is logged and leaves a null date.
        if(calResult.getCalResultValue() == null || calResult.getCalResultValue() instanceof Date){
            dateValue = (Date)calResult.getCalResultValue();
        }else{
            try {
                dateValue = SWCDateTimeUtils.parseDate((String)calResult.getCalResultValue());
            } catch (ParseException  e) {
                logger.error(e);
            }
        }
        if(0 == saveType){
            return new Object[] { dateValue, calResult.getCalTableId(), calResult.getSalaryItemId() };
        }else{
            return new Object[] { dateValue, calResult.getItemProrateDetailId()};
        }
    }

    /**
     * Builds the bind row for an amount; amounts are stored encrypted as text while the plain
     * columns are set to zero.
     */
    private Object[] getAmountParam(CalResultVO calResult,boolean isEncryp,Encrypter encrypter,int saveType){
        String isNull = "0";
        BigDecimal calAmountValue = null;
        BigDecimal oriAmountValue = null;
        String calAmountEnp = null;
        String oriAmountEnp = null;
        // The value counts as absent when either amount is null or the result text is empty;
        // isNull "1" marks it and both amounts become zero.
        if(null == calResult.getCalResultValue() || null == calResult.getCalAmountValue()
            ||SWCStringUtils.isEmpty(calResult.getCalResultValue().toString())){
            isNull = "1";
            calAmountValue = BigDecimal.ZERO;
            oriAmountValue = BigDecimal.ZERO;
        }else{
            // The original amount comes from the result value's text and the calculated amount
            // from calAmountValue, so the two may differ.
            oriAmountValue = new BigDecimal(calResult.getCalResultValue().toString());
            calAmountValue = calResult.getCalAmountValue();
        }
        if(isEncryp){
            //加密存储
            calAmountEnp = encrypter.encode(calAmountValue+EMPTY_STRING);
            oriAmountEnp = encrypter.encode(oriAmountValue+EMPTY_STRING);
            calAmountValue = BigDecimal.ZERO;
            oriAmountValue = BigDecimal.ZERO;
        }else{
            calAmountEnp = EMPTY_STRING;
            oriAmountEnp = EMPTY_STRING;
        }
        // Proration defaults to zero on the VO itself, so the caller's object is changed too.
        if(calResult.getProration() == null){
            calResult.setProration(BigDecimal.ZERO);
        }
        if(0 == saveType){
            return new Object[] { calAmountValue ,calAmountEnp,oriAmountValue,oriAmountEnp,
                calResult.getProration(),isNull,calResult.getCalTableId(),
                calResult.getSalaryItemId() };
        }else{
            return new Object[] { calAmountValue ,calAmountEnp,oriAmountValue,oriAmountEnp,
                calResult.getProration(),calResult.getItemProrateDetailId() };
        }
    }

    private Object[] getNumParam(CalResultVO calResult,int saveType){
        BigDecimal numValue = null;
        String isNull = "0";
        // Null or empty results store zero with isNull "1"; text that is not a number makes the
        // BigDecimal constructor throw, which the caller's catch treats as a save failure for the
        // sublist.
        if(null == calResult.getCalResultValue() || SWCStringUtils.isEmpty(calResult.getCalResultValue().toString())){
            numValue = BigDecimal.ZERO;
            isNull = "1";
        }else{
            numValue = new BigDecimal(calResult.getCalResultValue().toString());
        }
        if(calResult.getProration() == null){
            calResult.setProration(BigDecimal.ZERO);
        }
        if(0 == saveType){
            return new Object[] { numValue ,isNull ,calResult.getProration(),
                    calResult.getCalTableId(),calResult.getSalaryItemId() };
        }else{
            return new Object[] { numValue ,calResult.getProration(),calResult.getItemProrateDetailId() };
        }
    }

    private Object[] getTextParam(CalResultVO calResult,int saveType){
        String textValue = null;
        // Null becomes the empty string; any other value is cast to String, which also holds for
        // "bool" values.
        if(null == calResult.getCalResultValue()){
            textValue = EMPTY_STRING;
        }else{
            textValue = (String)calResult.getCalResultValue();
        }
        if(0 == saveType){
            return new Object[] { textValue ,calResult.getCalTableId(),calResult.getSalaryItemId() };
        }else{
            return new Object[] { textValue ,calResult.getItemProrateDetailId() };
        }
    }

    /**
     * 处理分摊数据
     */
    private void dealProrateData(List<Long> tempIdList, List<CalResultVO> calResultList,
                                 List<CalResultVO> itemCalResultList,Map<Long,Map<String,Object>> calResultMap){
        // Adds value rows of the related prorated tables to the caller's lists; ids with no result
        // entry are skipped.
        if(SWCListUtils.isEmpty(tempIdList)){
            return;
        }
        Map<String,Object> tempCalResultMap = null;
        List<Map<String,Object>> tempResultList = null;
        for(Long calTableId : tempIdList){
            tempCalResultMap = calResultMap.get(calTableId);
            if(null == tempCalResultMap){
                continue;
            }
            tempResultList = (List<Map<String, Object>>)tempCalResultMap.get("calResult");
            calResultList.addAll(calResultMapToBean(tempResultList));
            tempResultList = (List<Map<String,Object>>)tempCalResultMap.get("calItemProrateResult");
            itemCalResultList.addAll(calResultMapToBean(tempResultList));
        }
    }

    /**
     * 把map数据转换成vo对象
     */
    private List<CalResultVO> calResultMapToBean(List<Map<String,Object>> tempResultList){
        // Maps each result map onto a CalResultVO; a null or empty list gives an empty, modifiable
        // list.
        List<CalResultVO> result = new ArrayList<CalResultVO>(10);
        if(SWCListUtils.isEmpty(tempResultList)){
            return result;
        }
        CalResultVO calResult = null;
        for(Map<String,Object> temp : tempResultList){
            calResult = FormulaUtils.map2Bean(temp, CalResultVO.class);
            result.add(calResult);
        }
        return result;
    }

    /**
     * 获取计算明细数据
     */
    private CalRecordVO getCalDetail(Map<String , String> oldCalTableStateMap,
                                     Map<String , String> updateCalTableStateMap,
                                     Map<String,Object> tempCalResultMap,String calTableId,
                                     Map<Long,List<Long>> calTableIdRelationMap){
        // Counts the result as a success or failure and records the state its table and related
        // tables should get, keyed by the string id.
        Map<String,Object> calRecordMap = (Map<String,Object>)tempCalResultMap.get("calRecord");
        if(null == calRecordMap){
            return null;
        }
        CalRecordVO tempCalRecord = FormulaUtils.map2Bean(calRecordMap, CalRecordVO.class);
        if(SWCStringUtils.equals(tempCalRecord.getCalStatus(),CalStatusEnum.SUCCESS.getCode())){
            successCount ++;
            // A success moves the main table and all its related tables to state "2".
            updateCalTableStateMap.put(calTableId, CALTABLE_STATE_DONE);
            setProrationCalTableState(calTableIdRelationMap.get(Long.valueOf(calTableId))
            ,CALTABLE_STATE_DONE,updateCalTableStateMap);
        }else{
            failureCount ++;
            // A failure restores the main table's old state and gives the same old state to its
            // related tables, not their own previous states.
            updateCalTableStateMap.put(calTableId, oldCalTableStateMap.get(calTableId));
            setProrationCalTableState(calTableIdRelationMap.get(Long.valueOf(calTableId))
                ,oldCalTableStateMap.get(calTableId),updateCalTableStateMap);
        }
        return tempCalRecord;
    }

    private void setProrationCalTableState(List<Long> calTableIdList,String calState,
                                           Map<String , String> updateCalTableStateMap){
        // No related tables means only the main table's state was set.
        if(SWCListUtils.isEmpty(calTableIdList)){
            return;
        }
        for(Long caltableId : calTableIdList){
            updateCalTableStateMap.put(caltableId.toString(),calState);
        }
    }

    /**
     * 保存计算明细数据
     */
    private void saveCalDetail(List<CalRecordVO> calDetailList , String calStatus,String failType,
                               String failMsg,Map<String , String> calStateMap){
        // Writes one detail row per record in a single save; calStatus "3" marks all as cancelled,
        // "2" replaces status and failure details with the sublist error, and null keeps each
        // record's values.
        SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
        DynamicObjectCollection list = new DynamicObjectCollection();
        DynamicObject tempCalDetail = null;
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        for(CalRecordVO calDetail : calDetailList){
            tempCalDetail = calDetailHelper.generateEmptyDynamicObject();
            tempCalDetail.set("record",recordId);
            tempCalDetail.set("batch",batchId);
            tempCalDetail.set("caltask",taskId);
            tempCalDetail.set("caltableid",calDetail.getCalTableId());
            tempCalDetail.set("calstatus",calDetail.getCalStatus());
            tempCalDetail.set("failtype",calDetail.getFailType());
            // Failure messages are cut to 900 characters, both the record's own message and the
            // sublist error below.
            if(calDetail.getFailMsg() != null && calDetail.getFailMsg().length() > 900){
                tempCalDetail.set("failmsg",calDetail.getFailMsg().substring(0, 900));

            }else{
                tempCalDetail.set("failmsg",calDetail.getFailMsg());
            }
            tempCalDetail.set("creator",userId);
            tempCalDetail.set("createtime",date);
            tempCalDetail.set("modifier",userId);
            tempCalDetail.set("modifytime",date);
            tempCalDetail.set("person",calDetail.getPersonId());
            tempCalDetail.set("salaryfile",calDetail.getSalaryfileId());
            // The state written depends on the outcome: cancel and failure pass the old states,
            // success passes the newly derived ones.
            tempCalDetail.set("caltablecalstate",calStateMap.get(calDetail.getCalTableId()));
            if(SWCStringUtils.equals(calStatus, "3")){
                tempCalDetail.set("calstatus", calStatus);
            }else if(SWCStringUtils.equals(calStatus, "2")){
                tempCalDetail.set("failtype", failType);
                if(failMsg != null && failMsg.length() > 900){
                    failMsg = failMsg.substring(0, 900);
                }
                tempCalDetail.set("failmsg", failMsg);
                tempCalDetail.set("calstatus", calStatus);
            }
            list.add(tempCalDetail);
        }
        calDetailHelper.save(list);
    }

    /**
     * Loads rows of this task whose id or main id is in the list, with only the fields needed for
     * states and detail rows.
     */
    private DynamicObject[] getCalTableList(List<Long> calTableIdList){
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper(HSAS_CALTABLE);
        String selectProperties = "id,calmainid,calstate,salaryfile.id,person.id,modifier,modifytime";
        QFilter calTaskFilter = new QFilter("caltask", "=", taskId);
        QFilter filter = new QFilter("id","in", calTableIdList);
        filter.or("calmainid","in", calTableIdList);
        return calTableHelper.query(selectProperties, new QFilter[]{calTaskFilter,filter});
    }

    /**
     * Reapplies the given states and writes them at once; used to undo state changes after a
     * failed save.
     */
    private void updateCalTableStatus(DynamicObject[] objs,Map<String , String> calStateMap){
        setCalState(objs,calStateMap);
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper(HSAS_CALTABLE);
        calTableHelper.update(objs);
    }

    /**
     * A row without its own entry takes its main table's state; row 11 with calmainid 10 and map
     * {10:"2"} gets "2", and a row in neither gets null.
     */
    private void setCalState(DynamicObject[] objs,Map<String , String> calStateMap){
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        String calState = null;
        for (DynamicObject dynamicObject : objs) {
            String id = String.valueOf(dynamicObject.getLong("id"));
            calState = calStateMap.get(id);
            if (null == calState) {
                calState = calStateMap.get(String.valueOf(dynamicObject.getLong("calmainid")));
            }
            dynamicObject.set("calstate", calState);
            dynamicObject.set("modifytime", date);
            dynamicObject.set("modifier", userId);
        }
    }

    /**
     * 更新计算进度
     */
    private void updateSaveProcess(int succCount, int failCount,int cancelCount , ISWCAppCache appCache){
        //根据计算记录ID加锁，避免多线程同时更新计算记录
        String lockKey = "_updateSaveProcess_" + String.valueOf(recordId);
        // The lock key includes recordId, so only saves of the same calc record wait for each
        // other.
        DLock lock = DLock.create(lockKey);
        boolean isCalFinish = false;
        try {
            // Waits for the per-record lock, so every batch's counts reach the cached progress and
            // the calc record.
            lock.lock();
            // Adds this call's counts to the record's cached totals and returns the cumulative
            // totals used below.
            Map<String, Integer> calProgressMap = FormulaCacheUtils.putSaveDataProcessToRedis(appCache,
                    String.valueOf(recordId), succCount, failCount);
            isCalFinish = updateCalRecord(calProgressMap,cancelCount );
        }  finally {
            lock.unlock();
        }
        // The task record status is set outside the lock, and only by the call whose counts
        // complete the record.
        if (isCalFinish) {
            Long taskRecordId = appCache.get(String.format(TASK_RECORD, recordId), Long.class);
            TaskRecordHelper.updateTaskRecordStatus("", taskRecordId, "1");
        }
    }

    /**
     * Merges cumulative success and failure counts from the cache with the stored cancel count,
     * and marks the record done when they add up to its total.
     */
    private boolean updateCalRecord(Map<String, Integer> calProgressMap,int cancelCount ){
        boolean isCalFinish = false;
        // The key is spelled "sucesscount", matching the calc record field set below; a missing
        // count is treated as zero.
        Integer existSuccessCount = calProgressMap.get("sucesscount");
        if (existSuccessCount == null){
            existSuccessCount = 0;
        }
        Integer existFailCount = calProgressMap.get("failcount");
        if (existFailCount == null){
            existFailCount = 0;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject obj = helper.queryOne(recordId);
        // Cancel counts are kept only in the database, so this call's cancelled ids are added to
        // the stored value.
        int existCancelCount = obj.getInt("cancelcount");
        existCancelCount+=cancelCount;
        int totalCount = obj.getInt("totalcount");
        int caledCount = existCancelCount + existSuccessCount + existFailCount;
        obj.set("sucesscount", existSuccessCount);
        obj.set("failcount", existFailCount);
        obj.set("cancelcount", existCancelCount);
        obj.set("endtime", new Date());
        //如果已计算数量等于总数，更新计算状态
        if (totalCount == caledCount) {
            obj.set("calstatus", CALTABLE_STATE_DONE);
            isCalFinish = true;
        }
        obj.set("modifytime", new Date());
        helper.updateOne(obj);
        logger.info(String.format(
                "updateCalRecord count,recordId = %s,totalCount = %s , sucesscount = %s , failcount=%s , cancelcount=%s , isCalFinish = %s",
                recordId, totalCount, existSuccessCount, existFailCount, existCancelCount, isCalFinish));
        return isCalFinish;
    }

    /**
     * Sets the status of this batch; the batch row is expected to exist, as the queried object is
     * used without a null check.
     */
    private void updateCalBatch(String calStatus){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbatch");
        String selectProperties = "id,calstatus";
        QFilter filter = new QFilter("id","=",batchId);
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        obj.set("calstatus", calStatus);
        helper.updateOne(obj);
    }

    /**
     * Records one save operation for the batch, timed from startDate to now; a description over
     * 254 characters is cut, and here it is always null.
     */
    private void insertOperationRecord(String desc){
        SWCDataServiceHelper calOpHelper = new SWCDataServiceHelper("hsas_caloperation");
        Date date = new Date();
        DynamicObject calOp = calOpHelper.generateEmptyDynamicObject();
        calOp.set("record",recordId);
        calOp.set("batch",batchId);
        calOp.set("optype", OperationTypeEnum.SAVE.getCode());
        calOp.set("starttime",startDate);
        calOp.set("endtime",date);
        calOp.set("createtime",date);
        calOp.set("modifytime",date);
        calOp.set("creator",RequestContext.get().getUserId());
        calOp.set("modifier",RequestContext.get().getUserId());
        if(desc != null && desc.length() > 254){
            calOp.set("description",desc.substring(0, 254));
        }else{
            calOp.set("description",desc);
        }
        calOpHelper.saveOne(calOp);
    }
}
