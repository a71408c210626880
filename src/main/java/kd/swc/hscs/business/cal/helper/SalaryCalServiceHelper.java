/*
 * Runs the salary calculation for one calculation table, or for each linked sub-table of a table
 * split into periods, and writes the outcome into a caller-owned result map keyed by table id. All
 * setters must be called before salaryItemCal, because the per-table maps are read without null
 * checks. For each table, salaryItemCal first evaluates section proportions with one FormulaParse
 * and stores them in proportionMap. It then feeds those proportions and the table's parameters to
 * a second FormulaParse and converts each saved item's output into CalResultVO rows. With period
 * proration, rows from all sub-tables are merged per salary item into the main table's entry.
 */
package kd.swc.hscs.business.cal.helper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.cal.FormulaParse;
import kd.swc.hsbp.business.formula.utils.FormulaUtils;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SalaryItemVO;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.FailureTypeEnum;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.ProrationRuleVO;

public class SalaryCalServiceHelper {

	private static final Log logger = LogFactory.getLog(SalaryCalServiceHelper.class);
	private CalParamVO calParamVO;
	/**
	 * Keyed by calculation table id; the inner map is handed to the proportion formula as its item
	 * section map, and a missing entry skips proportions when the table is not split by period.
	 */
	private Map<Long, Map<String, List<String>>> calConvertSectionMap;
	/**
	 * Per table: item unique code, then section key, then the rule naming the numerator and
	 * denominator items whose section results are divided into that item's proportion.
	 */
	private Map<Long, Map<String, Map<String, ProrationRuleVO>>> itemConvertMap;
	private Map<Long, Set<String>> startSectionSetMap;
	private Map<Long, Set<String>> endSectionSetMap;
	/**
	 * Main table id to its sub-table ids; the list order decides which sub-table counts as first
	 * or last in setFirstOrLastItemValue.
	 */
	private Map<Long, List<Long>> calTableIdRelationMap;
	private Map<Long, Map<String, Object>> businessItemMap;
	private Map<Long, Map<String, Map<String, Object>>> businessItemProrationMap;
	/**
	 * Per table item sections; a key present here turns on section mode for the salary formula
	 * even without period proration.
	 */
	private Map<Long, Map<String, List<String>>> itemSectionMap;
	/**
	 * Keyed by "tableId_salaryItemId_section", for example "11_501_S1", giving the proration
	 * detail id attached to each section row.
	 */
	private Map<String, Long> itemDetailMap;
	/**
	 * Item unique code, then section key, then proportion; replaced by calItemProportion on every
	 * table pass, so it only ever holds the current table's values.
	 */
	private Map<String, Map<String, BigDecimal>> proportionMap;
	private Map<Long, Map<String, Object>> salaryItemMap;
	private Map<Long, Map<String, Map<String, Object>>> salaryItemProrateDetailMap;

	public SalaryCalServiceHelper(CalParamVO calParamVO) {
		this.calParamVO = calParamVO;
	}

	public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
		this.proportionMap = proportionMap;
	}

	public void setSalaryItemMap(Map<Long, Map<String, Object>> salaryItemMap) {
		// A null argument becomes an empty map, so the per-table get in setFormulaCalImplProp
		// returns null instead of throwing.
		if (null == salaryItemMap) {
			this.salaryItemMap = new HashMap<>();
		} else {
			this.salaryItemMap = salaryItemMap;
		}
	}

	public void setBusinessItemMap(Map<Long, Map<String, Object>> businessItemMap) {
		if (null == businessItemMap) {
			this.businessItemMap = new HashMap<>();
		} else {
			this.businessItemMap = businessItemMap;
		}
	}

	public void setBusinessItemProrationMap(
			Map<Long, Map<String, Map<String, Object>>> businessItemProrationMap) {
		if (null == businessItemProrationMap) {
			this.businessItemProrationMap = new HashMap<>();
		} else {
			this.businessItemProrationMap = businessItemProrationMap;
		}
	}

	public void setSalaryItemProrateDetailMap(
			Map<Long, Map<String, Map<String, Object>>> salaryItemProrateDetailMap) {
		// Unlike the neighbouring setters, null is kept here, so a non-null map must be supplied
		// before any calculation.
		this.salaryItemProrateDetailMap = salaryItemProrateDetailMap;
	}

	public void setCalConvertSectionMap(Map<Long, Map<String, List<String>>> calConvertSectionMap) {
		this.calConvertSectionMap = calConvertSectionMap;
	}

	public void setItemConvertMap(
			Map<Long, Map<String, Map<String, ProrationRuleVO>>> itemConvertMap) {
		this.itemConvertMap = itemConvertMap;
	}

	public void setCalTableIdRelationMap(Map<Long, List<Long>> calTableIdRelationMap) {
		this.calTableIdRelationMap = calTableIdRelationMap;
	}

	public void setItemSectionMap(Map<Long, Map<String, List<String>>> itemSectionMap) {
		this.itemSectionMap = itemSectionMap;
	}

	public void setItemDetailMap(Map<String, Long> itemDetailMap) {
		this.itemDetailMap = itemDetailMap;
	}

	public void setStartSectionSetMap(Map<Long, Set<String>> startSectionSetMap) {
		this.startSectionSetMap = startSectionSetMap;
	}

	public void setEndSectionSetMap(Map<Long, Set<String>> endSectionSetMap) {
		this.endSectionSetMap = endSectionSetMap;
	}

	/**
	 * 算薪项目计算处理
	 * @param calProportionImpl 计算分段占比公式实现类的对象
	 * @param formulaCalImpl 计算薪酬项目公式实现类对象
	 * @param result 计算结果
	 * @param calTableId 计算表id
	 */
	public boolean salaryItemCal(FormulaParse calProportionImpl,
			FormulaParse formulaCalImpl, Map<Long, Map<String, Object>> result,
			Long calTableId) {
		// 存放计算表id的list
		boolean isPeriodProration = true;
		// A table with no linked sub-tables is computed on its own and merging is turned off; for
		// example, {10=[11,12]} loops over 11 and 12 for table 10, while table 20 loops over [20]
		// only.
		List<Long> tempCalTableIdList = calTableIdRelationMap.get(calTableId);
		if (SWCListUtils.isEmpty(tempCalTableIdList)) {
			tempCalTableIdList = new ArrayList<>(1);
			tempCalTableIdList.add(calTableId);
			isPeriodProration = false;
		}
		// Holds the outcome of the last step; the loop stops at the first failure, so later
		// sub-tables are not computed, although the main table summary is still written.
		boolean isSuccess = true;
		// 存放薪资项目id和薪资项目计算结果的Map
		Map<Long, CalResultVO> sumResultMap = new HashMap<>(16);
		// 记录计算记录数据
		CalRecordVO calRecord = new CalRecordVO();

		// One record is shared by every sub-table, so a failure on any of them ends up here; the
		// table id is stored as a string and parsed back in calculate as the merge target.
		calRecord.setBatchId(Long.valueOf(calParamVO.getCalBatchId()));
		calRecord.setCalTableId(String.valueOf(calTableId));
		calRecord.setRecordId(Long.valueOf(calParamVO.getRecordId()));
		// The proportion step must run first, because setFormulaCalImplProp reads the
		// proportionMap field that calItemProportion has just replaced.
		for (Long tempId : tempCalTableIdList) {
			// 计算分段占比
			isSuccess = calItemProportion(calProportionImpl, isPeriodProration, tempId, calRecord);
			if (!isSuccess) {
				break;
			}
			// 设置calFormulaImpl的一些属性
			setFormulaCalImplProp(formulaCalImpl, tempId, isPeriodProration);
			// 计算薪酬项目并把结果放入指定map
			isSuccess = calculate(formulaCalImpl, tempId, result, sumResultMap,
					isPeriodProration, calRecord);
			if (!isSuccess) {
				break;
			}
		}
		if (isPeriodProration) {
			// This replaces whatever calculate stored under the main table id with the merged
			// rows; the sub-table entries stay in result.
			setMainCalTableResult(result, sumResultMap, calTableId);
		}

		// Without proration, calculate already stored a map under this id, so the record is added
		// next to its lists; with proration it goes into the fresh summary map.
		Map<String, Object> map = result.get(calTableId);
		if (null == map) {
			map = new HashMap<String, Object>();
			result.put(calTableId, map);
		}
		map.put("calRecord", calRecord);
		return isSuccess;
	}

	/**
	 * 设置主计算表结果
	 * @param result 计算结果
	 * @param sumResultMap 合并结果
	 * @param calTableId 计算表id
	 */
	private void setMainCalTableResult(Map<Long, Map<String, Object>> result,
			Map<Long, CalResultVO> sumResultMap, Long calTableId) {
		Map<String, Object> tempMap = new HashMap<>();
		// The map's values view is stored, so entries are the merged objects themselves, one per
		// salary item id.
		tempMap.put("calResult", sumResultMap.values());
		result.put(calTableId, tempMap);
	}

	/**
	 * 设置fomulaCalImpl的一些属性
	 * @param formulaCalImpl 计算薪酬项目公式实现类对象
	 * @param calTableId 计算表id
	 * @param isPeriodProration 是否期间分摊
	 */
	private void setFormulaCalImplProp(FormulaParse formulaCalImpl, Long calTableId,
			boolean isPeriodProration) {
		formulaCalImpl.setParams(businessItemMap.get(calTableId));
		formulaCalImpl.setResultMap(salaryItemMap.get(calTableId));
		formulaCalImpl.setItemProrateDetailMap(salaryItemProrateDetailMap.get(calTableId));
		formulaCalImpl.setProportionMap(proportionMap);
		formulaCalImpl.setSectionParamMap(businessItemProrationMap.get(calTableId));
		formulaCalImpl.setItemSectionMap(itemSectionMap.get(calTableId));
		// A fresh section result map per table keeps section outputs from the previous sub-table
		// out of this one.
		formulaCalImpl.setItemSectionResultMap(new HashMap<String, LinkedHashMap<String, Object>>());
		formulaCalImpl.setUniqueCodeMap(calParamVO.getUniqueCodeMap());

		// Section mode is off only when the table is neither split by period nor has item sections
		// of its own.
		if (!isPeriodProration && !itemSectionMap.containsKey(calTableId)) {
			formulaCalImpl.setSection(false);
		} else {
			formulaCalImpl.setSection(true);
		}
		// Marks this as the item pass; calItemProportion sets true for the proportion pass on the
		// same kind of object.
		formulaCalImpl.setCalProration(false);
		// A JSON serialisation failure is only logged and does not stop the calculation.
		try {
			logger.info(String.format(
					"calBatchId=%s,calTableId=%s,isSection=%s,proportionMap=%s,itemSectionMap=%s",
					calParamVO.getCalBatchId(), calTableId, formulaCalImpl.isSection(),
					SWCJSONUtils.toString(proportionMap),
					SWCJSONUtils.toString(formulaCalImpl.getItemSectionMap())));
		} catch (IOException e) {
			logger.error("print log error", e);
		}
	}

	/**
	 * 计算分段占比
	 * @param calProportionImpl 计算分段占比公式实现类的对象
	 * @param isPeriodProration 是否期间分摊
	 * @param calTableId 计算表id
	 * @param calRecord 计算记录
	 */
	private boolean calItemProportion(FormulaParse calProportionImpl, boolean isPeriodProration,
			Long calTableId, CalRecordVO calRecord) {
		// A new local map each call, published through setProportionMap, so no proportion from an
		// earlier table survives.
		Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<>(
				16);
		boolean isSuccess = true;
		Map<String, List<String>> convertSectionMap = calConvertSectionMap
				.get(calTableId);
		// 没有占比实现类，或既非期间分摊又没有转换后的分段时，不计算占比
		if (null != calProportionImpl && (isPeriodProration || null != convertSectionMap)) {
			try {
				logger.info(String.format("calBatchId=%s,caltableId=%s,convertSectionMap=%s",
						calParamVO.getCalBatchId(), calTableId,
						SWCJSONUtils.toString(convertSectionMap)));
			} catch (IOException e1) {
				logger.error(e1);
			}
			calProportionImpl.setItemSectionMap(convertSectionMap);
			calProportionImpl.setParams(businessItemMap.get(calTableId));
			calProportionImpl
					.setSectionParamMap(businessItemProrationMap.get(calTableId));
			calProportionImpl.setSection(true);
			calProportionImpl.setCalProration(true);
			// Empty result and detail maps, so the proportion pass starts with no item values of
			// its own.
			calProportionImpl.setResultMap(new HashMap<String, Object>());
			calProportionImpl.setItemProrateDetailMap(new HashMap<>());
			calProportionImpl
					.setItemSectionResultMap(new HashMap<String, LinkedHashMap<String, Object>>());
			calProportionImpl.setStartSectionSet(startSectionSetMap.get(calTableId));
			calProportionImpl.setEndSectionSet(endSectionSetMap.get(calTableId));
			try {
				// 计算分段占比
				calProportionImpl.calculate();
				Map<String, LinkedHashMap<String, Object>> itemSectionResultMap = calProportionImpl
						.getItemSectionResultMap();
				// Read inside the try, so a table that reaches this point with no rules raises a
				// NullPointerException that is caught and recorded as a failure.
				Map<String, Map<String, ProrationRuleVO>> itemConvertRuleMap
						= itemConvertMap.get(calTableId);
				ProrationRuleVO tempProrationRule = null;
				LinkedHashMap<String, Object> tempMap = null;
				BigDecimal numerator = null, denominator = null, result = null;
				Map<String, BigDecimal> dateRangeMap = null;
				// For each item and section, divides the numerator item's section value by the
				// denominator item's; if either item has no section results the rule is skipped.
				// Example: numerator "5" gives {S1=10}, denominator "6" gives {S1=30}, scale 4, so
				// proportion[item][S1] = 0.3333 under the rule's rounding. A zero denominator or a
				// missing section value throws and is caught as a failure.
				for (Map.Entry<String, Map<String, ProrationRuleVO>> entry : itemConvertRuleMap
						.entrySet()) {
					for (Map.Entry<String, ProrationRuleVO> temp : entry.getValue().entrySet()) {
						tempProrationRule = temp.getValue();
						tempMap = itemSectionResultMap.get(
								tempProrationRule.getNumeratorId().toString());
						if (null == tempMap) {
							continue;
						}
						numerator = (BigDecimal) tempMap.get(temp.getKey());
						tempMap = itemSectionResultMap.get(
								tempProrationRule.getDenominatorId().toString());
						if (null == tempMap) {
							continue;
						}
						denominator = (BigDecimal) tempMap.get(temp.getKey());
						result = numerator.divide(denominator,
								tempProrationRule.getScale(),
								ItemDataUtils.getRoundingMode(
										tempProrationRule.getDataroundId()));
						dateRangeMap = proportionMap.get(entry.getKey());
						if (null == dateRangeMap) {
							dateRangeMap = new HashMap<String, BigDecimal>();
							proportionMap.put(entry.getKey(), dateRangeMap);
						}
						dateRangeMap.put(temp.getKey(), result);
					}
				}

				// Only reached when every rule succeeded; on failure the field keeps the previous
				// proportions.
				setProportionMap(proportionMap);
			} catch (Exception e) {
				logger.error(String.format("calBatchId=%s,caltableId = %s,cal item proportion error",
						calParamVO.getCalBatchId(), calTableId), e);
				// Exceptions without a message get a localised generic text so the record never
				// has an empty failure message.
				String msg = e.getMessage();
				if (msg == null) {
					msg = ResManager.loadKDString("计算薪酬项目分段占比失败，未知异常",
							"SalaryCalServiceHelper_0",
							"swc-hscs-business", new Object[0]);
				}
				calRecord.setFailMsg(msg);
				// Status "2" marks failure here and in calculate; calculate sets "1" on success.
				calRecord.setCalStatus("2");
				calRecord.setFailType(FailureTypeEnum.CAL_FAIL.getCode());
				isSuccess = false;
			}
			return isSuccess;
		} else {
			// With no proportion step, an empty map still replaces the field so the previous
			// table's values are not reused.
			setProportionMap(proportionMap);
		}
		return isSuccess;
	}

	/**
	 * 计算薪酬项目，按照计算规则计算结果，key：calTableId value:calResultList
	 * @param formulaCalImpl 计算薪酬项目公式实现类对象
	 * @param calTableId 计算表id
	 * @param result 计算结果
	 * @param sumResultMap 汇总结果
	 * @param isPeriodProration 是否期间分摊
	 * @param calRecord 计算记录信息
	 */
	private boolean calculate(FormulaParse formulaCalImpl, Long calTableId,
			Map<Long, Map<String, Object>> result,
			Map<Long, CalResultVO> sumResultMap, boolean isPeriodProration, CalRecordVO calRecord) {
		List<CalResultVO> calResultList = new ArrayList<>(10);
		List<CalResultVO> itemResultList = new ArrayList<>(10);
		Map<String, Object> map = new HashMap<>(3);
		// Only items whose unique code is in this list produce result rows; all other formula
		// outputs are discarded.
		List<String> needSaveSalaryItemList = (List<String>) calParamVO.getCalParamMap()
				.get("needsavesalaryItemList");
		boolean isSuccess = true;
		try {
			// 核心计算代码
			formulaCalImpl.calculate();
			Map<String, Object> calResultMap = formulaCalImpl.getResultMap();
			// 设置分段明细的结果
			Map<String, LinkedHashMap<String, Object>> itemSectionResultMap =
					formulaCalImpl.getItemSectionResultMap();
			CalResultVO calResult = null;
			SalaryItemVO tempSalaryItem = null;
			Map<String, SalaryItemVO> uniqueCodeMap = calParamVO.getUniqueCodeMap();
			LinkedHashMap<String, Object> itemResultMap = null;
			Map<String, List<String>> itemSectionMap = formulaCalImpl.getItemSectionMap();
			// Result map keys are item unique codes, resolved through the unique code map to the
			// SalaryItemVO.
			for (Map.Entry<String, Object> entry : calResultMap.entrySet()) {
				calResult = new CalResultVO();
				calResult.setCalTableId(calTableId);
				tempSalaryItem = uniqueCodeMap.get(entry.getKey());
				// 添加需要记录结果的薪资项目的结果计算
				if (null != tempSalaryItem
						&& needSaveSalaryItemList.contains(tempSalaryItem.getUniqueCode())) {
					calResult.setSalaryItemId(tempSalaryItem.getId());
					calResult.setDataShowType(tempSalaryItem.getShowType());
					// 根据数据类型，汇总结果
					dealDataScal(tempSalaryItem, entry.getValue(), calResult);
					// 设置占比结果，从计算分段占比的结果里得到，ITEM:DATARANGE:VALUE
					setProrationValue(calTableId,
							getPeriodDateRange(itemSectionMap, entry.getKey()),
							calResult, proportionMap.get(entry.getKey()));
					calResultList.add(calResult);
					// 如果期间分摊
					if (isPeriodProration) {
						// 设置汇总的值
						mergeCalResultValue(sumResultMap, calResult,
								Long.valueOf(calRecord.getCalTableId()),
								tempSalaryItem);
					}
					// 设置项目分段明细结果
					itemResultMap = itemSectionResultMap.get(entry.getKey());
					if (null != itemResultMap && itemResultMap.size() != 0) {
						for (Map.Entry<String, Object> itemEntry : itemResultMap
								.entrySet()) {
							calResult = new CalResultVO();
							calResult.setCalTableId(calTableId);
							calResult.setSalaryItemId(tempSalaryItem.getId());
							calResult.setDataShowType(tempSalaryItem.getShowType());
							// 根据数据类型，汇总结果
							dealDataScal(tempSalaryItem, itemEntry.getValue(),
									calResult);
							setProrationValue(calTableId, itemEntry.getKey(),
									calResult, proportionMap.get(entry.getKey()));
							calResult.setItemProrateDetailId(itemDetailMap.get(String
									.format("%s_%s_%s", calTableId,
											calResult.getSalaryItemId(),
											itemEntry.getKey())));
							itemResultList.add(calResult);
						}
					}
				}
			}
			// Set only after every item converted without error; any exception skips this line.
			calRecord.setCalStatus("1");
		} catch (Exception e) {
			logger.error(String.format("calBatchId=%s,caltableId = %s,cal error",
					calParamVO.getCalBatchId(), calTableId), e);
			String msg = e.getMessage();
			if (msg == null) {
				msg = ResManager.loadKDString("计算失败，未知异常",
						"CalculateThreadTask_4",
						"swc-hscs-business", new Object[0]);
			}
			calRecord.setFailMsg(msg);
			calRecord.setCalStatus("2");
			calRecord.setFailType(FailureTypeEnum.CAL_FAIL.getCode());
			// Partial rows are dropped so a failed table stores empty lists rather than half a
			// result.
			calResultList.clear();
			itemResultList.clear();
			isSuccess = false;
		}
		map.put("calResult", calResultList);
		map.put("calItemProrateResult", itemResultList);
		// Always written, even on failure, so each computed table has an entry with both list
		// keys.
		result.put(calTableId, map);
		try {
			logger.info("calTableId=" + calTableId + ",calResultList="
					+ SWCJSONUtils.toString(calResultList));
			logger.info("calTableId=" + calTableId + ",itemResultList="
					+ SWCJSONUtils.toString(itemResultList));
		} catch (Exception e) {
			logger.error(e);
		}
		return isSuccess;
	}

	/**
	 * 获取薪酬项目的第一个分段区间，没有时返回null
	 * @param itemSectionMap 薪酬项目和分段匹配的map
	 * @param uniqueCode 薪酬项目unicode编码
	 */
	private String getPeriodDateRange(Map<String, List<String>> itemSectionMap, String uniqueCode) {
		// Returns the first listed section, so {A=[S1,S2]} gives "S1" for item "A"; an empty or
		// missing map or list gives null.
		if (null == itemSectionMap || itemSectionMap.size() == 0) {
			return null;
		}
		List<String> dateRangeList = itemSectionMap.get(uniqueCode);
		if (null == dateRangeList || dateRangeList.size() == 0) {
			return null;
		} else {
			return dateRangeList.get(0);
		}
	}

	/**
	 * 引入此规则的目的是处理期间分摊的时候，把每个分段的薪资项目计算结果进行合并<br>
	 * 金额和数值类型按分摊汇总方式处理：0 求和，1 取第一段的值，2 取最后一段的值，其他 求和<br>
	 * 其他类型直接取当前分段的值
	 */
	private void mergeCalResultValue(Map<Long, CalResultVO> sumResultMap,
			CalResultVO calResult, Long calMainId, SalaryItemVO tempSalaryItem) {
		// The first row for a salary item creates the summary by cloning its properties and
		// re-pointing it to the main table id.
		CalResultVO resultVO = sumResultMap.get(calResult.getSalaryItemId());
		if (null == resultVO) {
			resultVO = CalUtils.cloneCalResultProp(calResult);
			resultVO.setCalTableId(calMainId);
			sumResultMap.put(calResult.getSalaryItemId(), resultVO);
		}
		if (SWCStringUtils.equals("amount", calResult.getDataShowType())
				|| SWCStringUtils.equals("num",
				calResult.getDataShowType())) {
			// Switching on a null summary type throws a NullPointerException, which calculate's
			// catch reports as a failure.
			switch (tempSalaryItem.getProratesummarytype()) {
			case "0":
				sumItemValue(calResult, resultVO);
				break;
			case "1":
				setFirstOrLastItemValue(calMainId, calResult, resultVO, true);
				break;
			case "2":
				setFirstOrLastItemValue(calMainId, calResult, resultVO, false);
				break;
			default:
				sumItemValue(calResult, resultVO);
				break;
			}
		} else {
			// Non-numeric items simply take the value of the latest sub-table processed, so the
			// last one wins.
			resultVO.setCalResultValue(calResult.getCalResultValue());
		}
	}

	/**
	 * 处理第一个或者最后一个
	 */
	private void setFirstOrLastItemValue(Long calMainId, CalResultVO calResult, CalResultVO resultVO,
			boolean isFirst) {
		int index;
		// Example: sub-tables [11,12,13] with type "2" copy values only from table 13; rows from
		// 11 and 12 leave the summary unchanged.
		List<Long> calTableIdList = calTableIdRelationMap.get(calMainId);
		if (isFirst) {
			index = 0;
		} else {
			index = calTableIdList.size() - 1;
		}
		Long calTableId = calTableIdList.get(index);
		if (!calResult.getCalTableId().equals(calTableId)) {
			return;
		}
		resultVO.setCalResultValue(calResult.getCalResultValue());
		resultVO.setCalAmountValue(calResult.getCalAmountValue());
	}

	/**
	 * 求和
	 */
	private void sumItemValue(CalResultVO calResult, CalResultVO resultVO) {
		// Missing values count as zero, so an existing 100 plus a null new value stays 100.
		BigDecimal existCalValue = (BigDecimal) resultVO.getCalResultValue();
		BigDecimal newCalValue = (BigDecimal) calResult.getCalResultValue();
		if (existCalValue == null){
			existCalValue = BigDecimal.ZERO;
		}
		if (newCalValue == null){
			newCalValue = BigDecimal.ZERO;
		}
		resultVO.setCalResultValue(existCalValue.add(newCalValue));
		// 金额值累加，已有金额为空时按0处理
		if (null != calResult.getCalAmountValue()) {
			resultVO.setCalAmountValue(calResult.getCalAmountValue().add(
					resultVO.getCalAmountValue()==null?BigDecimal.ZERO:resultVO.getCalAmountValue()));
		}
	}

	/**
	 * 向calResult中放入计算结果
	 * @param item 薪资项目
	 * @param value 计算结果
	 * @param calResult 计算结果对象
	 */
	private void dealDataScal(SalaryItemVO item, Object value, CalResultVO calResult)
			throws KDBizException {
		// A null value leaves the result unset, and the row is still kept.
		if (value == null) {
			return;
		}
		if (SWCStringUtils.equals("amount", item.getShowType())) {
			// Conversion goes through the string form, so a non-numeric value throws
			// NumberFormatException; amount items fill both the amount and the result value, while
			// num items fill only the result value.
			BigDecimal calAmountValue = new BigDecimal(String.valueOf(value));
			calResult.setCalAmountValue(calAmountValue);
			calResult.setCalResultValue(calAmountValue);
		} else if (SWCStringUtils.equals("num", item.getShowType())) {
			// 计算传入的是数值，原值
			BigDecimal oriAmountValue = new BigDecimal(String.valueOf(value));
			calResult.setCalResultValue(oriAmountValue);
		} else if (SWCStringUtils.equals("int", item.getShowType())) {
			// 需验证数值类型范围
			// 1、验证数值类型整数范围不能超过数据范围
			//    最大2147483647（2^31-1）最小-2147483648（-2^31）需要验证
			String msg = null;
			// These exceptions reach calculate's catch, so one out-of-range item fails the whole
			// table.
			if (FormulaUtils.isGtMaxInteger(String.valueOf(value))) {
				msg = ResManager.loadKDString("薪酬项目[%s]的计算结果数据过大，超出了整数的最大值(2147483647)",
						"CalculateThreadTask_1",
						"swc-hscs-business", new Object[0]);
				throw new KDBizException(String.format(msg, item.getName()));
			}
			if(FormulaUtils.isLtMinInteger(String.valueOf(value))) {
				msg = ResManager.loadKDString("薪酬项目[%s]的计算结果数据过小，小于整数的最小值(-2147483648)",
						"CalculateThreadTask_3",
						"swc-hscs-business", new Object[0]);
				throw new KDBizException(String.format(msg, item.getName()));
			}
			calResult.setCalResultValue(value);
		} else if (SWCStringUtils.equals("text", item.getShowType())) {
			// 1、验证文本数据长度越界
			if (String.valueOf(value).length() > item.getDataLength()) {
				String msg = ResManager.loadKDString("薪酬项目[{0}]的计算结果数据长度过长，超出了此薪酬项目设置的数据长度[{1}]",
						"CalculateThreadTask_2",
						"swc-hscs-business", new Object[0]);
				throw new KDBizException(MessageFormat.format(msg, item.getName(),
						item.getDataLength()));
			}
			calResult.setCalResultValue(value);
		} else if (SWCStringUtils.equals("bool", item.getShowType())) {
			// Booleans are stored as "1" or "0"; any other value is kept as it is.
			if (value instanceof Boolean) {
				Boolean result = (Boolean) value;
				calResult.setCalResultValue(result ? "1" : "0");
			} else {
				calResult.setCalResultValue(value);
			}
		} else {
			calResult.setCalResultValue(value);
		}
	}

	/**
	 * 获取项目的占比值
	 * @param dateRange 分段的时间段
	 */
	private void setProrationValue(Long calTableId, String dateRange,
			CalResultVO calResult, Map<String, BigDecimal> itemProrationMap) {
		// A missing map or a section with no entry both give zero; for example, {S1=0.5} with
		// section "S2" gives 0.
		if (null == itemProrationMap || itemProrationMap.size() == 0) {
			calResult.setProration(BigDecimal.ZERO);
		} else {
			BigDecimal tempProrationValue = itemProrationMap.get(dateRange);
			if (null == tempProrationValue) {
				calResult.setProration(BigDecimal.ZERO);
			} else {
				calResult.setProration(tempProrationValue);
			}
		}
	}
}
