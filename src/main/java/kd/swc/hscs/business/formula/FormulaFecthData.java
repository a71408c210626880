/*
 * Collects the referenced item values that a payroll formula run needs for a batch of
 * calculation-table records, and returns them in one map under fixed keys. getCalItemData drives
 * the work. It first reads the cal table entries, which yields the salary item values and fills
 * person-id and salary-file-id indexes to cal table ids. It then loads proration detail overrides,
 * the grouped items defined over configurable query entities, the business data items and finally
 * the detail items; the last two need the indexes from the first step. The grouped, business and
 * detail passes all write into two shared maps: one value per cal table and unique code for the
 * cal table's whole-period range, and one per configured "start@end" proration range. Grouped
 * items keep the first value written for a key, while business and detail items overwrite it, so
 * on a shared unique code the later pass prevails.
 */
package kd.swc.hscs.business.formula;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.business.formula.enums.DataTypeEnum;
import kd.swc.hsbp.business.formula.utils.EnumConfigCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCExrateServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCExrateInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.SdItemVO;

import org.apache.commons.collections.MapUtils;

/**
 * One instance serves one fetch run: the constructor stores the cal table ids, the calculation
 * parameters and the proration-parameter maps, and getCalItemData is the only public entry point.
 * The exchange-rate cache and the trace id live on the instance, so calling getCalItemData again
 * on the same instance reuses rates cached by earlier calls.
 */
public class FormulaFecthData{

    private static final Log logger = LogFactory.getLog(FormulaFecthData.class);

    /**
     * Source-type code compared with each field's srcType in getItemValue; on a match the raw
     * column value is replaced by its entry from the enum configuration cache.
     */
    private static final String SRCTYPE_ENUM = "2";

    /**
     * Separator for the comma-joined select field lists; getQueryConditions also splits on it so
     * the same field is not selected twice.
     */
    private static final char COMMA = ',';

    /**
     * Cal table record ids of this run; they filter the cal table query, the proration detail
     * query and the relation lookup for grouped items.
     */
    private List<Long> calTableIdList;

    /**
     * Supplies calParamMap, whose keys read here include startdate and enddate as yyyy-MM-dd
     * strings, calSalaryItemIdList, bcUniqueCodeList, bsMapKey and sdMapKey. It also supplies the
     * salary relation maps and the batch id used in log lines.
     */
    private CalParamVO calParam;

    // 日期分摊结果ID，分摊日期范围
    private Map<Long, String> periodProrateMap;

    // 组别分摊结果ID，分摊日期范围
    private Map<Long, Map<String, List<String>>> bcItemProrateParamMap;

    //业务数据，人员维度配置，日期分摊计算结果与业务数据的关系
    private Map<Long, Map<String, List<String>>> bsItemProrateParamMap;

    //明细处理，普通计算项、管理项日期分摊结果与明细处理关系
    private Map<Long, Map<String, List<String>>> sdItemProrateParamMap;

    /**
     * Random UUID made per instance and appended to log lines so the messages of one run can be
     * matched up.
     */
    private String traceId;

    /**
     * Keyed by "targetCurrencyId@sourceCurrencyId". Only successful lookups are stored, so a pair
     * whose rate was not found is queried again for each later item.
     */
    private Map<String, BigDecimal> exrateCacheMap;//币别转换汇率

    /**
     * The maps are kept as passed and later read without null checks. Each proration-parameter map
     * goes from cal table id to item unique code to a list of "yyyy-MM-dd@yyyy-MM-dd" ranges,
     * while periodProrateMap holds one such range per cal table.
     */
    public FormulaFecthData(List<Long> calTableIdList, CalParamVO calParam,
        Map<Long, String> periodProrateMap,
        Map<Long, Map<String, List<String>>> bcItemProrateParamMap,
        Map<Long, Map<String, List<String>>> bsItemProrateParamMap,
        Map<Long, Map<String, List<String>>> sdItemProrateParamMap) {
        this.calTableIdList = calTableIdList;
        this.calParam = calParam;
        this.periodProrateMap = periodProrateMap;
        this.bcItemProrateParamMap = bcItemProrateParamMap;
        this.bsItemProrateParamMap = bsItemProrateParamMap;
        this.sdItemProrateParamMap = sdItemProrateParamMap;
        this.traceId = UUID.randomUUID().toString();
        this.exrateCacheMap = new HashMap<>();
    }

    /**
     * 获取所有引用项值
     */
    public Map<String, Object> getCalItemData() throws Exception {
        logger.info("getCalItemData begin,calBatchId=" + calParam.getCalBatchId() + ",traceId="
            + traceId);

        Map<String, Object> itemData = new HashMap<>(16);

        Map<String, Object> calParamMap = calParam.getCalParamMap();

        // Salary item ids as strings. getSalaryItemValueMap drops entries for these items unless
        // the entry is flagged resultcover, and getItemProrateDetailMap fetches proration details
        // only for these items.
        List<String> salaryItemIdList = (List<String>)calParamMap.get("calSalaryItemIdList");

        // 获取薪酬项值与任务项目值映射关系
        Map<String, Object> salaryItemRelationMap = calParam.getSalaryRelations();

        // 计算数据ID，人员ID
        Map<Long, List<Long>> personMap = new HashMap<>(16);

        // 计算数据ID，薪资档案ID
        Map<Long, List<Long>> salaryFileMap = new HashMap<>(16);

        // 计算数据ID，薪酬项目数据
        Map<Long, Map<String, Object>> salaryItemMap =
            getSalaryItemValueMap(salaryItemRelationMap, salaryItemIdList, personMap, salaryFileMap);

        //获取薪酬分摊列表，包括覆盖结果
        Map<Long, Map<String, Map<String, Object>>> itemProrateDetailMap =
            getItemProrateDetailMap(salaryItemRelationMap, salaryItemIdList);

        //薪酬项、引用项，不分摊薪酬计算结果
        Map<Long, Map<String, Object>> periodProrationRowMap = new HashMap<>(16);

        //薪酬项、引用项，日期分摊薪酬计算结果
        Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap = new HashMap<>(16);

        //处理组别分摊数据
        handleBcItemData(periodProrationRowMap, itemProrationRowMap);

        // personMap and salaryFileMap are filled as a side effect of getSalaryItemValueMap above.
        // That call must therefore stay before handleBsItemData and handleSdItemData, which use
        // the two maps to select records and fan them out to cal tables.
        logger.info("traceId=" + traceId + ",personMap=" + SWCJSONUtils.toString(personMap));
        logger.info("traceId=" + traceId + ",salaryFileMap=" + SWCJSONUtils.toString(salaryFileMap));
        //处理业务数据项
        Map<Long, Set<Long>> bsDataRelationMap = new HashMap<>(16);

        // Runs after handleBcItemData on the same two result maps. Business values are written
        // with plain put, so they replace a grouped value with the same unique code.
        // bsDataRelationMap collects, per cal table, the ids of the business data records that
        // supplied a value.
        handleBsItemData(periodProrationRowMap, itemProrationRowMap, personMap, salaryFileMap,
            bsDataRelationMap);

        //处理明细项
        handleSdItemData(periodProrationRowMap, itemProrationRowMap, salaryFileMap);

        // The two proration maps go out as filled by the grouped, business and detail passes
        // together, while the salary item values and the proration overrides are kept apart under
        // their own keys.
        itemData.put("siItemMap", salaryItemMap);

        itemData.put("itemProrateCoverMap", itemProrateDetailMap);

        itemData.put("resultWithoutProration", periodProrationRowMap);

        itemData.put("itemProrationResult", itemProrationRowMap);

        itemData.put("bsDataRelationCalTask", bsDataRelationMap);

        logger.info("getCalItemData end,calBatchId=" + calParam.getCalBatchId() + ",traceId="
            + traceId);
        return itemData;
    }

    /**
     * 处理明细项数据
     */
    private void handleSdItemData(Map<Long, Map<String, Object>> periodProrationRowMap,
        Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap,
        Map<Long, List<Long>> salaryFileMap) throws Exception {
        logger.info(
            "handleSdItemData begin,calBatchId=" + calParam.getCalBatchId() + ",traceId=" + traceId);

        Map<String, Object> calParamMap = calParam.getCalParamMap();
        // Holds the detail-item settings: id lists under "1" and "2", plus currencyId, exratedate,
        // exratetableId, exratetype and coefficient, which dealItemValue reads for currency
        // conversion and scaling.
        Map<String, Object> sdItemDataMap = (Map<String, Object>)calParamMap.get("sdMapKey");

        // Without detail-item settings nothing is added, and the proration maps keep only the
        // grouped and business values.
        if (null == sdItemDataMap) {
            return;
        }

        // Ids under "1" are looked up in salary structure history entries and ids under "2" in
        // regular item history. Both lists are read with size(), so both keys have to be present
        // whenever sdMapKey is.
        List<Long> sdIdForManageList = (List<Long>)sdItemDataMap.get("1");
        List<Long> sdIdForCalList = (List<Long>)sdItemDataMap.get("2");

        Date startDate = SWCDateTimeUtils.parseDate((String)calParamMap.get("startdate"),
            "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.parseDate((String)calParamMap.get("enddate"),
            "yyyy-MM-dd");

        // Common filter for both sources: records of the run's salary files whose validity from
        // startdate to enddate overlaps the calculation period, inclusive at both ends, limited to
        // three datastatus codes.
        QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileMap.keySet());
        qFilter.and("startdate", "<=", endDate);
        qFilter.and("enddate", ">=", startDate);
        qFilter.and("datastatus", "in", new String[] {"0", "1", "2"});

        Map<Long, Map<String, List<SdItemVO>>> sdItemMap = new HashMap<>(16);

        // The structure query returns entry-level columns, so the "entryentity." prefix is passed
        // for buildSdItemMap to read them. Regular items carry these fields at top level, hence
        // the empty prefix.
        if (sdIdForManageList.size() > 0) {
            buildSdItemMap(getSalaryStruList(qFilter, sdIdForManageList), sdItemMap, salaryFileMap,
                "entryentity.");
        }

        if (sdIdForCalList.size() > 0) {
            buildSdItemMap(getRegularitemList(qFilter, sdIdForCalList), sdItemMap, salaryFileMap,
                "");
        }

        // Whole-period values are filled before range values; the two passes write to different
        // maps and do not depend on each other's output.
        dealSdPeriodProrateData(sdItemMap, periodProrationRowMap, sdItemDataMap);

        dealSdItemProrateData(sdItemMap, itemProrationRowMap, sdItemDataMap);

        logger.info(
            "handleSdItemData end,calBatchId=" + calParam.getCalBatchId() + ",traceId=" + traceId);
    }

    /**
     * Fills the per-range map for detail items. Only cal tables present in sdItemProrateParamMap,
     * and within them only unique codes with configured ranges, are handled.
     */
    private void dealSdItemProrateData(Map<Long, Map<String, List<SdItemVO>>> sdItemMap,
        Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap,
        Map<String, Object> sdItemDataMap) throws Exception {

        // There is nothing to do without range parameters or without detail records.
        if (sdItemProrateParamMap.size() == 0 || sdItemMap.size() == 0) {
            return;
        }

        Map<String, List<String>> tempItemProrateMap = null;
        List<String> dateRangeList = null;
        Map<String, Map<String, Object>> itemProrateResultMap = null;

        for (Map.Entry<Long, Map<String, List<SdItemVO>>> itemEntry : sdItemMap.entrySet()) {

            tempItemProrateMap = sdItemProrateParamMap.get(itemEntry.getKey());
            if (null == tempItemProrateMap) {
                continue;
            }
            // The cal table's range map is created on first use and may already hold grouped or
            // business values, which the put further down can replace.
            itemProrateResultMap = itemProrationRowMap.get(itemEntry.getKey());

            if (null == itemProrateResultMap) {
                itemProrateResultMap = new HashMap<>();
                itemProrationRowMap.put(itemEntry.getKey(), itemProrateResultMap);
            }

            for (Map.Entry<String, List<SdItemVO>> entry : itemEntry.getValue().entrySet()) {

                dateRangeList = tempItemProrateMap.get(entry.getKey());
                if (null == dateRangeList) {
                    continue;
                }
                addSdDataToItemProrateMap(dateRangeList, entry.getValue(), itemProrateResultMap,
                    sdItemDataMap);
            }
        }

    }

    /**
     * For each range string, the first record in the list whose validity overlaps the range
     * supplies the value. Lists follow query order (salary file ascending, start date descending),
     * so within one query the overlapping record with the latest start date is used.
     */
    private void addSdDataToItemProrateMap(List<String> dateRangeList,
        List<SdItemVO> sdItemList, Map<String, Map<String, Object>> itemProrateResultMap,
        Map<String, Object> sdItemDataMap) throws Exception {
        String[] dateRange = null;
        Date startCalDate = null;
        Date endCalDate = null;
        Date startDate = null;
        Date endDate = null;
        Map<String, Object> tempMap = null;
        for (String dateRangeStr : dateRangeList) {

            // The range's inner map is created even when no record overlaps, so a range can be
            // present in the result without this unique code.
            tempMap = itemProrateResultMap.get(dateRangeStr);
            if (null == tempMap) {
                tempMap = new HashMap<>();
                itemProrateResultMap.put(dateRangeStr, tempMap);
            }
            // Range strings have the form "yyyy-MM-dd@yyyy-MM-dd"; index 0 is the range start and
            // index 1 its end.
            dateRange = dateRangeStr.split("@");
            startCalDate =
                SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd");
            endCalDate =
                SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd");

            for (SdItemVO item : sdItemList) {
                startDate = SWCDateTimeUtils.formatDateToDate(item.getStartDate(),
                    "yyyy-MM-dd");
                endDate = SWCDateTimeUtils.formatDateToDate(item.getEndDate(),
                    "yyyy-MM-dd");

                // Strict after/before make both bounds inclusive. With a range from day 1 to day
                // 15, a record ending on day 1 or starting on day 15 still overlaps, while one
                // starting on day 16 is skipped.
                if (startDate.after(endCalDate) || endDate.before(startCalDate)) {
                    continue;
                } else {
                    // Plain put replaces any value already stored for this unique code and range,
                    // and break stops at the first overlapping record.
                    tempMap.put(item.getUniqueCode(), dealItemValue(item, sdItemDataMap));
                    break;
                }
            }
        }
    }

    /**
     * Uses the same first-overlap selection as addSdDataToItemProrateMap, but against the single
     * whole-period range that each cal table has in periodProrateMap.
     */
    private void dealSdPeriodProrateData(Map<Long, Map<String, List<SdItemVO>>> sdItemMap,
        Map<Long, Map<String, Object>> periodProrationRowMap, Map<String, Object> sdItemDataMap)
        throws Exception {

        if (sdItemMap.size() == 0) {
            logger.info("sdItemMap is empty,traceId=" + traceId);
            return;
        }

        String[] dateRange = null;
        Date startCalDate = null;
        Date endCalDate = null;
        Date beginDate = null;
        Date endDate = null;
        String dateRangeStr = null;
        Map<String, Object> tempItemMap = null;

        for (Map.Entry<Long, Map<String, List<SdItemVO>>> itemEntry : sdItemMap.entrySet()) {

            // Every cal table that has detail records is expected to have a range in
            // periodProrateMap, because the string is split without a null check.
            dateRangeStr = periodProrateMap.get(itemEntry.getKey());
            dateRange = dateRangeStr.split("@");
            startCalDate =
                SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd");
            endCalDate =
                SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd");

            tempItemMap = periodProrationRowMap.get(itemEntry.getKey());

            if (null == tempItemMap) {
                tempItemMap = new HashMap<>();
                periodProrationRowMap.put(itemEntry.getKey(), tempItemMap);
            }

            for (Map.Entry<String, List<SdItemVO>> entry : itemEntry.getValue().entrySet()) {

                for (SdItemVO item : entry.getValue()) {
                    beginDate = SWCDateTimeUtils.formatDateToDate(item.getStartDate(),
                        "yyyy-MM-dd");
                    endDate = SWCDateTimeUtils.formatDateToDate(item.getEndDate(),
                        "yyyy-MM-dd");

                    if (beginDate.after(endCalDate) || endDate.before(startCalDate)) {
                        continue;
                    } else {
                        // Overwrites a grouped or business value with the same unique code for
                        // this cal table.
                        tempItemMap.put(item.getUniqueCode(),
                            dealItemValue(item, sdItemDataMap));
                        break;
                    }
                }

            }

        }

    }

    /**
     * Converts a detail record's amount into the target currency and rescales it by the ratio of
     * the record's frequency coefficient to the task coefficient. All settings come from
     * sdItemDataMap.
     */
    private BigDecimal dealItemValue(SdItemVO item, Map<String, Object> sdItemDataMap) throws Exception {

        // A null or zero amount returns zero before any setting is read or any rate is fetched.
        if (null == item.getAmount() || item.getAmount().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // The ids arrive as strings and are parsed here, so currencyId and exratetableId must be
        // numeric text.
        Long targetCurId = Long.valueOf((String)sdItemDataMap.get("currencyId"));

        Date exratedate = SWCDateTimeUtils.parseDate((String)sdItemDataMap.get("exratedate"),
            "yyyy-MM-dd");

        Long exratetableId = Long.valueOf((String)sdItemDataMap.get("exratetableId"));

        String exratetype = (String)sdItemDataMap.get("exratetype");

        // The cache key pairs target and source currency only. Rate date, table and type are not
        // part of it; within one getCalItemData run they come from a single sdItemDataMap.
        String key = targetCurId + "@" + item.getCurrencyId();
        BigDecimal exrateValue = exrateCacheMap.get(key);
        if (null == exrateValue) {
            //币别转换
            SWCExrateInfo info = SWCExrateServiceHelper.getExrate(targetCurId, item.getCurrencyId(), exratedate, exratetableId, exratetype);
            if (null != info) {
                exrateValue = info.getExrateValue();
                exrateCacheMap.put(key, exrateValue);
            } else {
                // When no rate is found, the amount stays in its own currency and the miss is
                // logged.
                logger.error(
                    "getExrate null,traceId=" + traceId + ",orgCurId=" + item.getCurrencyId()
                        + ",sdItemUniqueCode=" + item.getUniqueCode());
            }
        }

        BigDecimal itemValue = item.getAmount();
        if (null != exrateValue) {
            itemValue = itemValue.multiply(exrateValue);
        }

        // Without a task coefficient, the converted amount is returned unscaled.
        BigDecimal taskCoefficient = (BigDecimal)sdItemDataMap.get("coefficient");
        if (null == taskCoefficient) {
            return itemValue;
        }

        // Scaling is amount × record coefficient ÷ task coefficient, kept to 10 decimals with
        // half-up rounding. For example, 1000 at rate 1 with record coefficient 12 and task
        // coefficient 1 gives 12000.0000000000, while coefficients 1 and 12 give 83.3333333333.
        itemValue =
            itemValue.multiply(item.getCoefficient()).divide(taskCoefficient, 10,
                BigDecimal.ROUND_HALF_UP);

        return itemValue;
    }

    /**
     * Groups query rows by cal table and unique code. A row is copied into a new SdItemVO for each
     * cal table that shares its salary file, and rows of salary files outside salaryFileMap are
     * dropped. The prefix selects entry-level or top-level columns, while dates and the salary
     * file are always read at top level.
     */
    private void buildSdItemMap(DynamicObjectCollection dataList,
        Map<Long, Map<String, List<SdItemVO>>> sdItemMap, Map<Long, List<Long>> salaryFileMap,
        String field) {

        if (dataList.size() == 0) {
            return;
        }

        List<Long> calTableIdList = null;
        Map<String, List<SdItemVO>> tempMap = null;
        List<SdItemVO> tempList = null;
        SdItemVO sdItem = null;

        for (DynamicObject item : dataList) {

            calTableIdList = salaryFileMap.get(item.getLong("salaryfile.id"));

            if (null == calTableIdList) {
                continue;
            }

            for (Long id : calTableIdList) {

                tempMap = sdItemMap.get(id);

                if (null == tempMap) {
                    tempMap = new HashMap<>();
                    sdItemMap.put(id, tempMap);
                }

                tempList = tempMap.get(item.getString(field + "standarditem.uniquecode"));

                if (null == tempList) {
                    tempList = new ArrayList<>();
                    tempMap.put(item.getString(field + "standarditem.uniquecode"), tempList);
                }

                sdItem = new SdItemVO();
                sdItem.setUniqueCode(item.getString(field + "standarditem.uniquecode"));
                sdItem.setStartDate(item.getDate("startdate"));
                sdItem.setEndDate(item.getDate("enddate"));
                sdItem.setAmount(item.getBigDecimal(field + "amount"));
                sdItem.setCurrencyId(item.getLong(field + "currency.id"));
                sdItem.setCalfrequencyId(item.getLong(field + "calfrequency.id"));
                sdItem.setCoefficient(
                    item.getBigDecimal(field + "calfrequency.coefficient"));
                tempList.add(sdItem);
            }

        }
    }

    /**
     * Returns regular item history rows for the given standard item ids, combined with the shared
     * salary-file and period filter. Ordering by salary file ascending and start date descending
     * decides which record wins in the first-overlap passes.
     */
    private DynamicObjectCollection getRegularitemList(QFilter qFilter,
        List<Long> sdIdForCalList) {

        logger.info("getRegularitemList bgein,traceId=" + traceId);

        QFilter calFilter = new QFilter("standarditem.id", "in", sdIdForCalList);

        SWCDataServiceHelper regularHelper =
            new SWCDataServiceHelper("hsas_regularitemhis");

        String fields = "standarditem.uniquecode,amount,currency.id,calfrequency.id,calfrequency.coefficient,startdate,enddate,salaryfile.id";

        DynamicObjectCollection regularList = regularHelper.queryOriginalCollection(fields,
            new QFilter[] {calFilter, qFilter}, "salaryfile.id asc,startdate desc");

        logger.info("getRegularitemList end,traceId=" + traceId);

        return regularList;
    }

    /**
     * Works like getRegularitemList but on salary structure history: it matches on the entry's
     * standard item and returns entry columns under the "entryentity." prefix.
     */
    private DynamicObjectCollection getSalaryStruList(QFilter qFilter,
        List<Long> sdIdForManageList) {

        logger.info("getSalaryStruList bgein,traceId=" + traceId);

        QFilter filter = new QFilter("entryentity.standarditem.id", "in",
            sdIdForManageList);

        SWCDataServiceHelper struHelper = new SWCDataServiceHelper("hsas_salarystruhis");

        String fields = "salaryfile.id,startdate,enddate,entryentity.standarditem.uniquecode,entryentity.currency.id,entryentity.calfrequency.id,entryentity.calfrequency.coefficient,entryentity.amount";

        DynamicObjectCollection struList = struHelper.queryOriginalCollection(fields,
            new QFilter[] {filter, qFilter}, "salaryfile.id asc,startdate desc");

        logger.info("getSalaryStruList end,traceId=" + traceId);

        return struList;
    }

    /**
     * Loads business data records for the run's persons and salary files and feeds them into the
     * whole-period and range maps, recording which records were used.
     */
    private void handleBsItemData(Map<Long, Map<String, Object>> periodProrationRowMap,
        Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap,
        Map<Long, List<Long>> personMap, Map<Long, List<Long>> salaryFileMap,
        Map<Long, Set<Long>> bsDataRelationMap) throws Exception {

        logger.info(
            "handleBsItemData begin,calBatchId=" + calParam.getCalBatchId() + ",traceId="
                + traceId);

        Map<String, Object> calParamMap = calParam.getCalParamMap();

        // bsMapKey holds id lists under "1" for items tied to a person and "2" for items tied to a
        // salary file, plus bsDataTypeKey, which maps unique codes to data types.
        Map<String, Object> bsDataMap = (Map<String, Object>)calParamMap.get("bsMapKey");

        if (null == bsDataMap) {
            return;
        }

        List<Long> bsIdForPersonList = (List<Long>)bsDataMap.get("1");
        List<Long> bsIdForFileList = (List<Long>)bsDataMap.get("2");

        Date startDate = SWCDateTimeUtils.parseDate((String)calParamMap.get("startdate"),
            "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.parseDate((String)calParamMap.get("enddate"),
            "yyyy-MM-dd");

        // Base filter for both queries: bill status "C", person among the run's persons, and
        // validity from bsed to bsled overlapping the calculation period inclusively. Salary-file
        // records must therefore also pass the person filter.
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        qFilter.and(new QFilter("person.id", "in", personMap.keySet()));
        qFilter.and("bsed", "<=", endDate);
        qFilter.and("bsled", ">=", startDate);

        //人员维度业务数据项
        //业务数据ID、人员或薪资档案ID、业务数据项目-拼装结果
        Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap = new HashMap<>(16);

        if (bsIdForPersonList.size() > 0) {

            // Person-level items are the records whose salaryfile.id is 0, meaning they are not
            // bound to a salary file. They are fanned out through personMap to every cal table of
            // that person.
            QFilter personFilter = new QFilter("bizitem.id", "in", bsIdForPersonList);
            personFilter.and(new QFilter("salaryfile.id", "=", 0L));

            buildBsItemDataMap(getBsItemDataList(qFilter, personFilter), bsItemDataMap, personMap,
                "person.id");
        }

        if (bsIdForFileList.size() > 0) {

            // File-level records are fanned out through salaryFileMap, so each salary file's
            // records reach only the cal tables recorded for that file.
            QFilter salaryFileFilter = new QFilter("salaryfile.id", "in",
                salaryFileMap.keySet());
            salaryFileFilter.and(new QFilter("bizitem.id", "in", bsIdForFileList));

            buildBsItemDataMap(getBsItemDataList(qFilter, salaryFileFilter), bsItemDataMap,
                salaryFileMap, "salaryfile.id");
        }

        Map<String, String> bsDataTypeMap = (Map<String, String>)bsDataMap.get(
            "bsDataTypeKey");

        // The data-type map decides, in dealBsDataValue, whether textvalue is returned as text or
        // parsed as a date.
        dealBsPeriodProrateData(bsItemDataMap, periodProrationRowMap, bsDataRelationMap,
            bsDataTypeMap);

        dealBsItemProrateData(bsItemDataMap, itemProrationRowMap, bsDataRelationMap,
            bsDataTypeMap);

        logger.info("handleBsItemData end,calBatchId=" + calParam.getCalBatchId() + ",traceId="
            + traceId);
    }

    /**
     * Groups business records by cal table and business item unique code, using the person or
     * salary-file index named by field. The same DynamicObject is shared by every cal table it
     * fans out to, and lists keep query order, most recently modified first.
     */
    private void buildBsItemDataMap(DynamicObjectCollection bsItemDataList,
        Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
        Map<Long, List<Long>> personOrFileMap, String field) {

        List<Long> caltableIdList = null;
        Map<String, List<DynamicObject>> itemMap = null;
        List<DynamicObject> bsDataList = null;

        for (DynamicObject item : bsItemDataList) {

            caltableIdList = personOrFileMap.get(item.getLong(field));

            if (null == caltableIdList) {
                continue;
            }

            for (Long caltableId : caltableIdList) {

                itemMap = bsItemDataMap.get(caltableId);
                if (null == itemMap) {
                    itemMap = new HashMap<>();
                    bsItemDataMap.put(caltableId, itemMap);
                }

                bsDataList = itemMap.get(item.getString("bizitem.uniquecode"));

                if (null == bsDataList) {
                    bsDataList = new ArrayList<>();
                    itemMap.put(item.getString("bizitem.uniquecode"), bsDataList);
                }

                bsDataList.add(item);
            }
        }

    }

    /**
     * Fills the per-range map for business records of cal tables that have range parameters. Such
     * a cal table is registered in bsDataRelationMap even when none of its records ends up used.
     */
    private void dealBsItemProrateData(Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
        Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap,
        Map<Long, Set<Long>> bsDataRelationMap, Map<String, String> bsDataTypeMap)
        throws Exception {

        if (bsItemProrateParamMap.size() == 0 || bsItemDataMap.size() == 0) {
            return;
        }

        Map<String, List<String>> bsItemProrateMap = null;
        List<String> dateRangeList = null;
        Set<Long> bsDataIdSet = null;

        Map<String, Map<String, Object>> itemProrateResultMap = null;
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> itemEntry : bsItemDataMap.entrySet()) {

            bsItemProrateMap = bsItemProrateParamMap.get(itemEntry.getKey());
            if (null == bsItemProrateMap) {
                continue;
            }

            bsDataIdSet = bsDataRelationMap.get(itemEntry.getKey());

            if (null == bsDataIdSet) {
                bsDataIdSet = new HashSet<>();
                bsDataRelationMap.put(itemEntry.getKey(), bsDataIdSet);
            }

            itemProrateResultMap = itemProrationRowMap.get(itemEntry.getKey());

            if (null == itemProrateResultMap) {
                itemProrateResultMap = new HashMap<>();
                itemProrationRowMap.put(itemEntry.getKey(), itemProrateResultMap);
            }

            for (Map.Entry<String, List<DynamicObject>> entry : itemEntry.getValue().entrySet()) {

                dateRangeList = bsItemProrateMap.get(entry.getKey());
                if (null == dateRangeList) {
                    continue;
                }
                addDataToItemProrateMap(dateRangeList, entry.getValue(), itemProrateResultMap,
                    bsDataIdSet, bsDataTypeMap);
            }
        }

    }

    /**
     * For each range, the first overlapping record supplies the value; by query order this is the
     * most recently modified one. Its id is added to bsDataIdSet, so the relation map shows which
     * records fed the cal table.
     */
    private void addDataToItemProrateMap(List<String> dateRangeList,
        List<DynamicObject> bsDataList, Map<String, Map<String, Object>> itemProrateResultMap,
        Set<Long> bsDataIdSet, Map<String, String> bsDataTypeMap) throws Exception {
        String[] dateRange;
        Date startDate;
        Date endDate;
        Date bsed;
        Date bsled;
        Map<String, Object> tempMap;
        for (String dateRangeStr : dateRangeList) {

            tempMap = itemProrateResultMap.get(dateRangeStr);
            if (null == tempMap) {
                tempMap = new HashMap<>();
                itemProrateResultMap.put(dateRangeStr, tempMap);
            }
            dateRange = dateRangeStr.split("@");
            startDate
                = SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd");
            endDate = SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd");

            for (DynamicObject item : bsDataList) {
                bsed = SWCDateTimeUtils.formatDateToDate(item.getDate("bsed"),
                    "yyyy-MM-dd");
                bsled = SWCDateTimeUtils.formatDateToDate(item.getDate("bsled"),
                    "yyyy-MM-dd");

                // The overlap test is inclusive, as in the detail passes. A record valid from day
                // 10 to day 20 fits a range from day 1 to day 10, but not a range from day 21 to
                // day 31.
                if (bsed.after(endDate) || bsled.before(startDate)) {
                    continue;
                } else {
                    bsDataIdSet.add(item.getLong("id"));
                    tempMap.put(item.getString("bizitem.uniquecode"),
                        dealBsDataValue(item, bsDataTypeMap));
                    break;
                }
            }
        }
    }

    /**
     * Whole-period counterpart of dealBsItemProrateData, using each cal table's single range from
     * periodProrateMap; the chosen record's id also goes into bsDataRelationMap.
     */
    private void dealBsPeriodProrateData(Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
        Map<Long, Map<String, Object>> periodProrationRowMap,
        Map<Long, Set<Long>> bsDataRelationMap, Map<String, String> bsDataTypeMap)
        throws Exception {

        if (bsItemDataMap.size() == 0) {
            logger.info("bsItemDataMap is empty,traceId=" + traceId);
            return;
        }

        String[] dateRange = null;
        Date startDate = null;
        Date endDate = null;
        Date bsed = null;
        Date bsled = null;
        String dateRangeStr = null;
        Map<String, Object> bsItemMap = null;
        Set<Long> bsDataIdSet;
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> itemEntry : bsItemDataMap.entrySet()) {
            // Assumes that every cal table with business records has a whole-period range.
            dateRangeStr = periodProrateMap.get(itemEntry.getKey());
            dateRange = dateRangeStr.split("@");
            startDate = SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd");
            endDate = SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd");

            bsItemMap = periodProrationRowMap.get(itemEntry.getKey());

            if (null == bsItemMap) {
                bsItemMap = new HashMap<>();
                periodProrationRowMap.put(itemEntry.getKey(), bsItemMap);
            }

            bsDataIdSet = bsDataRelationMap.get(itemEntry.getKey());

            if (null == bsDataIdSet) {
                bsDataIdSet = new HashSet<>();
                bsDataRelationMap.put(itemEntry.getKey(), bsDataIdSet);
            }

            for (Map.Entry<String, List<DynamicObject>> entry : itemEntry.getValue().entrySet()) {
                for (DynamicObject item : entry.getValue()) {
                    bsed = SWCDateTimeUtils.formatDateToDate(item.getDate("bsed"),
                        "yyyy-MM-dd");
                    bsled = SWCDateTimeUtils.formatDateToDate(item.getDate("bsled"),
                        "yyyy-MM-dd");

                    if (bsed.after(endDate) || bsled.before(startDate)) {
                        continue;
                    } else {
                        // Plain put, so a business value replaces a grouped value with the same
                        // unique code.
                        bsItemMap.put(item.getString("bizitem.uniquecode"),
                            dealBsDataValue(item, bsDataTypeMap));
                        bsDataIdSet.add(item.getLong("id"));
                        break;
                    }
                }

            }

        }

    }

    /**
     * Returns textvalue unchanged unless the item's data type is DATE, in which case it is parsed
     * with yyyy-MM-dd. A parse failure is logged and the raw text is returned, so a date item can
     * yield either a Date or a String.
     */
    private Object dealBsDataValue(DynamicObject item, Map<String, String> bsDataTypeMap) {

        DataTypeEnum dataType = DataTypeEnum.getDataType(bsDataTypeMap.get(item.getString("bizitem.uniquecode")));

        if (DataTypeEnum.DATE != dataType) {
            return item.getString("textvalue");
        } else {
            String value = item.getString("textvalue");

            try {
                return SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("traceId=" + traceId + ",parseDate error,value=" + value, e);
                return value;
            }
        }
    }

    /**
     * Queries hsas_bizdata with the base filter combined with the person-level or file-level
     * filter. Ordering newest modification first makes the first-overlap passes prefer the most
     * recently edited record.
     */
    private DynamicObjectCollection getBsItemDataList(QFilter qFilter, QFilter otherFilter) {

        logger.info("getBsItemDataList begin,traceId=" + traceId);

        SWCDataServiceHelper bsDataHelper = new SWCDataServiceHelper("hsas_bizdata");

        String fields = "id,bizitem.id,bizitem.uniquecode,person.id,salaryfile.id,bsed,bsled,textvalue";

        DynamicObjectCollection result = bsDataHelper.queryOriginalCollection(fields,
            new QFilter[] {qFilter, otherFilter}, "modifytime desc");

        logger.info("getBsItemDataList end,traceId=" + traceId);

        return result;
    }

    /**
     * 获取薪酬分摊列表，包括覆盖结果
     */
    private Map<Long, Map<String, Map<String, Object>>> getItemProrateDetailMap(Map<String, Object> salaryItemRelationMap, List<String> salaryItemIdList) {
        logger.info("getItemProrateDetailMap begin,calBatchId=" + calParam.getCalBatchId() +
                ",traceId=" + traceId + ",time=" + System.currentTimeMillis());

        // Result shape is cal table id → item unique code → "yyyy-MM-dd@yyyy-MM-dd" range → value,
        // the same range format as the proration parameters.
        Map<Long, Map<String, Map<String, Object>>> itemProrateDetailMap = new HashMap<>(16);

        DynamicObjectCollection itemDetails = getItemProrateData(calTableIdList,
                salaryItemIdList);

        // No detail rows means an empty map, and the relation maps are then not read.
        if(itemDetails.size() == 0){
            return itemProrateDetailMap;
        }

        // 获取薪酬项目结果展示类型
        Map<String, String> itemShowTypeMap = (Map<String, String>) salaryItemRelationMap.get("itemdetailshowtype");


        // Maps salary item ids, as strings, to the unique codes used as keys in the result.
        Map<String, String> salaryItemMap = (Map<String, String>) salaryItemRelationMap.get("sitem_uniquecode_relation");
        // 计算数据ID、薪酬项目ID、开始日期结束日期、薪酬项值
        String salaryItemId;
        Object itemValue;
        String dateRange;
        Map<String, Map<String, Object>> itemProrateMap;
        Map<String, Object> itemDataMap;

        for (DynamicObject itemDetail : itemDetails) {
            // The id is converted to a string because both relation maps are keyed by string ids.
            salaryItemId = String.valueOf(itemDetail.getLong("salaryitem.id"));

            // The item's show type is used as the field name to read, so it has to name one of the
            // value columns fetched in getItemProrateData.
            itemValue = itemDetail.get(itemShowTypeMap.get(salaryItemId));

            // Builds the range key from the row's own start and end dates; a later row with the
            // same cal table, item and dates replaces the earlier value.
            dateRange = SWCDateTimeUtils.format(itemDetail.getDate("startdate"),
                    "yyyy-MM-dd") + "@"
                    + SWCDateTimeUtils.format(itemDetail.getDate("enddate"), "yyyy-MM-dd");

            itemProrateMap = itemProrateDetailMap.get(itemDetail.getLong("caltableid"));
            if (itemProrateMap == null) {
                itemProrateMap = new HashMap<>();
                itemProrateDetailMap.put(itemDetail.getLong("caltableid"), itemProrateMap);
            }

            itemDataMap = itemProrateMap.get(salaryItemMap.get(salaryItemId));
            if (itemDataMap == null) {
                itemDataMap = new HashMap<>();
                itemProrateMap.put(salaryItemMap.get(salaryItemId), itemDataMap);
            }

            itemDataMap.put(dateRange, itemValue);
        }

        logger.info("getItemProrateDetailMap end,calBatchId=" + calParam.getCalBatchId() +
                ",traceId=" + traceId + ",time=" + System.currentTimeMillis());
        return itemProrateDetailMap;
    }

    /**
     * Reads proration detail rows for the run's cal tables and the given salary items, restricted
     * to rows whose resultcover is '1'.
     */
    private DynamicObjectCollection getItemProrateData(List<Long> caltableIdList,
                                                       List<String> salaryItemIdList) {

        SWCDataServiceHelper itemProrateHelper = new SWCDataServiceHelper(
                "hsas_itemproratedetail");

        // 计算数据ID、薪酬项目ID、开始日期结束日期、薪酬项值列表
        String fields = "caltableid,salaryitem.id,startdate,enddate,numvalue,calamountvalue,textvalue,datevalue";

        QFilter qFilter = new QFilter("caltableid", "in", caltableIdList);
        qFilter.and(new QFilter("salaryitem.id", "in", salaryItemIdList));
        qFilter.and(new QFilter("resultcover", "=", '1'));

        return itemProrateHelper.queryOriginalCollection(fields, new QFilter[] {qFilter});
    }

    /**
     * 获取组别公式定义引用薪酬数据项
     * @param periodProrationRowMap
     * @param itemProrationRowMap
     */
    private void handleBcItemData(Map<Long, Map<String, Object>> periodProrationRowMap,
                                            Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap) throws Exception {
        // Fetches grouped items with one query per query entity configured for the unique codes in
        // bcUniqueCodeList; dealResultSet writes each row's values into both result maps.
        logger.info("getBcItemDataMap begin,calBatchId=" + calParam.getCalBatchId() +
                ",traceId=" + traceId + ",time=" + System.currentTimeMillis());
        Map<String, Object> calDataMap = calParam.getCalParamMap();

        List<String> uniqueCodeList = (List<String>) calDataMap.get("bcUniqueCodeList");
        // With no grouped unique codes, the two maps are left empty for the later passes.
        if (SWCListUtils.isEmpty(uniqueCodeList)) {
            return;
        }
        //根据项目获取查询条件
        Map<String, Object> conditionsMap = getQueryConditions(uniqueCodeList, calTableIdList, calParam);

        String orderBys = "";
        //遍历查询
        for (Map.Entry<String, Object> conditionEntry : conditionsMap.entrySet()) {
            // Reset per query so that an entity without a start date field is not sorted by the
            // previous entity's field.
            orderBys = "";
            String queryPk = conditionEntry.getKey();
            Map<String, Object> rsMap = (Map<String, Object>) conditionEntry.getValue();
            Map<String, Object> relationMap = (Map<String, Object>) rsMap.get("relationMap");
            List<Map<String, Object>> fieldMapList = (List<Map<String, Object>>) rsMap.get("fieldMapList");
            String queryfields = (String) rsMap.get("queryfields");
            Map<Long, List<Long>> caltableRelationMap = (Map<Long, List<Long>>) rsMap.get("caltablerelation");
            QFilter[] filterCondition = (QFilter[]) rsMap.get("filterconditions");
            String relationField = (String) relationMap.get("relationfield");
            String startdateField = (String) relationMap.get("startdate");
            String relationType = (String) relationMap.get("relationtype");
            // The relation field comes first, followed by the collected item fields and date
            // fields.
            String selectProperties = relationField + COMMA + queryfields;
            // For relation types other than "1", the cal table id is read from each row. It is
            // therefore added to the select list unless it already is the relation field.
            if(!"1".equals(relationType) && !"hsas_caltable.id".equals(relationField)){
                selectProperties += ", hsas_caltable.id ";
            }
            // Newest start date first; because grouped writes keep the first value per key, the
            // latest-starting qualifying row wins.
            if (!SWCStringUtils.isEmpty(startdateField)) {
                orderBys = startdateField + " desc";
            }
            logger.info("getQueryDataSet begin,queryPK=" + queryPk + ",traceId=" + traceId);
            // The query entity id must resolve to a QueryEntityType, because the metadata is cast
            // before querying.
            QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityTypeById(queryPk);
            DataSet set = queryEntityType.getQueryDataSet(selectProperties, filterCondition, orderBys);
            logger.info("getQueryDataSet end,queryPK=" + queryPk + ",traceId=" + traceId);
            //循环遍历查询结果集
            try {
                // The data set is closed in finally, so it is released even when row processing
                // throws.
                dealResultSet(relationMap, fieldMapList, caltableRelationMap, set, periodProrationRowMap, itemProrationRowMap);
            } finally {
                set.close();
            }

        }
        // Dumping both maps as JSON is guarded, so a serialisation failure is only logged.
        try {
            logger.info(
                "traceId=" + traceId + ",periodProrationRowMap=" + SWCJSONUtils
                    .toString(periodProrationRowMap));
            logger.info(
                "traceId=" + traceId + ",itemProrationRowMap=" + SWCJSONUtils
                    .toString(itemProrationRowMap));
        }catch (Exception e){
            logger.error(e);
        }
        logger.info("getBcItemDataMap end,calBatchId=" + calParam.getCalBatchId() +
                ",traceId=" + traceId + ",time=" + System.currentTimeMillis());
    }

    /**
     * 获取查询条件--主要处理相同查询主实体的项目
     * @param uniqueCodeList
     */
    private Map<String, Object> getQueryConditions(List<String> uniqueCodeList, List<Long> caltableIds, CalParamVO calParam) throws Exception {
        // Groups item definition rows by query entity. The first row of an entity fixes its
        // relation settings, parameters and filters; each later row of that entity only adds its
        // field info and, if not already present, its field to the select list.
        logger.info("getQueryConditions begin,calBatchId=" + calParam.getCalBatchId() + "traceId=" + traceId);
        Map<String, Object> calCacheMap = calParam.getCalParamMap();
        DynamicObject[] collection = getItemList(uniqueCodeList);
        Map<String, Object> rsMap = new HashMap<>(collection.length);
        String field;
        String queryPk;
        Map<String, Object> fieldInfoMap;
        Map<String, Object> tempRsMap;
        for (DynamicObject dynamicObject : collection) {
            field = dynamicObject.getString("entryentity.field");
            queryPk = dynamicObject.getString("query");
            fieldInfoMap = getFieldInfoMap(dynamicObject);

            tempRsMap = (Map<String, Object>) rsMap.get(queryPk);
            StringBuilder  selectFields;
            if (tempRsMap == null) {
                tempRsMap = new HashMap<>(16);
                List<Map<String, Object>> fieldMapList = new ArrayList<>(10);
                // The select list starts with the row's field, plus the entity's start and end
                // date fields when they are configured.
                selectFields = getSelectField(dynamicObject);
                fieldMapList.add(fieldInfoMap);
                // Relation settings, cal table parameters and filters are built once per entity
                // from this first row; relation settings on later rows of the same entity are not
                // read.
                Map<String, Object> relationMap = getRelationMap(dynamicObject);
                //处理参数关系
                Map<String, Object> paramsMap = dealParamRelation(caltableIds, dynamicObject.getString("relationtype"));
                //固定过滤条件设置
                QFilter[] filterConditions = getFilterConditions(queryPk, paramsMap, calCacheMap, relationMap);
                logger.info(String.format("FetchData filterConditions = %s", Arrays.toString(filterConditions)));
                tempRsMap.put("queryfields", selectFields.toString());
                tempRsMap.put("fieldMapList", fieldMapList);
                tempRsMap.put("relationMap", relationMap);
                tempRsMap.put("selectparams", paramsMap.get("selectparams"));
                tempRsMap.put("caltablerelation", paramsMap.get("caltablerelation"));
                tempRsMap.put("filterconditions", filterConditions);
                rsMap.put(queryPk, tempRsMap);
            } else {
                StringBuilder selectFieldsSb = new StringBuilder(tempRsMap.get("queryfields").toString());
                List<Map<String, Object>> fieldMapListTemp = (List<Map<String, Object>>) tempRsMap.get("fieldMapList");
                // Field info is added for every row, even when its field is already selected, so
                // two unique codes reading the same column each get a value.
                fieldMapListTemp.add(fieldInfoMap);
                if (!ObjectUtils.isEmpty(selectFieldsSb)) {
                    // The field is compared against the comma-split list and skipped when already
                    // present. For example, with "f1,sd,ed" a second row for f1 adds nothing to
                    // the select list.
                    if(Arrays.asList(String.valueOf(selectFieldsSb).split(String.valueOf(COMMA))).contains(field)){
                        continue;
                    }
                    selectFieldsSb.append(COMMA);
                }
                selectFieldsSb.append(field);
                tempRsMap.put("queryfields", selectFieldsSb.toString());
            }
        }
        logger.info("getQueryConditions begin,calBatchId=" + calParam.getCalBatchId() + "traceId=" + traceId);
        return rsMap;
    }

    /**
     * Builds the base select list from the entry field, followed by the start and end date fields
     * when configured. For example, field f1 with date fields sd and ed gives "f1,sd,ed".
     */
    private StringBuilder getSelectField(DynamicObject dynamicObject) {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append(dynamicObject.getString("entryentity.field"));
        if(SWCStringUtils.isNotEmpty(dynamicObject.getString("startdate"))){
            selectFields.append(COMMA);
            selectFields.append(dynamicObject.getString("startdate"));
        }
        if(SWCStringUtils.isNotEmpty(dynamicObject.getString("enddate"))){
            selectFields.append(COMMA);
            selectFields.append(dynamicObject.getString("enddate"));
        }
        return selectFields;
    }

    /**
     * Relation settings later read by getFilterConditions, handleBcItemData and dealResultSet. The
     * startdate and enddate entries hold field names on the query entity, not dates.
     */
    private Map<String, Object> getRelationMap(DynamicObject dynamicObject) {
        Map<String, Object> relationMap = new HashMap<>(16);
        relationMap.put("relationtype", dynamicObject.getString("relationtype"));
        relationMap.put("relationfield", dynamicObject.getString("relationField"));
        relationMap.put("startdate", dynamicObject.getString("startdate"));
        relationMap.put("enddate", dynamicObject.getString("enddate"));
        relationMap.put("filters", dynamicObject.getString("filters"));
        return relationMap;
    }

    /**
     * Per-field settings used by getItemValue to convert the column value, and by
     * getProrationResult to pick the column and the result key.
     */
    private Map<String, Object> getFieldInfoMap(DynamicObject dynamicObject) {
        Map<String, Object> fieldInfoMap = new HashMap<>(16);
        fieldInfoMap.put("uniqueCode", dynamicObject.getString("entryentity.uniquecode"));
        fieldInfoMap.put("srcType", dynamicObject.getString("entryentity.srctype"));
        fieldInfoMap.put("srcEnum", dynamicObject.getLong("entryentity.srcenum"));
        fieldInfoMap.put("field", dynamicObject.getString("entryentity.field"));
        fieldInfoMap.put("fieldType", dynamicObject.getString("entryentity.fieldtype"));
        return fieldInfoMap;
    }

    /**
     * Builds two filters. First, the relation field must be one of the selectparams values, and
     * where date fields are configured the row's period must overlap the calculation period (start
     * ≤ period end, end ≥ period start).
     */
    private QFilter[] getFilterConditions(String queryPk, Map<String, Object> paramsMap, Map<String, Object> calCacheMap, Map<String, Object> relationMap) throws ParseException {
        String startDate = (String) calCacheMap.get("startdate");
        String endDate = (String) calCacheMap.get("enddate");
        String relationField = (String) relationMap.get("relationfield");
        String startdateField = (String) relationMap.get("startdate");
        String enddateField = (String) relationMap.get("enddate");
        String filters = (String) relationMap.get("filters");
        List<Long> params = (List<Long>) paramsMap.get("selectparams");
        QFilter filter = new QFilter(relationField, "in", params);
        Date end = SWCDateTimeUtils.parseDate(endDate, "yyyy-MM-dd");
        Date start = SWCDateTimeUtils.parseDate(startDate, "yyyy-MM-dd");
        if (!SWCStringUtils.isEmpty(startdateField)) {
            filter.and(new QFilter(startdateField, "<=", end));
        }
        if (!SWCStringUtils.isEmpty(enddateField)) {
            filter.and(new QFilter(enddateField, ">=", start));
        }

        QFilter qFilter = null;
        // The optional filter JSON on the item definition is turned into a QFilter via
        // PermCommonUtil against the query entity's metadata; without it, the second array element
        // stays null.
        if (!SWCStringUtils.isEmpty(filters)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(queryPk);
            qFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, filters);

        }
        return new QFilter[]{filter, qFilter};
    }

    /**
     * 循环遍历查询结果集
     */
    private void dealResultSet(Map<String, Object> relationMap, List<Map<String, Object>> fieldMapList,
                               Map<Long, List<Long>> caltableRelationMap, DataSet set,
                               Map<Long, Map<String, Object>> periodProrationRowMap,
                               Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap) throws Exception {
        logger.info("dealResultSet begin,calBatchId=" + calParam.getCalBatchId() +
                ",traceId=" + traceId);
        String relationField = (String) relationMap.get("relationfield");
        String startdateField = (String) relationMap.get("startdate");
        String enddateField = (String) relationMap.get("enddate");
        String relationType = MapUtils.getString(relationMap, "relationtype");
        // Each row goes to getProrationResult once per cal table it belongs to. For relation type
        // "1", the relation value is looked up in caltableRelationMap and may yield several cal
        // tables; otherwise the cal table id comes from the row itself.
        while (set.hasNext()) {
            Row row = set.next();
            // 关联字段id
            long relationId = row.getLong(relationField);
            if (!"1".equals(relationType)) {
                // 计算表id
                long caltableId = row.getLong("hsas_caltable.id");
                // 获取引用项结果
                getProrationResult(fieldMapList, this.bcItemProrateParamMap, periodProrateMap, startdateField,
                        enddateField, itemProrationRowMap, periodProrationRowMap, row, relationId, caltableId);
            }else {
                // Relation type "1" selects caltask.id in dealParamRelation, so one row serves
                // every cal table listed under that value.
                List<Long> calTableIds = caltableRelationMap.get(relationId);
                for(Long id : calTableIds){
                    // 获取引用项结果
                    getProrationResult(fieldMapList, this.bcItemProrateParamMap, periodProrateMap, startdateField,
                            enddateField, itemProrationRowMap, periodProrationRowMap, row, relationId, id);
                }
            }
        }
        logger.info("dealResultSet end,calBatchId=" + calParam.getCalBatchId() +
                ",traceId=" + traceId);
    }

    /**
     * 获取数据库查询到的分摊结果
     * @param fieldMapList fieldMapList映射字段信息
     * @param bcItemProrateParamMap 分摊参数map
     * @param calTableProrateMap 固定分摊map
     * @param startdateField 开始时间字段
     * @param enddateField 结束时间字段
     * @param itemProrationRowMap 分摊映射map
     * @param periodProrationRowMap 定口径映射map
     * @param row 数据库返回结果集
     * @param relationId 关联字段id
     * @param caltableId 计算表id
     */
    private void getProrationResult(List<Map<String, Object>> fieldMapList, Map<Long, Map<String, List<String>>> bcItemProrateParamMap, Map<Long, String> calTableProrateMap, String startdateField,
                                    String enddateField, Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap,
                                    Map<Long, Map<String, Object>> periodProrationRowMap, Row row, long relationId, long caltableId) throws ParseException, IOException {
        String field;
        Object itemValue;
        String uniqueCode;
        // For every field configured for this query entity, the column value is converted and then
        // written to both the whole-period map and the per-range map of the cal table.
        for (Map<String, Object> fieldMap : fieldMapList) {
            field = MapUtils.getString(fieldMap, "field");
            uniqueCode = MapUtils.getString(fieldMap, "uniqueCode");
            // 获取项目值
            itemValue = getItemValue(row, field, fieldMap);
            // The row's date columns are read only when the entity configures them. Otherwise both
            // stay null and no date check is applied downstream.
            Date bsed = null;
            Date bsled = null;
            if(!SWCStringUtils.isEmpty(startdateField)){
                bsed = row.getDate(startdateField);
            }
            if(!SWCStringUtils.isEmpty(enddateField)){
                bsled = row.getDate(enddateField);
            }
            setProrationResult(periodProrationRowMap, caltableId, uniqueCode, itemValue, calTableProrateMap, bsed, bsled);
            setItemProResult(bcItemProrateParamMap, caltableId, itemValue, itemProrationRowMap, uniqueCode, bsed, bsled);
        }
    }

    /**
     * Writes one grouped value into the per-range map for each range configured for this cal table
     * and unique code, never replacing a value already stored there.
     */
    private void setItemProResult(Map<Long, Map<String, List<String>>> caltableItemProrationMap, long caltableId, Object itemValue,
                                  Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap, String uniqueCode, Date bsed, Date bsled) throws ParseException {
        Map<String, Map<String, Object>> itemDataMap;

        // Cal tables without range parameters for grouped items get nothing here.
        Map<String, List<String>> itemProrationMap = caltableItemProrationMap.get(caltableId);
        if (itemProrationMap == null) {
            return;
        }

        // A new map from getOrDefault is kept only through the put after the loop, which is
        // reached once the unique code has configured ranges.
        itemDataMap = itemProrationRowMap.getOrDefault(caltableId, new HashMap<>(16));

        List<String> itemProrationList = itemProrationMap.get(uniqueCode);
        if (SWCListUtils.isEmpty(itemProrationList)) {
            return;
        }
        for (String itemProRange : itemProrationList) {
            Map<String, Object> itemProDataMap = itemDataMap.getOrDefault(itemProRange, new HashMap<>(16));

            // First value wins: a range that already holds this unique code is left unchanged.
            if (itemProDataMap.get(uniqueCode) != null) {
                continue;
            }
            // With row dates, a range is filled only when its end date falls within the row's
            // validity, both ends inclusive. A row valid from day 10 to day 20 fills a range
            // ending on day 15 but not one ending on day 25; this differs from the overlap test
            // used for the whole-period map.
            if (!SWCObjectUtils.isEmpty(bsed) && !SWCObjectUtils.isEmpty(bsled)) {
                String[] dateArr = itemProRange.split("@");
                Date endDate = SWCDateTimeUtils.parseDate(dateArr[1]);
                if (endDate.before(bsed) || endDate.after(bsled)) {
                    continue;
                }
                itemProDataMap.put(uniqueCode, itemValue);
                itemDataMap.put(itemProRange, itemProDataMap);
                continue;
            }
            // Without both row dates, every configured range receives the value.
            itemProDataMap.put(uniqueCode, itemValue);
            itemDataMap.put(itemProRange, itemProDataMap);
        }
        itemProrationRowMap.put(caltableId, itemDataMap);
    }

    /**
     * id、日期、覆盖结果存入
     */
    private void setProrationResult(Map<Long, Map<String, Object>> periodProrationRowMap, long caltableId, String uniqueCode,
                                    Object itemValue, Map<Long, String> calTableProrateMap, Date bsed, Date bsled)
            throws ParseException, IOException {
        Map<String, Object> periodDataMap;
        Date startDate;
        Date endDate;
        logger.info("calTableProrateMap = %s" + SWCJSONUtils.toString(calTableProrateMap));
        // An empty periodProrateMap means no whole-period values are kept for grouped items.
        if(calTableProrateMap.isEmpty()){
            return;
        }
        periodDataMap = periodProrationRowMap.getOrDefault(caltableId, new HashMap<>(16));
        String dateRange = calTableProrateMap.get(caltableId);
        // Cal tables without a whole-period range are skipped.
        if (dateRange == null) {
            return;
        }
        String[] dateArr = dateRange.split("@");
        startDate = SWCDateTimeUtils.parseDate(dateArr[0]);
        endDate = SWCDateTimeUtils.parseDate(dateArr[1]);
        // With both row dates, the row must overlap the cal table's range inclusively, and the
        // first qualifying row per unique code is kept. With a range of days 1–15, a row valid
        // days 16–30 is dropped and one valid days 10–20 is stored if the slot is empty. When
        // either date is missing, only the first-value rule applies.
        if(null != bsed && null != bsled){
            if (bsed.after(endDate) || bsled.before(startDate)) {
                return;
            }
            if (periodDataMap.get(uniqueCode) == null) {
                periodDataMap.put(uniqueCode, itemValue);
            }
            periodProrationRowMap.put(caltableId, periodDataMap);
        }else if(periodDataMap.get(uniqueCode) == null){
            periodDataMap.put(uniqueCode, itemValue);
            periodProrationRowMap.put(caltableId, periodDataMap);
        }
    }

    /**
     * Converts a raw column value. Null stays null, Boolean-typed fields become localised yes/no
     * text, and enum-sourced fields are replaced by the enum map's value for them, giving null
     * when the value is not in the map.
     */
    private Object getItemValue(Row row, String field, Map<String, Object> fieldMap) {
        String fieldType = MapUtils.getString(fieldMap, "fieldType");
        String srcType = MapUtils.getString(fieldMap, "srcType");
        Long srcEnum = MapUtils.getLong(fieldMap, "srcEnum");
        Object itemValue = row.get(field);
        if(itemValue == null){
            return null;
        }
        if(SWCStringUtils.equals(fieldType, "Boolean")){
            itemValue = formatBooleanValue(itemValue);
        }
        // The enum lookup runs after the Boolean step, so a Boolean field that is also
        // enum-sourced is looked up by its yes/no text.
        if (SWCStringUtils.equals(srcType, SRCTYPE_ENUM)) {
            //字段来源为枚举
            Map<String, String> enumMap = EnumConfigCacheUtils.getEnumValue(srcEnum);
            itemValue = enumMap.get(itemValue);
        }
        return itemValue;
    }

    /**
     * 格式化boolean类型数据:true/false转化为:是/否
     * @param itemValue:原始值
     */
    private Object formatBooleanValue(Object itemValue) {
        // Casts to Boolean, so it must only be reached for values of Boolean-typed fields. True
        // gives the resource string under FormulaFecthData_1, and false the one under
        // FormulaFecthData_0.
        boolean booleanValue = (Boolean)itemValue;
        if(booleanValue){
            itemValue = ResManager.loadKDString("是", "FormulaFecthData_1", "swc-hscs-business", new Object[0]);
        } else if(!booleanValue){
            itemValue = ResManager.loadKDString("否", "FormulaFecthData_0", "swc-hscs-business", new Object[0]);
        }
        return itemValue;
    }

    /**
     * 处理参数类型关系
     * @param caltableIds 计算表id
     * @param relationType 关系类型
     */
    private Map<String, Object> dealParamRelation(List<Long> caltableIds, String relationType) {
        logger.info("dealParamRelation begin,traceId=" + traceId);
        Map<String, Object> rsMap = new HashMap<>();
        Map<String, String> relationFields = getRelationFields();
        // The relation type selects which hsas_caltable field links the query entity's rows to cal
        // tables, as listed in getRelationFields.
        String field = relationFields.get(relationType);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", caltableIds);
        String selectProperties = "id," + field;
        // Returns one row per cal table id of the run, each with its id and the chosen relation
        // field value.
        DynamicObject[] collection = helper.query(selectProperties, new QFilter[]{filter});
        //参数
        List<Long> params = new ArrayList<>(collection.length);
        //关系map
        Map<Long, List<Long>> relationMap = new HashMap<>(collection.length);
        for (DynamicObject dynamicObject : collection) {
            long caltableId = dynamicObject.getLong("id");
            long relFieldValue = dynamicObject.getLong(field);
            // params can hold the same value several times when cal tables share it. relationMap
            // groups all cal tables under each value so that one result row can serve all of them.
            params.add(relFieldValue);
            List<Long> calTableIds = relationMap.getOrDefault(relFieldValue, new ArrayList<>(10));
            calTableIds.add(caltableId);
            relationMap.put(relFieldValue, calTableIds);
        }
        rsMap.put("selectparams", params);
        rsMap.put("caltablerelation", relationMap);
        logger.info("dealParamRelation end,traceId=" + traceId);
        return rsMap;
    }

    /**
     * 获取薪酬项值与任务项目值映射关系
     * @param personMap 计算数据ID，人员ID
     * @param salaryFileMap 薪资档案ID
     */
    private Map<Long, Map<String, Object>> getSalaryItemValueMap(Map<String, Object> salaryItemRelationMap,
                                                                 List<String> salaryItemIdList,
                                                                 Map<Long, List<Long>> personMap, Map<Long, List<Long>> salaryFileMap) {
        logger.info("getSalaryItemValueMap begin,calBatchId=" + calParam.getCalBatchId() +
                ",traceId=" + traceId);

        // 计算数据ID，薪酬项目ID对应任务项目值
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(16);

        // 获取任务项目值展示关系
        Map<String, String> showTypeMap = (Map<String, String>) salaryItemRelationMap.get("cache_salaryshowtype");

        // 获取薪酬项与任务项目关系
        Map<String, String> salaryItemMap = (Map<String, String>) salaryItemRelationMap.get("sitem_uniquecode_relation");

        // The keys of salaryItemMap, the string ids of all related salary items, limit which
        // entries are fetched.
        List<DynamicObject> calTableList = queryCalTableData(calTableIdList, salaryItemMap.keySet());
        if (SWCListUtils.isEmpty(calTableList)) {
            return resultMap;
        }

        Map<String, Object> itemDataMap = null;
        String salaryItemId = null;
        for (DynamicObject calTableData : calTableList) {

            // Both indexes are filled for every row before any skip, so each cal table's person
            // and salary file are known to the business and detail passes even when none of its
            // values is kept.
            putDataToMap(personMap, calTableData, "person.id");

            putDataToMap(salaryFileMap, calTableData, "salaryfile.id");

            salaryItemId = String.valueOf(calTableData.getLong("hsas_caltableentry.salaryitem.id"));

            // Items listed in calSalaryItemIdList are kept only when the entry's resultcover flag
            // is true; all other items are always kept.
            if (salaryItemIdList.contains(salaryItemId) && !calTableData.getBoolean(
                "hsas_caltableentry.resultcover")) {
                continue;
            }

            // The show type names the column to read from the row, so it must match one of the
            // entry value columns selected in getCalTableItemData.
            String showType = showTypeMap.get(salaryItemId);
            Long calTableId = calTableData.getLong("id");

            itemDataMap = resultMap.get(calTableId);
            if (null == itemDataMap) {
                itemDataMap = new HashMap<>();
                resultMap.put(calTableId, itemDataMap);
            }

            // Keyed by the item's unique code; a later row for the same cal table and item
            // replaces an earlier one.
            itemDataMap.put(salaryItemMap.get(salaryItemId), calTableData.get(showType));
        }

        logger.info("getSalaryItemValueMap end,calBatchId=" + calParam.getCalBatchId() +
                ",traceId=" + traceId);
        return resultMap;
    }

    /**
     * Appends the row's cal table id to the list of the person or salary file named by field. The
     * same cal table id can come on several rows, one per matched entry, so contains keeps each
     * list free of repeats.
     */
    private void putDataToMap(Map<Long, List<Long>> dataMap, DynamicObject calTableData, String field) {
        List<Long> idList = dataMap.get(calTableData.getLong(field));
        if (null == idList) {
            idList = new ArrayList<>();
            dataMap.put(calTableData.getLong(field), idList);
        }

        if (!idList.contains(calTableData.getLong("id"))) {
            idList.add(calTableData.getLong("id"));
        }
    }

    /**
     * With more than 100 salary items, the cal table ids are queried in batches, passing 300 as
     * the batch size to SWCListUtils.split; otherwise a single query covers all ids. The results
     * of all queries are concatenated in order.
     */
    private List<DynamicObject> queryCalTableData(List<Long> calTableIdList,
                                                  Set<String> salaryItemIdList) {
        logger.info("queryCalTableData begin,traceId=" + traceId + ",calBatchId=" + calParam
                .getCalBatchId() + ",time=" + System.currentTimeMillis());

        List<List<Long>> splitIdList = new ArrayList<>(10);

        if (salaryItemIdList.size() > 100) {
            splitIdList = SWCListUtils.split(calTableIdList, 300);
        } else {
            splitIdList.add(calTableIdList);
        }

        List<DynamicObject> result = new ArrayList<>(10);

        DynamicObject[] calTableData = null;

        for (List<Long> tempIdList : splitIdList) {
            calTableData = getCalTableItemData(tempIdList, salaryItemIdList);
            result.addAll(Arrays.asList(calTableData));
        }

        logger.info("queryCalTableData end,traceId=" + traceId + ",calBatchId=" + calParam
                .getCalBatchId() + ",time=" + System.currentTimeMillis());

        return result;
    }

    /**
     * Reads cal table header fields together with their entries, filtered to the given ids and to
     * entries of the given salary items.
     */
    private DynamicObject[] getCalTableItemData(List<Long> calTableIds, Set<String> salaryItemIds){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties = "id,person.id,salaryfile.id,"
                + "hsas_caltableentry.salaryitem.id,"
                + "hsas_caltableentry.calamountvalue,"
                + "hsas_caltableentry.numvalue,"
                + "hsas_caltableentry.textvalue,"
                + "hsas_caltableentry.datevalue,"
                + "hsas_caltableentry.resultcover";

        QFilter filter = new QFilter("id", "in", calTableIds);
        filter.and(new QFilter("hsas_caltableentry.salaryitem.id", "in", salaryItemIds));

        return helper.queryOriginalArray(selectProperties, new QFilter[]{filter});
    }

    /**
     * item--实体--数据库--字段
     * 0辅助项--实体--数据库--字段
     * @param filterList
     */
    private DynamicObject[] getItemList(List<String> filterList) {
        // Reads item definitions whose entry unique code is in the list, with the query entity,
        // relation settings, date fields, filters and each entry's field, source and type
        // settings.
        logger.info("getItemList begin,traceId" + traceId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_itemdefine");
        String selectProperties = "query,entryentity.uniquecode,entryentity.field,entryentity.fieldalias,relationtype,relationfield,startdate,enddate,filters,entryentity.srctype,entryentity.srcEnum,entryentity.srcentity,entryentity.fieldtype";
        QFilter filter = new QFilter("entryentity.uniquecode", "in", filterList);
        DynamicObject[] collection = helper.queryOriginalArray(selectProperties, new QFilter[]{filter});
        logger.info("getItemList end,traceId" + traceId);
        return collection;
    }

    /**
     * Maps each relation type to an hsas_caltable field: "1" to caltask.id, "2" to the cal table
     * id itself, "3" to salaryfile.id and "4" to person.id. Only "1" makes dealResultSet fan rows
     * out through caltableRelationMap.
     */
    private Map<String, String> getRelationFields() {
        Map<String, String> map = new HashMap<>(18);
        map.put("1", "caltask.id");
        map.put("2", "id");
        map.put("3", "salaryfile.id");
        map.put("4", "person.id");
        return map;
    }
}
