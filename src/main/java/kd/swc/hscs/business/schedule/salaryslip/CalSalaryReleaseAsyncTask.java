/*
 * Scheduled task that dispatches the salary calculation of one record batch by batch. It reads
 * batch ids, task ids and a view flag from the record's app cache. It then loads enabled data
 * precisions, payroll task details, rule-version payout items and salary item show types into
 * three instance maps, and caches an encryption key when the view DTO asks for one. Each batch
 * gets a parameter map referring to those shared maps. The map is either sent as a batch
 * calculation message or wrapped as a serverless job on a static thread pool, chosen by an app
 * parameter.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.io.Serializable;
import java.text.MessageFormat;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.encrypt.MultiEncryptHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.dto.salary.CalTaskSalaryItemInfo;
import kd.swc.hscs.business.cal.utils.CalSalarySlipUtils;
import kd.swc.hscs.business.thread.CalSalaryReleaseServerlessJobThreadTask;

/**
 * 算薪释放定时任务
 */
public class CalSalaryReleaseAsyncTask extends AbstractTask {

	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(CalSalaryReleaseAsyncTask.class);
	// serverless的job名称
	private static final String JOBNAME = "CalSalaryReleaseJob";
	// 是否使用serverless的开关key
	private static final String USESERVERLESS_KEY = "useserverless";

	// 缓存数据精度数据，唯一
	private Map<Long, Integer> dataprecisionMap;
	// 定项记录变量, 唯一
	private Map<Long, CalTaskInfo> calTaskInfoMap;
	// 薪酬项目信息
	private Map<Long, CalTaskSalaryItemInfo> salaryitemMap;

	/**
	 * Static, so one pool is shared by every instance of this task; jobs handed to it run on its
	 * threads and execute does not wait for them to finish.
	 */
	private static final ExecutorService serverlessExecutorService = ThreadPools.newCachedExecutorService(
			"serverlessCalSalary", 2, 20);

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		// String.valueOf turns a missing recordId into the text "null", so the cache name then
		// ends in null instead of failing here.
		String recordId = String.valueOf(params.get("recordId"));
		log.info(String.format("CalSalaryReleaseAsyncTask  start, recordId = %s", recordId));

		// All inputs come from this record's cache; both id lists must be present, since the task
		// list is sized and queried and the batch list iterated below without null checks.
		ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
		List<String> calBatchIdList = (List<String>) appCache.get("calBatchIdList", List.class);
		List<String> calTaskIdList = (List<String>) appCache.get("calTaskIdList", List.class);
		Boolean isUseOldView = appCache.get("calIsUseOldView", Boolean.class);

		Boolean isUseServerLess = null;
		try {
			// Queries the precision table only while the field is still null, so a reused instance
			// keeps its first load.
			instanceDataPrecisionMap();
			// 定项数据
			DynamicObject[] objects = getTaskDataByTaskId(calTaskIdList);
			// This map is keyed by rule version id with the task id as the value; its keys select
			// the rule versions to read.
			Map<Long, Long> calRulevIdMap = new HashMap<>(calTaskIdList.size());
			// Must run before findSalaryItem, which attaches payout item sets to the CalTaskInfo
			// objects this call creates and relies on calRulevIdMap being filled.
			getCalTaskInfo(objects, calRulevIdMap);
			findSalaryItem(calRulevIdMap);


			CalSalarySlipViewDTO dto = appCache.get("calSalarySlipView",
					CalSalarySlipViewDTO.class);
			// Comparing on the literal keeps a null encrypt level from throwing and simply skips
			// the key; with level "1" the key is stored in the same cache under cal_key_ plus the
			// record id, e.g. cal_key_42.
			if ("1".equals(dto.getEncryptLevel())) {
				// 获取加密密钥
				String key = MultiEncryptHelper.getSecretKeyData(dto.getEncryptType());
				// 放入缓存中
				appCache.put(String.format("cal_key_%s", recordId), key);
			}

			// 处理是否启用 serverless 算薪功能标识
			AppParam appParam = CalSalarySlipUtils.getAppParam();
			isUseServerLess = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam,
					USESERVERLESS_KEY);
			log.info("isUseServerLess =" + isUseServerLess);

			// A null parameter value counts as false, so an unset switch falls back to sending
			// messages.
			if (isUseServerLess != null && isUseServerLess) {
				useServerless(recordId, calBatchIdList, isUseOldView);
			}
			else {
				// 不使用serverless
				Map<String, Object> calParams = null;
				for (String batchId : calBatchIdList) {
					// One message per batch, sent in list order; each message carries the same
					// shared maps, so only calBatchId differs between them.
					calParams = getCalParamsMap(recordId, batchId, isUseOldView);
					// 发送消息释放该批次
					CalSalarySlipUtils.sendBatchCalMessage(calParams);
				}
			}

			// Reached once every batch has been sent or handed to the pool; serverless jobs may
			// still be running at this point.
			log.info(String.format("SalaryCalculateAsyncTask end,recordId = %s", recordId));
		}
		catch (Exception e) {
			// Any failure is logged and rethrown, so the scheduler sees the task fail. Batches
			// dispatched before the failure stay dispatched.
			log.error(String.format("CalSalaryReleaseAsyncTask error, recordId = %s", recordId), e);
			// Only the message text is carried into the new exception; the full stack trace is in
			// the log line above.
			throw new KDBizException(e.getMessage());
		}

	}

	/**
	 * 使用serverless扩容进行计算
	 * 
	 * @param recordId
	 * @param calBatchIdList
	 * @param isUseOldView
	 */
	private void useServerless(String recordId, List<String> calBatchIdList, Boolean isUseOldView) {
		// Builds one JobRequest per batch under the job name CalSalaryReleaseJob and submits a
		// thread task for it. RequestContext.get() is read here on the calling thread and passed
		// to each task. The returned Future is dropped, so errors inside a job never reach the
		// catch block in execute.
		JobRequest jobTask = null;
		Map<String, Object> params = null;
		CalSalaryReleaseServerlessJobThreadTask task = null;
		for (String calBatchId : calBatchIdList) {
			params = getCalParamsMap(recordId, calBatchId, isUseOldView);
			// 创建serverless任务
			jobTask = new JobRequest(JOBNAME, (Serializable) params);
			task = new CalSalaryReleaseServerlessJobThreadTask(jobTask, RequestContext.get());
			serverlessExecutorService.submit(task);
		}
	}

	/**
	 * 获取批次参数，执行任务
	 * 
	 * @param recordId
	 * @param calBatchId
	 * @param isUseOldView
	 * @return
	 */
	private Map<String, Object> getCalParamsMap(String recordId, String calBatchId, Boolean isUseOldView) {
		// Entries hold references to the instance maps, not copies, so every batch map of one run
		// shares the same precision, salary item and task maps.
		Map<String, Object> params = new HashMap<>(5);
		params.put("calRecordId", recordId);
		params.put("calBatchId", calBatchId);
		params.put("calIsUseOldView", isUseOldView);
		params.put("data_precision", dataprecisionMap);
		params.put("salaryitem_relation", salaryitemMap);
		params.put("caltask_relation", calTaskInfoMap);
		return params;
	}

	/**
	 * 提交任务
	 * 
	 * @param batchId
	 * @param jobTask
	 * @param failSubmitList
	 */
	private void submit(String batchId, JobRequest jobTask, List<String> failSubmitList) {
		int timeout = 3600;
		String msg = null;
		log.info(String.format("submit serverless job begin,jobId=%s", jobTask.getJobid()));
		try {
			ServerlessFactory.createSubmitter().submit(jobTask, timeout);
		}
		catch (Exception e) {
			log.error(e);
			failSubmitList.add(batchId);
			msg = ResManager.loadKDString("批次为[{0}]提交扩容失败，扩容任务id为{1}，错误信息为：{2}", "SalaryCalculateAsyncTask_0",
					"swc-hscs-business", new Object[0]);
			log.error(MessageFormat.format(msg, batchId, jobTask.getJobid(), e.getMessage()));
			return;
		}
		msg = ResManager.loadKDString("批次为[{0}]提交扩容成功，扩容任务id为{1}", "SalaryCalculateAsyncTask_1", "swc-hscs-business",
				new Object[0]);
		log.info(MessageFormat.format(msg, batchId, jobTask.getJobid()));
	}

	/**
	 * 缓存数据精度数据
	 */
	private void instanceDataPrecisionMap() {
		// Only records with enable equal to '1' are read, and each id maps to its scale, e.g. a
		// record with id 7 and scale 2 gives 7 → 2.
		if (dataprecisionMap == null) {
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
			QFilter filter = new QFilter("enable", "=", '1');
			DynamicObject[] objects = helper.query("id,scale", new QFilter[] { filter });
			dataprecisionMap = new HashMap<>(objects.length);
			for (DynamicObject dynamicObject : objects) {
				dataprecisionMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
			}
		}
	}

	/**
	 * 获取定项数据
	 * 
	 * @param calTaskIdList
	 * @return
	 */
	private DynamicObject[] getTaskDataByTaskId(List<String> calTaskIdList) {
		// Reads the payroll tasks whose ids are in the cached list; rule version, pay subject, its
		// rounding and its currency precision come back in the same query as dotted nested fields.
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter taskFilter = new QFilter("id", "in", calTaskIdList);
		DynamicObject[] taskObjects = taskHelper.query(
				"id,payrolldate,calcount,STARTDATE,ENDDATE,"
						+ "calrulev.id,paysubject.id,paysubjectv.id,paysubject.dataround.id,paysubject.currency.id,"
						+ "paysubject.currency.amtprecision",
				new QFilter[] { taskFilter });
		return taskObjects;
	}

	/**
	 * 获取定项相关信息
	 * 
	 * @param taskObjects
	 * @param calRulevIdMap
	 */
	private void getCalTaskInfo(DynamicObject[] taskObjects, Map<Long, Long> calRulevIdMap) {
		// The map is replaced on each call, so it holds only the tasks of the current run.
		calTaskInfoMap = new HashMap<>(taskObjects.length);
		for (DynamicObject taskObject : taskObjects) {
			Long id = taskObject.getLong("id");
			Long calCurrencyId = taskObject.getLong("paysubject.currency.id");
			int calCurrencyScale = taskObject.getInt("paysubject.currency.amtprecision");
			Long dataRoundId = taskObject.getLong("paysubject.dataround.id");
			Long calRulevId = taskObject.getLong("calrulev.id");
			Date payrolldate = taskObject.getDate("payrolldate");
			Long calcount = taskObject.getLong("calcount");
			Date startdate = taskObject.getDate("STARTDATE");
			Date enddate = taskObject.getDate("ENDDATE");
			Long paysubjectId = taskObject.getLong("paysubject.id");
			Long paysubjectvId = taskObject.getLong("paysubjectv.id");

			CalTaskInfo taskInfo = new CalTaskInfo();
			taskInfo.setTaskId(id);
			taskInfo.setCalCurrencyId(calCurrencyId);
			taskInfo.setCalCurrencyScale(calCurrencyScale);
			taskInfo.setCalrulevId(calCurrencyId);
			taskInfo.setDataroundId(dataRoundId);
			taskInfo.setCalrulevId(calRulevId);
			taskInfo.setPayrollDate(payrolldate);
			taskInfo.setCalCount(calcount);
			taskInfo.setStartDate(startdate);
			taskInfo.setEndDate(enddate);
			taskInfo.setPaySubjectId(paysubjectId);
			taskInfo.setPaySubjectVId(paysubjectvId);

			calTaskInfoMap.put(id, taskInfo);

			// Several tasks can share one rule version; the map then keeps the last task id for
			// it, e.g. tasks 10 and 11 on version 5 give {5→11}. Only the keys are read later, so
			// both tasks still receive their items.
			calRulevIdMap.put(calRulevId, id);
		}
	}

	/**
	 * 查找薪酬项目
	 * 
	 * @param calRulevIdMap
	 */
	private void findSalaryItem(Map<Long, Long> calRulevIdMap) {
		// Reads each selected rule version with its item entries. Every salary item goes into a
		// run-wide id set, while items whose ispayoutitem is "1" also go into a set for that
		// version.
		SWCDataServiceHelper taskRuleHelper = new SWCDataServiceHelper("hsas_calrulehis");
		QFilter taskRuleFilter = new QFilter("id", "in", calRulevIdMap.keySet());
		DynamicObject[] calRuleDatas = taskRuleHelper.query("id,calruleitementry.salaryitem,calruleitementry.ispayoutitem",
				new QFilter[] { taskRuleFilter });
		// 薪酬项目id集合
		Set<Long> salaryItemIdSet = new HashSet<>(16);
		for (DynamicObject calRuleData : calRuleDatas) {
			Long id = calRuleData.getLong("id");
			DynamicObjectCollection itemCollection = calRuleData.getDynamicObjectCollection("calruleitementry");
			// A fresh set per rule version, so payout items of one version never leak into tasks
			// of another.
			Set<Long> payItemIdSet = new HashSet<>(16);
			for (DynamicObject itemData : itemCollection) {
				long salaryItemId = itemData.getLong("salaryitem.id");
				salaryItemIdSet.add(salaryItemId);
				if (itemData.getString("ispayoutitem").equals("1")) {// 发放方案为薪酬发放的记录薪酬项目ID
					payItemIdSet.add(salaryItemId);
				}
			}
			// Every task on this rule version receives the set.
			for (CalTaskInfo taskInfo : calTaskInfoMap.values()) {
				// The same Set instance is given to every matching task, so tasks on one rule
				// version share it rather than holding separate copies.
				if (id.equals(taskInfo.getCalrulevId())) {
					taskInfo.setPayItemIdSet(payItemIdSet);
				}
			}
		}
		// A second query resolves all collected item ids at once; only the id and show type are
		// kept, in a salaryitemMap that is rebuilt on each call.
		SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
		QFilter filter = new QFilter("id", "in", salaryItemIdSet);
		DynamicObject[] dynamicObjects = salaryItemHelper.query("id,datatype.storagetype,datatype.showtype",
				new QFilter[] { filter });
		salaryitemMap = new HashMap<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			CalTaskSalaryItemInfo salaryItemInfo = new CalTaskSalaryItemInfo();
			Long id = dynamicObject.getLong("id");
			String showType = dynamicObject.getString("datatype.showtype");
			salaryItemInfo.setId(id);
			salaryItemInfo.setShowtype(showType);
			salaryitemMap.put(id, salaryItemInfo);
		}
	}

}
