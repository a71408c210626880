/*
 * Sends one batch of salary slips to a remote release service and reports the outcome through a
 * shared app cache. It runs as a Callable on a worker thread. call() first loads calculation
 * tables, their pay details and exchange rates into a ParamObject. It then runs a first release or
 * one of two resend paths, chosen by operationType and isUseOldView. Each path turns every
 * calculation table into a salary-structure JSON string, encrypts it for sending and keeps the
 * plain copy in a slip record. It then checks a cancel flag, calls the service, and writes a
 * success or failure record under a fresh cache key before sending a save message with that key.
 */
package kd.swc.hscs.business.thread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.encrypt.MultiEncryptHelper;
import kd.swc.hsbp.business.encrypt.SystemEncryptHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipTableRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.dto.salary.CalTaskSalaryItemInfo;
import kd.swc.hsbp.common.dto.salary.ExrateInfoDTO;
import kd.swc.hsbp.common.dto.salary.IssueFlowInfoDTO;
import kd.swc.hsbp.common.dto.salary.RepeatSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.SalaryCalTableDTO;
import kd.swc.hsbp.common.dto.salary.SalaryItemInfoDTO;
import kd.swc.hsbp.common.dto.salary.SalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.StructureSalaryDTO;
import kd.swc.hsbp.common.dto.salary.SummaryInfoDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalSalarySlipUtils;

/**
 * Each instance handles one batch and is meant to be called once. call() sets the field key, which
 * getEncryptString reads, and call() returns null on every path. Callers learn the outcome only
 * from the record written to the cache and the save message.
 */
public class CalSalaryReleaseThreadTask implements Callable<String> {

    private static final Log log = LogFactory.getLog(CalSalaryReleaseThreadTask.class);

    /**
     * RESEND is compared with operationType, while INVALID is compared with the issend value of a
     * stored slip, so the two constants apply to different fields.
     */
    private static final String RESEND = "3";
    private static final String INVALID = "4";
    /**
     * Captured on the submitting thread; call() installs it on the worker thread before any query
     * or service call.
     */
    private RequestContext requestContext;
    /**
     * The calculation-table IDs of this batch. They are used for the queries and again for the
     * per-table release state in the success and failure records.
     */
    private List<Long> calList;
    /**
     * The task's slip view. It supplies view IDs, caption, remark, message settings and invalid
     * time for new slips, and encryption level and type for every slip, including resent ones.
     */
    private CalSalarySlipViewDTO salarySlipViewDTO;
    private String recordId;
    private CalTaskInfo calTaskInfo;
    private String calBatchId;
    private String operationType;
    /**
     * Maps a data-precision ID to a decimal scale. composeItem falls back to scale 0 when an ID is
     * missing, but setPayDetailValue unboxes the value directly, so every pay detail's precision
     * ID needs an entry.
     */
    private Map<Long, Integer> dataprecisionMap;
    /**
     * Supplies the show type of each displayed salary item. composeItem calls getShowtype on the
     * looked-up value, so every item a view displays needs an entry.
     */
    private Map<Long, CalTaskSalaryItemInfo> salaryItemInfoMap;
    /**
     * Chooses between the two resend paths. It is unboxed in call() and in getDataByUseOldView, so
     * it must be non-null when operationType is RESEND.
     */
    private Boolean isUseOldView;
    /**
     * Read once in the constructor and set as the current user on every header DTO sent to the
     * service.
     */
    private String userId;
    /**
     * Null until call() reads it from the cache. It is passed to MultiEncryptHelper for any
     * encryption level other than "0", so encryption must only happen after that read.
     */
    private String key;

    /**
     * Stores the arguments as given, without copying the list or maps. The user ID is taken from
     * requestContext here rather than on the worker thread.
     */
    public CalSalaryReleaseThreadTask(RequestContext requestContext, List<Long> calList,
                                      CalSalarySlipViewDTO salarySlipViewDTO, String calBatchId, String recordId,
                                      String operationType, CalTaskInfo taskInfo, Map<Long, Integer> dataprecisionMap,
                                      Map<Long, CalTaskSalaryItemInfo> salaryItemInfoMap, Boolean isUseOldView) {
        super();
        this.requestContext = requestContext;
        this.calList = calList;
        this.salarySlipViewDTO = salarySlipViewDTO;
        this.calTaskInfo = taskInfo;
        this.calBatchId = calBatchId;
        this.recordId = recordId;
        this.operationType = operationType;
        this.dataprecisionMap = dataprecisionMap;
        this.salaryItemInfoMap = salaryItemInfoMap;
        this.isUseOldView = isUseOldView;
        this.userId = requestContext.getUserId();
    }

    @Override
    public String call() throws Exception {
        // Must run first, because the queries, ID generation and service calls below run on a pool
        // thread that does not otherwise carry the caller's request context.
        RequestContext.copyAndSet(requestContext);
        String threadName = Thread.currentThread().getName();
        log.info("begin Release call,calBatchId=" + calBatchId + ",thread name = " + threadName);
        // This cache region, keyed by recordId, is shared with the code that started the batch. It
        // holds the encryption key, the cancel flag and the result records written by
        // salarySlipFail and salarySlipSuccess.
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
        // With no cache region the batch is reported as failed before any data is queried.
        if (appCache == null) {
            log.error("get cache error,calBatchId", calBatchId);
            salarySlipFail();
            return null;
        }
        try {

            // The core queries run for every operation type, before the type is checked, so an
            // unknown type still costs the calculation-table, pay-detail and exchange-rate
            // queries.
            ParamObject paramObject = new ParamObject();
            // 计算表核心数据查询
            getDataByCalTable(calTaskInfo.getTaskId(), calList, calList.size(), paramObject);
            // The key is read after the queries and before any branch encrypts, so every
            // getEncryptString call in this run sees it.
            key = appCache.get(String.format("cal_key_%s", recordId), String.class);
            // "1" is a first release and RESEND is a resend. Any other operation type does no
            // work and stores no result.
            if ("1".equals(operationType)) {
                // For a first release every table uses the task's view version, so a single-entry
                // map keyed by salarySlipViewDTO.getSalaryviewvId() is enough for
                // getStructureJsonString.
                paramObject.setViewHisIdToSalaryItemIdMap(getNeedShowSalaryItems());
                firstRelease(paramObject);
            } else if (RESEND.equals(operationType)) {
                // 重发部分数据查询
                getDataByUseOldView(calList, paramObject);
                // The old-view path relies on the view-row and item maps that getDataByUseOldView
                // filled. Those maps are only built when isUseOldView is true, so the other path
                // sets the task-view map itself on the next lines.
                if (isUseOldView) {
                    repeatReleaseUseOldView(paramObject);
                } else {
                    paramObject.setViewHisIdToSalaryItemIdMap(getNeedShowSalaryItems());
                    repeatReleaseNotUseOldView(paramObject);
                }
            }
        } catch (Exception e) {
            // Any exception from the queries, encryption or the service call marks the whole batch
            // failed. It is logged and not rethrown, so call() still returns null.
            log.error("Release call fail,calBatchId=" + calBatchId, e);
            this.salarySlipFail();
        }

        return null;
    }

    // 获取计算核心值，按照计算表ID做key
    private void getDataByCalTable(Long taskId, List<Long> calList, int handleSize, ParamObject paramObject) {
        // 查询所有计算表主表
        DynamicObject[] calTableInfos = this.getCalTableData(calList);
        // 查询计算表对应的汇率ID
        Map<Long, Set<Long>> calTableIdToExrateIdMap = new HashMap<>(handleSize);
        // 按照计算表ID做key，收集计算表分录的汇率ID
        Map<Long, DynamicObject> calTableIdToCalTableMap = this.findCalTableById(calTableInfos,
                calTableIdToExrateIdMap);
        // 查询明细表
        Map<Long, List<DynamicObject>> calTableIdToDetailMap = this.findDetailtByTaskId(taskId, calTableIdToCalTableMap,
                calTableIdToExrateIdMap);
        // 查询每个计算表对应的汇率JSON
        JSONObject calTableIdToExrateArrayJSON = this.findExrateJSON(calTableIdToExrateIdMap, calTaskInfo.getDataroundId());
        // All three maps are keyed by calculation-table ID. The exchange-rate JSON uses
        // String.valueOf of that ID as its key, which getStructureJsonString matches when it reads
        // the list back.
        paramObject.setCalTableIdToCalTableMap(calTableIdToCalTableMap);
        paramObject.setCalTableIdToDetailMap(calTableIdToDetailMap);
        paramObject.setCalTableIdToExrateArrayJSON(calTableIdToExrateArrayJSON);
    }

    /**
     * 获取重发部分数据
     *
     * @param calList list
     * @param paramObject 传输对象
     */
    private void getDataByUseOldView(List<Long> calList, ParamObject paramObject) {
        // Holds at most one slip per calculation table: the latest-version slip.
        // repeatReleaseUseOldView reads a slip for every table in calTableIdToCalTableMap, so each
        // table in a resend batch needs one.
        Map<Long, DynamicObject> calTableIdToSalarySlipMap = this.findSalarySlipByCalTableIdList(calList);
        // 适用原来时间段
        if (isUseOldView) {
            // Several slips can share a view version, so the list may hold repeated IDs. These
            // only repeat inside the IN filter of the view-history query.
            List<Long> salaryViewHisList = new ArrayList<>(calTableIdToSalarySlipMap.size());
            for (DynamicObject dyObj : calTableIdToSalarySlipMap.values()) {
                salaryViewHisList.add(dyObj.getLong("salaryviewv"));
            }
            // This map is keyed by salary-slip view history ID (the slip's salaryviewv).
            // getStructureJsonString looks it up with the view version ID. Nothing has set it yet when this runs, so a new map is created
            // and filled below.
            Map<Long, Set<Long>> viewHisIdToSalaryItemIdMap = paramObject.getViewHisIdToSalaryItemIdMap();
            if (viewHisIdToSalaryItemIdMap == null) {
                viewHisIdToSalaryItemIdMap = new HashMap<>(salaryViewHisList.size());
            }
            // Besides returning the view rows, findSalaryViewHisByIdList writes each view's
            // displayed item IDs into viewHisIdToSalaryItemIdMap in place. That map is stored on
            // the next lines.
            Map<Long, DynamicObject> viewHisIdToSalaryViewMap = this.findSalaryViewHisByIdList(salaryViewHisList, viewHisIdToSalaryItemIdMap);
            paramObject.setViewHisIdToSalaryViewMap(viewHisIdToSalaryViewMap);
            paramObject.setViewHisIdToSalaryItemIdMap(viewHisIdToSalaryItemIdMap);
        }
        // Stored for both resend paths, whether or not old views are used.
        paramObject.setCalTableIdToSalarySlipMap(calTableIdToSalarySlipMap);
    }

    /**
     * Returns the stored slip data only when the calculation table has no modify time or was
     * modified strictly before the slip was sent. Otherwise it returns null so the caller rebuilds
     * it. Example: a table modified at 10:00 whose slip was sent at 11:00 reuses the stored data;
     * a modification at 11:00 or later gives null.
     */
    private String getNotEditRepeatData(DynamicObject salarySlipData, Date calTableModifyTime) {
        String structureSalary = null;
        Date sendTime = salarySlipData.getDate("sendtime");
        if (calTableModifyTime == null || calTableModifyTime.before(sendTime)) {
            // 未修改的重试数据
            structureSalary = salarySlipData.getString("salaryslipdata");
        }
        return structureSalary;
    }

    /**
     * Keeps the original send time only for a slip that is unedited, by the same strict before()
     * test, and whose issend equals INVALID. Every other slip, including unedited ones with
     * another issend, is resent with the current time.
     */
    private Date getInvalidRepeatDate(DynamicObject salarySlipData, Date calTableModifyTime) {
        Date resendTime = null;
        String issend = salarySlipData.getString("issend");
        Date sendTime = salarySlipData.getDate("sendtime");
        if (INVALID.equals(issend) && (calTableModifyTime == null || calTableModifyTime.before(sendTime))) {
            // 未编辑的失效重发数据，设置发放时间为原发放时间
            resendTime = sendTime;
        } else {
            // 重发设置发放时间为当前时间
            resendTime = new Date();
        }
        return resendTime;
    }

    /**
     * Uses the same edit test as getNotEditRepeatData. The returned slip ID lets setCalTableValue
     * update the existing slip record instead of creating one under a new key.
     */
    private Long getNotEditRepeatDataSalarySlip(DynamicObject salarySlipData, Date calTableModifyTime) {
        // 发放时间
        Date sendTime = salarySlipData.getDate("sendtime");
        // 未修改的重发数据，返回原算薪流水ID
        if (calTableModifyTime == null || calTableModifyTime.before(sendTime)) {
            return salarySlipData.getLong("id");
        }
        return null;
    }

    /**
     * 首次发放
     *
     * @param paramObject 参数
     * @throws Exception 加密失败时抛出
     */
    private void firstRelease(ParamObject paramObject) throws Exception {
        // 构造头部数据
        SalarySlipDTO mainSalarySlipDTO = this.initSalarySlipDTO();
        // The loop follows HashMap order, not the order of calList. Both lists get one element per
        // table in the same order, and nothing is skipped on this path.
        Map<Long, DynamicObject> calTableIdToCalTableMap = paramObject.getCalTableIdToCalTableMap();
        // 构造单据分录数据
        List<SalaryCalTableDTO> salaryCalTableDTOList = new ArrayList<>(calTableIdToCalTableMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calTableIdToCalTableMap.size());
        for (Map.Entry<Long, DynamicObject> entry : calTableIdToCalTableMap.entrySet()) {
            Long calTableId = entry.getKey();
            DynamicObject calTableInfo = entry.getValue();
            // 保存记录日志
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            SalaryCalTableDTO salaryCalTableDTO = null;
                // 构造每个分录数据
            Long salaryviewId = salarySlipViewDTO.getSalaryviewId();
            Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
            String caption = salarySlipViewDTO.getCaption();
            String remark = salarySlipViewDTO.getRemark();
            // salarySlipData is new and has no primary key, so setCalTableValue generates one and
            // writes the same ID into the table DTO. The sent record and the saved slip therefore
            // share that ID.
            salaryCalTableDTO = this.setCalTableValue(calTableInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);
            // 每个人员在不同引用历史视图时，对应需要发送的通知可能不同，因此通知数据不用存在计算核心值里面，而是存在算薪流水里面，发放时再发
            salarySlipData.setMsgdtos(salarySlipViewDTO.getMsgdtos());
            // The plain JSON is kept on the slip record on a later line, while only the encrypted
            // form goes on the table DTO that is sent.
            String structureJsonString = this.getStructureJsonString(calTableId, calTableInfo, paramObject, salaryviewvId);
            // 加密存储分录上 薪资结构体数据
            long personId = calTableInfo.getLong("person.id");
            // Encryption takes the person and salary-file IDs of this table, so with multi-level
            // encryption each person's structure is encoded with different inputs.
            String encryptStructureStr = this.getEncryptString(personId, calTableInfo.getLong("salaryfile.id"), structureJsonString);
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);
            salaryCalTableDTOList.add(salaryCalTableDTO);
            salarySlipData.setStructureJsonString(structureJsonString);
            // New slips get issend "0" here. The old-view resend path never sets issend on its
            // slip records.
            salarySlipData.setIssend("0");
            calSalarySlipDTOList.add(salarySlipData);
        }
        // 判断是否中断计算
        if (this.isTerminateCal()) {
            return;
        }
        mainSalarySlipDTO.setSalaryCalTableDTOList(salaryCalTableDTOList);
        // 调用hspp发放服务
        String result = this.invokeMService(mainSalarySlipDTO);
        // The slip list is handed the raw service result before the result is checked, on both the
        // success and the failure branch.
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        // Only the exact string "success" counts. Any other result, including null, reports every
        // table in calList as failed and attaches no slip records.
        if ("success".equals(result)) {
            this.salarySlipSuccess(calSalarySlipDTOList);
        } else {
            this.salarySlipFail();
        }
    }

    /**
     * 不开启原来使用时间段发放
     *
     * @param paramObject 参数
     * @throws Exception 加密失败时抛出
     */
    private void repeatReleaseNotUseOldView(ParamObject paramObject) throws Exception {
        // 构造头部数据
        SalarySlipDTO mainSalarySlipDTO = this.initSalarySlipDTO();
        // 构造单据分录数据
        Map<Long, DynamicObject> calTableIdToCalTableMap = paramObject.getCalTableIdToCalTableMap();
        // 构造单据分录数据
        List<SalaryCalTableDTO> salaryCalTableDTOList = new ArrayList<>(calTableIdToCalTableMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calTableIdToCalTableMap.size());
        // 遍历计算表，使用任务主体设置的视图
        for (Map.Entry<Long, DynamicObject> entry : calTableIdToCalTableMap.entrySet()) {
            Long calTableId = entry.getKey();
            DynamicObject calTableInfo = entry.getValue();
            // 保存记录日志
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            // Unlike the old-view path, each slip gets a new primary key and the task's view
            // caption, remark and message settings, whatever view the previous slip used.
            SalaryCalTableDTO salaryCalTableDTO = this.getSalaryCalTableNotUseOldView(calTableInfo, salarySlipData);
            if (salaryCalTableDTO == null) {
                continue;
            }
            // 构造每个分录数据
            String structureJsonString = null;
            // Every table is rendered with the task's view version, so the item map needs only the
            // single entry that call() set before this method.
            Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
            structureJsonString = this.getStructureJsonString(calTableId, calTableInfo, paramObject, salaryviewvId);
            // 加密存储分录上 薪资结构体数据
            long personId = calTableInfo.getLong("person.id");
            String encryptStructureStr = this.getEncryptString(personId, calTableInfo.getLong("salaryfile.id"), structureJsonString);
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);
            salaryCalTableDTOList.add(salaryCalTableDTO);
            salarySlipData.setStructureJsonString(structureJsonString);
            // As in a first release, the resent slips are marked with issend "0" as new records.
            salarySlipData.setIssend("0");
            calSalarySlipDTOList.add(salarySlipData);
        }
        // 判断是否中断计算
        if (this.isTerminateCal()) {
            return;
        }
        // Only the header-plus-entries shape of a first release is sent here. Per-slip send times
        // and invalid times apply only to the old-view path.
        mainSalarySlipDTO.setSalaryCalTableDTOList(salaryCalTableDTOList);
        // 调用hspp发放服务
        String result = this.invokeMService(mainSalarySlipDTO);
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        if ("success".equals(result)) {
            this.salarySlipSuccess(calSalarySlipDTOList);
        } else {
            this.salarySlipFail();
        }
    }

    /**
     * 开启使用原来时间段重发
     *
     * @param paramObject 参数
     * @throws Exception 加密失败时抛出
     */
    private void repeatReleaseUseOldView(ParamObject paramObject) throws Exception {
        Map<Long, DynamicObject> calTableIdToCalTableMap = paramObject.getCalTableIdToCalTableMap();
        // 构造单据分录数据
        List<RepeatSalarySlipDTO> repeatSalarySlipDTOList = new ArrayList<>(calTableIdToCalTableMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calTableIdToCalTableMap.size());
        for (Map.Entry<Long, DynamicObject> entry : calTableIdToCalTableMap.entrySet()) {
            Long calTableId = entry.getKey();
            DynamicObject calTableInfo = entry.getValue();
            // 保存记录日志
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            // Both lookups follow the slip: the view row is keyed by the slip's salaryviewv, the
            // same ID that findSalaryViewHisByIdList used as its key.
            DynamicObject salarySlip = paramObject.getCalTableIdToSalarySlipMap().get(calTableId);
            DynamicObject viewObj = paramObject.getViewHisIdToSalaryViewMap().get(salarySlip.getLong("salaryviewv"));
            // For an unedited slip, this sets the old slip ID and the update flag first.
            // setCalTableValue then reuses that ID and leaves the stored slip fields alone.
            SalaryCalTableDTO salaryCalTableDTO = this.getSalaryCalTableUseOldView(calTableInfo, salarySlip, salarySlipData, viewObj);
            if (salaryCalTableDTO == null) {
                continue;
            }
            // The view version comes from the stored slip, not the task, so item filtering uses
            // the old view's items.
            Long salaryviewvId = salarySlip.getLong("salaryviewv");
            // 构造每个分录数据
            String structureJsonString = this.getNotEditRepeatData(salarySlip, calTableInfo.getDate("modifytime"));
            // Trace: when the table's modifytime is null, the stored salaryslipdata is reused
            // unchanged. When the table was edited after sending, the JSON is rebuilt from the
            // current table values, filtered by the old view's items.
            if (SWCStringUtils.isEmpty(structureJsonString)) { // 已编辑的重发数据
                structureJsonString = this.getStructureJsonString(calTableId, calTableInfo, paramObject, salaryviewvId);
            }
            // 加密存储分录上 薪资结构体数据
            long personId = calTableInfo.getLong("person.id");
            // Even a reused stored string is encrypted again, with the task view's encryption
            // level and type and the current key.
            String encryptStructureStr = this.getEncryptString(personId, calTableInfo.getLong("salaryfile.id"), structureJsonString);
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);
            // Each resent slip gets its own header, carrying the old view's caption and remark and
            // an invalid time computed from the old view's duration settings.
            RepeatSalarySlipDTO repeatSalarySlipDTO = this.getRepeatSalarySlipDTO(salarySlip, viewObj);
            repeatSalarySlipDTO.setSalaryCalTableDTO(salaryCalTableDTO);
            // 重发设置发放时间
            repeatSalarySlipDTO.setSendTime(this.getInvalidRepeatDate(salarySlip, calTableInfo.getDate("modifytime")));
            repeatSalarySlipDTOList.add(repeatSalarySlipDTO);
            salarySlipData.setStructureJsonString(structureJsonString);
            calSalarySlipDTOList.add(salarySlipData);
        }
        // 判断是否中断计算
        if (this.isTerminateCal()) {
            return;
        }
        // 调用hspp重发服务
        String result = this.invokeRepeatService(repeatSalarySlipDTOList);
        // As on the other paths, the same "1" marker is passed with the raw result before the
        // outcome is checked.
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        if ("success".equals(result)) {
            this.salarySlipSuccess(calSalarySlipDTOList);
        } else {
            this.salarySlipFail();
        }
    }

    /**
     * Builds the structure for one table from four parts: the displayed items of view version
     * salaryviewvId, a summary total, pay-detail flows and exchange rates. The returned JSON is
     * plain, and callers encrypt it.
     */
    private String getStructureJsonString(Long calTableId, DynamicObject calTableInfo, ParamObject paramObject, Long salaryviewvId) {
        // 构建算薪户结构数据
        List<SalaryItemInfoDTO> salaryItemInfoDTOList = new ArrayList<>();
        SummaryInfoDTO summaryInfoDTO = new SummaryInfoDTO();
        List<IssueFlowInfoDTO> issueFlowInfoDTOList = new ArrayList<>();
        Long calCurrencyId = calTaskInfo.getCalCurrencyId();
        // 构造薪资项目值数组
        Map<Long, Set<Long>> viewHisIdToSalaryItemIdMap = paramObject.getViewHisIdToSalaryItemIdMap();
        Set<Long> salaryItemIds = viewHisIdToSalaryItemIdMap.get(salaryviewvId);
        // The total counts every pay item of the task, displayed or not, so it can exceed the sum
        // of the amounts shown in the item list.
        BigDecimal allCalAmount = this.composeItem(salaryItemInfoDTOList, calTableInfo, salaryItemIds);
        // 根据核算币别、参与合计薪资项目计算，存入到summaryInfoDTO
        summaryInfoDTO.setPayAmount(allCalAmount.toString()).setCalCurrencyId(calCurrencyId);
        // This lookup gives null for every table when the detail query found no rows, because
        // findDetailtByTaskId then returns an empty map. Otherwise it gives a list of zero or one
        // detail.
        List<DynamicObject> subDetailList = paramObject.getCalTableIdToDetailMap().get(calTableId);
        if (subDetailList != null) {
            for (DynamicObject subDetailObject : subDetailList) {
                // 构造支付流水加密字段数据
                this.setPayDetailValue(issueFlowInfoDTOList, subDetailObject);
            }
        }
        // 构建薪资结构体
        StructureSalaryDTO structureSalaryDTO = new StructureSalaryDTO();
        // 薪资项目集合，汇总集合，支付流水集合，汇率集合
        structureSalaryDTO.setSalaryItemInfoDTOList(salaryItemInfoDTOList).setSummaryInfoDTO(summaryInfoDTO)
                .setIssueFlowInfoDTOList(issueFlowInfoDTOList).setExrateInfoDTOList((List<ExrateInfoDTO>) paramObject.getCalTableIdToExrateArrayJSON()
                        .get(String.valueOf(calTableId)));
        // 构建完成的薪资结构体转JSON字符串
        String structureJsonString = JSON.toJSONString(structureSalaryDTO);
        // The exchange-rate list was stored by findExrateJSON under String.valueOf(calTableId). A
        // table with no entry in the exchange-rate ID map yields null, which fastjson omits from
        // the output by default.
        return structureJsonString;
    }

    /**
     * salarySlipData has no primary key here, so setCalTableValue always treats the slip as new
     * and fills every field from the task's view DTO.
     */
    private SalaryCalTableDTO getSalaryCalTableNotUseOldView(DynamicObject calTableInfo, CalSalarySlipDTO salarySlipData) {
        Long salaryviewId = salarySlipViewDTO.getSalaryviewId();
        Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        String caption = salarySlipViewDTO.getCaption();
        String remark = salarySlipViewDTO.getRemark();
        salarySlipData.setMsgdtos(salarySlipViewDTO.getMsgdtos());
        return this.setCalTableValue(calTableInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);
    }

    /**
     * View ID, version, caption and remark come from the stored slip, and message settings come
     * from the old view row, so the resent slip keeps its original presentation.
     */
    private SalaryCalTableDTO getSalaryCalTableUseOldView(DynamicObject calTableInfo, DynamicObject salarySlip, CalSalarySlipDTO salarySlipData, DynamicObject viewObj) {
        Long salaryviewId = salarySlip.getLong("salaryview.id");
        Long salaryviewvId = salarySlip.getLong("salaryviewv");
        String caption = salarySlip.getString("caption");
        String remark = salarySlip.getString("remark");
        salarySlipData.setMsgdtos(this.getMsgdtos(viewObj));
        // 未编辑过的重发数据，沿用原算薪流水ID进行更新
        Long id = getNotEditRepeatDataSalarySlip(salarySlip, calTableInfo.getDate("modifytime"));
        // An edited slip has a null ID here, so it gets a fresh key and is refilled in full by
        // setCalTableValue, with the old view values passed in.
        if (id != null) {
            salarySlipData.setPrimaryKey(id);
            // 更新编辑
            salarySlipData.setUpdate(Boolean.TRUE);
            String issend = salarySlip.getString("issend");
            // 失效且未编辑的重发记录标识
            if (INVALID.equals(issend)) {
                salarySlipData.setInvalidNotEdit(Boolean.TRUE);
            }
        }
        return this.setCalTableValue(calTableInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);
    }

    /**
     * 获取视图配置的通知数据设置
     *
     * @param viewObj 视图信息
     * @return 通知数据
     */
    private List<CalSalarySlipMSGDTO> getMsgdtos(DynamicObject viewObj) {
        // Returns an empty list when ispushnotify is false. Otherwise it returns one DTO per
        // template row found by the query, each with that template's channel.
        List<CalSalarySlipMSGDTO> msgdtos = new ArrayList<>(10);
        boolean ispushnotify = viewObj.getBoolean("ispushnotify");
        // 发通知
        if (ispushnotify) {
            List<Long> msgIds = new ArrayList<>();
            DynamicObjectCollection msgs = viewObj.getDynamicObjectCollection("msgtemplate");
            for (DynamicObject msg : msgs) {
                // Collects the base-data IDs of the view's message templates for a single IN query
                // below.
                Long id = msg.getLong("fbasedataid_id");
                msgIds.add(id);
            }
            // 查询通知模板的渠道
            SWCDataServiceHelper helper = new SWCDataServiceHelper("msg_template");
            QFilter filter = new QFilter("id", "in", msgIds);
            DynamicObject[] query = helper.query("msgchannel,msgscenevalue", new QFilter[] {filter});
            for (DynamicObject msg : query) {
                String channel = msg.getString("msgchannel");
                // Every DTO gets this same scene string, whatever template it came from.
                String msgscene = "hsas_releasesalaryslip";
                CalSalarySlipMSGDTO msgdto = new CalSalarySlipMSGDTO();
                msgdto.setNotifyType(channel);
                msgdto.setTplScenel(msgscene);
                msgdtos.add(msgdto);
            }
        }
        return msgdtos;
    }

    /**
     * 设置原来使用时间段发放属性
     *
     * @param salarySlip 算薪
     * @param viewObj  算薪视图数据
     * @return 算薪DTO
     */
    private RepeatSalarySlipDTO getRepeatSalarySlipDTO(DynamicObject salarySlip, DynamicObject viewObj) {
        // Builds the resend header for one slip from the stored slip and its old view. Encryption
        // level and type still come from the task's view DTO.
        RepeatSalarySlipDTO salarySlipDTO = new RepeatSalarySlipDTO();
        Long salaryviewId = salarySlip.getLong("salaryview.id");
        Long salaryviewvId = salarySlip.getLong("salaryviewv");
        String caption = salarySlip.getString("caption");
        String remark = salarySlip.getString("remark");
        // 设置发放失效时间
        int invalidDay = viewObj.getInt("validduration");
        if (viewObj.getBoolean("isunlimited")) {
            invalidDay = -1;
        }
        Date invalidTime = this.getInvalidDate(invalidDay);
        salarySlipDTO.setSalaryViewId(salaryviewId).setSalaryViewVId(salaryviewvId).setCaption(caption).setRemark(remark)
                .setEncryptLevel(salarySlipViewDTO.getEncryptLevel()).setEncryptType(salarySlipViewDTO.getEncryptType())
                .setInvalidTime(invalidTime).setCurrUserId(userId);
        return salarySlipDTO;
    }

    /**
     * 查询计算表记录
     *
     * @param calList list
     * @return DynamicObject[]
     */
    private DynamicObject[] getCalTableData(List<Long> calList) {
        // One query loads every table of the batch with its entry fields. IDs with no matching
        // record are simply absent from the result, and later steps iterate only over what was
        // found.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calList);
        DynamicObject[] dynamicObjects = calTableHelper.query(
                "id,person.id,salarystatus,salaryfile.id,salaryfilev.id,modifytime,"
                        + "hsas_caltableentry.salaryitem,hsas_caltableentry.exrate,hsas_caltableentry.oricurrency,hsas_caltableentry.oriamountvalue,"
                        + "hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.isnull",
                new QFilter[] {filter});
        return dynamicObjects;
    }

    /**
     * 构造发放服务所需的头部DTO
     *
     * @return 头部DTO
     */
    private SalarySlipDTO initSalarySlipDTO() {
        // The view IDs are unboxed to long, so the task's view DTO must carry both IDs. The
        // invalid time is taken as given rather than computed from a duration.
        long salaryviewId = salarySlipViewDTO.getSalaryviewId();
        long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        String caption = salarySlipViewDTO.getCaption();
        String remark = salarySlipViewDTO.getRemark();
        String encryptLevel = salarySlipViewDTO.getEncryptLevel();
        String encryptType = salarySlipViewDTO.getEncryptType();
        Date invalidTime = salarySlipViewDTO.getInvalidTime();
        SalarySlipDTO mainSalarySlipDTO = new SalarySlipDTO();
        mainSalarySlipDTO.setSalaryViewId(salaryviewId).setSalaryViewVId(salaryviewvId).setCaption(caption).setRemark(remark)
                .setEncryptLevel(encryptLevel).setEncryptType(encryptType).setInvalidTime(invalidTime).setCurrUserId(userId);
        return mainSalarySlipDTO;
    }

    /**
     * Indexes tables by ID and records the exchange-rate IDs of each table's entries. A table with
     * an empty entry collection gets no exchange-rate entry, so findExrateJSON produces no list
     * for it.
     */
    private Map<Long, DynamicObject> findCalTableById(DynamicObject[] calList, Map<Long, Set<Long>> calTableIdToExrateIdMap) {
        // 返回结果
        Map<Long, DynamicObject> resultMap = new HashMap<>(calList.length);
        for (DynamicObject dynamicObject : calList) {
            Long calTableId = dynamicObject.getLong("id");
            // 每个calTableId对应的一个计算表数据行数据
            resultMap.put(calTableId, dynamicObject);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("hsas_caltableentry");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                Set<Long> exrateIdSet = new HashSet<>(dynamicObjectCollection.size());
                for (DynamicObject calTableEntryData : dynamicObjectCollection) {
                    exrateIdSet.add(calTableEntryData.getLong("exrate.id"));
                }
                calTableIdToExrateIdMap.put(calTableId, exrateIdSet);

            }
        }
        return resultMap;
    }

    /**
     * Loads the pay details of this task for the batch's tables, keeps at most one detail per
     * table, and may replace the exchange-rate ID sets.
     */
    private Map<Long, List<DynamicObject>> findDetailtByTaskId(Long taskId, Map<Long, DynamicObject> calTableIdToCalTableMap,
                                                               Map<Long, Set<Long>> calTableIdToExrateIdMap) {


        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        // The task filter and the table filter together restrict details to this batch's tables
        // within this task.
        filter.and(new QFilter("caltableid", "in", calTableIdToCalTableMap.keySet()));
        DynamicObject[] detailObjects = detailHelper
                .query("caltableid,salaryitem.id,oricurrency.id,oriamount,calcurrency.id,"
                                + "calamount,paytype,payamount,paycurrency.id,payrollacrel.id,bebank.id,bankaccount,receivername,exrateid",
                        new QFilter[] {filter});
        //  每个计算表主表对应的发放记录
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(calTableIdToCalTableMap.size());
        // When no detail row matches, the result stays empty and the exchange-rate sets from the
        // entries are left untouched.
        if (detailObjects.length > 0) {
            //  做Map<计算表Id，对应的发放记录映射>
            Map<Long, DynamicObject> detailsMap = new HashMap<>(detailObjects.length);
            for (DynamicObject detail : detailObjects) {
                Long id = detail.getLong("caltableid");
                // When several detail rows share a caltableid, each later row overwrites the
                // earlier one, so one detail per table remains.
                detailsMap.put(id, detail);
            }
            Iterator<Map.Entry<Long, DynamicObject>> calTableIdToCalTableIt = calTableIdToCalTableMap.entrySet().iterator();
            while (calTableIdToCalTableIt.hasNext()) {
                Map.Entry<Long, DynamicObject> entry = calTableIdToCalTableIt.next();
                Long calTableId = entry.getKey();
                // 没有明细时也放入空集合占位
                List<DynamicObject> detailList = new ArrayList<>();
                Set<Long> exrateIdSet = new HashSet<>();
                DynamicObject detailObjct = detailsMap.get(calTableId);
                // 找到明细数据时，记录明细及其汇率ID
                if (detailObjct != null) {
                    detailList.add(detailObjct);
                    exrateIdSet.add(detailObjct.getLong("exrateid.id"));
                }
                resultMap.put(calTableId, detailList);
                // This replaces, for every calculation table, the exchange-rate IDs that
                // findCalTableById collected from its entries with those from its pay detail.
                // It only happens when the detail query returns at least one row. findExrateJSON
                // must run after this step, because it reads the resulting map.
                calTableIdToExrateIdMap.put(calTableId, exrateIdSet);
            }
        }
        return resultMap;
    }

    /**
     * Resolves every exchange-rate ID of every table with a single query, then builds a per-table
     * list of rate DTOs keyed by the table ID as a string.
     */
    private JSONObject findExrateJSON(Map<Long, Set<Long>> calTableIdToExrateIdMap, long dataroundId) {
        // 计算表ID对应的汇率数组
        JSONObject calTableIdToExrateArrayJSON = new JSONObject();
        // 存放全部汇率的Set对象
        Set<Long> allExrateIdSet = new HashSet<>();
        // The union means a rate shared by many tables is queried once.
        calTableIdToExrateIdMap.values().forEach(set -> allExrateIdSet.addAll(set));
        SWCDataServiceHelper exrateHelper = new SWCDataServiceHelper("bd_exrate_tree");
        QFilter exrateFilter = new QFilter("id", "in", allExrateIdSet);
        DynamicObject[] exrateObjects = exrateHelper.query("id,orgcur.id,cur.id,excval", new QFilter[] {exrateFilter});
        Map<Long, DynamicObject> exrateIdToExrateMap = new HashMap<>(exrateObjects.length);
        for (DynamicObject dynamicObject : exrateObjects) {
            exrateIdToExrateMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        // Every table in the ID map gets a list, which may be empty when none of its IDs resolved.
        Iterator<Map.Entry<Long, Set<Long>>> calTableIdToExrateIdIt = calTableIdToExrateIdMap.entrySet().iterator();
        while (calTableIdToExrateIdIt.hasNext()) {
            Map.Entry<Long, Set<Long>> entry = calTableIdToExrateIdIt.next();
            Long calTableId = entry.getKey();
            Set<Long> exrateIdSet = entry.getValue();
            // 取出汇率表id对应的汇率数据
            List<DynamicObject> exrataList = this.findExrateListByExrateIdSet(exrateIdToExrateMap, exrateIdSet);
            // 转换为汇率信息DTO
            List<ExrateInfoDTO> exrateInfoDTOList = this.getExrateArrayByExrateList(exrataList, dataroundId);
            calTableIdToExrateArrayJSON.put(String.valueOf(calTableId), exrateInfoDTOList);
        }
        return calTableIdToExrateArrayJSON;
    }

    /**
     * Keeps one slot per requested ID, so the list can contain nulls for IDs with no rate record.
     */
    private List<DynamicObject> findExrateListByExrateIdSet(Map<Long, DynamicObject> exrateIdToExrateMap, Set<Long> exrateIdSet) {
        List<DynamicObject> resultList = new ArrayList<>(exrateIdSet.size());
        for (Long exrateId : exrateIdSet) {
            resultList.add(exrateIdToExrateMap.get(exrateId));
        }
        return resultList;
    }

    /**
     * Skips null rows. The rate value is passed as a plain toString without rescaling, and the
     * same data-round ID is set on every DTO.
     */
    private List<ExrateInfoDTO> getExrateArrayByExrateList(List<DynamicObject> exrataList, long dataroundId) {
        if (CollectionUtils.isEmpty(exrataList)) {
            return new ArrayList<>();
        }
        List<ExrateInfoDTO> exrateInfoDTOList = new ArrayList<>(exrataList.size());
        for (DynamicObject object : exrataList) {
            if (object != null) {
                ExrateInfoDTO exrateInfoDTO = new ExrateInfoDTO();
                exrateInfoDTO.setOriCurrencyId(object.getLong("orgcur.id")).setCurrencyId(object.getLong("cur.id"))
                        .setExcVal(object.getBigDecimal("excval").toString()).setDataRoundId(dataroundId);
                exrateInfoDTOList.add(exrateInfoDTO);
            }
        }
        return exrateInfoDTOList;
    }

    /**
     * Only slips whose islastversion is "1" are loaded. Because rows are ordered by sendtime
     * ascending, when a table still has several such slips, the one sent last ends up in the map.
     */
    private Map<Long, DynamicObject> findSalarySlipByCalTableIdList(List<Long> calIdList) {
        Map<Long, DynamicObject> calTableIdToSalarySlipMap = new HashMap<>(calIdList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryslip");
        QFilter filter = new QFilter("caltableid", "in", calIdList);
        filter.and(new QFilter("islastversion", "=", "1"));
        DynamicObject[] arrays = helper.query(
                "id,caltableid,salaryview,salaryviewv,caption,remark,sendtime,encryptlevel,encrypttype,issend,salaryslipdata,modifier,modifytime", new QFilter[] {filter}, "sendtime asc");
        for (DynamicObject dynamicObject : arrays) {
            Long calTableId = dynamicObject.getLong("caltableid");
            calTableIdToSalarySlipMap.put(calTableId, dynamicObject);
        }
        return calTableIdToSalarySlipMap;
    }

    /**
     * Loads each referenced view-history row once. Besides returning the rows by ID, it writes
     * that view's displayed item IDs into the caller's map.
     */
    private Map<Long, DynamicObject> findSalaryViewHisByIdList(List<Long> viewHisIds, Map<Long, Set<Long>> viewHisIdToSalaryItemIdMap) {
        Map<Long, DynamicObject> viewHisIdToSalaryViewMap = new HashMap<>(viewHisIds.size());

        QFilter filter = new QFilter("id", "in", viewHisIds);
        SWCDataServiceHelper viewHisHelper = new SWCDataServiceHelper("hsbs_salaryslipviewhis");
        DynamicObject[] arrays = viewHisHelper.query("id,validduration,isunlimited,salaryitem,ispushnotify,msgtemplate", new QFilter[] {filter});
        for (DynamicObject dynamicObject : arrays) {
            Long viewHisId = dynamicObject.getLong("id");
            viewHisIdToSalaryViewMap.put(viewHisId, dynamicObject);
            // 需要显示的项目集合
            Set<Long> needShowSalaryItems = this.getNeedShowSalaryItems(dynamicObject);
            viewHisIdToSalaryItemIdMap.put(viewHisId, needShowSalaryItems);
        }
        return viewHisIdToSalaryViewMap;
    }

    /**
     * Fills the outgoing table DTO for one table and, unless the slip is an update, fills the slip
     * record with person, file, task-period and view data. The slip ID is shared by both.
     */
    private SalaryCalTableDTO setCalTableValue(DynamicObject calTableObject, Long salaryviewId, Long salaryviewvId, String caption, String remark,
                                               CalSalarySlipDTO salarySlipData) {
        SalaryCalTableDTO salaryCalTableDTO = new SalaryCalTableDTO();
        // A slip without a primary key gets a newly generated one. Example: a first release passes
        // a fresh record, so a new ID is generated; an unedited resend has the old slip ID set,
        // and that ID is reused.
        long primaryKey = salarySlipData.getPrimaryKey() == null ? this.getEntityPrimaryKey("hsas_salaryslip") : salarySlipData.getPrimaryKey();
        // 薪资员工信息
        long personId = calTableObject.getLong("person.id");
        long salaryfileId = calTableObject.getLong("salaryfile.id");
        long salaryfilevId = calTableObject.getLong("salaryfilev.id");
        // 计薪任务信息
        Date payrolldate = calTaskInfo.getPayrollDate();
        long calcount = calTaskInfo.getCalCount();
        Date startdate = calTaskInfo.getStartDate();
        Date enddate = calTaskInfo.getEndDate();
        long paysubjectId = calTaskInfo.getPaySubjectId();
        long paysubjectvId = calTaskInfo.getPaySubjectVId();
        // 封装成算薪流水数据
        salarySlipData.setPersonId(personId);
        // When the update flag is true, only the person ID is set on the slip, and the stored
        // record keeps its other fields. Otherwise the flag is set to false explicitly and every
        // field is filled.
        if (salarySlipData.getUpdate() == null || !salarySlipData.getUpdate()) {
            salarySlipData.setUpdate(Boolean.FALSE);
            salarySlipData.setPrimaryKey(primaryKey);
            salarySlipData.setSalaryfileId(salaryfileId);
            salarySlipData.setSalaryfilevId(salaryfilevId);
            salarySlipData.setPayrolldate(payrolldate);
            salarySlipData.setCalcount(calcount);
            salarySlipData.setStartdate(startdate);
            salarySlipData.setEnddate(enddate);
            salarySlipData.setPaysubjectId(paysubjectId);
            salarySlipData.setPaysubjectvId(paysubjectvId);
            salarySlipData.setCaption(caption);
            salarySlipData.setRemark(remark);
            salarySlipData.setSalaryviewId(salaryviewId);
            salarySlipData.setSalaryviewvId(salaryviewvId);
            salarySlipData.setEncryptLevel(salarySlipViewDTO.getEncryptLevel());
            salarySlipData.setEncryptType(salarySlipViewDTO.getEncryptType());
            salarySlipData.setCaltableId(calTableObject.getLong("id"));
            // 最近版本
            salarySlipData.setLastVersion(Boolean.TRUE);
        }
        salaryCalTableDTO.setSlipId(primaryKey).setPersonId(personId).setSalaryFileId(salaryfileId).setSalaryFileVId(salaryfilevId)
                .setPayRollDate(payrolldate).setCalCount(calcount).setStartDate(startdate).setEndDate(enddate).setPaySubjectId(paysubjectId)
                .setPaySubjectVId(paysubjectvId);
        return salaryCalTableDTO;
    }

    /**
     * Generates a new ID through the ORM for the given entity name.
     */
    private long getEntityPrimaryKey(String entityName) {
        return ORM.create().genLongId(entityName);
    }

    /**
     * Adds a DTO for each displayed item and returns the sum of calamountvalue over the task's pay
     * items. Example: A (pay item, shown, 100.50) and B (pay item, hidden, 20) give a total of
     * 120.50, while only A is added to the list.
     */
    private BigDecimal composeItem(List<SalaryItemInfoDTO> salaryItemInfoDTOList, DynamicObject calTableObject, Set<Long> salaryItemIds) {
        BigDecimal allCalAmount = BigDecimal.ZERO;
        // 计算表分录集合
        DynamicObjectCollection calTableEntryColl = calTableObject.getDynamicObjectCollection("hsas_caltableentry");
        // 构造计算表分录
        for (DynamicObject dynamicObject : calTableEntryColl) {
            // An item whose data-precision ID has no scale in the map gets scale 0 for its numeric
            // value.
            Integer scaleInteger = dataprecisionMap.get(dynamicObject.getLong("salaryitem.dataprecision.id"));
            int scale = scaleInteger == null ? 0 : scaleInteger;
            long salaryItemId = dynamicObject.getLong("salaryitem.id");
            BigDecimal calamount = dynamicObject.getBigDecimal("calamountvalue");
            // 视图中需要显示的薪资项目
            if (this.checkSalaryItemIsNeedShow(salaryItemIds, salaryItemId)) {
                SalaryItemInfoDTO salaryItemInfoDTO = new SalaryItemInfoDTO();
                // Amounts use three different scales: the original currency's own precision, the
                // task's calculation-currency scale, and the item's data precision for the numeric
                // value.
                salaryItemInfoDTO.setSalaryItemId(salaryItemId).setShowType(salaryItemInfoMap.get(salaryItemId).getShowtype())
                        .setOriCurrencyId(dynamicObject.getLong("oricurrency.id"))
                        .setOriAmount(this.setBigDecimalScale(dynamicObject.getBigDecimal("oriamountvalue"),
                                dynamicObject.getInt("oricurrency.amtprecision")))
                        // 核算薪资项目，使用计薪任务里面的核算币别
                        .setCalCurrencyId(calTaskInfo.getCalCurrencyId())
                        // 核算薪资项目，使用计薪任务里面的币别精度
                        .setCalAmount(this.setBigDecimalScale(calamount, calTaskInfo.getCalCurrencyScale()))
                        .setTextValue(dynamicObject.getString("textvalue")).setNumValue(this.setBigDecimalScale(dynamicObject.getBigDecimal("numvalue"), scale))
                        .setDateValue(
                                dynamicObject.getDate("datevalue") == null ? "" : SWCDateTimeUtils.format(dynamicObject.getDate("datevalue"), "yyyy-MM-dd"))
                        .setBoolValue(dynamicObject.getString("textvalue")).setNull(dynamicObject.getBoolean("isnull"));
                salaryItemInfoDTOList.add(salaryItemInfoDTO);
            }
            // The total is independent of the display filter above and uses the unrounded
            // calculated amount.
            if (calTaskInfo.getPayItemIdSet().contains(salaryItemId)) {
                allCalAmount = allCalAmount.add(calamount);
            }
        }
        return allCalAmount;
    }

    /**
     * Returns a single-entry map keyed by the task's view version, in the same shape
     * findSalaryViewHisByIdList builds for old views.
     */
    private Map<Long, Set<Long>> getNeedShowSalaryItems() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipviewhis");
        Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        // Loads the task's view version by ID. The nested helper below then collects its displayed
        // items.
        DynamicObject slipViewv = helper.queryOne(salaryviewvId);
        Set<Long> salaryItems = this.getNeedShowSalaryItems(slipViewv);
        Map<Long, Set<Long>> map = new HashMap<>(1);
        map.put(salaryviewvId, salaryItems);
        return map;
    }

    /**
     * Walks every entry and its sub-entries, collecting each referenced salary item ID. Items
     * listed under more than one entry collapse into one set member.
     */
    private Set<Long> getNeedShowSalaryItems(DynamicObject slipViewv) {
        Set<Long> salaryItems = new HashSet<>(16);
        DynamicObjectCollection entryEntitys = slipViewv.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : entryEntitys) {
            DynamicObjectCollection subEntryEntitys = entryEntity.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntryEntity : subEntryEntitys) {
                Long itemId = subEntryEntity.getLong("salaryitem.id");
                salaryItems.add(itemId);
            }
        }
        return salaryItems;
    }

    /**
     * salaryItemIds must be non-null, since contains is called on it directly.
     */
    private boolean checkSalaryItemIsNeedShow(Set<Long> salaryItemIds, Long salaryItemId) {
        return salaryItemIds.contains(salaryItemId);
    }

    private String invokeMService(SalarySlipDTO mainSalarySlipDTO) {
        // The first-release and not-old-view resend paths both send the whole header with all its
        // table entries in one call. Callers compare the returned string with "success".
        String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "releaseSalary", new Object[] {mainSalarySlipDTO});
        log.error("batch：" + calBatchId + "hspp status:" + resultString);
        return resultString;
    }

    private String invokeRepeatService(List<RepeatSalarySlipDTO> repeatSalarySlipDTOList) {
        // All old-view resend slips go in one call as a list, each with its own header and table
        // DTO.
        String resultString =
                (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "repeatReleaseSalary", new Object[] {repeatSalarySlipDTOList});
        log.error("batch：" + calBatchId + "hspp status:" + resultString);
        return resultString;
    }

    private String setBigDecimalScale(BigDecimal bigDecimal, int scale) {
        // Rounds half up: at scale 2, 12.345 gives "12.35" and -12.345 gives "-12.35".
        return bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * Builds one payment-flow DTO from a pay-detail row. The pay amount is rounded to the scale
     * mapped from the item's data-precision ID, and the receiver name uses the locale value of a
     * multilingual field.
     */
    private void setPayDetailValue(List<IssueFlowInfoDTO> issueFlowInfoDTOList, DynamicObject subDetailObject) {
        int scale = dataprecisionMap.get(subDetailObject.getLong("salaryitem.dataprecision.id"));
        IssueFlowInfoDTO issueFlowInfoDTO = new IssueFlowInfoDTO();
        issueFlowInfoDTO.setPayType(subDetailObject.getString("paytype")).setPayAmount(this.setBigDecimalScale(subDetailObject.getBigDecimal("payamount"), scale))
                .setPayCurrencyId(subDetailObject.getLong("paycurrency.id")).setPayRollacrelId(subDetailObject.getLong("payrollacrel.id"))
                .setBeBankId(subDetailObject.getLong("bebank.id")).setBankAccount(subDetailObject.getString("bankaccount"))
                .setReceiverName(subDetailObject.getLocaleString("receivername").getLocaleValue());
        issueFlowInfoDTOList.add(issueFlowInfoDTO);
    }

    /**
     * 根据不同加密等级，获取加密后的字符串
     *
     * @param personId 人员ID
     * @param salaryfileId 薪资档案ID
     * @param str 待加密字符串
     * @return 加密后的字符串
     * @throws Exception 加密失败时抛出
     */
    private String getEncryptString(long personId, long salaryfileId, String str) throws Exception {
        // Level "0" encrypts with the system helper using only the encryption type. Any other
        // level uses the multi-level helper with the person and salary-file IDs and the cached
        // key. encryptLevel must be non-null.
        String encryptType = salarySlipViewDTO.getEncryptType();
        String encryptLevel = salarySlipViewDTO.getEncryptLevel();
        String result = "";
        if (encryptLevel.equals("0")) {
            result = SystemEncryptHelper.encode(encryptType, str);
        } else {
            result = MultiEncryptHelper.encode(encryptType, personId, salaryfileId, str, key);
        }
        return result;
    }

    /**
     * -1 selects the fixed far date. Any other value is added as days to the current time, so 7
     * gives a time one week from now.
     */
    private Date getInvalidDate(int invalidDay) {
        if (invalidDay == -1) {
            String dateString = "2099-12-31 23:59:59";
            try {
                return SWCDateTimeUtils.parseDate(dateString);
            } catch (ParseException e) {
                log.error("datetime convert error");
                salarySlipFail();
            }
        }
        return SWCDateTimeUtils.addDay(new Date(), invalidDay);
    }

    /**
     * Reads the cancel flag that another party sets under isCancel_<recordId>. When the flag is
     * true, this method writes the failure record itself, so callers only need to return.
     */
    private boolean isTerminateCal() {
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
        // 终止计算标识
        Boolean isCancel = appCache.get(String.format("isCancel_%s", this.recordId), Boolean.class);
        // A missing flag counts as not cancelled.
        if (isCancel != null && isCancel.booleanValue()) {
            this.salarySlipFail();
            return true;
        }
        return false;
    }

    /**
     * Marks every table in calList as failed and attaches no slip list. Each call writes under a
     * new random key, so several reports for one batch do not overwrite each other. The save
     * message tells the consumer which key to read.
     */
    private void salarySlipFail() {
        log.info(String.format("exception calSalary,calBatchId = %s", calBatchId));
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
        List<CalSalarySlipTableRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASEFAILED.getCode(), calList);
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(this.recordId, calTaskInfo.getTaskId(), calBatchId, operationType, list, null);
        String resultKey = String.format("calbatch_result_%s", UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);
        CalSalarySlipUtils.sendSaveMessage(this.recordId, resultKey);
    }

    /**
     * 发放成功，写入结果缓存并发送保存消息
     *
     * @param calSalarySlipList list
     */
    private void salarySlipSuccess(List<CalSalarySlipDTO> calSalarySlipList) {
        // Marks every table in calList as released, even if some were skipped while building, and
        // attaches the slip records built by the release path.
        log.info(String.format("success calSalary,calBatchId = %s", this.calBatchId));
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", this.recordId));
        List<CalSalarySlipTableRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(), calList);
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(this.recordId, calTaskInfo.getTaskId(), calBatchId, operationType, list, calSalarySlipList);
        String resultKey = String.format("calbatch_result_%s", UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);
        CalSalarySlipUtils.sendSaveMessage(this.recordId, resultKey);
    }

    /**
     * 线程内传递查询数据的参数对象
     */
    static class ParamObject {

        /**
         * Set by getDataByCalTable. Every build path iterates this map, so only tables found by
         * the query are released.
         */
        private Map<Long, DynamicObject> calTableIdToCalTableMap;
        /**
         * Empty when no pay detail matched at all. Otherwise each table maps to a list of zero or
         * one detail.
         */
        private Map<Long, List<DynamicObject>> calTableIdToDetailMap;
        /**
         * Maps the string form of each table ID to a List of ExrateInfoDTO, which
         * getStructureJsonString casts back.
         */
        private JSONObject calTableIdToExrateArrayJSON;
        /**
         * Latest-version slip per table. It is set only on resends and read only on the old-view
         * path.
         */
        private Map<Long, DynamicObject> calTableIdToSalarySlipMap;
        /**
         * View-history rows keyed by ID. They are set only on the old-view resend path and supply
         * message settings and invalid-duration data.
         */
        private Map<Long, DynamicObject> viewHisIdToSalaryViewMap;
        /**
         * Keyed by view history ID. Each entry holds the salary item IDs
         * that view displays. getStructureJsonString reads it by salaryviewvId, so an entry must
         * exist for every view version used in the batch.
         */
        private Map<Long, Set<Long>> viewHisIdToSalaryItemIdMap;

        private Map<Long, DynamicObject> getCalTableIdToCalTableMap() {
            return calTableIdToCalTableMap;
        }

        private void setCalTableIdToCalTableMap(Map<Long, DynamicObject> calTableIdToCalTableMap) {
            this.calTableIdToCalTableMap = calTableIdToCalTableMap;
        }

        private Map<Long, List<DynamicObject>> getCalTableIdToDetailMap() {
            return calTableIdToDetailMap;
        }

        private void setCalTableIdToDetailMap(Map<Long, List<DynamicObject>> calTableIdToDetailMap) {
            this.calTableIdToDetailMap = calTableIdToDetailMap;
        }

        private JSONObject getCalTableIdToExrateArrayJSON() {
            return calTableIdToExrateArrayJSON;
        }

        private void setCalTableIdToExrateArrayJSON(JSONObject calTableIdToExrateArrayJSON) {
            this.calTableIdToExrateArrayJSON = calTableIdToExrateArrayJSON;
        }

        private Map<Long, DynamicObject> getCalTableIdToSalarySlipMap() {
            return calTableIdToSalarySlipMap;
        }

        private void setCalTableIdToSalarySlipMap(Map<Long, DynamicObject> calTableIdToSalarySlipMap) {
            this.calTableIdToSalarySlipMap = calTableIdToSalarySlipMap;
        }

        private Map<Long, DynamicObject> getViewHisIdToSalaryViewMap() {
            return viewHisIdToSalaryViewMap;
        }

        private void setViewHisIdToSalaryViewMap(Map<Long, DynamicObject> viewHisIdToSalaryViewMap) {
            this.viewHisIdToSalaryViewMap = viewHisIdToSalaryViewMap;
        }

        public Map<Long, Set<Long>> getViewHisIdToSalaryItemIdMap() {
            return viewHisIdToSalaryItemIdMap;
        }

        public void setViewHisIdToSalaryItemIdMap(Map<Long, Set<Long>> viewHisIdToSalaryItemIdMap) {
            this.viewHisIdToSalaryItemIdMap = viewHisIdToSalaryItemIdMap;
        }
    }


}
