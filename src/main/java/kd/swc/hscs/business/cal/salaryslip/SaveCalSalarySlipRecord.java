/*
 * Applies one batch result from the record's app cache. A new transaction saves new salary slips,
 * clears the latest-version flag on their older slips and updates the send flag of re-sent slips.
 * The same transaction writes each calculation table's status and one detail row per table. Then,
 * under a distributed lock per record, the counts from this call are added to the stored totals of
 * the batch, the task batch and the record. The instance fields carry the batch identity and these
 * counts between the steps, so initBatchState must run first and the three update methods must run
 * after saveCalSalarySlipDetail. Unless the operation type is "2", the slip list is also handed to
 * a message task.
 */
package kd.swc.hscs.business.cal.salaryslip;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipTableRecordDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hscs.business.thread.CalSalaryReleaseMsgThreadTask;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 操作接受结果数据 
 */
public class SaveCalSalarySlipRecord 
{

    private static final Log logger = LogFactory.getLog(SaveCalSalarySlipRecord.class);

    private Long taskId;
    private String recordId;
    private String batchId;
    /**
     * Per-call counts filled by saveCalSalarySlipDetail and added to the stored totals by the
     * three update methods.
     */
    private int successCount;
    private int failCount;
    /**
     * "2" selects the recovery branches everywhere in this class; any other value, null included,
     * is treated as release.
     */
    private String operationType;

    /**
     * Shared cached pool, created with 2 and 20 as its size arguments, that runs the message tasks
     * submitted after each save.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("calSalaryMsg", 2, 20);


    /**
     * 数据预处理
     */
    private void initBatchState(CalSalarySlipRecordDTO batchResult){
        // The fields are overwritten on every call, and the counts are reset to zero so that
        // totals from an earlier call on the same instance are not added again.
        this.taskId = batchResult.getCalTaskId();
        this.recordId = batchResult.getRecordId();
        this.batchId = batchResult.getBatchId();
        this.operationType = batchResult.getOperationType();

        this.successCount = 0;
        this.failCount = 0;
    }

    /**
     *保存接受到的数据
     */
    public void saveCalResultData(String recordId, String cacheKey){
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
        CalSalarySlipRecordDTO batchResult = appCache.get(cacheKey,CalSalarySlipRecordDTO.class);
        // With no result under this key, nothing is saved and the cache entry is left as it is.
        if (null == batchResult) {
            return;
        }

        // A new transaction, so the slip, table status and detail writes commit or roll back
        // together, apart from any outer transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            //数据预处理
            initBatchState(batchResult);

            //保存或更新薪资条数据
            saveOrUpdateSalarySlipData(batchResult.getCalSalarySlipList());
            List<CalSalarySlipTableRecordDTO> calTableList = batchResult.getCalTableList();
            // If the same table id appears more than once, the last status wins.
            Map<Long, String> calTableSalaryStatusMap = new HashMap<>(calTableList.size());
            for(CalSalarySlipTableRecordDTO dto:calTableList){
                calTableSalaryStatusMap.put(dto.getCalTable(), dto.getSalaryStatus());
            }
            //更新计算表发放状态
            updateCalTableSalaryStatus(calTableSalaryStatusMap);
            //保存计算表操作明细
            saveCalSalarySlipDetail(calTableSalaryStatusMap);

        }catch (Exception e) {

            logger.error(String.format("save salarySlip result error,recordId=%s",recordId), e);
            // After the rollback, both lock entries are cleared. Execution still goes on to the
            // counter updates with whatever counts were reached before the failure.
            txHandle.markRollback();
            unLock("recoverSalarySlip");
            unLock("payedlock");
        } finally {
            txHandle.close();
        }

        //更新批次信息、任务发放批次信息、计算表发放记录信息并发送薪资条回收/发放任务完成事件
        String lockKey = "_updateSaveSalarySlipProcess_"+String.valueOf(recordId);
        DLock lock = DLock.create(lockKey);
        try {
            lock.lock();
            updateCalBatch();
            updateCalTaskBatch();
            updateCalSalaryRecord();
        } catch (Exception e) {
            logger.error(String.format("save operation or updatestate error,recordId = %s",recordId), e);
            unLock("recoverSalarySlip");
            unLock("payedlock");
            // The finally block still runs after this return, so the lock is released, the cache
            // entry is removed and, for release, the message task is still submitted.
            return;
        }finally {
            lock.unlock();
            // Removing the key means a repeated save message for the same result finds nothing and
            // returns early.
            appCache.remove(cacheKey);

            if(!"2".equals(operationType)) {
                CalSalaryReleaseMsgThreadTask task = new CalSalaryReleaseMsgThreadTask(RequestContext.get(), batchResult.getCalSalarySlipList());
                executorService.submit(task);
            }
        }

    }

    /**
     *保存计算表操作明细
     */
    private void saveCalSalarySlipDetail(Map<Long,String> calTableSalaryStatusMap){

        // Writes one detail row per table in the map and counts each row as a success or a
        // failure. For example, under release, statuses RELEASED and RELEASEFAILED give
        // successCount 1 and failCount 1.
        if(!calTableSalaryStatusMap.isEmpty()){
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_calsalaryslipdetail");
            DynamicObjectCollection list = new DynamicObjectCollection();
            DynamicObject tempCalDetail = null;
            String userId = RequestContext.get().getUserId();

            Date date = new Date();
            for(Map.Entry<Long, String> entry : calTableSalaryStatusMap.entrySet()) {
                tempCalDetail = calDetailHelper.generateEmptyDynamicObject();
                //计算表生成记录ID
                tempCalDetail.set("record", recordId);
                tempCalDetail.set("batch", batchId);
                tempCalDetail.set("caltask", taskId);
                tempCalDetail.set("creator",userId);
                tempCalDetail.set("createtime",date);

                String salaryStatus = entry.getValue();
                // A released status counts as a successful release only when the operation is not
                // a recovery. Under recovery, the same status is handled by the last branch.
                if(!"2".equals(operationType) && ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)){
                    successCount += 1;
                    tempCalDetail.set("operationtype", "1");//发放
                    tempCalDetail.set("salarystatus", ReleaseStateEnum.RELEASED.getCode());//已发放成功
                }
                // A failed release counts as a failure under either operation type and is always
                // logged as operation "1".
                if(ReleaseStateEnum.RELEASEFAILED.getCode().equals(salaryStatus)){
                    failCount += 1;
                    tempCalDetail.set("operationtype", "1");//发放
                    tempCalDetail.set("salarystatus", ReleaseStateEnum.RELEASEFAILED.getCode());//已发放失败
                }
                if(ReleaseStateEnum.RECOVERED.getCode().equals(salaryStatus)) {
                    successCount += 1;
                    tempCalDetail.set("operationtype", "2");//回收
                    tempCalDetail.set("salarystatus", ReleaseStateEnum.RECOVERED.getCode());//已回收
                }

                // Under recovery, a table still reported as released counts as a success, with
                // detail status "6". A status that matches no branch leaves the row's operation
                // and status unset, and that row is still saved but not counted.
                if("2".equals(operationType) && ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)) {
                    successCount += 1;
                    tempCalDetail.set("operationtype", "2");//回收
                    tempCalDetail.set("salarystatus", "6");
                }

                list.add(tempCalDetail);
            }
            calDetailHelper.save(list);
        }

    }

    /**
     *更新计算表发放状态
     */
    private void updateCalTableSalaryStatus(Map<Long,String> calTableSalaryStatusMap){
        // The query also returns child tables whose calmainid is in the map, so they take their
        // parent's status. For example, with map {100: released}, a table 101 whose calmainid is
        // 100 is also set to released. A row matching neither lookup gets a null status.
        if(!calTableSalaryStatusMap.isEmpty()){
            SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
            DynamicObject[] dynamicObjects = getCalTableList(calTableSalaryStatusMap.keySet());
            for(DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                String salaryStatus = calTableSalaryStatusMap.get(id);
                //当calTableSalaryStatusMap中无法获取salaryStatus时，取上层父计算表(calmainid)的salaryStatus
                if(null == salaryStatus){
                    salaryStatus = calTableSalaryStatusMap.get(dynamicObject.getLong("calmainid"));
                }
                dynamicObject.set("salarystatus", salaryStatus);
            }
            calTableHelper.update(dynamicObjects);
        }
    }

    /**
     * Matches tables by their own id or by their parent id, so one query returns the listed tables
     * together with their children.
     */
    private DynamicObject[] getCalTableList(Set<Long> calTableIdList){
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties = "id,calmainid,salarystatus";
        QFilter filter = new QFilter("id","in", calTableIdList);

        filter.or("calmainid","in", calTableIdList);
        return calTableHelper.query(selectProperties, new QFilter[]{filter});
    }

    /**
     *保存或更新薪资条数据
     */
    private void saveOrUpdateSalarySlipData(List<CalSalarySlipDTO> calSalarySlipList){
        // Null or empty input writes nothing, including no flag changes on older slips.
        if((null == calSalarySlipList) || calSalarySlipList.isEmpty()){
            return;
        }

        // Maps the id of each re-sent slip to its new send flag; those slips are updated rather
        // than inserted.
        Map<Long,String> salarySlipUpdateIds = new HashMap<>(16);
        // The array is sized for the whole list, but only the first index slots are filled, which
        // is why the save below uses subarray.
        DynamicObject[] salarySlipSaveDatas = new DynamicObject[calSalarySlipList.size()];

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryslip");

        //更新薪资条最新版本标记
        List<Long> salarySlipSaveTableIds = new ArrayList<>(10);
        int index = 0;
        for(CalSalarySlipDTO calSalarySlipDTO : calSalarySlipList){
            //如果是重复发放，则update
            if(calSalarySlipDTO.getUpdate()){
                salarySlipUpdateIds.put(calSalarySlipDTO.getPrimaryKey(), calSalarySlipDTO.getIssend());
            }else{
                DynamicObject salarySlipData = helper.generateEmptyDynamicObject();

                setSalarySlipData(salarySlipData, calSalarySlipDTO);

                salarySlipSaveDatas[index] = salarySlipData;
                salarySlipSaveTableIds.add(calSalarySlipDTO.getCaltableId());
                index++;
            }
        }

        //仅取最近一次计算最新薪资条,根据薪资核算计算表ID更新老的薪资条发放最新版本标记为否
        QFilter filter = new QFilter("caltableid","in", salarySlipSaveTableIds);
        filter.and(new QFilter("islastversion", "=", "1"));
        DynamicObject[] dynamicOldObjects = helper.query("id,islastversion", new QFilter[]{filter});
        for(DynamicObject object : dynamicOldObjects) {
            object.set("islastversion", "0");
        }

        //更新重复发放薪资条数据
        filter = new QFilter("id", "in", salarySlipUpdateIds.keySet());
        DynamicObject[] dynamicObjects = helper.query("id,issend", new QFilter[]{filter});
        for(DynamicObject object : dynamicObjects) {
            Long id = object.getLong("id");
            object.set("issend",salarySlipUpdateIds.get(id));
        }

        // Re-sent slips and the older slips that were unflagged are written in a single update
        // call.
        helper.update(ArrayUtils.addAll(dynamicObjects,dynamicOldObjects));

        if(index > 0){
            helper.save(ArrayUtils.subarray(salarySlipSaveDatas, 0, index));
        }

    }

    /**
     *设置薪资条数据
     */
    private void setSalarySlipData(DynamicObject salarySlipData,CalSalarySlipDTO calSalarySlipDTO){

        // The row keeps the caller's primary key instead of a new one, and re-sends look slips up
        // by that same key.
        salarySlipData.set("id",calSalarySlipDTO.getPrimaryKey());
        //人员
        salarySlipData.set("person", calSalarySlipDTO.getPersonId());
        //薪资档案
        salarySlipData.set("salaryfile", calSalarySlipDTO.getSalaryfileId());
        //薪资档案版本
        salarySlipData.set("salaryfilev", calSalarySlipDTO.getSalaryfilevId());
        //发放日期
        salarySlipData.set("payrolldate", calSalarySlipDTO.getPayrolldate());
        //算薪轮次
        salarySlipData.set("calcount", calSalarySlipDTO.getCalcount());
        //薪资周期始
        salarySlipData.set("startdate", calSalarySlipDTO.getStartdate());
        //薪资周期止
        salarySlipData.set("enddate", calSalarySlipDTO.getEnddate());
        //薪资核算主体
        salarySlipData.set("paysubject", calSalarySlipDTO.getPaysubjectId());
        //核算主体版本
        salarySlipData.set("paysubjectv", calSalarySlipDTO.getPaysubjectvId());
        //标题
        salarySlipData.set("caption", calSalarySlipDTO.getCaption());
        //备注
        salarySlipData.set("remark", calSalarySlipDTO.getRemark());
        //薪资标准
        salarySlipData.set("salaryview", calSalarySlipDTO.getSalaryviewId());
        //薪资标准版本
        salarySlipData.set("salaryviewv", calSalarySlipDTO.getSalaryviewvId());
        //加密等级
        salarySlipData.set("encryptlevel", calSalarySlipDTO.getEncryptLevel());
        //加密类型
        salarySlipData.set("encrypttype", calSalarySlipDTO.getEncryptType());
        //计算任务
        salarySlipData.set("caltask", taskId);
        //计算表ID
        salarySlipData.set("caltableid", calSalarySlipDTO.getCaltableId());
        //薪资条数据
        salarySlipData.set("salaryslipdata", calSalarySlipDTO.getStructureJsonString());
        //发送标识
        salarySlipData.set("issend", calSalarySlipDTO.getIssend());
        //创建人
        salarySlipData.set("creator", calSalarySlipDTO.getCreator());
        //修改人
        salarySlipData.set("modifier", calSalarySlipDTO.getModifier());
        //创建日期
        salarySlipData.set("createtime", calSalarySlipDTO.getCreatetime());
        //修改时间（发送的时间）
        salarySlipData.set("sendtime", calSalarySlipDTO.getSendtime());
        //最新版本
        salarySlipData.set("islastversion", calSalarySlipDTO.getLastVersion());

    }

    /**
     *更新计算批次信息
     */
    private void updateCalBatch(){
        // Adds this call's counts to the stored batch counts. Once successes plus failures reach
        // totalcount, the status becomes "4" for recovery or "2" for release. For example, with
        // total 10, stored 6 and 1, and this call adding 3 successes, 9 + 1 = 10, so the status is
        // set.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calsalaryslipbatch");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus";
        QFilter filter = new QFilter("id","=", batchId);
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount",successBatchCount);
        obj.set("failcount",failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if(successBatchCount + failBatchCount >= totalCount) {
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");//已回收
            } else {
                obj.set("salarystatus", "2");//已发放
            }
        }
        helper.updateOne(obj);
    }

    /**
     *更新任务发放批次信息
     */
    private void updateCalTaskBatch(){
        // Same accumulation as the batch update, but the row is found by record and task instead
        // of by its own id.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasksalarybatch");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus";
        QFilter filter = new QFilter("record.id","=", recordId);
        filter.and(new QFilter("caltask.id","=", taskId));
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount",successBatchCount);
        obj.set("failcount",failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if(successBatchCount + failBatchCount >= totalCount) {
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");//已回收
            } else {
                obj.set("salarystatus", "2");//已发放
            }
        }
        helper.updateOne(obj);
    }

    /**
     *更新计算表发放记录信息
     */
    private void updateCalSalaryRecord(){
        // Same accumulation. When the record completes, it also stamps endtime and clears the lock
        // entry that matches the operation.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calsalarysliprecord");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus,endtime";
        QFilter filter = new QFilter("id","=", recordId);
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount",successBatchCount);
        obj.set("failcount",failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if(successBatchCount + failBatchCount >= totalCount) {
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");//已回收
                unLock("recoverSalarySlip"); // 清理锁
            } else {
                obj.set("salarystatus", "2");//已发放
                unLock("payedlock"); // 清理锁
            }
            obj.set("endtime", new Date());
        }

        helper.updateOne(obj);
    }
    /**
     * Reads the lock value stored under lockName in the record's cache. It then removes that value
     * from the map kept in a separate cache region named lockName and writes the map back; if no
     * map exists, nothing changes.
     */
    private void unLock(String lockName){
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
        String lock = appCache.get(lockName,String.class);
        appCache = SWCAppCache.get(lockName);
        Map<String,String> map = (Map<String,String>)appCache.get(lockName,Map.class);
        if (map != null){
            map.remove(lock);
            appCache.put(lockName, map);
        }
    }

}
