/*
 * Rebuilds the calculation tables of a payroll task after its calculation rule's salary items
 * changed. It compares the old and new rule items to find items to delete, items to keep but
 * clear, and items to add. It then loads the task's tables and puts everything into the params
 * map, which each later step reads and updates as shared state. A first rebuild processes every
 * table, and a later one skips the ids in calTableSuccessIds. Tables run in batches of 500, each
 * batch in its own transaction, and each batch saves one operation result per table and runs
 * batched SQL deletes, updates and inserts. Proration relations of the rebuilt tables are then
 * re-handled. In every case it ends by writing the rebuild record's times and the task's table
 * status.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hscs.business.proration.HandleProrationService;

public class CalTableReAddPersonTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalTableReAddPersonTask.class);

    private static final String NEED_ADD_ITEMS_CALRULEV = "needAddItemsCalRulev";
    private static final String NEED_DEL_ITEMS = "needDelItems";
    private static final String NO_HANDLE_ITEMS = "noHandleItems";

    private static final String CAL_TASK_DYOBJ = "calTaskDy";
    private static final String CAL_TABLE_IDS = "calTableIds";
    private static final String CAL_TABLE_ID = "calTableId";

    private static final String TOTAL = "total";
    private static final String IS_EXCEPTION_OCCUR = "isExceptionOccur";
    private static final String CALTABLE_ENTRY_IDS = "entryIds";
    private static final String OPRESULTREC_TYPE = "opResultRecType";
    private static final String INDEX = "index";
    private static final String OP_RESULT_ID = "opResultId";

    private static final String FILEID_LIST = "fileIdList";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // An unboxing cast, so a missing isFirstRebuild throws; calTaskId, the two rule item
        // collections, rebuildRecId and operatorId are also read from params later and must be
        // present.
        boolean isFirstRebuild = (boolean) params.get("isFirstRebuild");
        Long calTaskId = (Long) params.get("calTaskId");

        DynamicObjectCollection calRulevOldItems = (DynamicObjectCollection) params.get("calRulevOldItems");

        DynamicObjectCollection calRulevNewItems = (DynamicObjectCollection) params.get("calRulevNewItems");

        DynamicObjectCollection needDelItems = new DynamicObjectCollection();
        DynamicObjectCollection noHandleItems = new DynamicObjectCollection();
        DynamicObjectCollection needAddItemsCalRulev = new DynamicObjectCollection();
        // The three empty collections are outputs that initItems fills.
        initItems(calRulevOldItems, calRulevNewItems, needDelItems, noHandleItems, needAddItemsCalRulev);

        DynamicObject[] calTableDys;
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        calTableDys = calTableHelper.queryOriginalArray("id,salaryfile.id", new QFilter("caltask.id", "=", calTaskId)
                .toArray());
        DynamicObject calTaskDy = queryCalTaskById(calTaskId);
        int total = calTableDys.length;

        List<Long> calTableIds = new ArrayList<>(total);
        // A set, because several tables can point at the same salary file; the order is lost when
        // it is turned into a list below.
        Set<Long> fileIdSet = new HashSet<>(total);
        for (DynamicObject calTableDy : calTableDys) {
            calTableIds.add(calTableDy.getLong("id"));
            fileIdSet.add(calTableDy.getLong("salaryfile.id"));
        }

        // These puts change the caller's map, and every later method reads its inputs from it by
        // these keys.
        params.put(NEED_ADD_ITEMS_CALRULEV, needAddItemsCalRulev);
        params.put(NEED_DEL_ITEMS, needDelItems);
        params.put(NO_HANDLE_ITEMS, noHandleItems);
        params.put(CAL_TASK_DYOBJ, calTaskDy);
        params.put(FILEID_LIST, new ArrayList<>(fileIdSet));
        params.put(CAL_TABLE_IDS, calTableIds);
        params.put(TOTAL, total);

        if (isFirstRebuild) {
            firstRebuild(params);
        } else {
            otherRebuild(params, calTableDys);
        }
    }

    private void firstRebuild(Map<String, Object> params) {
        beforeRebuild(params);
    }

    private void otherRebuild(Map<String, Object> params, DynamicObject[] calTableDys) {
        // Required on a non-first rebuild; without it size() throws.
        Set<Long> calTableSuccessIds = (Set<Long>) params.get("calTableSuccessIds");
        // Assumes every success id is still one of this task's tables, e.g. 10 tables and 4
        // successes expect 6 left; if a success id no longer matches a table, 7 remain and the
        // mismatch is only logged.
        int totalExpect = calTableDys.length - calTableSuccessIds.size();

        List<Long> calTableIds = new ArrayList<>(calTableDys.length);
        for (DynamicObject calTableDy : calTableDys) {
            long calTableId = calTableDy.getLong("id");
            if (!calTableSuccessIds.contains(calTableId)) {
                calTableIds.add(calTableId);
            }
        }
        int total = calTableIds.size();
        if (totalExpect != total) {
            logger.error("CalTable's ID changed , Data ERROR !");
        }
        // Overwrites the table ids and total from execute, while FILEID_LIST still holds the
        // salary files of all the task's tables.
        params.put(CAL_TABLE_IDS, calTableIds);
        params.put(TOTAL, total);

        beforeRebuild(params);
    }

    private void beforeRebuild(Map<String, Object> params) {
        Long calTaskId = (Long) params.get("calTaskId");

        int total = (int) params.get(TOTAL);

        DynamicObjectCollection needAddItemsCalRulev = (DynamicObjectCollection) params.get(NEED_ADD_ITEMS_CALRULEV);
        Long rebuildRecId = (Long) params.get("rebuildRecId");
        Date startTime = new Date();

        // One entry id per table per added item, e.g. 3 tables and 4 new items give 12 ids, with
        // the table at position i using ids i*4 to i*4+3; opResultIds holds one id per table in
        // the same order.
        ORM orm = ORM.create();
        //生成计算表分录ids
        long[] entryIds = DB.genLongIds("t_hsas_caltableentry", total * needAddItemsCalRulev.size());
        //生成计算表重建操作id
        long[] opResultIds = orm.genLongIds("hsas_caltaskoprsrec", total);

        params.put(CALTABLE_ENTRY_IDS, entryIds);
        // Reset here, set by any failing step, and read in the finally block to choose the final
        // task status.
        params.put(IS_EXCEPTION_OCCUR, Boolean.FALSE);
        try {
            rebuilding(params, opResultIds);
            logger.info("rebuilding success !");

            // 对调整对比记录的处理
            List<Long> calTableIds = (List<Long>) params.get(CAL_TABLE_IDS);
            // Runs only after every batch has committed, and only for the tables rebuilt in this
            // run.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
            QFilter qFilter = new QFilter("caltableid", "in", calTableIds);
            DynamicObject[] calproRelDys = helper.query("caltableid, handlestate", qFilter.toArray());
            if (calproRelDys != null && calproRelDys.length > 0) {
                for (DynamicObject calproRelDy : calproRelDys) {
                    // Every matching relation gets handlestate "3" and is saved before proration
                    // handling starts.
                    calproRelDy.set("handlestate", "3");
                }
                helper.save(calproRelDys);

                List<Long> fileIdList = (List<Long>) params.get(FILEID_LIST);
                long operatorId = (long) params.get("operatorId");
                DynamicObject calTaskDy = (DynamicObject) params.get(CAL_TASK_DYOBJ);
                Date startDate = calTaskDy.getDate("startdate");
                Date endDate = calTaskDy.getDate("enddate");
                try {

                    // 查询调整对比记录以及计算表主表、分录表, 以回填参数的方式传递给服务类
                    Map<String, Map<Long, List<DynamicObject>>> paramMap = HandleProrationHelper.getParam(calTaskId, fileIdList, startDate, endDate);
                    // Given the file ids of all the task's tables, not only the ones rebuilt in
                    // this run.
                    HandleProrationService service = new HandleProrationService(operatorId, calTaskDy, paramMap);
                    service.startHandle();
                } catch (Exception e) {
                    params.put(IS_EXCEPTION_OCCUR, Boolean.TRUE);
                    logger.error("Handle item proration error in calTable's rebuilding !", e);
                    // Rethrown to the outer catch, which sets the flag again and rethrows, so the
                    // error still reaches the caller after afterRebuild runs.
                    throw e;
                }
            }
        } catch (Exception e) {
            params.put(IS_EXCEPTION_OCCUR, Boolean.TRUE);
            logger.error("Error occur in rebuilding method :", e);
            throw e;
        } finally {
            // afterRebuild runs on success and failure alike, so the rebuild record and task
            // status are always written.
            Boolean isExceptionOccur = (Boolean) params.get(IS_EXCEPTION_OCCUR);
            afterRebuild(calTaskId, rebuildRecId, isExceptionOccur, startTime);
        }
    }


    private void rebuilding(Map<String, Object> params, long[] opResultIds) {
        List<Long> calTableIds = (List<Long>) params.get(CAL_TABLE_IDS);

        // Stored in params so handleOneCalTableRec can create result records without looking the
        // type up for each table.
        params.put(OPRESULTREC_TYPE, EntityMetadataCache.getDataEntityType("hsas_caltaskoprsrec"));

        // Consecutive views of up to 500 ids, e.g. 1200 ids give batches of 500, 500 and 200.
        List<List<Long>> calTableIdsAllBatchs = Lists.partition(calTableIds, 500);

        // Not reset per batch, so it stays equal to the table's position in calTableIds, which is
        // how opResultIds and the entry id slices line up.
        int index = 0;
        for (List<Long> calTableIdsOneBatch : calTableIdsAllBatchs) {
            // A failure rolls back only the current batch; earlier batches stay committed, and the
            // rethrow stops the rest.
            TXHandle txHandle = TX.requiresNew();
            try {
                DynamicObjectCollection resultDyColl = new DynamicObjectCollection();
                List<Object[]> delParams = new ArrayList<>(10);
                List<Object[]> updateParams = new ArrayList<>(10);
                List<Object[]> insertParams = new ArrayList<>(10);

                for (Long calTableId : calTableIdsOneBatch) {
                    handleOneCalTableRec(params, index, calTableId, opResultIds[index], resultDyColl, delParams, updateParams, insertParams);
                    index++;
                }

                SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_caltaskoprsrec");
                // Saved in the same transaction as the SQL below, so the records and the table
                // changes commit or roll back together.
                resultHelper.save(resultDyColl);

                if (delParams.size() > 0) {
                    String delSql = "DELETE FROM T_HSAS_CALTABLEENTRY WHERE FID = ? AND FSALARYITEMID = ?";
                    String delItemSql = "DELETE FROM T_HSAS_ITEMPRORATEDETAIL WHERE FCALTABLEID = ? AND FSALARYITEMID = ?";

                    // The same table id and salary item id pairs drive both deletes, removing the
                    // item's entries and its proration details.
                    SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, delSql, delParams);
                    SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, delItemSql, delParams);
                }

                if (updateParams.size() > 0) {
                    // The updateParams arrays from clearItemsData must match these placeholders in
                    // order, with the table id and salary item id last.
                    String updateSql = "UPDATE T_HSAS_CALTABLEENTRY SET FTEXTVALUE=?,FNUMVALUE=?,FDATEVALUE=?,FCALAMOUNTVALUE=?,FORIAMOUNTVALUE=?," +
                            "FISNULL=?,FCALAMOUNTVALUE_ENP=?,FORIAMOUNTVALUE_ENP=?,FRESULTCOVER=? WHERE FID = ? AND FSALARYITEMID = ?";
                    SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateSql, updateParams);
                }
                if (insertParams.size() > 0) {
                    // The insertParams arrays from insertItems follow this column order.
                    String insertSql = "INSERT INTO T_HSAS_CALTABLEENTRY (FID,FENTRYID,FSALARYITEMID," +
                            "FDATASOURCE,FISNULL,FORICURRENCYID,FISITEMPRORATION,FRESULTCOVER) VALUES (?,?,?,?,?,?,?,?)";
                    SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, insertSql, insertParams);
                }
            } catch (Exception e) {
                params.put(IS_EXCEPTION_OCCUR, true);
                txHandle.markRollback();
                throw e;
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * Builds the table's result record and adds SQL parameters to the batch lists; it writes
     * nothing to the database itself.
     */
    private void handleOneCalTableRec(Map<String, Object> params, int index, Long calTableId, long opResultId,
                                      DynamicObjectCollection resultDyColl, List<Object[]> delParams,
                                      List<Object[]> updateParams, List<Object[]> insertParams) {
        Long rebuildRecId = (Long) params.get("rebuildRecId");
        DynamicObjectCollection needDelItems = (DynamicObjectCollection) params.get(NEED_DEL_ITEMS);
        DynamicObjectCollection needAddItemsCalRulev = (DynamicObjectCollection) params.get(NEED_ADD_ITEMS_CALRULEV);
        DynamicObjectCollection noHandleItems = (DynamicObjectCollection) params.get(NO_HANDLE_ITEMS);
        DynamicObjectType opResultRecType = (DynamicObjectType) params.get(OPRESULTREC_TYPE);
        long operatorId = (long) params.get("operatorId");
        long[] entryIds = (long[]) params.get(CALTABLE_ENTRY_IDS);
        DynamicObject calTaskDy = (DynamicObject) params.get(CAL_TASK_DYOBJ);

        Date oneTime = new Date();
        DynamicObject resultDy = (DynamicObject) opResultRecType.createInstance();
        resultDy.set("rebuildrec", rebuildRecId);
        resultDy.set("caltable", calTableId);
        resultDy.set("createtime", oneTime);
        resultDy.set("creator", operatorId);
        // The id comes from the pre-generated opResultIds, picked by the table's position.
        resultDy.set("id", opResultId);

        try {
            if (!needDelItems.isEmpty()) {
                //去掉无用项目
                deleteItems(calTableId, needDelItems, delParams);
            }
            if (!noHandleItems.isEmpty()) {
                //清除旧有项目的数据
                clearItemsData(calTableId, noHandleItems, updateParams);
            }
            //新增项目
            int needAddItemSize = needAddItemsCalRulev.size();
            if (needAddItemSize > 0) {
                insertItems(index, calTableId, needAddItemsCalRulev, entryIds, calTaskDy, needAddItemSize, insertParams);
            }
            // The record is added in finally on both paths, but on failure the exception still
            // reaches rebuilding.
            resultDy.set("issuccess", "1");
        } catch (Exception e) {
            params.put(IS_EXCEPTION_OCCUR, true);
            resultDy.set("issuccess", "0");
            throw e;
        } finally {
            resultDyColl.add(resultDy);
        }
    }

    private void insertItems(int index, Long calTableId, DynamicObjectCollection needAddItemsCalRulev, long[] entryIds, DynamicObject calTaskDy, int needAddItemSize, List<Object[]> insertParams) {
        long[] oneEntryId = new long[needAddItemSize];
        // Copies this table's slice of entry ids, e.g. index 2 with 4 items takes entryIds[8] to
        // entryIds[11].
        System.arraycopy(entryIds, index * needAddItemSize, oneEntryId, 0, needAddItemSize);
        for (int m = 0; m < needAddItemSize; m++) {
            long fentryId = oneEntryId[m];
            // Items here are rule entries, not salary items, so the salary item id is read through
            // "salaryitem.id".
            DynamicObject calRulevEntry = needAddItemsCalRulev.get(m);
            long fsalaryItemId = calRulevEntry.getLong("salaryitem.id");
            String dataSource = "3";
            // Every new entry takes the currency of the task's pay subject version, loaded by
            // queryCalTaskById.
            Long currencyId = calTaskDy.getLong("paysubjectv.currency.id");
            Object[] param = {calTableId, fentryId, fsalaryItemId,
                    dataSource, "1", currencyId, "0", "0"};
            insertParams.add(param);
        }
    }

    private void clearItemsData(Long calTableId, DynamicObjectCollection noHandleItems, List<Object[]> updateParams) {
        for (DynamicObject item : noHandleItems) {
            // The values follow the update's placeholders: text " ", number 0, date null, both
            // amounts 0, isnull "1", both _ENP amounts null, resultcover 0, then the table id and
            // the salary item's primary key.
            Object[] aParams = {" ", 0, null, 0, 0, "1", null, null, 0, calTableId, item.getPkValue()};
            updateParams.add(aParams);
        }
    }

    private void deleteItems(Long calTableId, DynamicObjectCollection needDelItems, List<Object[]> delParams) {
        for (DynamicObject item : needDelItems) {
            // Items are the salary item objects from initItems, so the primary key is the salary
            // item id that FSALARYITEMID matches.
            Object[] param = {calTableId, item.getPkValue()};
            delParams.add(param);
        }
    }

    private void afterRebuild(Long calTaskId, Long rebuildRecId, Boolean isExceptionOccur, Date startTime) {
        Date endTime = new Date();

        SWCDataServiceHelper rebuildHelper = new SWCDataServiceHelper("hsas_caltaskrebuildrec");
        DynamicObject rebuildDy = rebuildHelper.queryOne("starttime,endtime", rebuildRecId);
        rebuildDy.set("starttime", startTime);
        rebuildDy.set("endtime", endTime);
        rebuildHelper.saveOne(rebuildDy);

        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskDy = calTaskHelper.queryOne("caltablestatus", calTaskId);
        // Boolean unboxing; beforeRebuild always sets this flag before the try, so it is not null
        // here.
        if (isExceptionOccur) {
            // 计算表状态-3-计算表重建失败
            calTaskDy.set("caltablestatus", "3");
        } else {
            // 计算表状态-1-已生成计算表
            calTaskDy.set("caltablestatus", "1");
        }
        calTaskHelper.saveOne(calTaskDy);
    }

    //初始化差异数据
    private void initItems(DynamicObjectCollection calRulevOldItems, DynamicObjectCollection calRulevNewItems, DynamicObjectCollection needDelItems, DynamicObjectCollection noHandleItems, DynamicObjectCollection needAddItemsCalRulev) {
        // Keyed by salary item id, so if the same salary item appears twice, only the last entry
        // is kept.
        Map<Long, DynamicObject> oldMap = new HashMap<>(calRulevOldItems.size());
        Map<Long, DynamicObject> newMap = new HashMap<>(calRulevNewItems.size());
        for (DynamicObject itemOld : calRulevOldItems) {
            DynamicObject salaryItemOld = itemOld.getDynamicObject("salaryitem");
            oldMap.put(salaryItemOld.getLong("id"),salaryItemOld);
        }
        // E.g. old items {A, B} and new {B, C} give noHandle {B}, add {C} and delete {A}; noHandle
        // keeps the old salary item object, while add keeps the whole new rule entry that
        // insertItems reads.
        for (DynamicObject itemNew : calRulevNewItems) {
            DynamicObject salaryItemNew = itemNew.getDynamicObject("salaryitem");
            newMap.put(salaryItemNew.getLong("id"),salaryItemNew);
            //1、无处理项目
            //  新增的交集
            DynamicObject salaryItemOld = oldMap.get(salaryItemNew.getLong("id"));
            if(null != salaryItemOld){
                noHandleItems.add(salaryItemOld);
                continue;
            }
            //2、新增项目
            //  新增   差集 附带规则
            needAddItemsCalRulev.add(itemNew);
        }
        //3、删除项目
        //删除   差集
        for (DynamicObject itemOld : calRulevOldItems) {
            DynamicObject salaryItemOld = itemOld.getDynamicObject("salaryitem");
            DynamicObject salaryItemNew = newMap.get(salaryItemOld.getLong("id"));
            if(null == salaryItemNew){
                needDelItems.add(salaryItemOld);
            }
        }
    }

    /**
     * Loads only the currency used for inserted entries and the dates used for proration handling.
     */
    private DynamicObject queryCalTaskById(long calTaskId) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return calTaskHelper.queryOriginalOne("id,paysubjectv.currency.id,startdate,enddate", calTaskId);
    }
}
