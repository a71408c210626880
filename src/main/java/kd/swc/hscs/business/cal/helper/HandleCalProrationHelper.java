/*
 * Builds, for one calculation task, the date-range caches that later proration calculation reads.
 * dealProration is the entry point. When proration is off, it maps each requested calculation
 * table to the whole task period. Otherwise it loads child period rows from hsas_caltable, groups
 * them under their main id, replaces each such main id by its children, then reads item proration
 * details from hsas_itemproratedetail for the resulting ids. Ranges are strings of the form
 * start@end in yyyy-MM-dd, and all results live in instance maps that the getters expose after
 * dealProration has run.
 */
package kd.swc.hscs.business.cal.helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.formula.utils.FormulaUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.ProrationRuleVO;

import org.apache.commons.collections.CollectionUtils;

/**
 * 处理薪酬核算期间内的折算核算
 */
public class HandleCalProrationHelper {

	private static final Log logger = LogFactory.getLog(HandleCalProrationHelper.class);

	/**
	 * Supplies the batch and task ids, the proration flag and a parameter map read by key:
	 * startdate, enddate, itemConvertFormulaKey, itemRelationKey, prorationItemRelationKey and
	 * prorateItemRelationKey.
	 */
	private CalParamVO calParamVO;

	// 核算任务id列表
	private List<Long> calTableIdList;

	//处理过折算的主核算ID列表和子核算ID列表
	private List<Long> calTableWithOutMainIdList;

	// 薪资项目编码列表
	private List<String> salaryItemUniqueCodeList;

	//折算主核算ID和子核算ID关系映射
	private Map<Long, List<Long>> calTableIdRelationMap;

	//核算任务所属期间集合
	private Map<Long, String> periodProrateRangeQueryMap;

	// 基础核算数据按薪资项目的折算区间动态查询条件缓存（BC：BaseCalculate）
	private Map<Long, Map<String, List<String>>> bcItemProrateRangeQueryMap;
	// 业务数据按薪资项目的折算区间动态查询条件缓存（BS：BusinessData）
	private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;
	// 薪资项目缓存（SD：SalaryData）
	private Map<Long, Map<String, List<String>>> sdItemProrateRangeQueryMap;

	//薪资项目折算计算期间汇总值集合
	private Map<Long, Map<String, List<String>>> itemSectionMap;
	//各核算值折算计算期间集合
	private Map<Long, Map<String, List<String>>> calConvertSectionMap;
	//各核算值进行折算的规则
	private Map<Long, Map<String, Map<String, ProrationRuleVO>>> itemConvertMap;

	//薪资项目明细数据
	private Map<String, Long> itemDetailMap;

	// 各核算值参与折算的区间的开始时间集合
	private Map<Long, Set<String>> startSectionSetMap;

	// 各核算值参与折算的区间的结束时间集合
	private Map<Long, Set<String>> endSectionSetMap;

	/**
	 * The three arguments are stored as given, not copied; every cache starts empty, so the
	 * getters return empty maps until dealProration is called.
	 */
	public HandleCalProrationHelper(CalParamVO calParamVO,
								   List<Long> calTableIdList,
								   List<String> salaryItemUniqueCodeList) {
		this.calParamVO = calParamVO;
		this.calTableIdList = calTableIdList;
		this.salaryItemUniqueCodeList = salaryItemUniqueCodeList;
		this.periodProrateRangeQueryMap = new HashMap<>(16);
		this.calConvertSectionMap = new HashMap<>(16);
		this.itemConvertMap = new HashMap<>(16);
		this.calTableIdRelationMap = new HashMap<>(16);
		this.calTableWithOutMainIdList = new ArrayList<>(10);
		this.itemSectionMap = new HashMap<>(16);
		this.itemDetailMap = new HashMap<>(16);
		this.bcItemProrateRangeQueryMap = new HashMap<>(16);
		this.bsItemProrateRangeQueryMap = new HashMap<>(16);
		this.sdItemProrateRangeQueryMap = new HashMap<>(16);
		this.startSectionSetMap = new HashMap<>(16);
		this.endSectionSetMap = new HashMap<>(16);
	}

	/**
	 * Holds the requested ids, with each main id that has child period rows replaced by those
	 * child ids; when proration is off, this field is the very list passed to the constructor.
	 */
	public List<Long> getCalTableWithOutMainIdList() {
		return calTableWithOutMainIdList;
	}

	/**
	 * Maps a main calculation-table id to its child ids in the order of the index field; it stays
	 * empty when proration is off or no child rows match.
	 */
	public Map<Long, List<Long>> getCalTableIdRelationMap() {
		return calTableIdRelationMap;
	}

	/**
	 * Maps a calculation-table id to the range its data is queried over: the task period for ids
	 * that are not split, and each child's own belong dates for child ids.
	 */
	public Map<Long, String> getPeriodProrateRangeQueryMap(){
		return periodProrateRangeQueryMap;
	}

	/**
	 * The BC, BS and SD caches are filled per detail row by CalUtils.putProrationDataToMap, using
	 * the matching entries of itemRelationKey and prorateItemRelationKey.
	 */
	public Map<Long, Map<String, List<String>>> getBcItemProrateRangeQueryMap() {
		return bcItemProrateRangeQueryMap;
	}

	public Map<Long, Map<String, List<String>>> getBsItemProrateRangeQueryMap() {
		return bsItemProrateRangeQueryMap;
	}

	public Map<Long, Map<String, List<String>>> getSdItemProrateRangeQueryMap() {
		return sdItemProrateRangeQueryMap;
	}

	/**
	 * Maps calTableId to item unique code to a list of ranges; it is first seeded with every child
	 * period for every item, then replaced item by item with ranges from the detail rows.
	 */
	public Map<Long, Map<String, List<String>>> getItemSectionMap() {
		return itemSectionMap;
	}

	public Map<Long, Map<String, List<String>>> getCalConvertSectionMap() {
		return calConvertSectionMap;
	}

	/**
	 * Maps calTableId to item unique code to range to the proration rule parsed from
	 * itemConvertFormulaKey.
	 */
	public Map<Long, Map<String, Map<String, ProrationRuleVO>>> getItemConvertMap() {
		return itemConvertMap;
	}

	/**
	 * The key is caltableid_salaryitemid_range and the value is the detail row id; table 101 with
	 * item 5 gives 101_5_ followed by the range.
	 */
	public Map<String, Long> getItemDetailMap() {
		return itemDetailMap;
	}

	/**
	 * For every id of a main/child group, holds the ranges that share the earliest start date
	 * found in that group's rules; the end map holds those sharing the latest end date.
	 */
	public Map<Long, Set<String>> getStartSectionSetMap() {
		return startSectionSetMap;
	}

	public Map<Long, Set<String>> getEndSectionSetMap() {
		return endSectionSetMap;
	}

	/**
	 * 处理核算任务的折算数据
	 */
	public void dealProration() {

		logger.info(String.format("dealProration begin,calBatchId = %s", calParamVO.getCalBatchId()));

		Map<String, Object> calParamsMap = calParamVO.getCalParamMap();

		// Both values are cast to String; a missing key puts the text null into dateRange through
		// string concatenation.
		String startDate = (String) calParamsMap.get("startdate");
		String endDate = (String) calParamsMap.get("enddate");

		String dateRange = startDate + "@" + endDate;

		// 如果核算任务不用处理折算，直接返回原核算任务信息
		if (!calParamVO.isHandleProration()) {

			// The caller's list is aliased rather than copied, so the getter returns the list
			// passed to the constructor.
			calTableWithOutMainIdList = calTableIdList;

			addNoProrationCalTableToMap(dateRange);

			logger.info(String.format("isHanderProration = %s,calBatchId=%s，calTaskId=%s",
					calParamVO.isHandleProration(), calParamVO.getCalBatchId(), calParamVO.getCalTaskId()));

			return;

		}

		// The order matters: this step fills calTableIdRelationMap, the next step needs it to
		// decide which ids to replace, and dealItemProrationData queries details for the ids that
		// step produces.
		dealPeriodProrationData();

		replaceCalMainIdAndPutDataToMap(dateRange);

		dealItemProrationData();

		//汇总各核算值参与折算的期间需要的期间值集合
		collectionStartAndEndSection();

		logger.info(String.format("dealProration end,calBatchId = %s", calParamVO.getCalBatchId()));
	}

	/**
	 * 将无需折算的主核算ID添加到集合中，需折算的主核算ID替换为其子核算ID添加到集合中
	 */
	private void replaceCalMainIdAndPutDataToMap(String dateRange) {

		// A main id without child rows keeps the task range and stays in the list; a main id with
		// children gets no range entry of its own, only its children, whose ranges were already
		// set.
		List<Long> tempCalIdList = null;

		for (Long tempId : calTableIdList) {

			tempCalIdList = calTableIdRelationMap.get(tempId);

			if (tempCalIdList == null) {

				periodProrateRangeQueryMap.put(tempId, dateRange);

				calTableWithOutMainIdList.add(tempId);

				continue;

			}

			calTableWithOutMainIdList.addAll(tempCalIdList);
		}

	}

	/**
	 * 不需要处理折算，直接添加到缓存中
	 */
	private void addNoProrationCalTableToMap(String dateRange) {

		for (Long tempId : calTableIdList) {

			periodProrateRangeQueryMap.put(tempId, dateRange);

		}

	}

	/**
	 * 处理核算期间折算数据
	 */
	private void dealPeriodProrationData() {

		logger.info(String.format("dealPeriodProrationData begin,calBatchId=%s", calParamVO.getCalBatchId()));

		SWCDataServiceHelper calTableHelper =
				new SWCDataServiceHelper("hsas_caltable");

		// Child rows are the rows of this task whose calmainid is one of the requested ids,
		// ordered by index so each child list follows that order.
		DynamicObject[] calTableData =
				calTableHelper.query("id,calmainid,belongstartdate,belongenddate",
						new QFilter[]{
								new QFilter("caltask", "=", calParamVO.getCalTaskId()),
								new QFilter("calmainid", "in", calTableIdList)
						}, "index asc");

		// 如果没有子核算任务，直接返回
		if (null == calTableData || calTableData.length == 0) {

			logger.info(String.format("It is no period proration,calBatchId=%s", calParamVO.getCalBatchId()));

			return;

		}

		// Each value is expected to be a field map that FormulaUtils.map2Bean can turn into a
		// ProrationRuleVO.
		Map<String, LinkedHashMap<String, Object>> itemConvertFormulaMap =
				(Map) calParamVO.getCalParamMap().get("itemConvertFormulaKey");

		List<Long> tempCalIdList = null;

		Long calMainId = null;

		String dateRange = null;

		for (DynamicObject calTable : calTableData) {

			calMainId = calTable.getLong("calmainid");

			tempCalIdList = calTableIdRelationMap.get(calMainId);

			if (null == tempCalIdList) {
				tempCalIdList = new ArrayList<>();
				calTableIdRelationMap.put(calMainId, tempCalIdList);
			}

			tempCalIdList.add(calTable.getLong("id"));

			// The range is built from the child's belong dates, so each child id gets its own
			// start@end range in periodProrateRangeQueryMap.
			dateRange = SWCDateTimeUtils.format(calTable.getDate("belongstartdate"), "yyyy-MM-dd")
					+ "@" + SWCDateTimeUtils.format(calTable.getDate("belongenddate"), "yyyy-MM-dd");

			periodProrateRangeQueryMap.put(calTable.getLong("id"), dateRange);
			// 查询所有核算值进行折算时的期间值
			addDataToItemSectionMap(calTable.getLong("id"), dateRange);

			if (null == itemConvertFormulaMap || itemConvertFormulaMap.size() < 0) {
				continue;
			}

			// Every configured item's rule is attached to this child period, whether or not that
			// item has detail rows.
			putConvertDataToMap(itemConvertFormulaMap, dateRange, calTable.getLong("id"));
		}

		logger.info(String.format("dealPeriodProrationData end,calBatchId=%s", calParamVO.getCalBatchId()));

	}

	/**
	 * 将所有薪资核算参数参与折算的期间添加到itemSectionMap中
	 */
	private void addDataToItemSectionMap(Long calTableId, String dateRange) {

		// With a null item list, no period seeds are added, and itemSectionMap can only be filled
		// from detail rows.
		if (salaryItemUniqueCodeList == null) {
			return;
		}

		Map<String, List<String>> tempSectionMap = itemSectionMap.get(calTableId);
		if (null == tempSectionMap) {

			tempSectionMap = new HashMap<>(16);
			itemSectionMap.put(calTableId, tempSectionMap);

		}

		List<String> tempDateRangeList = null;
		for (String uniqueCode : salaryItemUniqueCodeList) {
			tempDateRangeList = tempSectionMap.get(uniqueCode);
			if (null == tempDateRangeList) {
				tempDateRangeList = new ArrayList<>(10);
				tempSectionMap.put(uniqueCode, tempDateRangeList);
			}

			// Items A and B with child 201 of range R give 201 -> {A:[R], B:[R]}; a later child of
			// the same main adds its own key.
			tempDateRangeList.add(dateRange);

		}

	}

	/**
	 * 将薪资核算参数的折算信息缓存起来
	 */
	private void putConvertDataToMap(Map<String, LinkedHashMap<String, Object>> itemConvertFormulaMap,
									  String dateRange, Long calTableId) {
		// Lazily creates the per-table map so that repeated children of the same id share one
		// entry.
		Map<String, Map<String, ProrationRuleVO>> tempItemConvertMap = itemConvertMap.get(calTableId);

		if (null == tempItemConvertMap) {

			tempItemConvertMap = new HashMap<>();

			itemConvertMap.put(calTableId, tempItemConvertMap);

		}

		Map<String, ProrationRuleVO> tempMap;
		ProrationRuleVO prorationRule;

		for (Map.Entry<String, LinkedHashMap<String, Object>> entry : itemConvertFormulaMap.entrySet()) {

			// Each rule is parsed once per entry per child, and the same object goes into both
			// itemConvertMap and calConvertSectionMap.
			prorationRule = FormulaUtils.map2Bean(entry.getValue(), ProrationRuleVO.class);

			tempMap = tempItemConvertMap.get(entry.getKey());

			if (null == tempMap) {
				tempMap = new HashMap<>(16);
				tempItemConvertMap.put(entry.getKey(), tempMap);
			}

			tempMap.put(dateRange, prorationRule);

			CalUtils.putProrateConvertDataToMap(calConvertSectionMap, dateRange, prorationRule, calTableId);

		}

	}

	/**
	 * 处理薪资项目折算数据
	 */
	private void dealItemProrationData() {

		logger.info(String.format("dealItemProrationData begin,recordId=%s", calParamVO.getCalBatchId()));

		// Reads the list built by replaceCalMainIdAndPutDataToMap, so details are fetched for
		// children and for main ids that were not split, never for replaced main ids.
		DynamicObjectCollection itemProrateData = getItemProrateDetailsData(calTableWithOutMainIdList);

		if (null == itemProrateData || itemProrateData.size() == 0) {

			logger.info(String.format("It is no item proration ,recordId=%s", calParamVO.getCalBatchId()));

			return;

		}

		Map<String, Object> calParamsMap = calParamVO.getCalParamMap();

		// These parameter maps must be present: the loop calls get on itemRelationMap and size on
		// prorationItemRelationMap for every row.
		Map<String, Map<String, String>> itemRelationMap =
				(Map) calParamsMap.get("itemRelationKey");
		Map<String, List<String>> prorationItemRelationMap =
				(Map) calParamsMap.get("prorationItemRelationKey");
		Map<String, Map<String, String>> prorateItemRelationMap =
				(Map) calParamsMap.get("prorateItemRelationKey");
		Map<String, LinkedHashMap<String, Object>> itemConvertFormulaMap =
				(Map) calParamsMap.get("itemConvertFormulaKey");

		// Ranges from the detail rows are gathered apart and merged at the end, so they replace
		// the period seeds instead of adding to them.
		Map<Long, Map<String, List<String>>> tempItemSectionMap = new HashMap<>(16);

		String dateRange = null;
		String salaryItemUniqueCode = null;
		for (DynamicObject itemTemp : itemProrateData) {
			salaryItemUniqueCode = itemTemp.getString("salaryitem.uniquecode");

			dateRange = SWCDateTimeUtils.format(itemTemp.getDate("startdate"), "yyyy-MM-dd")
					+ "@" + SWCDateTimeUtils.format(itemTemp.getDate("enddate"), "yyyy-MM-dd");

			CalUtils.putProrationDataToMap(itemRelationMap.get("BC"), bcItemProrateRangeQueryMap,
					dateRange, itemTemp);

			CalUtils.putProrationDataToMap(itemRelationMap.get("BS"), bsItemProrateRangeQueryMap,
					dateRange, itemTemp);

			CalUtils.putProrationDataToMap(itemRelationMap.get("SD"), sdItemProrateRangeQueryMap,
					dateRange, itemTemp);

			// The detail row id is recorded under its table, item and range, so a duplicate key
			// keeps the last row read.
			itemDetailMap.put(String.format("%s_%s_%s", itemTemp.getLong("caltableid"),
					itemTemp.getLong("salaryitem.id"), dateRange), itemTemp.getLong("id"));

			CalUtils.putDataToSectionMap(tempItemSectionMap, dateRange, salaryItemUniqueCode, itemTemp);

			// The prorate relations and per-item rules are handled only when
			// prorationItemRelationKey has entries.
			if (prorationItemRelationMap.size() > 0) {
				dealCalProportionParams(prorateItemRelationMap, itemConvertFormulaMap, dateRange,
						salaryItemUniqueCode, itemTemp);
			}

		}

		mergeSectionDateRange(tempItemSectionMap);

		logger.info(String.format("dealItemProrationData end,recordId=%s", calParamVO.getCalBatchId()));

	}

	/**
	 * 处理核算参数中折算数据
	 */
	private void dealCalProportionParams(Map<String, Map<String, String>> prorateItemRelationMap,
										final Map<String, LinkedHashMap<String, Object>> itemConvertFormulaMap,
										final String dateRange, final String salaryItemUniqueCode,
										final DynamicObject itemTemp) {
		// Fills the same three caches as the main relations, this time from
		// prorateItemRelationMap.
		CalUtils.putProrationDataToMap(prorateItemRelationMap.get("BC"), bcItemProrateRangeQueryMap,
				dateRange, itemTemp);

		CalUtils.putProrationDataToMap(prorateItemRelationMap.get("BS"), bsItemProrateRangeQueryMap,
				dateRange, itemTemp);

		CalUtils.putProrationDataToMap(prorateItemRelationMap.get("SD"), sdItemProrateRangeQueryMap,
				dateRange, itemTemp);

		// Unlike putConvertDataToMap, a rule is stored only for this row's own table, item and
		// range, and only if that item has a configured formula.
		if (null != itemConvertFormulaMap.get(salaryItemUniqueCode)) {
			ProrationRuleVO prorationRule = FormulaUtils
					.map2Bean(itemConvertFormulaMap.get(salaryItemUniqueCode), ProrationRuleVO.class);

			Map<String, Map<String, ProrationRuleVO>> tempItemConvertMap =
					itemConvertMap.get(itemTemp.getLong("caltableid"));

			if (null == tempItemConvertMap) {

				tempItemConvertMap = new HashMap<>(16);

				itemConvertMap.put(itemTemp.getLong("caltableid"), tempItemConvertMap);

			}

			Map<String, ProrationRuleVO> tempMap = tempItemConvertMap.get(salaryItemUniqueCode);
			if (null == tempMap) {

				tempMap = new HashMap<>(16);

				tempItemConvertMap.put(salaryItemUniqueCode, tempMap);
			}

			tempMap.put(dateRange, prorationRule);

			CalUtils.putProrateConvertDataToMap(calConvertSectionMap, dateRange, prorationRule,
					itemTemp.getLong("caltableid"));
		}

	}

	// 汇总薪资项目参与折算区间值
	private void mergeSectionDateRange(Map<Long, Map<String, List<String>>> tempItemSectionMap) {

		if (tempItemSectionMap.size() == 0) {
			return;
		}

		// When nothing was seeded, the detail maps are taken over as they are.
		if (itemSectionMap.size() == 0) {
			itemSectionMap.putAll(tempItemSectionMap);
			return;
		}

		Map<String, List<String>> tempMap;
		// Per item, the detail list overwrites the seeded list, while items without detail rows
		// keep their seeds: seeded 201 -> {A:[R1], B:[R1]} with detail 201 -> {A:[R2,R3]} gives
		// {A:[R2,R3], B:[R1]}.
		for (Map.Entry<Long, Map<String, List<String>>> entry : tempItemSectionMap.entrySet()) {

			tempMap = itemSectionMap.get(entry.getKey());

			if (null == tempMap) {

				itemSectionMap.put(entry.getKey(), entry.getValue());

				continue;
			}

			for (Map.Entry<String, List<String>> subEntry : entry.getValue().entrySet()) {

				tempMap.put(subEntry.getKey(), subEntry.getValue());
			}
		}

	}

	/**
	 * 获取薪资项目折算信息
	 */
	private DynamicObjectCollection getItemProrateDetailsData(List<Long> idList) {

		SWCDataServiceHelper itemProrateHelper =
				new SWCDataServiceHelper("hsas_itemproratedetail");

		// Callers read caltableid, salaryitem.uniquecode, salaryitem.id, startdate and enddate
		// from these fields; index is loaded but not read in this class.
		String fields = "id,caltableid,salaryitem.uniquecode,salaryitem.id,index,startdate,enddate";

		return itemProrateHelper.queryOriginalCollection(fields,
				new QFilter[]{new QFilter("caltableid", "in", idList)});

	}

	/**
	 * 汇总各核算值在折算的期间所需要的期间值
	 */
	private void collectionStartAndEndSection() {

		// Runs only when at least one rule was recorded and at least one main id has children.
		if (calConvertSectionMap.size() == 0 || calTableIdRelationMap.size() == 0) {
			return;
		}

		List<Long> tempIdList;
		Set<String> sectionSet;

		for (Map.Entry<Long, List<Long>> calTableRelationEntry : calTableIdRelationMap.entrySet()) {

			// 核算值参与折算的区间
			sectionSet = new HashSet<>(16);

			tempIdList = calTableRelationEntry.getValue();

			if (CollectionUtils.isEmpty(tempIdList)) {
				continue;
			}

			// The child list is copied before the main id is added, so calTableIdRelationMap
			// itself is left unchanged.
			tempIdList = new ArrayList<>(tempIdList);

			tempIdList.add(calTableRelationEntry.getKey());

			// 一个核算值所对应的所有核算任务折算信息所有区间值
			Map<String, List<String>> calConvertSection;
			// 区间值对应的的开始与结束时间
			String[] dates;

			// 主核算ID及其所有子核算ID
			List<Long> calIdList = tempIdList;

			// Builds the union of every range stored for any item of any id in the group; ids
			// without rules add nothing.
			for (Long calId : calIdList) {

				calConvertSection = calConvertSectionMap.get(calId);

				if (calConvertSection == null || calConvertSection.size() == 0) {
					continue;
				}

				for (List<String> convertSectionList : calConvertSection.values()) {

					sectionSet.addAll(convertSectionList);

				}

			}

			// 各核算值参与折算的区间的开始时间集合
			Set<String> startSectionSet = new HashSet<>(sectionSet.size());
			// 各核算值参与折算的区间的结束时间集合
			Set<String> endSectionSet = new HashSet<>(sectionSet.size());

			// 各折算区间对应的开始最小和结束最大日期
			Date earliestDate = null, lastDate = null;
			Date startDate;
			Date endDate;
			for (String section : sectionSet) {

				// An entry that does not split into exactly two parts on @ is skipped.
				dates = section.split("@");
				if (dates == null || dates.length != 2) {
					continue;
				}

				try {

					startDate = SWCDateTimeUtils.parseDate(dates[0], "yyyy-MM-dd");

					endDate = SWCDateTimeUtils.parseDate(dates[1], "yyyy-MM-dd");

					// A strictly earlier start clears the set before adding, while an equal start
					// is added alongside, so ranges X@Y and X@Z with the earliest start X are both
					// kept.
					if (earliestDate == null || earliestDate.after(startDate)) {

						startSectionSet.clear();

						earliestDate = startDate;

						startSectionSet.add(section);

					} else if (earliestDate.equals(startDate)) {
						startSectionSet.add(section);
					}

					// This mirrors the start logic: ranges sharing the latest end date are kept
					// together.
					if (lastDate == null || lastDate.before(endDate)) {

						endSectionSet.clear();

						lastDate = endDate;

						endSectionSet.add(section);

					} else if (lastDate.equals(endDate)) {

						endSectionSet.add(section);
					}

				} catch (ParseException e) {
					logger.error("日期期间转换失败：" + e);
				}

			}

			// The main id and all its children point to the same two Set instances, so changing
			// one set changes it for the whole group.
			for (Long calId : calIdList) {

				startSectionSetMap.put(calId, startSectionSet);

				endSectionSetMap.put(calId, endSectionSet);

			}

		}

	}

}
