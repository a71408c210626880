/*
 * Adds a batch of salary files as people to one payroll calculation task by building and saving
 * one calculation-table record per accepted file, then optionally runs proration for them.
 * batchAddCalPerson drives a fixed order: setFileIds loads file heads, batchGetFileData drops
 * files already in the task or blocked by an on-hold bill and loads versioned lookup maps for the
 * task period, and createAndSaveCalTableList fills and saves the records in batches. Each rejected
 * file id goes into failIds, usually with a localized message in failList, and both feed the
 * returned results. The fields are per-batch state shared by the private steps.
 */
package kd.swc.hscs.business.addperson.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.proration.HandleProrationService;

/**
 * State is never reset, so a second batchAddCalPerson call on the same instance would start from
 * the already reduced fileIds and the failures gathered so far.
 */
public class CalPersonAddService {
    
    /**
     * Instance logger; each line it writes here is prefixed with tid so lines from concurrent
     * batches can be told apart.
     */
    public final Log log = LogFactory.getLog(CalPersonAddService.class);

    /**
     * Read from the task's id at construction; used to find records already in the task, as each
     * new record's caltask value, and for proration lookups.
     */
    private long payrolltaskId;
    
    /**
     * Working copy that shrinks as files are rejected; checkOnHoldFile may replace it with a new
     * list.
     */
    private List<Long> fileIds;// 注意:未作排除 失败处理之前, 数据不准确, 二次查询数据 应采用oriFileIds数据

    /**
     * The caller's own list, kept as passed; its size is the total in the addperson result and it
     * is the starting set for proration.
     */
    private List<Long> oriFileIds;

    /**
     * Task period start with the time of day removed, set in batchGetFileData; null before that
     * call.
     */
    private Date startDate;
    
    private Date endDate;

    private DynamicObject taskDy;
    
    private DynamicObject calrulevInfo;
    
    /**
     * Calculation-table rows that already exist for this task and any of the requested files.
     */
    private DynamicObject[] salaryFiles;
    
    /**
     * Salary file id to its head row (id, number, person.id) for each requested file the query
     * found.
     */
    private Map<Long, DynamicObject> currFileMap;// 下列 Map 都需要作 失败流程处理
    
    /**
     * Keyed by person id, not file id; each list holds file versions and getLastDy takes the last
     * one.
     */
    private Map<Long, List<DynamicObject>> fileMap;
    
    /**
     * Keyed by person id; read by fillPersonInfo.
     */
    private Map<Long, List<DynamicObject>> personMap;
    
    private Map<Long, List<DynamicObject>> personalInfoMap;
    
    /**
     * Keyed by salary file id; read by fillEmpPosInfo.
     */
    private Map<Long, List<DynamicObject>> empPosOrgRelMap;
    
    /**
     * Keyed by the bo id of the employment relation chosen from empPosOrgRelMap.
     */
    private Map<Long, List<DynamicObject>> empPosOrgRelEntryMap;
    
    /**
     * Keyed by department (adminorg) id; supplies the company written to each record.
     */
    private Map<Long, List<DynamicObject>> companyMap;
    
    private Map<Long, List<DynamicObject>> paysettingMap;
    
    private Map<Long, List<DynamicObject>> salarystruMap;
    
    private Map<Long, List<DynamicObject>> regularitemMap;
    
    /**
     * All lookup maps from HandleProrationHelper.getParam, by name; handleProration adds
     * "calTableListMap" and hands the whole map to HandleProrationService.
     */
    private Map<String, Map<Long, List<DynamicObject>>> paramListMap;
    
    /**
     * Items of the task's calculation rule version; each new record gets one entry per item.
     */
    private DynamicObjectCollection calRuleItemColl;
    
    /**
     * Salary item id to original currency id; cleared before each file so no value carries over to
     * the next one.
     */
    private Map<Long, Long> oriCurrencyMap;
    
    /**
     * User-facing messages; some failures add none, so its size can be below failIds' size.
     */
    private List<String> failList;
    
    /**
     * A set, so a file rejected more than once still counts as one failure.
     */
    private Set<Long> failIds;
    
    /**
     * Current thread id as text, set at the start of batchAddCalPerson.
     */
    private String tid;
    
    /**
     * fileIds is a copy, so later removals never touch the caller's list, while oriFileIds keeps
     * the caller's reference.
     */
    public CalPersonAddService(DynamicObject task, List<Long> fileIds) {
        this.payrolltaskId = task.getLong("id");
        this.taskDy = task;
        this.failList = new ArrayList<String>();
        this.oriCurrencyMap = new HashMap<Long, Long>();
        this.failIds = new HashSet<Long>();
        this.fileIds = new ArrayList<Long>(fileIds);
        this.oriFileIds = fileIds;
    }
    
    /**
     * Returns a map with "addperson" always present and "proration" only when
     * AddCalPersonHelper.isHandleProration accepts the task; that second value can be null.
     * Example: 10 requested files with 3 failures give total 10, success 7, failed 3.
     */
    public Map<String, SWCOperationResult> batchAddCalPerson() {
        tid = String.valueOf(Thread.currentThread().getId());
        // Must come first: createAndSaveCalTableList looks each remaining id up in currFileMap.
        this.setFileIds();
        log.info(this.tid + "开始查询数据:" + System.currentTimeMillis());
        this.batchGetFileData();
        log.info(this.tid + "结束查询数据:" + System.currentTimeMillis());
        this.createAndSaveCalTableList();
        Map<String, SWCOperationResult> resultMap = new HashMap<String, SWCOperationResult>(2);
        // Success is derived by subtraction rather than counted, from the original request size
        // and the distinct failed ids.
        resultMap.put("addperson",
                new SWCOperationResult(this.oriFileIds.size(), this.oriFileIds.size() - this.failIds.size(), this.failIds.size(), this.failList));
        if (AddCalPersonHelper.isHandleProration(this.taskDy)) {
            SWCOperationResult swcOperationResult  = this.handleProration();
            resultMap.put("proration", swcOperationResult);
        }
        return resultMap;
    }

    /**
     * Proration covers only files kept by filterSalaryFileWithoutProration and not failed.
     * Example: 10 original ids, 6 kept by the filter, 2 of those failed: total 6, success 4,
     * add-person failures 2.
     */
    private SWCOperationResult handleProration() {
        Set<Long> fileIdSet = new HashSet<Long>(this.oriFileIds);
        SWCOperationResult swcOperationResult;
        // Narrows fileIdSet in place, using the truncated task period dates.
        HandleProrationHelper.filterSalaryFileWithoutProration(fileIdSet, this.startDate, this.endDate);
        int total = fileIdSet.size() ;
        fileIdSet.removeAll(this.failIds);
        // With no file left, null is returned and still stored under "proration" by the caller.
        if (fileIdSet.size() < 1) {
            return null;
        }
        int addCalPersonFail = total - fileIdSet.size();
        List<Long> personIds = new ArrayList<Long>(fileIdSet.size());
        DynamicObject file;
        // A file missing from currFileMap contributes no person id and is skipped here.
        for (Long fileId : fileIdSet) {
            file = this.currFileMap.get(fileId);
            if (file != null) {
                personIds.add(file.getLong("person.id"));
            }
        }
        // Writes into the shared paramListMap, so batchGetFileData must already have created it.
        paramListMap.put("calTableListMap", HandleProrationHelper.getCalTableListMap(payrolltaskId, personIds));
        try {
            // The request's user id string is parsed to a Long for the service.
            HandleProrationService service = new HandleProrationService(Long.valueOf(RequestContext.get().getUserId()), taskDy, paramListMap);
            service.startHandle();
            swcOperationResult = new SWCOperationResult(total, fileIdSet.size(), addCalPersonFail, new ArrayList<String>(10));
        } catch (Exception e) {
            log.error(e);
            swcOperationResult = new SWCOperationResult(total, 0, total, new ArrayList<String>(10));
        }
        return swcOperationResult;
    }
    
    /**
     * Private no-argument overload, separate from the public setter; requested ids the query does
     * not find get no currFileMap entry and are later failed without a message.
     */
    private void setFileIds() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] fileObjs = helper.query("id,number,person.id", new QFilter[] {new QFilter("id", "in", this.fileIds)});
        // Created only once; a repeated call adds to the same map.
        if (this.currFileMap == null) {
            this.currFileMap = new HashMap<Long, DynamicObject>(16);
        }
        for (DynamicObject dynamicObject : fileObjs) {
            long fileId = dynamicObject.getLong("id");
            this.currFileMap.put(fileId, dynamicObject);
        }
    }
    
    /**
     * Order matters: duplicates are removed before the on-hold check, and the lookup maps are
     * built last from the surviving fileIds so they cover only eligible files.
     */
    private void batchGetFileData() {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter idFilter = new QFilter("caltask.id", "in", this.payrolltaskId);
        // Finds records this task already holds for any of the requested files.
        idFilter.and("salaryfile", "in", this.fileIds);
        salaryFiles = calTableHelper.queryOriginalArray("id,salaryfile.id,salaryfile.name,salaryfile.number", new QFilter[] {idFilter});
        Long fileId;
        String fileNumber;
        for (DynamicObject dynamicObject : salaryFiles) {
            fileId = dynamicObject.getLong("salaryfile.id");
            fileNumber = dynamicObject.getString("salaryfile.number");
            // fileId is a Long, so List.remove(Object) removes that value rather than an index.
            this.fileIds.remove(fileId);
            this.failIds.add(fileId);
            this.failList.add(String.format(
                ResManager.loadKDString("档案编号为%s的人员档案在当前核算任务下已存在,请勿重复添加", "CalPersonAddService_0", "swc-hscs-business", new Object[] {}),
                fileNumber));
        }
        // Runs on fileIds without duplicates, so a file that is both a duplicate and on hold gets
        // only the duplicate message.
        this.checkOnHoldFile();
        // These truncated dates are the ones passed to getParam and written as belongstartdate and
        // belongenddate.
        this.startDate = taskDy.getDate("startdate");
        this.endDate = taskDy.getDate("enddate");
        // 清除时分秒
        this.startDate = SWCDateTimeUtils.getDateWithoutMinTs(this.startDate);
        this.endDate = SWCDateTimeUtils.getDateWithoutMinTs(this.endDate);
        // Loads the calculation rule version named on the task; its bo and id become each record's
        // calrule and calrulev.
        Long calruleVid = this.taskDy.getLong("calrulev.id");
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrulehis");
        calrulevInfo = calRuleHelper.queryOne(calruleVid);
        
        // Built from the filtered fileIds; the maps below are pulled out of it by fixed key names.
        paramListMap = HandleProrationHelper.getParam(payrolltaskId, this.fileIds, startDate, endDate);
        this.fileMap = paramListMap.get("salaryFileListMap");
        this.personMap = paramListMap.get("personListMap");
        this.personalInfoMap = paramListMap.get("personInfoListMap");
        this.empPosOrgRelMap = paramListMap.get("empPosOrgRelListMap");
        this.empPosOrgRelEntryMap = paramListMap.get("empPosOrgRelEntryListMap");
        this.companyMap = paramListMap.get("companyListMap");
        this.calRuleItemColl = this.calrulevInfo.getDynamicObjectCollection("calruleitementry");
        this.salarystruMap = paramListMap.get("salarystruListMap");
        this.regularitemMap = paramListMap.get("regularitemListMap");
    }
    /**
     * 校验是否存在未解薪的发薪档案
     * 1. 未解薪的发薪档案不能添加进核算任务
     */
    private void checkOnHoldFile() {
        // 查询当前添加人员 发薪档案 有所有停发档上数据, 然后判断停发档案日期和核算日期范围是否冲突, 如果冲突了就不能添加人员
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Rejects files whose on-hold bills overlap the task period and are neither released nor
        // only saved, then rebuilds fileIds from the remaining files.
        QFilter onHoldFileFilter = new QFilter("salaryfile.id", "in", fileIds);
        DynamicObject[] onHoldFileDatas = onHoldFileHelper.query("person.empnumber,person.name,salaryfile.id,salaryfile.number,status,startdate,enddate,releasetime,createtime", new QFilter[]{onHoldFileFilter});
        // With no on-hold bills at all, fileIds is left unchanged.
        if (onHoldFileDatas == null || onHoldFileDatas.length == 0) {
            return;
        }
        // Collapses repeated bills for the same file and dates to the newest one before checking.
        onHoldFileDatas = this.optimizeOnHoldFiles(onHoldFileDatas);

        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("id", "in", this.fileIds);
        // The survivors of the check are taken from this query's keys, so a file this query does
        // not return drops out of fileIds.
        DynamicObject[] salaryFileDatas = salaryFileHelper.query("id,bsed,bsled", new QFilter[]{salaryFileFilter});
        Map<Long, DynamicObject> fileIdToFileMap = new HashMap<>(salaryFileDatas.length);
        for (DynamicObject tempObj : salaryFileDatas){
            fileIdToFileMap.put(tempObj.getLong("id"), tempObj);
        }
        long salaryFileId;
        // Locals shadow the fields and keep the untimed task dates, as the truncated fields are
        // not set yet.
        Date startDate = taskDy.getDate("startdate");
        Date endDate = taskDy.getDate("enddate");
        Set<String> onHoldErrorMsg = new HashSet<>(onHoldFileDatas.length);
        for (DynamicObject onHoldData : onHoldFileDatas){
            salaryFileId = onHoldData.getLong("salaryfile.id");
            Date onHoldStartDate = onHoldData.getDate("startdate");
            Date onHoldEndDate = onHoldData.getDate("enddate");
            // Skips bills outside the period. Example: task 1–31 March, bill 15 Feb–10 Mar
            // overlaps and is checked; bill from 1 April on has the task end before its start and
            // is skipped.
            if (SWCDateTimeUtils.dayBefore(onHoldEndDate, startDate) || SWCDateTimeUtils.dayBefore(endDate, onHoldStartDate)){
                continue;
            }
            int onHoldStatus = onHoldData.getInt("status");
            // Released and only-saved bills never block a file.
            if (OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus || OnHoldStatusEnum.STATUS_SAVE.getCode() == onHoldStatus){
                continue;
            }
            // Any other status fails the file; codes 2, 3 and 4 add a message, any other code adds
            // none.
            this.failIds.add(salaryFileId);
            String name = onHoldData.getString("person.name"), empnumber = onHoldData.getString("person.empnumber"),
                    salaryFileNum = onHoldData.getString("salaryfile.number");
            switch (onHoldStatus){
                case 2:{//停发
                    // The set keeps one copy of identical messages, e.g. two overlapping bills of
                    // the same status for one file.
                    onHoldErrorMsg.add(MessageFormat.format(
                            ResManager.loadKDString("{0}({1})：个人发薪档案({2})已停缓发，不能添加进核算任务，请解薪后再添加。",
                                    "CalPersonAddService_7", "swc-hscs-business", new Object[] {}), name, empnumber, salaryFileNum));
                    break;
                }
                case 3:{//待解薪
                    onHoldErrorMsg.add(MessageFormat.format(
                            ResManager.loadKDString("{0}({1})：个人发薪档案({2})为待解薪，不能添加进核算任务，请解薪后再添加。",
                                    "CalPersonAddService_8", "swc-hscs-business", new Object[] {}), name, empnumber, salaryFileNum));
                    break;
                }
                case 4:{//终止
                    onHoldErrorMsg.add(MessageFormat.format(
                            ResManager.loadKDString("{0}({1})：个人发薪档案({2})已终止发放，不能添加进核算任务，请撤销终止发放后解薪再添加。",
                                    "CalPersonAddService_9", "swc-hscs-business", new Object[] {}), name, empnumber, salaryFileNum));
                    break;
                }
                default:
                    break;
            }
            // Removing the file here is what keeps it out of the rebuilt fileIds.
            fileIdToFileMap.remove(salaryFileId);
        }
        if (!onHoldErrorMsg.isEmpty()){
            // Messages come from a HashSet, so their order does not follow the bill order.
            this.failList.addAll(onHoldErrorMsg);
        }
        // The new list's order follows HashMap iteration, not the order the caller gave.
        this.fileIds = new ArrayList<>(fileIdToFileMap.keySet());
    }

    /**
     * 优化停发档案的检验
     * 同一档案同一起止日期的停发数据只保留创建时间最新的一条
     * @param onHoldFileDatas 停发档案集合
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] optimizeOnHoldFiles(DynamicObject[] onHoldFileDatas) {
        // Keeps one bill per key of file id plus start and end date, choosing the latest
        // createtime. Example: two bills for one file with equal dates, created on the 5th and the
        // 9th, leave only the 9th's.
        Map<String, DynamicObject> onHoldFileDataMap = new HashMap<>(16);
        StringBuilder key = new StringBuilder();
        for (DynamicObject onHoldFileData : onHoldFileDatas){
            String salaryFileId = onHoldFileData.getString("salaryfile.id");
            Date onHoldStartDate = onHoldFileData.getDate("startdate");
            Date onHoldEndDate = onHoldFileData.getDate("enddate");
            // The builder is reused, so it is emptied before each key is built.
            key.delete(0, key.length());
            // Dates are appended via Date.toString, so a missing date becomes the text "null" and
            // such bills still share a key.
            key.append(salaryFileId);
            // 日期不加格式化,直接按默认格式拼接成字符串
            key.append(onHoldStartDate);
            key.append(onHoldEndDate);
            if (SWCObjectUtils.isEmpty(onHoldFileDataMap.get(key.toString()))){
                onHoldFileDataMap.put(key.toString(), onHoldFileData);
            }else {
                // 保留创建时间较新的数据
                Date createTimeOld = onHoldFileDataMap.get(key.toString()).getDate("createtime");
                Date createtimeNew = onHoldFileData.getDate("createtime");
                // Strictly before, so with equal createtime the bill seen first is kept.
                if (createTimeOld.before(createtimeNew)){
                    onHoldFileDataMap.put(key.toString(), onHoldFileData);
                }
            }
        }
        Collection<DynamicObject> onHoldFileCol = onHoldFileDataMap.values();
        // Returned order follows HashMap iteration.
        return onHoldFileCol.toArray(new DynamicObject[onHoldFileCol.size()]);
    }

    /**
     * 
     * Description: 获取填充核算表的参数Map, 创建核算表数据对象集合
     */
    private void createAndSaveCalTableList() {
        // Builds one calculation-table record per remaining file, skipping and recording any file
        // that fails a check, and saves records in batches of 100.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObjectCollection objs = new DynamicObjectCollection();
        DynamicObject newObj;
        DynamicObjectCollection entryColl;
        DynamicObject entryObj;
        DynamicObject calruleObj;
        DynamicObject currFile;
        Long salaryFileId;
        // Task-level values are read once and copied into every record.
        String userId = RequestContext.get().getUserId();
        Date belongperiod = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        Date paydate = taskDy.getDate("paydate");
        Date exratedate = taskDy.getDate("exratedate");
        Long calFrequencyId = taskDy.getLong("calfrequency.id");
        Integer calcount = taskDy.getInt("calcount");
        Long payrollgroupId = taskDy.getLong("payrollgroup.id");
        Long payrollgroupVid = taskDy.getLong("payrollgroupv.id");
        Boolean islssuepayslip = taskDy.getBoolean("payrollgroupv.islssuepayslip");
        Long paysubjectId = taskDy.getLong("paysubject.id");
        Long paysubjectVid = taskDy.getLong("paysubjectv.id");
        Long exratetableId = taskDy.getLong("paysubjectv.exratetable.id");
        String exratetype = taskDy.getString("paysubjectv.exratetype");
        Long currencyId = taskDy.getLong("paysubjectv.currency.id");
        Long calruleId = calrulevInfo.getLong("bo");
        Long calruleVid = calrulevInfo.getLong("id");
        Long personId;
        Long salaryFileVid;
        Long orgId;
        Long adminorgId;
        String fileNumber;
        boolean isSuccess;
        // Index loop over fileIds, which must already be reduced to eligible files.
        for (int i = 0; i < this.fileIds.size(); i++) {
            salaryFileId = this.fileIds.get(i);
            currFile = this.currFileMap.get(salaryFileId);
            // A file missing from currFileMap fails with no message.
            if (currFile == null) {
                this.failIds.add(salaryFileId);
                continue;
            }
            personId = currFile.getLong("person.id");
            // The file version is looked up by person id, since fileMap is keyed that way.
            DynamicObject fileDy = this.getLastDy(this.fileMap.get(personId));
            fileNumber = currFile.getString("number");
            if (fileDy == null) {
                this.failIds.add(salaryFileId);
                this.failList.add(String.format(
                    ResManager.loadKDString("档案编号为%s的人员档案在当前核算期间内不存在有效的版本,无法添加", "CalPersonAddService_6", "swc-hscs-business", new Object[] {}),
                    fileNumber));
                continue;
            }
            // The message for this case reports the version's pay status as stopped.
            if (SWCStringUtils.equals(fileDy.getString("paystatus"), "0")) {
                this.failIds.add(salaryFileId);
                this.failList.add(String.format(
                    ResManager.loadKDString("档案编号为%s的人员档案在当前核算期间内版本的发薪状态为停止发薪,无法添加", "CalPersonAddService_5", "swc-hscs-business", new Object[] {}),
                    fileNumber));
                continue;
            }
            // The record is created only after the file checks pass; a later fill failure just
            // drops it.
            newObj = helper.generateEmptyDynamicObject();
            salaryFileVid = fileDy.getLong("id");
            orgId = fileDy.getLong("org.id");
            adminorgId = fileDy.getLong("adminorg.id");
            // 填充个人信息
            isSuccess = this.fillPersonInfo(newObj, salaryFileId, personId, fileNumber);
            if (!isSuccess) {// 失败则直接跳过
                continue;
            }
            // 填充任职相关信息
            isSuccess = this.fillEmpPosInfo(newObj, salaryFileId, fileNumber);
            if (!isSuccess) {// 失败则直接跳过
                continue;
            }
            this.fillPersonal(newObj, personId);
            // Cleared per file; fillNewEntry then uses the task currency for any item without a
            // non-zero value.
            this.oriCurrencyMap.clear();
            this.fillSalaryStru(newObj, salaryFileId);
            this.fillRegularItem(newObj, salaryFileId);
            newObj.set("caltask", payrolltaskId);
            newObj.set("salaryfile", salaryFileId);
            newObj.set("salaryfilev", salaryFileVid);
            newObj.set("org", orgId);
            newObj.set("paysubject", paysubjectId);
            newObj.set("paysubjectv", paysubjectVid);
            newObj.set("payrollgroup", payrollgroupId);
            newObj.set("payrollgroupv", payrollgroupVid);
            newObj.set("calrule", calruleId);
            newObj.set("calrulev", calruleVid);
            newObj.set("calfrequency", calFrequencyId);
            newObj.set("calcount", calcount);
            newObj.set("calcurrency", currencyId);
            newObj.set("adminorg", adminorgId);
            newObj.set("belongperiod", belongperiod);
            newObj.set("belongstartdate", this.startDate);
            newObj.set("belongenddate", this.endDate);
            newObj.set("calperiod", calPeriodId);
            newObj.set("paydate", paydate);
            newObj.set("exratedate", exratedate);
            newObj.set("exratetable", exratetableId);
            newObj.set("exratetype", exratetype);
            newObj.set("calstate", CalStateEnum.UNCAL.getCode());
            newObj.set("paystate", PayStateEnum.UNCREATE.getCode());
            newObj.set("allotstatus", "A");
            // The salary status depends on the payroll group version's payslip flag.
            if (islssuepayslip) {
                newObj.set("salarystatus", "2");
            } else {
                newObj.set("salarystatus", "1");
            }
            newObj.set("isproration", "0");

            entryColl = newObj.getDynamicObjectCollection("hsas_caltableentry");
            // One entry per rule item, in rule order; a rule with no items gives records with no
            // entries.
            for (int j = 0, size = this.calRuleItemColl.size(); j < size; j++) {
                entryObj = helper.generateEmptyEntryDynamicObject("hsas_caltableentry");
                calruleObj = this.calRuleItemColl.get(j);
                this.fillNewEntry(userId, currencyId, this.oriCurrencyMap, entryObj, calruleObj);
                // 给员工递补分录
                entryColl.add(entryObj);
            }
            newObj.set("hsas_caltableentry", entryColl);
            objs.add(newObj);
            // 每100条分批保存
            if (objs.size() % 100 == 0) {
                log.info(this.tid + "开始保存数据:" + System.currentTimeMillis());
                helper.save(objs);
                log.info(this.tid + "开始保存数据:" + System.currentTimeMillis());
                objs = new DynamicObjectCollection();
            }
        }
        // Saves the final partial batch, if any.
        if (!SWCObjectUtils.isEmpty(objs)) {
            log.info(this.tid + "开始保存数据:" + System.currentTimeMillis());
            helper.save(objs);
            log.info(this.tid + "开始保存数据:" + System.currentTimeMillis());
        }
    }
    
    /**
     * Uses the last person version for the period; without one the file is recorded as failed and
     * false is returned so the caller drops the record.
     */
    private boolean fillPersonInfo(DynamicObject newObj, Long salaryFileId, Long personId, String fileNumber) {
        DynamicObject person = this.getLastDy(this.personMap.get(personId));
        Long credentialstype = 0L, personVid = 0L;
        String credentialsnumber = "";
        if (person != null) {
            credentialstype = person.getLong("credentialstype.id");
            credentialsnumber = person.getString("credentialsnumber");
            personVid = person.getLong("id");
        } else {
            this.failIds.add(salaryFileId);
            this.failList.add(String.format(
                ResManager.loadKDString("档案编号为%s的人员档案在当前核算期间内不存在有效的计薪人员版本,无法添加", "CalPersonAddService_1", "swc-hscs-business", new Object[] {}),
                fileNumber));
            return false;
        }
        newObj.set("person", personId);
        newObj.set("personv", personVid);
        newObj.set("credentialstype", credentialstype);
        newObj.set("credentialsnumber", credentialsnumber);
        return true;
    }
    
    /**
     * Never fails: a missing personal-info version leaves workplace empty and both ids 0.
     */
    private void fillPersonal(DynamicObject newObj, Long personId) {
        String workplace = "";
        Long personalinfoId = 0L, personalinfoVid = 0L;
        DynamicObject personalInfo = this.getLastDy(this.personalInfoMap.get(personId));
        if (personalInfo != null) {
            workplace = personalInfo.getString("workplace");
            personalinfoId = personalInfo.getLong("bo");
            personalinfoVid = personalInfo.getLong("id");
        }
        newObj.set("workplace", workplace);
        newObj.set("personalinfo", personalinfoId);
        newObj.set("personalinfov", personalinfoVid);
    }
    
    /**
     * Needs both an employment relation (by file id) and its entry version (by the relation's bo
     * id); missing either records a failure and returns false before anything is written to
     * newObj.
     */
    private boolean fillEmpPosInfo(DynamicObject newObj, Long salaryFileId, String fileNumber) {
        DynamicObject empPosOrgRel = this.getLastDy(this.empPosOrgRelMap.get(salaryFileId));
        Long jobId = 0L, laborrelstatusId = 0L, empPosOrgRelId = 0L, empPosOrgRelVid = 0L, departmentId = 0L, companyId = 0L, positionId = 0L,
            laborreltypeId = 0L, enterpriseId = 0L;
        DynamicObject company = null;
        if (empPosOrgRel != null) {
            empPosOrgRelId = empPosOrgRel.getLong("bo");
            empPosOrgRelVid = empPosOrgRel.getLong("id");
            departmentId = empPosOrgRel.getLong("adminorg.id");
            // A department without a company version leaves company 0 and is not a failure.
            company = this.getLastDy(this.companyMap.get(departmentId));
            if (company != null) {
                companyId = company.getLong("company.id");
            }
            enterpriseId = empPosOrgRel.getLong("enterprise.id");
            positionId = empPosOrgRel.getLong("position.id");
            laborreltypeId = empPosOrgRel.getLong("laborreltype.id");
        } else {
            this.failIds.add(salaryFileId);
            this.failList.add(String.format(
                ResManager.loadKDString("档案编号为%s的人员档案在当前核算期间内不存在有效的任职信息,无法添加", "CalPersonAddService_2", "swc-hscs-business", new Object[] {}),
                fileNumber));
            return false;
        }

        // Keyed by the relation's bo id, not its version id.
        DynamicObject empPosOrgRelEntry = this.getLastDy(this.empPosOrgRelEntryMap.get(empPosOrgRelId));
        Long empPosOrgRelEntryId = 0L, empPosOrgRelEntryVid = 0L, jobLevelId = 0L, jobGradeId = 0L;
        Date entrydate = null, regulardate = null, actualquitdate = null;
        if (empPosOrgRelEntry != null) {
            jobId = empPosOrgRelEntry.getLong("job.id");
            laborrelstatusId = empPosOrgRelEntry.getLong("laborrelstatus.id");
            empPosOrgRelEntryId = empPosOrgRelEntry.getLong("bo");
            empPosOrgRelEntryVid = empPosOrgRelEntry.getLong("id");
            entrydate = empPosOrgRelEntry.getDate("entrydate");
            regulardate = empPosOrgRelEntry.getDate("regulardate");
            actualquitdate = empPosOrgRelEntry.getDate("quitdate");
            jobLevelId = empPosOrgRelEntry.getLong("joblevel.id");
            jobGradeId = empPosOrgRelEntry.getLong("jobgrade.id");
        } else {
            this.failIds.add(salaryFileId);
            this.failList.add(String.format(
                ResManager.loadKDString("档案编号为%s的人员档案在当前核算期间内不存在有效的任职相关信息版本,无法添加", "CalPersonAddService_3", "swc-hscs-business",
                    new Object[] {}),
                fileNumber));
            return false;
        }
        newObj.set("empposorgrel", empPosOrgRelId);
        newObj.set("empposorgrelv", empPosOrgRelVid);
        newObj.set("empPosOrgRelEntry", empPosOrgRelEntryId);
        newObj.set("empPosOrgRelEntryv", empPosOrgRelEntryVid);
        newObj.set("department", departmentId);
        newObj.set("company", companyId);
        newObj.set("position", positionId);
        newObj.set("entrydate", entrydate);
        newObj.set("regulardate", regulardate);
        newObj.set("actualquitdate", actualquitdate);
        newObj.set("laborrelstatus", laborrelstatusId);
        newObj.set("laborreltype", laborreltypeId);
        newObj.set("enterprise", enterpriseId);
        newObj.set("job", jobId);
        newObj.set("joblevel", jobLevelId);
        newObj.set("jobgrade", jobGradeId);
        return true;
    }
    
    /**
     * Never fails: a missing structure version writes 0 for both ids.
     */
    private void fillSalaryStru(DynamicObject newObj, Long salaryFileId) {
        Long salarystruId = 0L, salarystruVid = 0L;
        DynamicObject salarystru = this.getLastDy(this.salarystruMap.get(salaryFileId));
        if (salarystru != null) {
            salarystruId = salarystru.getLong("bo");
            salarystruVid = salarystru.getLong("id");
        }
        newObj.set("salarystru", salarystruId);
        newObj.set("salarystruv", salarystruVid);
    }
    
    /**
     * Never fails: a missing regular-item version writes 0 for both ids.
     */
    private void fillRegularItem(DynamicObject newObj, Long salaryFileId) {
        Long regularItemId = 0L, regularItemVid = 0L;
        DynamicObject regularItem = this.getLastDy(this.regularitemMap.get(salaryFileId));
        if (regularItem != null) {
            regularItemId = regularItem.getLong("bo");
            regularItemVid = regularItem.getLong("id");
        }
        newObj.set("regularitem", regularItemId);
        newObj.set("regularitemv", regularItemVid);
    }
    
    /**
     * Fills one entry for a rule item with fixed datasource and isnull values and an original
     * currency.
     */
    private void fillNewEntry(String userId, Long currencyId, Map<Long, Long> oriCurrencyMap, DynamicObject entryObj, DynamicObject calruleObj) {
        Long salaryitemId = calruleObj.getLong("salaryitem.id");
        entryObj.set("salaryitem", salaryitemId);
        entryObj.set("datasource", "3");
        entryObj.set("isnull", "1");
        Long oriCurrencyId = oriCurrencyMap.get(salaryitemId);
        // A missing or zero mapping falls back to the task currency. Example: with no map entry
        // for the item and task currency 7, oricurrency is 7.
        if (oriCurrencyId == null || oriCurrencyId == 0) {
            oriCurrencyId = currencyId;
        }
        entryObj.set("oricurrency", oriCurrencyId);
    }
    
    public long getPayrolltaskId() {
        return this.payrolltaskId;
    }
    
    public void setPayrolltaskId(long payrolltaskId) {
        this.payrolltaskId = payrolltaskId;
    }
    
    /**
     * Returns a copy, so callers cannot change the working list.
     */
    public List<Long> getFileIds() {
        return new ArrayList<Long>(this.fileIds);
    }
    
    /**
     * Replaces the contents in place, keeping the same list object; null clears it.
     */
    public void setFileIds(List<Long> fileIds) {
        if (fileIds == null) {
            fileIds = new ArrayList<Long>();
        }
        this.fileIds.clear();
        this.fileIds.addAll(fileIds);
    }
    
    /**
     * Date accessors copy on the way in and out, so outside code cannot change the stored dates.
     */
    public Date getStartDate() {
        if (this.startDate != null) {
            return new Date(this.startDate.getTime());
        }
        return null;
    }
    
    public void setStartDate(Date startDate) {
        if (startDate != null) {
            this.startDate = new Date(startDate.getTime());
        } else {
            this.startDate = null;
        }
    }
    
    public Date getEndDate() {
        if (this.endDate != null) {
            return new Date(this.endDate.getTime());
        }
        return null;
    }
    
    public void setEndDate(Date endDate) {
        if (endDate != null) {
            this.endDate = new Date(endDate.getTime());
        } else {
            this.endDate = null;
        }
    }
    
    public DynamicObject getTaskDy() {
        return this.taskDy;
    }
    
    public void setTaskDy(DynamicObject taskDy) {
        this.taskDy = taskDy;
    }
    
    /**
     * Array clone is shallow: the rows themselves are shared.
     */
    public DynamicObject[] getSalaryFiles() {
        return salaryFiles.clone();
    }
    
    public void setSalaryFiles(DynamicObject[] salaryFiles) {
        this.salaryFiles = salaryFiles.clone();
    }
    
    /**
     * The map accessors return and store the live maps, so changes affect this instance.
     */
    public Map<Long, List<DynamicObject>> getPersonMap() {
        return this.personMap;
    }
    
    public void setPersonMap(Map<Long, List<DynamicObject>> personMap) {
        this.personMap = personMap;
    }
    
    public Map<Long, List<DynamicObject>> getPersonalInfoMap() {
        return this.personalInfoMap;
    }
    
    public void setPersonalInfoMap(Map<Long, List<DynamicObject>> personalInfoMap) {
        this.personalInfoMap = personalInfoMap;
    }
    
    public Map<Long, List<DynamicObject>> getEmpPosOrgRelMap() {
        return this.empPosOrgRelMap;
    }
    
    public void setEmpPosOrgRelMap(Map<Long, List<DynamicObject>> empPosOrgRelMap) {
        this.empPosOrgRelMap = empPosOrgRelMap;
    }
    
    public Map<Long, List<DynamicObject>> getEmpPosOrgRelEntryMap() {
        return this.empPosOrgRelEntryMap;
    }
    
    public void setEmpPosOrgRelEntryMap(Map<Long, List<DynamicObject>> empPosOrgRelEntryMap) {
        this.empPosOrgRelEntryMap = empPosOrgRelEntryMap;
    }
    
    public Map<Long, List<DynamicObject>> getCompanyMap() {
        return this.companyMap;
    }
    
    public void setCompanyMap(Map<Long, List<DynamicObject>> companyMap) {
        this.companyMap = companyMap;
    }
    
    public Map<Long, List<DynamicObject>> getPaysettingMap() {
        return this.paysettingMap;
    }
    
    public void setPaysettingMap(Map<Long, List<DynamicObject>> paysettingMap) {
        this.paysettingMap = paysettingMap;
    }
    
    public Map<Long, List<DynamicObject>> getSalarystruMap() {
        return this.salarystruMap;
    }
    
    public void setSalarystruMap(Map<Long, List<DynamicObject>> salarystruMap) {
        this.salarystruMap = salarystruMap;
    }
    
    public Map<Long, List<DynamicObject>> getRegularitemMap() {
        return this.regularitemMap;
    }
    
    public void setRegularitemMap(Map<Long, List<DynamicObject>> regularitemMap) {
        this.regularitemMap = regularitemMap;
    }
    
    public DynamicObjectCollection getCalRuleItemColl() {
        return calRuleItemColl;
    }
    
    public void setCalRuleItemColl(DynamicObjectCollection calRuleItemColl) {
        this.calRuleItemColl = calRuleItemColl;
    }
    
    /**
     * Returns the last element of the list, or null for a null or empty list; which version that
     * is depends on the order the lists were built in.
     */
    public DynamicObject getLastDy(List<DynamicObject> dys) {
        if (dys == null) {
            return null;
        }
        return (dys.size() > 0) ? dys.get(dys.size() - 1) : null;
    }
}
