/*
 * Runs proration for one payroll calculation task and saves the outcome. For each person it splits
 * the merged calculation-table record into dated segment rows for whole-period tasks (type "1").
 * It builds item proration detail rows for salary-item tasks (type "2"). The constructor sorts the
 * incoming lookup maps into fields, makes working copies of each person's calculation rows and
 * relations, and indexes each row's salary-item entries. startHandle runs the period pass first,
 * because it fills newCalTableListMap, relListMap and periodProrationChangeMap for the item pass.
 * It then saves both passes' save, update and delete lists and the link-table changes in one
 * transaction.
 */
package kd.swc.hscs.business.proration;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 处理分段算法实现类
 */
public class HandleProrationService {
    
    /**
     * Instance logger; startHandle writes the timing of each phase through it, along with the
     * error that triggers a rollback.
     */
    public final Log log = LogFactory.getLog(HandleProrationService.class);
    
    /**
     * 1 - 全周期分段算法
     */
    private static final String  PRORATION_TYPE_PERIOD = "1";
    
    /**
     * 2 - 项目分段算法
     */
    private static final String  PRORATION_TYPE_ITEM = "2";
    
    /**
     * 分段算法已处理(待匹配值)
     */
    private static final String HANDLE_STATUS_FINISH = "2";
    
    /**
     * 分段算法从不处理(不匹配值)
     */
    private static final String HANDLE_STATUS_NEVER = "1";
    
    /**
     * 分段算法未匹配(不匹配值)
     */
    private static final String HANDLE_STATUS_NEW = "3";
    
    /**
     * Stamped as creator and modifier on every item proration detail row that
     * createNewItemProration builds.
     */
    private Long userId;
    
    /**
     * key为人员ID value为该人员对应的全周期分段算法的列表
     */
    private Map<Long, List<DynamicObject>> periodTaskListMap;
    
    /**
     * key为人员ID value为该人员对应的项目分段算法的列表
     */
    private Map<Long, List<DynamicObject>> itemTaskListMap;
    
    /**
     * key为人员ID value为该人员算薪任务明细的列表
     */
    private Map<Long, List<DynamicObject>> calTableListMap;
    
    /**
     * key为人员ID value为该人员算薪任务与分段算法的关系列表
     */
    private Map<Long, List<DynamicObject>> relListMap;
    
    /**
     * key为人员ID value为该人员算薪任务与分段算法的关系列表(备份)
     */
    private Map<Long, List<DynamicObject>> oldRelListMap;
    
    /**
     * key为人员ID value为该人员的项目分段算法明细列表
     */
    private Map<Long, List<DynamicObject>> itemProrateDetailListMap;
    
    /**
     * key为方案ID
     */
    private Map<Long, List<DynamicObject>> prorationSchemeListMap;
    
    /**
     * key为人员ID value为该人员算薪任务明细的列表(方法执行中增加)
     */
    private Map<Long, List<DynamicObject>> newCalTableListMap;
    
    /**
     * key为人员ID value为该人员算薪任务明细的列表(备份),只包括单个算薪任务明细数据,如果包括合并记录,第0位为合并记录的备份
     */
    private Map<Long, List<Map<Long, DynamicObject>>> calTableEntryMap;
    
    /**
     * 算薪任务
     */
    private DynamicObject calPayRollTask;
    
    /**
     * key为人员ID value标记是否发生全周期分段算法变更
     */
    private Map<Long, Boolean> periodProrationChangeMap;
    
    /**
     * 发生变化的算薪任务明细ID集合
     */
    private Set<Long> calTableChangeSet;
    
    /**
     * key分别为save、update、delete value一级key为业务数据元数据编码 value为具体数据行列表
     */
    private Map<String, Map<String, List<DynamicObject>>> periodProrationResult;
    
    /**
     * key分别为save、update、delete value一级key为业务数据元数据编码 value为具体数据行列表
     */
    private Map<String, Map<String, List<DynamicObject>>> itemProrationResult;
    
    /**
     * key为人员ID，value为薪酬档案列表
     */
    private Map<Long, List<DynamicObject>> fileListMap;
    
    /**
     * key为人员ID，value为人员列表
     */
    private Map<Long, List<DynamicObject>> personListMap;
    
    /**
     * key为人员ID，value为个人信息列表
     */
    private Map<Long, List<DynamicObject>> personalInfoListMap;
    
    /**
     * key为薪酬档案ID，value为任职经历列表
     */
    private Map<Long, List<DynamicObject>> empPosOrgRelListMap;
    
    /**
     * key为任职经历ID，value为任职经历明细的列表
     */
    private Map<Long, List<DynamicObject>> empPosOrgRelEntryListMap;
    
    /**
     * key为部门ID，value为公司的列表
     */
    private Map<Long, List<DynamicObject>> companyListMap;
    
    /**
     * key为档案ID，value为个税档案列表
     */
    private Map<Long, List<DynamicObject>> personTaxFileListMap;
    
    /**
     * key为档案ID，value为薪酬核算信息列表
     */
    private Map<Long, List<DynamicObject>> paysettingListMap;
    
    /**
     * key为档案ID，value为调薪任务列表
     */
    private Map<Long, List<DynamicObject>> salarystruListMap;
    
    /**
     * key为档案ID，value为定调薪任务列表
     */
    private Map<Long, List<DynamicObject>> regularitemListMap;
    
    /**
     * 分段算法服务创建者
     * 
     * @param userId 用户ID
     * @param calPayRollTask 算薪任务
     * @param paramListMap 所有分段算法计算时参与运算的列表
     */
    public HandleProrationService(Long userId, DynamicObject calPayRollTask, Map<String, Map<Long, List<DynamicObject>>> paramListMap) {
        // When paramListMap is null, every field set inside the null check stays null. Only
        // calTableChangeSet is created in that case.
        this.userId = userId;
        this.calPayRollTask = calPayRollTask;
        if (paramListMap != null) {
            // setProrationInfo runs first. It splits tasks into period and item lists, makes the
            // working copies of calculation rows and relations, and builds calTableEntryMap from
            // calTableListMap.
            this.setProrationInfo(paramListMap);
            this.setPersonInfo(paramListMap);
            this.prorationSchemeListMap = paramListMap.get("prorationSchemeListMap");
            // Each pass has its own accumulator; startHandle saves the period one before the item
            // one.
            this.periodProrationResult = createResultMap();
            this.itemProrationResult = createResultMap();
            // 计算个数
            int personSize = 0;
            // The capacity of periodProrationChangeMap is the total number of person records
            // across all persons, e.g. two persons with 3 and 2 versions give 5. It only sizes the
            // map.
            if (personListMap != null) {
                // 累加参与运算的人员信息数量
                for (Entry<Long, List<DynamicObject>> entry : personListMap.entrySet()) {
                    int size = entry.getValue() == null ? 0 : entry.getValue().size();
                    personSize += size;
                }
            }
            this.periodProrationChangeMap = new HashMap<>(personSize);
        }
        // Created outside the null check, so the addAll calls in both passes and
        // deleteCalBizDataRel always find a set.
        this.calTableChangeSet = new HashSet<>(16);
    }
    
    /**
     * 整理人员基本信息
     *
     * @param paramListMap 所有分段算法计算时参与运算的列表
     */
    private void setPersonInfo(Map<String, Map<Long, List<DynamicObject>>> paramListMap) {
        // Keeps references to the per-person and per-file version lists that find and
        // findEmpPosOrgRel search. personalInfoListMap is read from the key personInfoListMap. A
        // missing key leaves its field null, which find treats as no match.
        this.fileListMap = paramListMap.get("salaryFileListMap");
        this.personListMap = paramListMap.get("personListMap");
        this.personalInfoListMap = paramListMap.get("personInfoListMap");
        this.empPosOrgRelListMap = paramListMap.get("empPosOrgRelListMap");
        this.empPosOrgRelEntryListMap = paramListMap.get("empPosOrgRelEntryListMap");
        this.companyListMap = paramListMap.get("companyListMap");
        this.personTaxFileListMap = paramListMap.get("personTaxFileListMap");
        this.paysettingListMap = paramListMap.get("paysettingListMap");
        this.salarystruListMap = paramListMap.get("salarystruListMap");
        this.regularitemListMap = paramListMap.get("regularitemListMap");
        
        
    }

    /**
     * 整理项目分段算法配置分类
     *
     * @param paramListMap 所有分段算法计算时参与运算的列表
     */
    private void setProrationInfo(Map<String, Map<Long, List<DynamicObject>>> paramListMap) {
        // Both maps get an entry for every person in prorationTaskListMap, even when that person's
        // list ends up empty; the handle loops skip empty lists.
        Map<Long, List<DynamicObject>> prorationTaskListMap = paramListMap.get("prorationTaskListMap");
        this.periodTaskListMap = new HashMap<>(prorationTaskListMap.size());
        this.itemTaskListMap = new HashMap<>(prorationTaskListMap.size());
        // 分段算法分类
        for (Entry<Long, List<DynamicObject>> taskListEntry : prorationTaskListMap.entrySet()) {
            List<DynamicObject> periodTaskList = new ArrayList<>(taskListEntry.getValue().size());
            List<DynamicObject> itemTaskList = new ArrayList<>(taskListEntry.getValue().size());
            List<DynamicObject> taskList = taskListEntry.getValue();
            for (DynamicObject task : taskList) {
                // Each task is classified by its scheme version's prorationtype. "1" goes to the
                // period list, "2" to the item list, and any other value is left out of both.
                if (StringUtils.equals(PRORATION_TYPE_PERIOD, task.getString("prorationschv.prorationtype"))) {
                    periodTaskList.add(task);
                } else if (StringUtils.equals(PRORATION_TYPE_ITEM, task.getString("prorationschv.prorationtype"))) {
                    itemTaskList.add(task);
                }
            }
            this.periodTaskListMap.put(taskListEntry.getKey(), periodTaskList);
            this.itemTaskListMap.put(taskListEntry.getKey(), itemTaskList);
        }
        
        // 算薪任务明细表
        this.calTableListMap = paramListMap.get("calTableListMap");
        // Fresh list copies per person let the period pass remove old split rows and append new
        // ones, while calTableListMap keeps the rows as loaded.
        this.newCalTableListMap = new HashMap<>(calTableListMap.size());
        for (Entry<Long, List<DynamicObject>> calTableListEntry : calTableListMap.entrySet()) {
            List<DynamicObject> list = new ArrayList<>(calTableListEntry.getValue().size());
            list.addAll(calTableListEntry.getValue());
            this.newCalTableListMap.put(calTableListEntry.getKey(), list);
        }
        
        // 项目分段算法明细表
        this.itemProrateDetailListMap = paramListMap.get("itemProrateDetailListMap");
        
        // 关联表
        this.relListMap = paramListMap.get("calRelListMap");
        // oldRelListMap snapshots the relations as loaded. Later code uses membership in this
        // snapshot to tell loaded relations, whose task id it reads via prorationtask.id, from
        // relations created in this run, whose task id it reads via prorationtask.
        if (relListMap != null) {
            // 备份
            this.oldRelListMap = new HashMap<>(relListMap.size());
            // Null lists are skipped, so a person can lack a snapshot entry;
            // processPeriodProration then adds an empty one.
            for (Entry<Long, List<DynamicObject>> entry : relListMap.entrySet()) {
                List<DynamicObject> list = entry.getValue();
                if (list != null) {
                    List<DynamicObject> oldList = new ArrayList<>(list.size());
                    oldList.addAll(list);
                    this.oldRelListMap.put(entry.getKey(), oldList);
                }
            }
        }
        // 备份算薪任务明细
        this.calTableEntryMap = getCalTableEntryMap();
    }

    /**
     * 处理所有分段算法
     */
    public void startHandle() {
        // 用于打印日志的时间
        Timestamp startTime = new Timestamp(new Date().getTime());
        // Each phase is timed from the end of the previous phase.
        Timestamp endTime = null;
        Long costTime;
        
        log.info(MessageFormat.format("开始处理期间分段,时间:{0}", startTime));
        // 处理全周期分段算法
        this.handlePeriodProrationTask();
        endTime = new Timestamp(new Date().getTime());
        // Elapsed milliseconds are divided by 1000 in long arithmetic, so 2999 ms logs as 2
        // seconds.
        costTime = (endTime.getTime() - startTime.getTime()) / 1000;
        log.info(MessageFormat.format("处理期间分段结束,时间:{0},花费总时间{1}秒", endTime, costTime)); 
        
        startTime = endTime;
        log.info(MessageFormat.format("开始处理项目分段,时间:{0}", startTime));
        // 处理项目分段算法
        this.handleItemProrationTask();
        endTime = new Timestamp(new Date().getTime());
        costTime = (endTime.getTime() - startTime.getTime()) / 1000;
        log.info(MessageFormat.format("处理项目分段结束,时间:{0},花费总时间{1}秒", endTime, costTime)); 
        
        // 事务外处理回写分段算法和算薪任务的中间表
        Map<String, List<Long>> writeBackResult = writeBackCalTaskToProrationTask();
        
        // The write-back diff, including its lookup through
        // HandleProrationHelper.queryProrationCalTask, was computed before the transaction opens.
        // Only the writes below run inside it.
        startTime = endTime;
        log.info(MessageFormat.format("开始进行存储操作,时间:{0}", startTime));
        // 事务内处理存储结果
        TXHandle txHandle = TX.required();
        try {
            // Writes happen in this order: period results, item results, link-table write-back,
            // then removal of business-data links for changed calculation rows. Any exception
            // rolls back all four.
            this.handleResult(this.periodProrationResult);
            this.handleResult(this.itemProrationResult);
            this.handleWriteBack(writeBackResult);
            this.deleteCalBizDataRel();
        } catch (Exception e) {
            log.error(MessageFormat.format("存储数据库失败：{0}", e));
            // The exception is logged, the transaction is marked for rollback, and the exception
            // is rethrown; the finally block closes the handle either way.
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        endTime = new Timestamp(new Date().getTime());
        costTime = (endTime.getTime() - startTime.getTime()) / 1000;
        log.info(MessageFormat.format("存储操作已完成,时间:{0},花费总时间{1}秒", endTime, costTime)); 
    }

    /**
     * 全周期分段算法计算
     *
     */
    public void handlePeriodProrationTask() {
        // Handles each person who has period tasks and at least one calculation row. It makes sure
        // a relation list exists in relListMap, runs processPeriodProration, and folds the result
        // into periodProrationResult.
        if (this.periodTaskListMap == null || this.periodTaskListMap.size() == 0) {
            return;
        } else {
            for (Entry<Long, List<DynamicObject>> taskListEntry : this.periodTaskListMap.entrySet()) {
                List<DynamicObject> taskList = taskListEntry.getValue();
                if (CollectionUtils.isEmpty(taskList)) {
                    continue;
                } else {
                    // 根据人员ID获取算薪任务明细列表
                    List<DynamicObject> calTableList = this.calTableListMap.get(taskListEntry.getKey());
                    if (CollectionUtils.isEmpty(calTableList)) {
                        continue;
                    } else {
                        // 该人员之前的分段算法计算结果(可以为null)
                        List<DynamicObject> calprorationrelList = this.relListMap.get(taskListEntry.getKey());
                        // An empty list is registered in relListMap, so relations created during
                        // processing are visible to the item pass and to
                        // writeBackCalTaskToProrationTask.
                        if (calprorationrelList == null) {
                            calprorationrelList = new ArrayList<>(10);
                            this.relListMap.put(taskListEntry.getKey(), calprorationrelList);
                        }
                        // 本次处理结果
                        Map<String, Map<String, List<DynamicObject>>> partResult = processPeriodProration(taskListEntry.getKey(), taskList, calTableList,
                            calprorationrelList);
                        // Appends this person's lists into the running result; see mergeResult for
                        // how the first person's lists are reused.
                        mergeResult(this.periodProrationResult, partResult);
                    }
                }
            }
        
        }
    }
    
    /**
     * 过滤冲突的分段任务
     *
     * @param taskList 分段任务列表
     * @param calRelMap key为分段任务ID value为对应的算薪任务与分段算法的关系对象
     * @param result 分段算法处理结果
     * @param oldRelList 备份的算薪任务与分段算法的关系对象列表
     */
    private void filterOverlapTask(List<DynamicObject> taskList, Map<Long, DynamicObject> calRelMap, 
        Map<String, Map<String, List<DynamicObject>>> result, List<DynamicObject> oldRelList) {
        // Among handled tasks with the same prorationdate string, keeps the one with the latest
        // createtime and marks the others never-processed. Example: task A (created earlier) and
        // task B (created later) both on day 10 give removeList [A]. A's relation then gets
        // handlestate HANDLE_STATUS_NEVER and ishandle "0".
        if (CollectionUtils.isEmpty(taskList)) {
            return;
        }
        // 按日期保存分段任务
        Map<String, DynamicObject> taskMap = new HashMap<>(taskList.size());
        // 要置为从不处理的任务列表
        List<DynamicObject> removeList = new ArrayList<>(taskList.size());
        for (DynamicObject task : taskList) {
            DynamicObject calRel = calRelMap.get(task.getLong("id"));
            // 未处理过新任务就不处理
            if (!calRel.getBoolean("ishandle")) {
                continue;
            }
            // Tasks are grouped by the string HandleProrationHelper.turnDateToStr returns, so
            // whatever precision that string keeps decides which tasks collide.
            Date date = task.getDate("prorationdate");
            String dateStr = HandleProrationHelper.turnDateToStr(date);
            DynamicObject storeTask = taskMap.get(dateStr);
            if (storeTask != null) {
                Date storeCreateTime = storeTask.getDate("createtime");
                Date createTime = task.getDate("createtime");
                // When createtime is equal, the task stored first is kept and the current one is
                // dropped.
                if (createTime.after(storeCreateTime)) {
                    taskMap.put(dateStr, task);
                    removeList.add(storeTask);
                } else {
                    removeList.add(task);
                }
            } else {
                taskMap.put(dateStr, task);
            }
        }
        // Each dropped task's relation is switched to never-processed. Only relations from the
        // loaded snapshot are added to the update list. A relation created in this run is already
        // in the save list and is saved with its new state.
        for (DynamicObject removeTask : removeList) {
            Map<String, List<DynamicObject>> updateResult = result.get("update");
            List<DynamicObject> updateList = updateResult.get("hsas_calprorationrel");
            if (updateList == null) {
                updateList = new ArrayList<>(taskList.size());
                updateResult.put("hsas_calprorationrel", updateList);
            }
            DynamicObject calRel = calRelMap.get(removeTask.getLong("id"));
            calRel.set("handlestate", HANDLE_STATUS_NEVER);
            calRel.set("ishandle", "0");
            if (!updateList.contains(calRel) && oldRelList.contains(calRel)) {
                updateList.add(calRel);
            }
        }
        // Removing from taskList changes the list held in periodTaskListMap.
        // getPeriodProrationDateSet and writeBackCalTaskToProrationTask later see the person's
        // tasks without the dropped ones.
        taskList.removeAll(removeList);
    }

    /**
     * 完成期间分段操作(1.校验 2.计算拆分 3.按月汇总以上的参数)
     *
     * @param personId 人员ID
     * @param taskList 分段任务列表
     * @param calTableList 算薪任务列表
     * @param calprorationrelList 对应该人员的分段关联关系
     * @return 处理结果 key分别为save、update、delete value一级key为业务数据元数据编码 value为具体数据行列表
     */
    private Map<String, Map<String, List<DynamicObject>>> processPeriodProration(Long personId, List<DynamicObject> taskList, List<DynamicObject> calTableList,
            List<DynamicObject> calprorationrelList) {
        // Steps: sync the relations and stop if nothing changed, clear the merged record's values,
        // drop same-day duplicates, delete the old split rows, then build one new calculation row
        // per segment of the pay period. Early returns after addCalTablesAndGetTotalRow still
        // carry the deletion of old split rows and the merged-record update.
        Map<String, Map<String, List<DynamicObject>>> result = createResultMap();
        // The person's working list; split rows built here are appended to it for the item pass.
        List<DynamicObject> newCalTableList = newCalTableListMap.get(personId);
        // 重复性校验
        if (!checkPeriodProration(taskList, calTableList, calprorationrelList, result, personId)) {
            // No relation changed, so the existing split rows and item details stay as they are
            // and nothing else is recorded for this person.
            return result;
        }
        // Every loaded calculation row of the person is marked as changed, so deleteCalBizDataRel
        // removes its business-data links.
        this.calTableChangeSet.addAll(calTableList.stream().map(calTable -> calTable.getLong("id")).collect(Collectors.toList()));
        // 清除合并记录的值
        List<Map<Long, DynamicObject>> calTableEntries = this.calTableEntryMap.get(personId);
        // Element 0 holds the merged record's salary-item map when that record has entries,
        // because getCalTableEntryMap inserts it at index 0.
        if (CollectionUtils.isNotEmpty(calTableEntries)) {
            this.clearCalTableItemValue(calTableEntries.get(0));
        }
        // 重复性校验通过说明全周期分段算法有值变化,需要对项目分段算法明细数据进行重新计算
        List<DynamicObject> oldRelList = this.oldRelListMap.get(personId);
        // Makes sure a snapshot list exists, so the contains checks below and in filterOverlapTask
        // never meet null.
        if (oldRelList == null) {
            oldRelList = new ArrayList<>(0);
            this.oldRelListMap.put(personId, oldRelList);
        }
        // 获取人员之前的分段算法关系信息
        Map<Long, DynamicObject> calRelMap = new HashMap<>(taskList.size());
        // Snapshot relations are keyed by prorationtask.id and relations created by
        // checkPeriodProration by the raw prorationtask value. The result is one map from task id
        // to relation.
        for (DynamicObject calRel : calprorationrelList) {
            if (oldRelList.contains(calRel)) {
                calRelMap.put(calRel.getLong("prorationtask.id"), calRel);
            } else {
                calRelMap.put(calRel.getLong("prorationtask"), calRel);
            }
        }
        // 过滤同一天的重复分段，如果遇到同一天的分段，按照创建时间取最新的一条分段。
        this.filterOverlapTask(taskList, calRelMap, result, oldRelList);
        // 样例算薪任务数据(合并记录)
        DynamicObject totalRow = addCalTablesAndGetTotalRow(result, calTableList, newCalTableList);
        // The merged record is reset to calstate "1"; createNewProration copies calstate from it
        // into each split row.
        totalRow.set("calstate", "1");
        List<DynamicObject> newRowList = new ArrayList<>(taskList.size() + 1);
        // 薪酬周期的开始和结束时刻
        Date startDate = HandleProrationHelper.replaceDateTime(this.calPayRollTask.getDate("startdate"), "00:00:00");
        // The pay period is widened to whole days: from 00:00:00 of the payroll task's startdate
        // to 23:59:59 of its enddate.
        Date endDate = HandleProrationHelper.replaceDateTime(this.calPayRollTask.getDate("enddate"), "23:59:59");
        DynamicObject firstTask = null;
        List<DynamicObject> effectiveTaskList = new ArrayList<>(taskList.size());
        // Only tasks whose relation has ishandle set become segments. The code takes element 0 as
        // the earliest, so the order of taskList decides the segment boundaries.
        for (DynamicObject task : taskList) {
            if (calRelMap.get(task.getLong("id")).getBoolean("ishandle")) {
                effectiveTaskList.add(task);
            }
        }
        int effectivedCount = effectiveTaskList.size();
        // isproration starts at "0" and becomes "1" only once the segment rows have been built.
        totalRow.set("isproration", "0");
        if (CollectionUtils.isEmpty(effectiveTaskList)) {
            // 此人员无有效的分段任务
            return result;
        }
        firstTask = effectiveTaskList.get(0);
        // 第一个分段的开始日期
        Date firstProrationDate = firstTask.getDate("prorationdate");
        // A single effective task that starts exactly at the period start needs no split.
        // compareTo matches only when prorationdate is exactly 00:00:00 of the first day.
        if (effectivedCount == 1 && startDate.compareTo(firstProrationDate) == 0) {
            // 只有一个有效分段,并且为薪酬周期的第一天,不处理直接返回
            return result;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caltable");
        // 核算期间第一天至第一个分段开始之间的数据
        if (firstProrationDate.after(startDate)) {
            // When the first segment starts after the period start, a head row covers the gap,
            // provided some salary file version overlaps it. Example: a period from day 1 to day
            // 30 with tasks on day 10 and day 20 gives a head row for days 1–9 with index 1.
            // createNewAfterPeriodProration then adds rows for days 10–19 and 20–30.
            DynamicObject findFile = find(this.fileListMap, personId, startDate, firstProrationDate);
            if (findFile != null) {
                // The head row ends the day before the first task. Its start is stripped to a
                // plain date, because startDate carries 00:00:00.
                Date prorationEndDate = SWCDateTimeUtils.addDay(firstProrationDate, -1L);
                DynamicObject newRow = createNewProration(firstTask, type, SWCDateTimeUtils.getDateWithoutTime(startDate), prorationEndDate, totalRow, findFile, 1,
                    true);
                newRowList.add(newRow);
            }
        }
        // 分段之后的数据
        createNewAfterPeriodProration(effectiveTaskList, endDate, personId, type, totalRow, newRowList);
        // Reaching this line flags the merged record "1", even if every salary file lookup failed
        // and newRowList is empty.
        totalRow.set("isproration", "1");
        result.get("save").put("hsas_caltable", newRowList);
        // New rows join the working list, so the item pass builds item details on them.
        newCalTableList.addAll(newRowList);
        return result;
    }

    /**
     * 切分分段算法的薪酬周期后面的数据
     *
     * @param effectiveTaskList 有效分段任务列表
     * @param endDate 薪酬周期结束日期
     * @param personId 人员ID
     * @param type 算薪任务明细实体类型
     * @param totalRow 合并记录
     * @param newRowList 新增的数据行表
     */
    private void createNewAfterPeriodProration(List<DynamicObject> effectiveTaskList, Date endDate, Long personId, MainEntityType type, DynamicObject totalRow,
            List<DynamicObject> newRowList) {
        // Each effective task opens a segment that ends the day before the next task; the last
        // segment ends on the pay period's end date.
        int effectivedCount = effectiveTaskList.size();
        // Numbering continues after the head row: it starts at 2 if a head row exists, otherwise
        // at 1.
        int index = newRowList.size() + 1;
        for (int taskIndex = 0; taskIndex < effectivedCount; taskIndex++) {
            DynamicObject task = effectiveTaskList.get(taskIndex);
            Date prorationStartDate = task.getDate("prorationdate");
            Date prorationEndDate = null;
            DynamicObject findFile = null;
            if (taskIndex < effectivedCount - 1) {
                Date nextTaskDate = effectiveTaskList.get(taskIndex + 1).getDate("prorationdate");
                // The file lookup window is [task date, next task date), the same half-open window
                // that find uses.
                findFile = find(this.fileListMap, personId, prorationStartDate, nextTaskDate);
                prorationEndDate = SWCDateTimeUtils.addDay(nextTaskDate, -1L);
            } else {
                // getDateWithoutTime drops the 23:59:59, so the stored end is a plain day; the
                // lookup window then ends one day later so that it includes this day.
                prorationEndDate = SWCDateTimeUtils.getDateWithoutTime(endDate);
                findFile = find(this.fileListMap, personId, prorationStartDate, SWCDateTimeUtils.addDay(prorationEndDate, 1L));
            }
            // A segment with no overlapping salary file version is skipped without using an index,
            // so the numbering stays contiguous.
            if (findFile != null) {
                DynamicObject newRow = createNewProration(task, type, prorationStartDate, prorationEndDate, totalRow, findFile, index, false);
                newRowList.add(newRow);
                index++;
            }
        }
    }

    /**
     * 检查分段算法与分段算法与算薪任务的关系是否匹配
     *
     * @param taskList 分段任务
     * @param calTableList 算薪任务明细数据
     * @param calprorationrelList 分段算法与算薪任务的关系列表
     * @param result 处理结果，包括save和update和delete的结果
     * @param personId 人员ID
     * @return true表示更新了关联表并且需要后续处理，false表示关联表一致不需处理
     */
    private boolean checkPeriodProration(List<DynamicObject> taskList, List<DynamicObject> calTableList, List<DynamicObject> calprorationrelList,
            Map<String, Map<String, List<DynamicObject>>> result, Long personId) {
        // Creates a relation for each task that has none and brings handlestate into line with
        // ishandle. Any such change flags the person in periodProrationChangeMap and queues all of
        // the person's item proration details for deletion.
        boolean needChange = false;
        Map<String, List<DynamicObject>> saveResult = result.get("save");
        Map<String, List<DynamicObject>> updateResult = result.get("update");
        List<DynamicObject> saveList = new ArrayList<>(taskList.size());
        List<DynamicObject> updateList = new ArrayList<>(taskList.size());
        // The relation save and update lists are registered even when empty; filterOverlapTask
        // later appends to the same update list.
        saveResult.put("hsas_calprorationrel", saveList);
        updateResult.put("hsas_calprorationrel", updateList);
        // 将计算表和分段与计算任务关联表的数据进行匹配，当表中不存在时，需要自动新增一条
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_calprorationrel");
        // Collectors.toMap throws IllegalStateException if two relations give the same
        // prorationtask.id.
        Map<Long, DynamicObject> relMap = calprorationrelList.stream().collect(Collectors.toMap(rel -> rel.getLong("prorationtask.id"), rel -> rel));
        for (DynamicObject task : taskList) {
            DynamicObject rel = relMap.get(task.getLong("id"));
            // A new relation is created as handled and finished and is tied to the id of the
            // person's first calculation row.
            if (rel == null) {
                // 新增分段关联
                DynamicObject newRel = (DynamicObject) type.createInstance();
                newRel.set("prorationtask", task.getLong("id"));
                newRel.set("handlestate", HANDLE_STATUS_FINISH);
                newRel.set("ishandle", "1");
                newRel.set("caltableid", calTableList.get(0).getLong("id"));
                needChange = true;
                saveList.add(newRel);
                // The new relation is added both to the person's list in relListMap and to relMap,
                // so later steps and the write-back see it.
                calprorationrelList.add(newRel);
                relMap.put(task.getLong("id"), newRel);
            } else if (rel.getBoolean("ishandle") && !StringUtils.equals(HANDLE_STATUS_FINISH, rel.getString("handlestate"))) {
                // 分段启用,关联表未更新
                rel.set("handlestate", HANDLE_STATUS_FINISH);
                // The task is handled but its relation is not finished, so the relation is marked
                // finished.
                updateList.add(rel);
                needChange = true;
            } else if (!rel.getBoolean("ishandle") && StringUtils.equals(HANDLE_STATUS_FINISH, rel.getString("handlestate"))) {
                // 分段停用,状态应该是待处理
                rel.set("handlestate", HANDLE_STATUS_NEVER);
                // The task is not handled but its relation is still finished, so it becomes
                // never-processed. Relations already in the expected state cause no change.
                updateList.add(rel);
                needChange = true;
            }
        }
        // 删除已有的项目明细数据
        if (needChange) {
            // Old item details are deleted because the segments change; the item pass rebuilds
            // them.
            Map<String, List<DynamicObject>> deleteResult = result.get("delete");
            List<DynamicObject> deleteList = new ArrayList<>(10);
            deleteResult.put("hsas_itemproratedetail", deleteList);
            List<DynamicObject> itemProrateDetailList = this.itemProrateDetailListMap.get(personId);
            // checkItemProration reads this flag to force a rebuild of the details.
            // processItemProration reads it to avoid clearing values a second time.
            this.periodProrationChangeMap.put(personId, Boolean.TRUE);
            if (!CollectionUtils.isEmpty(itemProrateDetailList)) {
                deleteList.addAll(itemProrateDetailList);
            }
        }
        return needChange;
    }

    /**
     * 删除已有的时间相关的计算表,并把合并记录分离
     *
     * @param result 处理结果 key分别为save、update、delete value一级key为业务数据元数据编码 value为具体数据行列表
     * @param calTableList 算薪任务明细
     * @param newCalTableList 算薪任务明细表方法执行中增加
     */
    private DynamicObject addCalTablesAndGetTotalRow(Map<String, Map<String, List<DynamicObject>>> result, List<DynamicObject> calTableList,
            List<DynamicObject> newCalTableList) {
        // Splits the person's loaded rows: a row with index null or 0 is the merged record and
        // goes to the update list; every other row goes to the delete list.
        List<DynamicObject> deleteList = new ArrayList<>(calTableList.size());
        List<DynamicObject> updateList = new ArrayList<>(1);
        Map<String, List<DynamicObject>> deleteResult = result.get("delete");
        Map<String, List<DynamicObject>> updateResult = result.get("update");
        deleteResult.put("hsas_caltable", deleteList);
        updateResult.put("hsas_caltable", updateList);
        for (DynamicObject calTable : calTableList) {
            Long index = calTable.getLong("index");
            if (index == null || index == 0) {
                // 合并记录
                updateList.add(calTable);
            } else {
                deleteList.add(calTable);
            }
        }
        // After this the list holds only the merged record; the new split rows are appended at the
        // end of processPeriodProration.
        newCalTableList.removeAll(deleteList);
        // Returns the first merged record. The person's list must contain a row with index null or
        // 0, otherwise get(0) throws IndexOutOfBoundsException.
        return updateList.get(0);
    }

    /**
     * 创建算薪任务明细表新行
     *
     * @param prorationTask 分段算法任务
     * @param mainType 算薪任务明细实体元数据模型
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param totalRow 算薪任务合并记录
     * @param salaryFile 薪酬档案
     * @param index 索引
     * @param isHead 是否是首段
     * @return 算薪任务明细表新行
     */
    private DynamicObject createNewProration(DynamicObject prorationTask, MainEntityType mainType, Date startDate, Date endDate, DynamicObject totalRow,
            DynamicObject salaryFile, int index, boolean isHead) {
        // Builds one split row. Header fields are copied from the merged record and the period
        // fields come from the segment. Snapshot fields come from the versions valid in the
        // segment, and the salary-item entries are empty copies of the merged record's entries.
        DynamicObject childRow = (DynamicObject) mainType.createInstance();
        // 主键
        Long id = DB.genLongId("hsas_caltable");
        // The id is generated before saving, so the item pass can point detail rows at this row
        // before it exists in the database.
        childRow.set("id", id);
        // 档案
        childRow.set("salaryfile", salaryFile.getLong("bo"));
        // 人事组织
        childRow.set("org", totalRow.getLong("org.id"));
        // 核算任务
        childRow.set("caltask", totalRow.getLong("caltask.id"));
        // 薪酬期间
        childRow.set("payperiod", totalRow.getDate("payperiod"));
        // 所属期间
        childRow.set("belongperiod", totalRow.getDate("belongperiod"));
        // 核算期间
        childRow.set("calperiod", totalRow.getLong("calperiod.id"));
        // 发薪日
        childRow.set("paydate", totalRow.getDate("paydate"));
        // 汇率日期
        childRow.set("exratedate", totalRow.getDate("exratedate"));
        // 核算频度
        childRow.set("calfrequency", totalRow.getLong("calfrequency.id"));
        // 汇率报价
        childRow.set("exquotation", totalRow.getString("exquotation"));
        // 汇率表
        childRow.set("exratetable", totalRow.getLong("exratetable.id"));
        // 汇率类型
        childRow.set("exratetype", totalRow.getString("exratetype"));
        // 核算状态
        childRow.set("calstate", totalRow.getString("calstate"));
        // 发放状态
        childRow.set("paystate", totalRow.getString("paystate"));
        // 数据状态
        childRow.set("salarystatus", totalRow.getString("salarystatus"));
        // 核算次数
        childRow.set("calcount", totalRow.getInt("calcount"));
        // 核算币别
        childRow.set("calcurrency", totalRow.getLong("calcurrency.id"));
        // 发送薪资条
        childRow.set("ispushpayslip", totalRow.getString("ispushpayslip"));
        // 核算总记录主键
        childRow.set("calmainid", totalRow.getLong("id"));
        // 分摊状态
        childRow.set("allotstatus", totalRow.getString("allotstatus"));
        // 工作地
        childRow.set("workplace", totalRow.getLocaleString("workplace"));
        // 停发状态
        childRow.set("onholdstatus", totalRow.getString("onholdstatus"));
        // 是否分段算法
        childRow.set("isproration", "0");
        // 核算组
        childRow.set("paysubject", totalRow.getLong("paysubject.id"));
        // 核算组版本
        childRow.set("paysubjectv", totalRow.getLong("paysubjectv.id"));
        // 薪资发放组
        childRow.set("payrollgroup", totalRow.getLong("payrollgroup.id"));
        // 薪资发放组版本
        childRow.set("payrollgroupv", totalRow.getLong("payrollgroupv.id"));
        // 算薪方案
        childRow.set("calrule", totalRow.getLong("calrule.id"));
        // 排序索引
        childRow.set("index", index);
        // 所属期间开始日期
        childRow.set("belongstartdate", startDate);
        // 所属期间结束日期
        childRow.set("belongenddate", endDate);
        // 薪酬档案版本
        childRow.set("salaryfilev", salaryFile.getLong("id"));
        // 行政组织
        childRow.set("adminorg", salaryFile.getLong("adminorg.id"));
        
        // The head segment before the first task carries no prorationtask; every other row records
        // the task that opened it.
        if (!isHead) {
            childRow.set("prorationtask", prorationTask.getLong("id"));
        } 
        // 设置快照字段信息
        fillParam(childRow, salaryFile.getLong("person.id"), salaryFile.getLong("bo"), startDate, endDate);
        // 给分录赋值
        DynamicObjectCollection entryColl = childRow.getDynamicObjectCollection("hsas_caltableentry");
        // The entries mirror the merged record's salary items with blank values.
        fillEntry(mainType, entryColl, totalRow);
        return childRow;
    }
    
    /**
     * 填充分段算法的快照字段
     *
     * @param childRow 子记录
     * @param personId 默认人员ID
     * @param fileId 档案ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    private void fillParam(DynamicObject childRow, Long personId, Long fileId, Date startDate, Date endDate) {
        // 查找区间包含开始日期,不包含结束日期,所以结束日期加一天
        Date findEndDate = SWCDateTimeUtils.addDay(endDate, 1L);
        // Versions are searched over [startDate, endDate + 1 day). For a segment of days 10–19,
        // any version in force on some day from 10 through 19 qualifies, and the last such one in
        // list order is used.
        DynamicObject person = find(this.personListMap, personId, startDate, findEndDate);
        DynamicObject personalInfo = find(this.personalInfoListMap, personId, startDate, findEndDate);
        // Employment relations are keyed by the salary file id; the department, company and job
        // values all depend on finding one.
        DynamicObject empPosOrgRel = this.findEmpPosOrgRel(fileId, startDate, findEndDate);
        DynamicObject empPosOrgRelEntry = null;
        DynamicObject company = null;
        if (empPosOrgRel != null) {
            childRow.set("empposorgrel", empPosOrgRel.getLong("bo"));
            childRow.set("empposorgrelv", empPosOrgRel.getLong("id"));
            childRow.set("department", empPosOrgRel.getLong("adminorg.id"));
            childRow.set("position", empPosOrgRel.getLong("position.id"));
            childRow.set("laborreltype", empPosOrgRel.getLong("laborreltype.id"));
            empPosOrgRelEntry = find(this.empPosOrgRelEntryListMap, empPosOrgRel.getLong("bo"), startDate, findEndDate);
            // The company is the first entry listed for the department id.
            List<DynamicObject> companyList = this.companyListMap.get(empPosOrgRel.getLong("adminorg.id"));
            if (CollectionUtils.isNotEmpty(companyList)) {
                company = companyList.get(0);
                childRow.set("company", company.getLong("company.id"));
            }
        }
        DynamicObject personTaxFile = find(this.personTaxFileListMap, fileId, startDate, findEndDate);
        DynamicObject paysetting = find(this.paysettingListMap, fileId, startDate, findEndDate);
        DynamicObject salarystru = find(this.salarystruListMap, fileId, startDate, findEndDate);
        DynamicObject regularItem = find(this.regularitemListMap, fileId, startDate, findEndDate);
        
        // 人员
        childRow.set("person", personId);
        // person is set from the salary file's person even when no person version overlaps; the
        // version-specific fields are set only when a version is found.
        if (person != null) {
            childRow.set("personv", person.getLong("id"));
            childRow.set("credentialstype", person.getLong("credentialstype.id"));
            childRow.set("credentialsnumber", person.getString("credentialsnumber"));
        }
        if (personalInfo != null) {
            // Replaces the workplace that createNewProration copied from the merged record.
            childRow.set("workplace", personalInfo.getString("workplace"));
            childRow.set("personalinfo", personalInfo.getLong("bo"));
            childRow.set("personalinfov", personalInfo.getLong("id"));
        }
        if (empPosOrgRelEntry != null) {
            childRow.set("job", empPosOrgRelEntry.getLong("job.id"));
            childRow.set("empPosOrgRelEntry", empPosOrgRelEntry.getLong("bo"));
            childRow.set("empPosOrgRelEntryv", empPosOrgRelEntry.getLong("id"));
            childRow.set("laborrelstatus", empPosOrgRelEntry.getLong("laborrelstatus.id"));
            childRow.set("entrydate", empPosOrgRelEntry.getDate("entrydate"));
            childRow.set("regulardate", empPosOrgRelEntry.getDate("regulardate"));
            childRow.set("actualquitdate", empPosOrgRelEntry.getDate("quitdate"));
        }
        if (personTaxFile != null) {
            childRow.set("taxunit", personTaxFile.getLong("taxunit.id"));
            childRow.set("persontaxfile", personTaxFile.getLong("bo"));
            childRow.set("persontaxfilev", personTaxFile.getLong("id"));
        }
        if (paysetting != null) {
            childRow.set("paysetting", paysetting.getLong("bo"));
            childRow.set("paysettingv", paysetting.getLong("id"));
        }
        if (salarystru != null) {
            childRow.set("salarystru", salarystru.getLong("bo"));
            childRow.set("salarystruv", salarystru.getLong("id"));
        }
        if (regularItem != null) {
            childRow.set("regularitem", regularItem.getLong("bo"));
            childRow.set("regularitemv", regularItem.getLong("id"));
        }
        
    }
    
    /**
     * 填充算薪任务明细的分录
     *
     * @param mainType 算薪任务明细元数据模型
     * @param entryColl 算薪任务明细的分录集合
     * @param totalRow 合并记录
     */
    private void fillEntry(MainEntityType mainType, DynamicObjectCollection entryColl, DynamicObject totalRow) {
        // Copies only salaryitem and oricurrency from each merged-record entry. The values stay
        // empty, with isnull "1", datasource "3" and isitemproration "0". If the merged record has
        // no entries, the new row gets none.
        DynamicObjectCollection totalRowEntry = totalRow.getDynamicObjectCollection("hsas_caltableentry");
        if (CollectionUtils.isEmpty(totalRowEntry)) {
            // 合并记录没有薪酬项分录
            return;
        }
        EntityType type = mainType.getAllEntities().get("hsas_caltableentry");
        for (DynamicObject obj : totalRowEntry) {
            DynamicObject entryObj = (DynamicObject) type.createInstance();
            entryObj.set("salaryitem", obj.getDynamicObject("salaryitem"));
            // 为总记录拆分出来的值属于“系统变更来源”
            entryObj.set("datasource", "3");
            entryObj.set("isnull", "1");
            entryObj.set("oricurrency", obj.getLong("oricurrency.id"));
            entryObj.set("isitemproration", "0");
            entryColl.add(entryObj);
        }
        
    }

    /**
     * 在listMap中寻找Key对应的列表中对应时间范围内的对象，算法为反向搜索
     * 
     * @param listMap listMap
     * @param key key
     * @param startDate 找到第一个日期在开始时间之前
     * @param endDate 找到第二个日期在结束时间之后
     * @return 找到的对象
     */
    private DynamicObject find(Map<Long, List<DynamicObject>> listMap, Long key, Date startDate, Date endDate) {
        // Walks the list from its end and returns the first element whose period overlaps the
        // half-open window [startDate, endDate): bsed must be before endDate, and bsled, when set,
        // after startDate. On a list in ascending bsed order, that is the most recently started
        // overlapping version. A null map, a missing key or an empty list gives null.
        DynamicObject match = null;

        if (listMap == null) {
            return match;
        }

        List<DynamicObject> list = listMap.get(key);
        if (CollectionUtils.isEmpty(list)) {
            return match;
        }

        // 按照生效日期升序进行排列,所以需要按照逆序循环
        for (int index = list.size() - 1; index >= 0; index--) {
            DynamicObject obj = list.get(index);
            Date bsed = obj.getDate("bsed");
            Date bsled = obj.getDate("bsled");
            // A null bsled counts as open-ended, so only the start has to fall before endDate.
            if (bsled == null) {
                if (bsed.before(endDate)) {
                    match = obj;
                    break;
                }
            } else if (bsed.before(endDate) && bsled.after(startDate)) {
                // Both bounds are strict. A version whose bsled equals startDate, or whose bsed
                // equals endDate, does not match.
                match = obj;
                break;
            }                
        }

        return match;
    }

    /**
     * 在任职经历列表中寻找符合日期区间的任职经历对象
     * 
     * @param fileId 档案ID
     * @param startDate 任职经历对应备份开始日期后
     * @param endDate 任职经历备份结束日期后
     * @return 任职经历对象
     */
    private DynamicObject findEmpPosOrgRel(Long fileId, Date startDate, Date endDate) {
        // Uses the same reverse, half-open overlap search as find, on posstartdate and posenddate,
        // with a null posenddate treated as open-ended. Unlike find, it reads empPosOrgRelListMap
        // without a null check.
        DynamicObject match = null;

        List<DynamicObject> list = this.empPosOrgRelListMap.get(fileId);
        if (CollectionUtils.isEmpty(list)) {
            return match;
        }

        // 按照生效日期升序进行排列,所以需要按照逆序循环
        for (int index = list.size() - 1; index >= 0; index--) {
            DynamicObject obj = list.get(index);
            Date posstartDate = obj.getDate("posstartdate");
            Date posendDate = obj.getDate("posenddate");
            if (posstartDate.before(endDate) && posendDate == null) {
                match = obj;
                break;
            }

            if (posendDate != null && posstartDate.before(endDate) && posendDate.after(startDate)) {
                match = obj;
                break;
            }
        }

        return match;
    }

    /**
     * 合并结果
     *
     * @param totalResult 总结果
     * @param partResult 当前考虑人员部分结果
     */
    private void mergeResult(Map<String, Map<String, List<DynamicObject>>> totalResult,
        Map<String, Map<String, List<DynamicObject>>> partResult) {
        // For each of save, update and delete, appends the part's lists to the total under the
        // same entity code. When the total has no list for a code, the part's own list object is
        // stored, so later persons' rows are appended into that same object.
        for (Entry<String, Map<String, List<DynamicObject>>> resultEntry : totalResult.entrySet()) {
            Map<String, List<DynamicObject>> operationResult = resultEntry.getValue();
            Map<String, List<DynamicObject>> partOperationResult = partResult.get(resultEntry.getKey());
            // Part maps come from createResultMap, so all three operation keys are present; an
            // operation with no lists is skipped.
            if (partOperationResult.isEmpty()) {
                continue;
            }
            for (Entry<String, List<DynamicObject>> entry : partOperationResult.entrySet()) {
                String key = entry.getKey();
                List<DynamicObject> list = operationResult.get(key);
                if (list == null) {
                    operationResult.put(key, entry.getValue());
                } else {
                    list.addAll(entry.getValue());
                }
            }
        }
    }

    /**
     * 项目分段算法计算
     *
     */
    public void handleItemProrationTask() {
        // Handles each person who has item tasks and a non-empty working calculation list, which
        // already includes the split rows from the period pass. It rebuilds relations and item
        // proration details and merges the result into itemProrationResult.
        if (this.itemTaskListMap == null || this.itemTaskListMap.isEmpty()) {
            return;
        } else {
            for (Entry<Long, List<DynamicObject>> taskListEntry : this.itemTaskListMap.entrySet()) {
                Long personId = taskListEntry.getKey();
                List<DynamicObject> itemTaskList = taskListEntry.getValue();
                if (CollectionUtils.isEmpty(itemTaskList)) {
                    continue;
                } else {
                    List<DynamicObject> newCalTableList = this.newCalTableListMap.get(personId);
                    if (CollectionUtils.isEmpty(newCalTableList)) {
                        continue;
                    }
                    // 该人员之前的分段算法计算结果(可以为null)
                    List<DynamicObject> calRelList = this.relListMap.get(taskListEntry.getKey());
                    if (calRelList == null) {
                        calRelList = new ArrayList<>(10);
                        this.relListMap.put(taskListEntry.getKey(), calRelList);
                    }
                    // 获取人员的分段算法关系信息
                    Map<Long, DynamicObject> calRelMap = getCalRelMap(calRelList, personId);
                    // 获取可以处理的全周期分段日期
                    Set<String> periodProrationDateSet = getPeriodProrationDateSet(personId, calRelMap);
                    // 需要新增的项目明细记录列表、需要删除的项目明细记录列表、需要更新的算薪任务明细列表
                    Map<String, Map<String, List<DynamicObject>>> partResult = processItemProration(personId, itemTaskList, periodProrationDateSet, calRelMap,
                        newCalTableList);
                    mergeResult(this.itemProrationResult, partResult);
                    // 本次新增的分段关联也要回写到分段任务
                    for (DynamicObject calRel : calRelMap.values()) {
                        // Relations created in this pass exist only in calRelMap until here.
                        // Adding them to the person's list lets writeBackCalTaskToProrationTask
                        // count them.
                        if (!calRelList.contains(calRel)) {
                            calRelList.add(calRel);
                        }
                    }
                    
                }
            }
        
        }
    }
    
    /**
     * 从分段算法与算薪任务关系列表中获取算薪任务对应的任务对象分类图
     *
     * @param calRelList 分段算法与算薪任务关系列表
     * @param personId 人员ID
     * @return 算薪任务对应的任务对象分类图 
     */
    private Map<Long, DynamicObject> getCalRelMap(List<DynamicObject> calRelList, Long personId) {
        // Maps each task id to its relation. The id is read from prorationtask for relations
        // outside the loaded snapshot, including those created in the period pass, and from
        // prorationtask.id for snapshot relations.
        if (CollectionUtils.isEmpty(calRelList)) {
            return new HashMap<>(16);
        }
        Map<Long, DynamicObject> calRelMap = new HashMap<>(calRelList.size());
        List<DynamicObject> oldRelList = this.oldRelListMap.get(personId);
        boolean oldRelListIsEmpty = CollectionUtils.isEmpty(oldRelList);
        // 获取人员的分段算法关系信息
        for (DynamicObject calRel : calRelList) {
            if (oldRelListIsEmpty || !oldRelList.contains(calRel)) {
                calRelMap.put(calRel.getLong("prorationtask"), calRel);
            } else {
                calRelMap.put(calRel.getLong("prorationtask.id"), calRel);
            }
        }
        return calRelMap;
    }

    /**
     * 获取全周期分段日期集合
     * 
     * @param personId 人员ID
     * @param calRelMap 分段算法与算薪任务的关系
     * @return 全周期分段日期集合
     */
    private Set<String> getPeriodProrationDateSet(Long personId, Map<Long, DynamicObject> calRelMap) {
        // Collects the date strings of the person's period tasks whose relation is handled after
        // the period pass; item tasks on these dates count as conflicts. Tasks dropped by
        // filterOverlapTask are already gone from the periodTaskListMap list.
        List<DynamicObject> periodTaskList = this.periodTaskListMap.get(personId);
        if (CollectionUtils.isEmpty(periodTaskList)) {
            return new HashSet<>(0);
        }
        Set<String> dateSet = new HashSet<>(periodTaskList.size());
        for (DynamicObject task : periodTaskList) {
            DynamicObject calRel = calRelMap.get(task.getLong("id"));
            // 不能使用旧的分段算法计算数据，所以使用新的计算结果来进行判断
            if (calRel == null || !calRel.getBoolean("ishandle")) {
                // 未生效的分段
                continue;
            }
            dateSet.add(HandleProrationHelper.turnDateToStr(task.getDate("prorationdate")));
        }
        return dateSet;
    }


    /**
     * 完成项目分段操作
     *
     * @param personId 人员ID
     * @param itemTaskList 项目分段任务列表
     * @param periodProrationDateSet 全周期分段日期集合
     * @param calRelMap 分段算法与算薪任务的关系
     * @param newCalTableList 算薪任务明细表方法执行中增加
     * @return 处理结果 key分别为save、update、delete value一级key为业务数据元数据编码 value为具体数据行列表
     */
    private Map<String, Map<String, List<DynamicObject>>> processItemProration(Long personId, List<DynamicObject> itemTaskList, Set<String> periodProrationDateSet,
        Map<Long, DynamicObject> calRelMap, List<DynamicObject> newCalTableList) {
        // The steps run in a fixed order: conflict detection, conflict relations, isproration on
        // the first working row, relation check, then detail building. checkItemProration reads
        // the relation lists that handleConflictTask registers.
        Map<String, Map<String, List<DynamicObject>>> result = createResultMap();
        // Collects item tasks dated on an effective period proration date. They are set to
        // never-processed and left out of detail building.
        List<DynamicObject> conflictTaskList = new ArrayList<>(itemTaskList.size());
        Map<Long, List<DynamicObject>> itemProrationTaskListMap = new HashMap<>(16);
        // Holds, per salary item, every collected task, including those replaced by a later task
        // on the same date.
        Map<Long, List<DynamicObject>> allItemProrationTaskListMap = new HashMap<>(16);
        // 设置待处理列表
        this.setConflictTask(itemTaskList, conflictTaskList, itemProrationTaskListMap, periodProrationDateSet);
        // 处理关系表
        handleConflictTask(conflictTaskList, calRelMap, result, newCalTableList.get(0).getLong("id"));
        // 表明一个总记录和0个或多个明细
        if (newCalTableList.size() <= 1) {
            // 无拆分记录(无全周期分段)
            newCalTableList.get(0).set("isproration", "0");
        } else {
            // 有拆分记录,证明全周期分段已运行
            newCalTableList.get(0).set("isproration", "1");
        }
        // 重复性校验
        if (!checkItemProration(itemTaskList, conflictTaskList, calRelMap, result, personId, newCalTableList.get(0).getLong("id"))) {
            // No relation changed and the period is unchanged, so the existing item details are
            // kept; the result still carries any conflict relations.
            return result;
        }
        // All working rows, including newly split ones, are marked as changed for
        // deleteCalBizDataRel.
        this.calTableChangeSet.addAll(newCalTableList.stream().map(calTable -> calTable.getLong("id")).collect(Collectors.toList()));

        List<Map<Long, DynamicObject>> calTableEntries = calTableEntryMap.get(personId);
        Map<Long, DynamicObject> totalRowEntry = null;
        // The merged record's salary items decide which items get details. With no merged entries
        // the map is empty and every item is skipped below.
        if (!CollectionUtils.isEmpty(calTableEntries) && calTableEntries.get(0) != null){
            totalRowEntry = calTableEntries.get(0);
        } else {
            totalRowEntry = new HashMap<>(0);
        }
        
        // 仅保留最新的符合条件的分段
        this.collectTask(itemTaskList, calRelMap, itemProrationTaskListMap, conflictTaskList, allItemProrationTaskListMap);
        Map<String, List<DynamicObject>> saveResult = result.get("save");
        Map<String, List<DynamicObject>> updateResult = result.get("update");
        // 一个人的项目分段算法明细
        List<DynamicObject> saveList = new ArrayList<>(10);
        // 一个人对应的需要更新的算薪任务明细
        List<DynamicObject> updateList = new ArrayList<>(10);
        // Every working row is reset to calstate "1".
        for (DynamicObject calTable : newCalTableList) {
            calTable.set("calstate", "1");
        }

        // 清空合并记录的值
        Boolean periodProrationChange = this.periodProrationChangeMap.get(personId);
        // When the period pass changed nothing, the entry values of all loaded rows are cleared
        // here and all working rows are queued for update. When it did change, the period pass
        // already cleared the merged record and the split rows are new.
        if (periodProrationChange == null || !periodProrationChange) {
            // 有区间变化的情况下,合并记录已被清空过,不再清空
            if (CollectionUtils.isNotEmpty(calTableEntries)) {
                for (Map<Long, DynamicObject> entry : calTableEntries) {
                    this.clearCalTableItemValue(entry);
                }
                updateList.addAll(newCalTableList);
                updateResult.put("hsas_caltable", updateList);
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_itemproratedetail");
        // There are no usable item tasks. With a single row and nothing queued, the merged record
        // is still updated so that isproration and calstate are saved.
        if (itemProrationTaskListMap.isEmpty()) {
            if (newCalTableList.size() == 1 && updateResult.get("hsas_caltable") == null) {
                // 避免上面没有修改到合并记录,这里放进去
                updateList.add(newCalTableList.get(0));
                updateResult.put("hsas_caltable", updateList);
            }
            return result;
        }
        // createNewItemProrationList reads the person id differently for loaded and new rows, so
        // it needs the list of loaded rows.
        List<DynamicObject> oldCalTableList = this.calTableListMap.get(personId);
        if (oldCalTableList == null) {
            oldCalTableList = new ArrayList<>(10);
        }
        for (Entry<Long, List<DynamicObject>> listEntry : itemProrationTaskListMap.entrySet()) {
            // 主数据维度的薪酬项
            Long salaryItemId = listEntry.getKey();
            // Items with tasks but absent from the merged record get no detail rows.
            if (!totalRowEntry.containsKey(salaryItemId)) {
                // 薪酬项不在总记录中,不需要考虑该项目
                continue;
            }
            List<DynamicObject> taskList = listEntry.getValue();
            List<DynamicObject> allTaskList = allItemProrationTaskListMap.get(listEntry.getKey());
            this.createItemProrationByCalTable(newCalTableList, oldCalTableList, taskList, allTaskList, calRelMap, salaryItemId, totalRowEntry, type, saveList,
                updateList);
        }
        // 从oldCalTableList中遍历calmainid为0的数据行
        DynamicObject totalRow = null;
        // The merged record is the loaded row with calmainid 0; if several rows match, the last
        // one is used.
        for (DynamicObject calTable : oldCalTableList) {
            if (Long.compare(calTable.getLong("calmainid"), 0L) == 0) {
                totalRow = calTable;
            }
        }

        // 在updateList中填上一条合并记录和修改数据
        if (!CollectionUtils.isEmpty(saveList) && totalRow != null) {
            // Details were created and a merged record exists. The record is queued for update if
            // nothing else is, and its isproration becomes "3" when split rows exist or "2" when
            // only item details exist.
            if (CollectionUtils.isEmpty(updateList)) {
                // 避免上面没有修改到合并记录,这里放进去
                updateList.add(totalRow);
                updateResult.put("hsas_caltable", updateList);
            }
            saveResult.put("hsas_itemproratedetail", saveList);
            if (newCalTableList.size() > 1) {
                totalRow.set("isproration", "3");
            } else {
                totalRow.set("isproration", "2");
            }
        }

        return result;
    }
    
    /**
     * 获取算薪任务明细的备份映射
     *
     * @return 算薪任务明细的备份映射
     */
    private Map<Long, List<Map<Long, DynamicObject>>> getCalTableEntryMap() {
        // Builds, per person, a list of maps from salary item id to entry, one map for each loaded
        // row that has entries. The merged record's map (calmainid 0) is inserted at index 0 and
        // the others are appended. A person with no entries on any row gets no list.
        if (this.calTableListMap == null || this.calTableListMap.isEmpty()) {
            return new HashMap<>(0);
        } else {
            Map<Long, List<Map<Long, DynamicObject>>> calTableEntryMap = new HashMap<>(this.calTableListMap.size());
            for (Entry<Long, List<DynamicObject>> calTableListEntry : this.calTableListMap.entrySet()) {
                List<DynamicObject> calTableList = calTableListEntry.getValue();
                for (DynamicObject calTable : calTableList) {
                    boolean isTotal = false;
                    if (Long.compare(calTable.getLong("calmainid"), 0L) == 0) {
                        isTotal = true;
                    }
                    DynamicObjectCollection calTableEntries = calTable.getDynamicObjectCollection("hsas_caltableentry");
                    if (CollectionUtils.isNotEmpty(calTableEntries)) {
                        List<Map<Long, DynamicObject>> list = calTableEntryMap.get(calTableListEntry.getKey());
                        if (list == null) {
                            list = new ArrayList<>(10);
                            calTableEntryMap.put(calTableListEntry.getKey(), list);
                        }
                        // toMap throws IllegalStateException if one row has two entries for the
                        // same salary item id.
                        Map<Long, DynamicObject> entryMap = calTableEntries.stream()
                            .collect(Collectors.toMap(entry -> entry.getLong("salaryitem.id"), entry -> entry));
                        if (isTotal) {
                            list.add(0, entryMap);
                        } else {
                            list.add(entryMap);
                        }
                    }
                }
            }
            return calTableEntryMap;
        }
    }

    /**
     * 更新项目明细
     *
     * @param newCalTableList 算薪任务明细表方法执行中增加
     * @param oldCalTableList 原算薪任务明细所有的列表
     * @param taskList 本次处理的项目分段任务
     * @param allTaskList 全的项目分段任务
     * @param calRelMap 分段算法与算薪任务的关系
     * @param salaryItemId 薪酬项ID
     * @param calTableEntry 合并记录的分录
     * @param type 项目明细元数据类型
     * @param saveList 保存用的项目明细行数据
     * @param updateList 更新用的算薪任务明细行数据
     */
    private void createItemProrationByCalTable(List<DynamicObject> newCalTableList, List<DynamicObject> oldCalTableList, List<DynamicObject> taskList,
        List<DynamicObject> allTaskList, Map<Long, DynamicObject> calRelMap, Long salaryItemId, Map<Long, DynamicObject> calTableEntry, MainEntityType type,
        List<DynamicObject> saveList, List<DynamicObject> updateList) {
        // For each working row, takes the salary item's handled tasks dated within the row's
        // period and creates detail rows that split that period.
        for (DynamicObject newCalTable : newCalTableList) {
            long calMainId = newCalTable.getLong("calmainid");
            // The merged row is skipped when split rows exist; when it is the only row, it
            // receives the details itself.
            if (Long.compare(calMainId, 0L) == 0 && newCalTableList.size() > 1) {
                // 跳过总行
                continue;
            }
            // 本次考虑的薪酬项的分段日期集合
            List<Date> dateList = new ArrayList<>(10);
            // The row's belong period is widened to 00:00:00 through 23:59:59, so a task on its
            // last day still falls inside.
            Date calStartDate = HandleProrationHelper.replaceDateTime(newCalTable.getDate("belongstartdate"), "00:00:00");
            Date calEndDate = HandleProrationHelper.replaceDateTime(newCalTable.getDate("belongenddate"), "23:59:59");
            List<DynamicObject> effectiveTaskList = new ArrayList<>(taskList.size());
            for (DynamicObject task : taskList) {
                DynamicObject calRel = calRelMap.get(task.getLong("id"));
                if (calRel == null || !calRel.getBoolean("ishandle")) {
                    continue;
                }
                Date date = task.getDate("prorationdate");
                if (date.before(calStartDate) || date.after(calEndDate)) {
                    // 开始日期在核算时间之前或在核算之后
                    continue;
                }
                effectiveTaskList.add(task);
                dateList.add(date);
            }
            // dateList follows taskList order, and createNewItemProrationList treats element 0 as
            // the earliest date.
            List<DynamicObject> newRows = createNewItemProrationList(type, dateList, newCalTable, salaryItemId, effectiveTaskList, oldCalTableList);
            if (!CollectionUtils.isEmpty(newRows)) {
                saveList.addAll(newRows);
                if (!CollectionUtils.isEmpty(oldCalTableList) && oldCalTableList.contains(newCalTable)) {
                    if (CollectionUtils.isEmpty(updateList)) {
                        updateList.add(newCalTable);
                    }
                }
            }
        }
    }

    /**
     * 从分段算法与算薪任务关系列表中找出已处理且仍然启用分段算法的任务,并把任务和该任务的薪酬项进行封装
     *
     * @param itemTaskList 分段算法任务列表
     * @param calRelMap 分段算法与算薪任务关系列表
     * @param itemProrationTaskListMap 薪酬项对应的分段算法任务
     * @param conflictTaskList 需要忽略的分段算法任务(之前已处理过于当前运算冲突的)
     * @param allItemProrationTaskListMap 薪酬项对应的分段算法任务(包括被覆盖的任务)
     */
    private void collectTask(List<DynamicObject> itemTaskList, Map<Long, DynamicObject> calRelMap, Map<Long, List<DynamicObject>> itemProrationTaskListMap,
        List<DynamicObject> conflictTaskList, Map<Long, List<DynamicObject>> allItemProrationTaskListMap) {
        // Builds, per salary item, the latest task for each date from the handled tasks that are
        // not conflicts. The salary items come from the entry rows of each task's scheme version.
        for (DynamicObject itemTask : itemTaskList) {
            if (conflictTaskList.contains(itemTask)) {
                continue;
            }
            DynamicObject calRel = calRelMap.get(itemTask.getLong("id"));
            if (calRel == null || !calRel.getBoolean("ishandle")) {
                continue;
            }
            Long prorationSchemeId = itemTask.getLong("prorationschv.id");
            // The scheme is the first entry listed under prorationschv.id in
            // prorationSchemeListMap.
            DynamicObject scheme = this.prorationSchemeListMap.get(prorationSchemeId).get(0);
            DynamicObjectCollection items = scheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject item : items) {
                this.overrideItemTask(itemProrationTaskListMap, allItemProrationTaskListMap, itemTask, item.getLong("salaryitem.id"));
            }
        }
    }

    /**
     * 对项目分段任务列表,考虑分段日期,更新同一天的值
     *
     * @param itemProrationTaskListMap 该人员产生重复日期的项目明细算法任务列表
     * @param allItemProrationTaskListMap 该人员产生的所有项目明细算法任务列表
     * @param itemTask 项目分段任务
     * @param salaryItemId 薪酬项ID
     */
    private void overrideItemTask(Map<Long, List<DynamicObject>> itemProrationTaskListMap, Map<Long, List<DynamicObject>> allItemProrationTaskListMap,
        DynamicObject itemTask, Long salaryItemId) {
        // Within one salary item, a task later in itemTaskList order replaces an earlier task with
        // an equal prorationdate, while allTaskList keeps both. Example: tasks A then B on day 10
        // for item X leave taskList [B] and allTaskList [A, B].
        List<DynamicObject> taskList = itemProrationTaskListMap.get(salaryItemId);
        List<DynamicObject> allTaskList = allItemProrationTaskListMap.get(salaryItemId);
        if (taskList == null) {
            taskList = new ArrayList<>(10);
            itemProrationTaskListMap.put(salaryItemId, taskList);
            allTaskList = new ArrayList<>(10);
            allItemProrationTaskListMap.put(salaryItemId, allTaskList);
        }

        // 只记录新的
        DynamicObject removeTask = null;
        boolean overlap = false;
        // Dates are compared with Date.equals, so they must match to the millisecond.
        for (DynamicObject task : taskList) {
            if (task.getDate("prorationdate").equals(itemTask.getDate("prorationdate"))) {
                overlap = true;
                removeTask = task;
                break;
            }
        }
        if (overlap) {
            taskList.remove(removeTask);
        }
        taskList.add(itemTask);
        allTaskList.add(itemTask);
    }

    /**
     * 设置冲突的日期的分段任务
     *
     * @param itemTaskList 项目分段任务
     * @param conflictTaskList 冲突的分段任务
     * @param itemProrationTaskListMap 项目的分段任务
     * @param periodProrationDateSet 期间分段日期的列表
     */
    private void setConflictTask(List<DynamicObject> itemTaskList, List<DynamicObject> conflictTaskList,
        Map<Long, List<DynamicObject>> itemProrationTaskListMap, Set<String> periodProrationDateSet) {
        // Dates are compared as HandleProrationHelper.turnDateToStr strings, the same form
        // getPeriodProrationDateSet collects.
        for (DynamicObject itemTask : itemTaskList) {
            Date date = itemTask.getDate("prorationdate");
            String dateStr = HandleProrationHelper.turnDateToStr(date);
            if (periodProrationDateSet.contains(dateStr)) {
                conflictTaskList.add(itemTask);
            }
        }
    }

    /**
     * 处理更新冲突的项目分段任务，结果放入关系表的更新结果中
     *
     * @param conflictTaskList 待处理的项目分段任务
     * @param calRelMap 原算薪分段关系对象
     * @param result 处理结果 key分别为save、update、delete value一级key为业务数据元数据编码 value为具体数据行列表
     * @param calTableId 计算表主键
     */
    private void handleConflictTask(List<DynamicObject> conflictTaskList, Map<Long, DynamicObject> calRelMap,
        Map<String, Map<String, List<DynamicObject>>> result, Long calTableId) {
        // The lists are registered before the early return, so checkItemProration can always fetch
        // them.
        Map<String, List<DynamicObject>> saveResult = result.get("save");
        Map<String, List<DynamicObject>> updateResult = result.get("update");
        List<DynamicObject> saveList = new ArrayList<>(10);
        List<DynamicObject> updateList = new ArrayList<>(10);
        saveResult.put("hsas_calprorationrel", saveList);
        updateResult.put("hsas_calprorationrel", updateList);
        // With no conflicts, or no relations at all, nothing is changed here.
        if (CollectionUtils.isEmpty(conflictTaskList) || calRelMap.isEmpty()) {
            return;
        }
        // 把有冲突的日期任务置为从不处理
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_calprorationrel");
        // A conflicting task either gets a new relation marked never-processed, or its existing
        // relation is switched to never-processed. calRelMap is updated so later checks see the
        // change.
        for (DynamicObject conflictTask : conflictTaskList) {
            DynamicObject calRel = calRelMap.get(conflictTask.getLong("id"));
            if (calRel == null) {
                // 新增分段关联
                DynamicObject newRel = (DynamicObject) type.createInstance();
                newRel.set("prorationtask", conflictTask.getLong("id"));
                newRel.set("handlestate", HANDLE_STATUS_NEVER);
                newRel.set("ishandle", "0");
                newRel.set("calTableid", calTableId);
                saveList.add(newRel);
                calRelMap.put(conflictTask.getLong("id"), newRel);
            } else {
                calRel.set("handlestate", HANDLE_STATUS_NEVER);
                calRel.set("ishandle", "0");
                updateList.add(calRel);
            }
        }
    }

    /**
     * 检查分段算法与分段算法与算薪任务的关系是否匹配
     * 
     * @param itemTaskList 项目分段算法明细数据
     * @param conflictTaskList 待处理的分段且不处理的项目分段算法明细数据
     * @param calRelMap 分段算法与算薪任务的关系
     * @param result 处理结果，包括save和update和delete的结果
     * @param personId 人员ID
     * @param calTableId 计算表主键
     * @return true表示更新了关联表并且需要后续处理，false表示关联表一致不需处理
     */
    private boolean checkItemProration(List<DynamicObject> itemTaskList, List<DynamicObject> conflictTaskList, Map<Long, DynamicObject> calRelMap,
        Map<String, Map<String, List<DynamicObject>>> result, Long personId, Long calTableId) {
        // Runs checkCalRel on each task that is not a conflict. A changed relation, or a period
        // change for the person, queues all of the person's existing item details for deletion and
        // returns true.
        boolean needChange = false;
        Map<String, List<DynamicObject>> updateResult = result.get("update");
        Map<String, List<DynamicObject>> saveResult = result.get("save");
        List<DynamicObject> saveList = saveResult.get("hsas_calprorationrel");
        List<DynamicObject> updateList = updateResult.get("hsas_calprorationrel");

        // 去除冲突的,保留有效的
        List<DynamicObject> effectiveItemTaskList = new ArrayList<>(itemTaskList);
        effectiveItemTaskList.removeAll(conflictTaskList);
        
        if (CollectionUtils.isEmpty(effectiveItemTaskList)) {
            return needChange;
        }
        // 将计算表和分段与计算任务关联表的数据进行匹配，当表中不存在时，需要自动新增一条
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_calprorationrel");
        for (DynamicObject task : effectiveItemTaskList) {
            // checkCalRel is called before the OR, so every task is checked even after needChange
            // becomes true.
            needChange = this.checkCalRel(calRelMap, type, task, calTableId, saveList, updateList) || needChange;
        }
        // 全周期分段变化
        Boolean periodProrationChange = this.periodProrationChangeMap.get(personId);
        // A period change forces the details to be rebuilt even when the item relations are
        // unchanged, since the split rows were replaced.
        if (periodProrationChange != null && periodProrationChange) {
            needChange = true;
        }
        // 删除已有的项目明细数据
        if (needChange) {
            Map<String, List<DynamicObject>> deleteResult = result.get("delete");
            List<DynamicObject> deleteList = new ArrayList<>(10);
            deleteResult.put("hsas_itemproratedetail", deleteList);
            List<DynamicObject> itemProrateDetailList = this.itemProrateDetailListMap.get(personId);
            if (CollectionUtils.isNotEmpty(itemProrateDetailList)) {
                deleteList.addAll(itemProrateDetailList);
            }
        }
        return needChange;
    }
    
    /**
     * 检测分段算法与算薪任务关系对象,并修改其到更新列表(或保存列表,如id为0)
     * @param calRelMap 分段算法与算薪任务关系对象图
     * @param type 实体类型
     * @param task 项目分段算法任务
     * @param calTableId 算薪任务ID
     * @param saveList 要保存的关系对象列表
     * @param updateList 要更新的关系对象列表
     * @return 是否有关系对象变化
     */
    private boolean checkCalRel(Map<Long, DynamicObject> calRelMap, MainEntityType type, DynamicObject task, Long calTableId, 
                                List<DynamicObject> saveList, List<DynamicObject> updateList) {
        // No relation: creates one handled and finished and returns true. Handled but unfinished:
        // marks it finished, true. Handled and finished: false. Unhandled but finished: marks it
        // never-processed, true. Unhandled with HANDLE_STATUS_NEW: marks it never-processed
        // without setting needChange. Any other state: false.
        boolean needChange = false;
        DynamicObject calRel = calRelMap.get(task.getLong("id"));
        if (calRel == null){
            // 新增分段关联
            DynamicObject newRel = (DynamicObject) type.createInstance();
            newRel.set("prorationtask", task.getLong("id"));
            newRel.set("handlestate", HANDLE_STATUS_FINISH);
            newRel.set("ishandle", "1");
            newRel.set("caltableid", calTableId);
            needChange = true;
            saveList.add(newRel);
            calRelMap.put(task.getLong("id"), newRel);
            return needChange;
        } else if (calRel.getBoolean("ishandle") && !StringUtils.equals(HANDLE_STATUS_FINISH, calRel.getString("handlestate"))) {
            // 分段启用,关联表未更新
            calRel.set("handlestate", HANDLE_STATUS_FINISH);
            needChange = true;
        } else if (calRel.getBoolean("ishandle")) {
            return needChange;
        } else if (StringUtils.equals(HANDLE_STATUS_FINISH, calRel.getString("handlestate"))) {
            // 分段停用,状态不应该是待处理
            calRel.set("handlestate", HANDLE_STATUS_NEVER);
            needChange = true;
        } else if (StringUtils.equals(HANDLE_STATUS_NEW, calRel.getString("handlestate"))) {
            // 之前分段与现在分段有冲突
            calRel.set("handlestate", HANDLE_STATUS_NEVER);
        } else {
            return needChange;
        }
        
        // A relation with id 0 is treated as unsaved, so it is tied to the calculation row and
        // goes to the save list; any other relation is updated.
        if (Long.compare(calRel.getLong("id"), 0L) == 0) {
            calRel.set("caltableid", calTableId);
            saveList.add(calRel);
        } else {
            updateList.add(calRel);
        }
        return needChange;
    }
    
    /**
     * 创建一个薪酬项的项目明细数据行列表
     *
     * @param type 项目明细元数据类型
     * @param dateList 需要处理的薪酬项的分段日期集合
     * @param calTable 一个算薪任务明细的总记录对象
     * @param salaryItemId 薪酬项ID
     * @param taskList 任务列表
     * @param oldCalTableList 旧算薪明细任务
     * @return 多个项目明细行对象列表
     */
    private List<DynamicObject> createNewItemProrationList(MainEntityType type, List<Date> dateList, DynamicObject calTable, Long salaryItemId, 
            List<DynamicObject> taskList, List<DynamicObject> oldCalTableList) {
        // Splits one row's period at its task dates into detail rows. An optional head runs from
        // the period start to the day before the first date. After it comes one row per date, up
        // to the next date or the period end.
        List<DynamicObject> itemProrationDetailList = new ArrayList<>(dateList.size());
        if (CollectionUtils.isEmpty(dateList)) {
            return itemProrationDetailList;
        }
        Long personId = null;
        // Loaded rows hold person as a value read via person.id. Rows built by createNewProration
        // had the raw id set, so it is read via person.
        if (oldCalTableList.contains(calTable)) {
            personId = calTable.getLong("person.id");
        } else {
            personId = calTable.getLong("person");
        }
        // 算薪任务明细所属期间的开始和结束时刻
        Date startDate = HandleProrationHelper.replaceDateTime(calTable.getDate("belongstartdate"), "00:00:00");
        Date endDate = HandleProrationHelper.replaceDateTime(calTable.getDate("belongenddate"), "23:59:59");
        Date firstDate = dateList.get(0);
        Date prorationStartDate = null;
        Date prorationEndDate = null;

        // A single date equal to the 00:00:00 start means this item needs no split.
        if (firstDate.compareTo(startDate) == 0 && dateList.size() == 1) {
            // 只有一个分段日期,并且在算薪任务的开始时刻,此项目不需要被拆分
            return itemProrationDetailList;
        }
        // Example: a period from day 1 to day 30 with dates day 5 and day 20 gives a head for days
        // 1–4, then days 5–19 and 20–30.
        if (firstDate.after(startDate)) {
            prorationStartDate = startDate;
            DynamicObject salaryFile = find(this.fileListMap, personId, prorationStartDate, firstDate);
            prorationEndDate = SWCDateTimeUtils.addDay(firstDate, -1L);
            // The head row is built only when a salary file version overlaps the gap and a task
            // exists on firstDate.
            DynamicObject task = findTask(taskList, firstDate);
            if (salaryFile != null && task != null) {
                DynamicObject newRow = createNewItemProration(type, calTable, salaryFile, task, salaryItemId, personId, prorationStartDate, prorationEndDate, 1, true);
                itemProrationDetailList.add(newRow);
            }
        }

        this.createNewAfterItemProrationList(dateList, prorationStartDate, prorationEndDate, endDate, personId, taskList, type, calTable, salaryItemId,
            itemProrationDetailList);
        return itemProrationDetailList;
    }

    /**
     * 对于非首段的所有分段创建相应的项目明细和对应的计算表更新
     *
     * @param dateList 所有分段日期
     * @param prorationStartDate 开始分段日期
     * @param prorationEndDate 结束分段日期
     * @param endDate 本计算期间结束日期
     * @param personId 人员ID
     * @param taskList 分段算法任务列表
     * @param type 项目明细对象元数据
     * @param calTable 算薪任务
     * @param salaryItemId 薪酬项ID
     * @param itemProrationDetailList 项目明细对象列表（每一个为一个项目在一个任务期间的数据）
     */
    private void createNewAfterItemProrationList(List<Date> dateList, Date prorationStartDate, Date prorationEndDate, Date endDate,
        Long personId, List<DynamicObject> taskList, MainEntityType type, DynamicObject calTable, Long salaryItemId,
        List<DynamicObject> itemProrationDetailList) {
        // Works like createNewAfterPeriodProration at detail level. Each date opens a detail
        // ending the day before the next date. The last detail ends at endDate, which carries
        // 23:59:59 and is stored without its time. Numbering continues after the head, and
        // segments without a salary file are skipped without using an index.
        int dateSize = dateList.size();
        int index = itemProrationDetailList.size() + 1;
        for (int dateIndex = 0; dateIndex < dateSize; dateIndex++) {
            prorationStartDate = dateList.get(dateIndex);
            DynamicObject salaryFile = null;
            if (dateIndex < dateSize - 1) {
                Date nextDate = dateList.get(dateIndex + 1);
                salaryFile = find(this.fileListMap, personId, prorationStartDate, nextDate);
                prorationEndDate = SWCDateTimeUtils.addDay(nextDate, -1L);
            } else {
                prorationEndDate = endDate;
                salaryFile = find(this.fileListMap, personId, prorationStartDate, SWCDateTimeUtils.addDay(endDate, 1L));
            }
            if (salaryFile != null) {
                DynamicObject task = findTask(taskList, prorationStartDate);
                DynamicObject newRow = createNewItemProration(type, calTable, salaryFile, task, salaryItemId, personId, prorationStartDate, prorationEndDate, index, false);
                index++;
                itemProrationDetailList.add(newRow);
            }
        }
    }

    /**
     * 从任务列表中找到对应分段日期的任务
     *
     * @param taskList 项目分段算法任务列表
     * @param prorationDate 需要找的任务的分段日期
     * @return 对应分段日期的任务
     */
    private DynamicObject findTask(List<DynamicObject> taskList, Date prorationDate) {
        // Returns the first task whose prorationdate equals the given date exactly, or null.
        for (DynamicObject task : taskList) {
            if (task.getDate("prorationdate").equals(prorationDate)) {
                return task;
            }
        }
        return null;
    }
    
    /**
     * 创建项目明细记录行
     *
     * @param type 项目明细对象元数据
     * @param newCalTable 算薪任务(可能是合并记录,也可能是实际记录)
     * @param salaryFile 档案
     * @param task 项目分段任务
     * @param salaryItemId 薪酬项ID
     * @param personId 人员ID
     * @param prorationStartDate 分段明细开始日期
     * @param prorationEndDate 分段明细结束日期
     * @param index 迭代序号
     * @param isHead 是否首成员
     * @return 项目明细算法记录行
     */
    private DynamicObject createNewItemProration(MainEntityType type, DynamicObject newCalTable, DynamicObject salaryFile, DynamicObject task, Long salaryItemId,
            Long personId, Date prorationStartDate, Date prorationEndDate, int index, boolean isHead) {
        // Snapshot versions are found over [start, end + 1 day), as in fillParam; all value fields
        // start at zero or empty.
        Date findEndDate = SWCDateTimeUtils.addDay(prorationEndDate, 1L);
        DynamicObject person = find(this.personListMap, personId, prorationStartDate, findEndDate);
        DynamicObject empPosOrgRel = this.findEmpPosOrgRel(salaryFile.getLong("bo"), prorationStartDate, findEndDate);
        DynamicObject empPosOrgRelEntry = empPosOrgRel == null ? null : find(this.empPosOrgRelEntryListMap, empPosOrgRel.getLong("bo"), prorationStartDate, findEndDate);
        DynamicObject newRow = (DynamicObject) type.createInstance();
        // caltableid points at the working row; for a new split row, that is the id generated in
        // createNewProration.
        newRow.set("caltableid", newCalTable.getLong("id"));
        newRow.set("salaryitem", salaryItemId);
        newRow.set("index", index);
        newRow.set("startdate", SWCDateTimeUtils.getDateWithoutTime(prorationStartDate));
        newRow.set("enddate", SWCDateTimeUtils.getDateWithoutTime(prorationEndDate));
        newRow.set("numvalue", 0);
        newRow.set("datevalue", null);
        newRow.set("textvalue", "");
        newRow.set("calamountvalue", 0);
        newRow.set("oriamountvalue", 0);
        if (person != null) {
            newRow.set("personv", person.getLong("id"));
        }
        newRow.set("salaryfilev", salaryFile.getLong("id"));
        if (empPosOrgRel != null) {
            newRow.set("empposorgrelv", empPosOrgRel.getLong("id"));
        }
        if (empPosOrgRelEntry != null) {
            newRow.set("empposorgrelentryv", empPosOrgRelEntry.getLong("id"));
        }
        // The head detail carries no prorationtask.
        if (!isHead) {
            newRow.set("prorationtask", task.getLong("id"));
        }
       
        
        Date date = new Date();
        newRow.set("creator", this.userId);
        newRow.set("modifier", this.userId);
        newRow.set("createtime", date);
        newRow.set("modifytime", date);
        
        // Flags this salary item's entry on the row as item-prorated; only the first matching
        // entry is changed.
        DynamicObjectCollection calTableEntries = newCalTable.getDynamicObjectCollection("hsas_caltableentry");
        for (DynamicObject calTableEntry : calTableEntries) {
            if (salaryItemId.equals(calTableEntry.getLong("salaryitem.id"))) {
                calTableEntry.set("isitemproration", "1");
                break;
            }
        }
       
        return newRow;
    }

    /**
     * 清除合并记录项目的取值,日期等是合并记录不可选项,不需要处理
     *
     * @param calTableEntry 算薪记录分录
     */
    private void clearCalTableItemValue(Map<Long, DynamicObject> calTableEntry) {
        // Resets the numeric, amount, date and text values and marks each entry null and not
        // item-prorated. Entries are changed in place, so the owning row has to be in an update
        // list for the change to be saved.
        if (calTableEntry == null || calTableEntry.isEmpty()) {
            return;
        }
        for (Entry<Long, DynamicObject> entry : calTableEntry.entrySet()) {
            DynamicObject value = entry.getValue();
            value.set("numvalue", 0);
            value.set("datevalue", null);
            value.set("textvalue", "");
            value.set("calamountvalue", 0);
            value.set("oriamountvalue", 0);
            value.set("isnull", "1");
            value.set("isitemproration", "0");
        }
    }

    /**
     * 构建一个结构如下的Map 外层key:
     * 
     * save delete update 内层key:
     * 
     * hsas_calprorationrel hsas_itemproratedetail hsas_caltable
     * 
     * @return 结果Map
     */
    private Map<String, Map<String, List<DynamicObject>>> createResultMap() {
        // The pass methods register their lists in these three maps under hsas_calprorationrel,
        // hsas_itemproratedetail or hsas_caltable.
        Map<String, Map<String, List<DynamicObject>>> result = new HashMap<>(3);
        Map<String, List<DynamicObject>> saveResult = new HashMap<>(16);
        Map<String, List<DynamicObject>> deleteResult = new HashMap<>(16);
        Map<String, List<DynamicObject>> updateResult = new HashMap<>(16);
        result.put("save", saveResult);
        result.put("delete", deleteResult);
        result.put("update", updateResult);
        return result;
    }

    /**
     * 将处理结果存储到数据库
     *
     * @param result key分别为save、update、delete value一级key为业务数据元数据编码 value为具体数据行列表
     */
    private void handleResult(Map<String, Map<String, List<DynamicObject>>> result) {
        // Gathers every entity code found in any of the three maps and saves the data of each code
        // once; codes are processed in HashSet order.
        if (result == null || result.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> saveListMap = result.get("save");
        Map<String, List<DynamicObject>> updateListMap = result.get("update");
        Map<String, List<DynamicObject>> deleteListMap = result.get("delete");
        Set<String> metaDataCodeSet = new HashSet<>();
        if (saveListMap == null) {
            saveListMap = new HashMap<>(0);
        } else {
            metaDataCodeSet.addAll(saveListMap.keySet());
        }
        if (updateListMap == null) {
            updateListMap = new HashMap<>(0);
        } else {
            metaDataCodeSet.addAll(updateListMap.keySet());
        }
        if (deleteListMap == null) {
            deleteListMap = new HashMap<>(0);
        } else {
            metaDataCodeSet.addAll(deleteListMap.keySet());
        }
        if (CollectionUtils.isEmpty(metaDataCodeSet)) {
            return;
        }
        // 根据元数据进行持久化
        for (String metaDataCode : metaDataCodeSet) {
            handleResultByMetaData(metaDataCode, saveListMap, updateListMap, deleteListMap);
        }
    }

    /**
     * 根据元数据编码进行持久化
     *
     * @param metaDataCode 元数据编码
     * @param saveListMap 新增列表的一级key是元数据编码
     * @param updateListMap 更新列表的一级key是元数据编码
     * @param deleteListMap 删除列表的一级key是元数据编码
     */
    private void handleResultByMetaData(String metaDataCode, Map<String, List<DynamicObject>> saveListMap, Map<String, List<DynamicObject>> updateListMap,
            Map<String, List<DynamicObject>> deleteListMap) {
        // For each entity code: save, then update, then delete, each skipped when empty. For
        // hsas_caltable this saves the new split rows, updates the merged records and deletes the
        // old split rows.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(metaDataCode);
        List<DynamicObject> saveList = saveListMap.get(metaDataCode);
        List<DynamicObject> updateList = updateListMap.get(metaDataCode);
        List<DynamicObject> deleteList = deleteListMap.get(metaDataCode);
        DynamicObject[] arrays = null;
        if (CollectionUtils.isNotEmpty(saveList)) {
            arrays = new DynamicObject[saveList.size()];
            saveList.toArray(arrays);
            helper.save(arrays);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            arrays = new DynamicObject[updateList.size()];
            updateList.toArray(arrays);
            helper.update(arrays);
        }
        if (CollectionUtils.isNotEmpty(deleteList)) {
            arrays = new DynamicObject[deleteList.size()];
            deleteList.toArray(arrays);
            helper.delete(arrays);
        }
    }
    
    /**
     * 整理并分析分段算法任务与算薪的关系记录,得到需要回写的结果
     *
     * @return key临时表标记,save表示需要新增(fid), delete表示需要删除(fid)
     */
    private Map<String, List<Long>> writeBackCalTaskToProrationTask() {
        // Compares the relations handled after both passes with the existing link rows for this
        // calculation task. A handled task without a link row goes to save; a linked task that is
        // no longer handled goes to delete. Example: with tasks 1, 2 and 3, tasks 1 and 2 handled,
        // and link rows for 2 and 3, the result is save [1] and delete [3].
        long calTaskId = this.calPayRollTask.getLong("id");
        int taskSize = 0;
        for (List<DynamicObject> list : this.relListMap.values()) {
            taskSize += list.size();
        }
        // With no relations at all, an empty map is returned; handleWriteBack then gets null lists
        // and does nothing.
        if (taskSize == 0) {
            return new HashMap<>(0);
        }
        List<DynamicObject> taskList = new ArrayList<>(taskSize);
        List<DynamicObject> calRelList = new ArrayList<>(taskSize);
        List<DynamicObject> oldCalRelList = new ArrayList<>(taskSize);
        // periodTaskListMap和itemTaskListMap中的值不重复,不需要进行额外的去重处理
        for(List<DynamicObject> list : this.periodTaskListMap.values()) {
            // The period and item maps hold disjoint tasks, since setProrationInfo put each task
            // into at most one of them.
            taskList.addAll(list);
        }
        for(List<DynamicObject> list : this.itemTaskListMap.values()) {
            taskList.addAll(list);
        }
        for (List<DynamicObject> list : this.relListMap.values()) {
            calRelList.addAll(list);
        }
        for(List<DynamicObject> list : this.oldRelListMap.values()) {
            oldCalRelList.addAll(list);
        }
        Set<Long> handleTaskIdSet = new HashSet<>(taskSize);
        // 关系表筛选
        for (DynamicObject calRel : calRelList) {
            // Relations that are not handled count as not linked, so an existing link row for them
            // is deleted.
            if (!calRel.getBoolean("ishandle")) {
                continue;
            }
            // The task id is read according to where the relation came from, as in getCalRelMap.
            if (oldCalRelList.contains(calRel)) {
                handleTaskIdSet.add(calRel.getLong("prorationtask.id"));
            } else {
                handleTaskIdSet.add(calRel.getLong("prorationtask"));
            }
        }
        // 查询关联表
        List<Long> taskIdList = taskList.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
        // Only tasks still in periodTaskListMap and itemTaskListMap are queried and compared.
        Set<Map<String, Long>> prorationCalTaskSet = HandleProrationHelper.queryProrationCalTask(taskIdList, calTaskId);
        Set<Long> oldProrationTaskIdSet = prorationCalTaskSet.stream().map(prorationCalTask -> prorationCalTask.get("fid")).collect(Collectors.toSet());
        List<Long> saveList = new ArrayList<>(taskIdList.size());
        List<Long> deleteList = new ArrayList<>(taskIdList.size());
        // 对比关联表和计算生成的分段任务与算薪任务关系
        for (Long taskId : taskIdList) {
            if (handleTaskIdSet.contains(taskId)) {
                if (!oldProrationTaskIdSet.contains(taskId)) {
                    saveList.add(taskId);
                }
            } else if (oldProrationTaskIdSet.contains(taskId)) {
                deleteList.add(taskId);
            }
        }
        Map<String, List<Long>> writeBackResult = new HashMap<>(2);
        writeBackResult.put("save", saveList);
        writeBackResult.put("delete", deleteList);
        return writeBackResult;
    }
    
    /**
     * 处理回写分段算法与算薪任务的中间表
     *
     * @param writeBackResult key临时表标记,save表示需要新增(fid), delete表示需要删除(fid)
     */
    private void handleWriteBack(Map<String, List<Long>> writeBackResult) {
        // Deletes before inserting, both for this calculation task, inside the transaction that
        // startHandle opens.
        long calTaskId = this.calPayRollTask.getLong("id");
        List<Long> saveList = writeBackResult.get("save");
        List<Long> deleteList = writeBackResult.get("delete");
        if (CollectionUtils.isNotEmpty(deleteList)) {
            // 删除原关联数据
            HandleProrationHelper.deleteProrationCalTask(deleteList, calTaskId);
        }
        if (CollectionUtils.isNotEmpty(saveList)) {
            // 新增分段算法数据
            HandleProrationHelper.insertProrationCalTask(saveList, calTaskId);
        }
    }
    
    /**
     * 删除计算结果和其他业务单据之间的关联关系
     */
    private void deleteCalBizDataRel() {
        // Passes the ids of every calculation row that either pass touched; an empty set skips the
        // call.
        if (CollectionUtils.isEmpty(this.calTableChangeSet)) {
            return;
        }
        HandleProrationHelper.deleteCalBizDataRel(new ArrayList<Long>(this.calTableChangeSet));
    }
}
