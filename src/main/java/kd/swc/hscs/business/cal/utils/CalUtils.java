/*
 * Support routines for salary calculation. getCalRecordList seeds, for each calculation table, a
 * holder with a CalRecordVO and an empty result list, and getOperationObj fills an unsaved
 * calculation-operation entity. The put* methods record, per table ID, which field codes or
 * proration numerator and denominator IDs need values for which date ranges, creating nested maps
 * and lists on first use. Callers own the maps passed to the put* methods and may call them
 * repeatedly to accumulate entries; the remaining methods publish save and batch-calculation
 * messages.
 */
package kd.swc.hscs.business.cal.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.mq.BatchCalPublisher;
import kd.swc.hscs.business.mq.DataSavePublisher;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.ProrationRuleVO;

/**
 * 计算服务层工具类
 */
public class CalUtils {

	/**
	 *	获取计算处理对象 key：算薪表ID，value：算薪记录，计算结果
	 */
	public static Map<Long, Map<String, Object>> getCalRecordList(String calRecordId, String calBatchId, List<Long> calTableList,
			String failMsg, String failType, String calStatus) {
		// Null or empty input returns a new mutable empty map rather than null.
		if (null == calTableList || calTableList.size() == 0) {
			return new HashMap<>();
		}
		// 对已经选中的算薪表ID循环
		Map<Long, Map<String, Object>> result = new HashMap<>(calTableList.size());
		Map<String, Object> map = null;
		CalRecordVO calRecord = null;
		for (Long calTableId : calTableList) {
			map = new HashMap<>(2);
			// 算薪记录表体记录
			calRecord = new CalRecordVO();
			// calBatchId and calRecordId must be numeric strings, since Long.valueOf throws
			// NumberFormatException otherwise, null included. Every table gets the same batch,
			// record, status and failure values; only the table ID differs.
			calRecord.setBatchId(Long.valueOf(calBatchId));
			calRecord.setCalTableId(String.valueOf(calTableId));
			calRecord.setRecordId(Long.valueOf(calRecordId));
			// 报错信息
			calRecord.setFailMsg(failMsg);

			calRecord.setCalStatus(calStatus);
			// 错误类型
			calRecord.setFailType(failType);
			// Results are later appended to the "calResult" list. A duplicate table ID replaces
			// its earlier entry, so the map keeps one holder per ID.
			map.put("calRecord", calRecord);
			map.put("calResult", new ArrayList<>());
			result.put(calTableId, map);
		}
		return result;
	}

	/**
	 * 发送批量保存MQ消息
	 */
	public static void sendSaveMessage(String calBatchId, String calTaskId, String calRecordId, String resultCacheKey) {
		// 加入MQ
		Map<String, Object> mqMap = new HashMap<>(4);
		// The save message carries four entries: task, record, batch and the result cache key.
		mqMap.put("calTaskId", calTaskId);
		mqMap.put("calRecordId", calRecordId);
		mqMap.put("calBatchId", calBatchId);
		mqMap.put("result_cache_key", resultCacheKey);
		DataSavePublisher.publishSaveCalResultMsg(mqMap);
	}
	
	public static DynamicObject getOperationObj(String recordId,String batchId,Date startDate,Date endDate,String opType,String desc) {
		// Only builds the entity and does not save it. Both user fields come from the current
		// request, and the create and modify times come from two separate new Date() calls.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caloperation");
		
		DynamicObject obj = helper.generateEmptyDynamicObject();
		obj.set("record",recordId);
		obj.set("batch",batchId);
		obj.set("optype",opType);
		obj.set("starttime",startDate);
		obj.set("endtime",endDate);
		obj.set("createtime",new Date());
		obj.set("modifytime",new Date());
		obj.set("creator",RequestContext.get().getUserId());
		obj.set("modifier",RequestContext.get().getUserId());
		// Longer text keeps its first 254 characters, so a 300-character description is stored as
		// 254. Null or text up to 255 characters is stored unchanged.
		if(desc!=null&&desc.length()>255){
			desc = desc.substring(0, 254);
		}
		obj.set("description",desc);
		return obj;
	}
	
    /**
     * 发送批量计算MQ消息
     */
    public static void sendBatchCalMessage(Map<String, Object> params) {
        // 加入MQ
        BatchCalPublisher.publishBatchCalMsg(params);
    }
    
	/**
	 * 把分摊数据放入分摊区间的MAP
	 */
	public static void putProrationDataToMap(Map<String, String> itemRelationMap,
			Map<Long, Map<String, List<String>>> itemProrateParamMap, String dateRange, DynamicObject itemTemp) {
		// Without a relation map, or below when the item's unique code has no or an empty field
		// list, nothing is recorded.
		if (null == itemRelationMap) {
			return;
		}

		// 取出字段名 uniqueCode
		String uniqueCodeStrTemp = itemRelationMap.get(itemTemp.getString("salaryitem.uniquecode"));
		if (SWCStringUtils.isEmpty(uniqueCodeStrTemp)) {
			return;
		}

		// 取出分摊范围参数中 数据结构为key：字段名 uniqueCode,value:分摊参数区间
		Map<String, List<String>> uniqueCodeRangeMap = itemProrateParamMap.get(itemTemp.getLong("caltableid"));
		if (null == uniqueCodeRangeMap) {
			uniqueCodeRangeMap = new HashMap<>();
			itemProrateParamMap.put(itemTemp.getLong("caltableid"), uniqueCodeRangeMap);
		}
		// 一个薪资项目中可能用到n个基础字段，所以要对字段名进行拆分
		String[] uniqueCodeArray = uniqueCodeStrTemp.split(",");
		List<String> dateRangeTempList = null;
		for (String uniqueCode : uniqueCodeArray) {
			dateRangeTempList = uniqueCodeRangeMap.get(uniqueCode);
			if (null == dateRangeTempList) {
				dateRangeTempList = new ArrayList<>();
				uniqueCodeRangeMap.put(uniqueCode, dateRangeTempList);
			}
			// 放入分摊区间
			if(!dateRangeTempList.contains(dateRange)) {
				dateRangeTempList.add(dateRange);
			}
		}
	}

	/**
	 * 放入分摊定义的字段需要按区间计算的指标
	 */
	public static void putProrateConvertDataToMap(Map<Long, Map<String, List<String>>> calConvertSectionMap,
			String dateRange, ProrationRuleVO prorationRuleVO, Long calTableId) {

		Map<String, List<String>> tempCalConvertMap = calConvertSectionMap.get(calTableId);
		if (null == tempCalConvertMap) {
			tempCalConvertMap = new HashMap<>();
			calConvertSectionMap.put(calTableId, tempCalConvertMap);
		}

		// Both denominator and numerator IDs, as strings, get the range at most once. If the two
		// IDs are equal they share one list, and the range appears in it once.
		List<String> dateRangeList = tempCalConvertMap.get(String.valueOf(prorationRuleVO.getDenominatorId()));
		if (null == dateRangeList) {
			dateRangeList = new ArrayList<>();
			tempCalConvertMap.put(String.valueOf(prorationRuleVO.getDenominatorId()), dateRangeList);
		}

		if(!dateRangeList.contains(dateRange)) {
			dateRangeList.add(dateRange);
		}

		dateRangeList = tempCalConvertMap.get(String.valueOf(prorationRuleVO.getNumeratorId()));
		if (null == dateRangeList) {
			dateRangeList = new ArrayList<>();
			tempCalConvertMap.put(String.valueOf(prorationRuleVO.getNumeratorId()), dateRangeList);
		}

		if(!dateRangeList.contains(dateRange)) {
			dateRangeList.add(dateRange);
		}
	}

	/**
	 * 把数据放入对应的区间块map
	 * 
	 * @param itemSectionMap
	 *            key算薪表ID value 薪资项目与区间值集合
	 */
	public static void putDataToSectionMap(Map<Long, Map<String, List<String>>> itemSectionMap, String dateRange,
			String salaryItemUniqueCode, DynamicObject itemTemp) {

		Map<String, List<String>> tempSectionMap = itemSectionMap.get(itemTemp.getLong("caltableid"));
		if (null == tempSectionMap) {
			tempSectionMap = new HashMap<>();
			itemSectionMap.put(itemTemp.getLong("caltableid"), tempSectionMap);
		}

		// Unlike the other put methods, this one does not skip duplicates, so a range passed twice
		// for the same item appears twice.
		List<String> dateRangeList = tempSectionMap.get(salaryItemUniqueCode);
		if (dateRangeList == null) {
			dateRangeList = new ArrayList<>();
			tempSectionMap.put(salaryItemUniqueCode, dateRangeList);
		}

		dateRangeList.add(dateRange);
	}
	
	/**
	 * 复制计算结果数据
	 */
	public static CalResultVO cloneCalResultProp(CalResultVO calResult){
		// Only display type and salary item ID are copied, and the proration value starts at zero.
		// Every other field keeps its CalResultVO default.
		CalResultVO calResultVO = new CalResultVO();
    	calResultVO.setDataShowType(calResult.getDataShowType());
    	calResultVO.setSalaryItemId(calResult.getSalaryItemId());//项目id
    	calResultVO.setProration(BigDecimal.ZERO);//区间值
    	return calResultVO;
	}
	
	/**
	 * 创建Publish实例
	 */
	public static MessagePublisher createAndGetPublisher(String region,String queueName){
		// Every call asks the MQ factory for a simple publisher bound to the given region and
		// queue.
		return MQFactory.get().createSimplePublisher(region, queueName);
	}
}
