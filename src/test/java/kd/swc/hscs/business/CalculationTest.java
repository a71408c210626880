/*
 * Checks payroll calculation in two ways: by whole runs of example/calculate.json through
 * ScenarioRunner, judged by the saved rows, and by direct calls of
 * SalaryCalServiceHelper.salaryItemCal with a stub formula, judged by the returned map. Scenario
 * tests read the JSON, edit rows, preset cache entries, app parameters or leaveOut, and run it,
 * and several share assertCalculated. The direct tests build items, run calculate and read the
 * values back by unique code.
 */
package kd.swc.hscs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Launcher;
import kd.swc.hsbp.business.cal.FormulaParse;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.SalaryItemVO;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.thread.CalculateThreadTask;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultVO;

/** J1 (prepare and dispatch a calculation) and J2 (calculate one batch), with J3 saving what J2 computed. */
class CalculationTest {
    /**
     * Cache region of the scenario's preset entries; keys inside it combine task id 3000000001 and
     * record id 3000000011, as in 3000000001_3000000011 and isCancel_3000000011.
     */
    private static final String REGION = "SWC_CAL_3000000011";
    private static final List<Long> TABLES = Arrays.asList(3000000101L, 3000000102L, 3000000103L);

    private static JSONObject scenario() throws Exception {
        return ScenarioRunner.read("example/calculate.json");
    }

    private static JSONObject cache(JSONObject scenario) {
        return scenario.getJSONObject("cache").getJSONObject(REGION);
    }

    /** Salary item id -> saved value (amounts decoded, numbers by value) of one calculation table. */
    private static Map<Long, Object> values(long tableId) {
        Map<Long, Object> values = new HashMap<>();
        // Reads every entry row of one table; a salary item that occurs twice keeps the last row
        // read, since put overwrites.
        for (DynamicObject row : new SWCDataServiceHelper("hsas_caltable").queryOriginalArray(
            "hsas_caltableentry.salaryitem.id,hsas_caltableentry.calamountvalue,hsas_caltableentry.numvalue,"
                + "hsas_caltableentry.textvalue", new kd.bos.orm.query.QFilter("id", "=", tableId).toArray())) {
            BigDecimal amount = row.getBigDecimal("hsas_caltableentry.calamountvalue");
            BigDecimal num = row.getBigDecimal("hsas_caltableentry.numvalue");
            String text = row.getString("hsas_caltableentry.textvalue");
            // Takes the text when it is not empty, else the calculated amount when it is non-zero,
            // else the number value; 10000.00 comes out as "10000", and a table whose amount and
            // number are both zero reads "0", as the failed third table does.
            values.put(row.getLong("hsas_caltableentry.salaryitem.id"), !text.isEmpty() ? text
                : (amount.signum() != 0 ? amount : num).stripTrailingZeros().toPlainString());
        }
        return values;
    }

    /**
     * Joins the success, fail and cancel counts and the status of the first record row, so
     * "2/1/0/2" means two successes, one failure, no cancellation and status 2.
     */
    private static String record() throws Exception {
        Map<String, Object> record = ScenarioRunner.rows("hsas_calrecord").get(0);
        return record.get("FSUCESSCOUNT") + "/" + record.get("FFAILCOUNT") + "/" + record.get("FCANCELCOUNT") + "/"
            + record.get("FCALSTATUS");
    }

    private static List<Map<String, Object>> details() throws Exception {
        return ScenarioRunner.rows("hsas_caldetail");
    }

    /** A = BC entry value x 2, B = A + person bizdata, C = structure amount (USD at 7.1), D = upper(file bizdata). */
    private static void assertCalculated() throws Exception {
        // In the first table B exceeds A by a person bizdata value of 300, and in the second by
        // 400; the second table's C of 7100 is 1000 USD at 7.1.
        Map<Long, Object> first = values(3000000101L);
        assertEquals("10000/10300/8000/G1", first.get(3000000301L) + "/" + first.get(3000000302L) + "/"
            + first.get(3000000303L) + "/" + first.get(3000000304L));
        Map<Long, Object> second = values(3000000102L);
        assertEquals("12000/12400/7100/G2", second.get(3000000301L) + "/" + second.get(3000000302L) + "/"
            + second.get(3000000303L) + "/" + second.get(3000000304L));
        assertEquals("0", values(3000000103L).get(3000000301L));
        Map<String, Object> failed = details().get(2);
        // The third table fails in calculation: status 2 with fail type 3 (CAL_FAIL), and a
        // message that names the grade item.
        assertEquals("2/3", failed.get("FCALSTATUS") + "/" + failed.get("FFAILTYPE"));
        assertTrue(failed.get("FFAILMSG").toString().contains("[grade]"));
        assertEquals("2/1/0/2", record());
        assertEquals(2, ScenarioRunner.rows("hsas_calbizdatarel").stream()
            .filter(rel -> rel.get("FCALTABLEID").equals(3000000101L)).count());
    }

    @Test
    void j1PreparesAndDispatchesTheBatchesToCalculation() throws Exception {
        // Runs from the scenario's own start; the first operation row has type 1, EXPAND.
        ScenarioRunner.run(scenario());
        assertCalculated();
        assertEquals("1", ScenarioRunner.rows("hsas_caloperation").get(0).get("FOPTYPE"));
    }

    @Test
    void j2CalculatesABatchFromItsQueueMessage() throws Exception {
        JSONObject scenario = scenario();
        // Leaving out the batch queue halts the run before calculation, so the record still reads
        // 0/0/0/1 with nothing counted.
        scenario.put("leaveOut", new String[] {"hscs_batchcal_queue"});
        ScenarioRunner.run(scenario);
        assertEquals("0/0/0/1", record());
        // Clears the left-out list so that the queue runs, feeds it the batch's task, record and
        // batch ids, and waits until the host is idle.
        Host.LEFT_OUT.clear();
        Launcher.start(JSONObject.parseObject("{\"start\": {\"queue\": \"hscs_batchcal_queue\", \"message\": {"
            + "\"calTaskId\": \"3000000001\", \"calRecordId\": \"3000000011\", \"calBatchId\": \"3000000021\"}}}"));
        Launcher.awaitIdle();
        assertCalculated();
    }

    @Test
    void serverlessBatchesCalculateAndFallBackToTheQueueWhenSubmitFails() throws Exception {
        // With serverless on, the first pass leaves nothing out and the expand description reports
        // the submit as successful. The second leaves out SalaryCalculateJob, so the description
        // lacks that text while the batches still calculate through the queue.
        for (String leaveOut : new String[] {"none", "SalaryCalculateJob"}) {
            JSONObject scenario = scenario();
            scenario.put("appParameters", JSONObject.parseObject("{\"/UHLXNRR9KPZ\": {\"useserverless\": true}}"));
            scenario.put("leaveOut", new String[] {leaveOut});
            ScenarioRunner.run(scenario);
            assertCalculated();
            String expand = ScenarioRunner.rows("hsas_caloperation").get(0).get("FDESCRIPTION").toString();
            assertEquals("none".equals(leaveOut), expand.contains("提交扩容成功"), expand);
        }
    }

    @Test
    void structureAmountsAreRescaledFromTheirFrequencyToTheTasks() throws Exception {
        JSONObject scenario = scenario();
        JSONObject rows = scenario.getJSONObject("rows");
        // The task uses coefficient 12, and an amount is scaled by its own coefficient over the
        // task's, so 66000 × 1 / 12 = 5500.
        rows.put("hsbs_calfrequency", JSONObject.parseArray("[{\"id\": 3000000741, \"coefficient\": 12},"
            + " {\"id\": 3000000742, \"coefficient\": 1}, {\"id\": 3000000743, \"coefficient\": 4}]"));
        rows.getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("calfrequency", 3000000741L);
        rows.getJSONArray("bd_exrate_tree").getJSONObject(0).put("excval", 0.92);
        JSONArray structures = rows.getJSONArray("hsas_salarystruhis");
        structures.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).fluentPut("amount", 66000).put("calfrequency", 3000000742L);
        // 1500 at coefficient 4 gives 1500 × 4 / 12 = 500, and 500 × 0.92 = 460.
        structures.getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).fluentPut("amount", 1500).put("calfrequency", 3000000743L);
        structures.getJSONObject(2).getJSONArray("entryentity").getJSONObject(0).put("calfrequency", 3000000741L);
        ScenarioRunner.run(scenario);
        // yearly 66000 over a monthly task, and quarterly 1500 USD at 0.92
        assertEquals("5500/460", values(3000000101L).get(3000000303L) + "/" + values(3000000102L).get(3000000303L));
    }

    @Test
    void itemsOfOneQueryEntityReadAFieldWhoseNameIsPartOfAnothers() throws Exception {
        JSONObject scenario = scenario();
        JSONObject rows = scenario.getJSONObject("rows");
        // The first table gets salarystruv 8 and salarystru 7, and one field name starts with the
        // other, so C, set from BC_W, must read 7 and not the 8 of the longer name.
        rows.getJSONArray("hsbs_itemdefine").getJSONObject(0).getJSONArray("entryentity").fluentAdd(JSONObject.parseObject(
            "{\"id\": 3000000803, \"uniquecode\": \"BC_V\", \"field\": \"hsas_caltable.salarystruv\", \"srctype\": \"1\"}"))
            .add(JSONObject.parseObject(
                "{\"id\": 3000000804, \"uniquecode\": \"BC_W\", \"field\": \"hsas_caltable.salarystru\", \"srctype\": \"1\"}"));
        rows.getJSONArray("hsas_caltable").getJSONObject(0).fluentPut("salarystruv", 8).put("salarystru", 7);
        JSONObject param = cache(scenario).getJSONObject("3000000001_3000000011");
        // The batch parameters list BC_V and BC_W among the BC codes to fetch, and formula 2,
        // which yields C, is rewritten to copy BC_W.
        param.getJSONArray("bcUniqueCodeList").fluentAdd("BC_V").add("BC_W");
        param.getJSONArray("formulaList").getJSONObject(2)
            .put("executeCode", "resultMap.put(\"C\", new BigDecimal(String.valueOf(params.get(\"BC_W\"))));");
        ScenarioRunner.run(scenario);
        assertEquals("7", values(3000000101L).get(3000000303L));
    }

    @Test
    void cancelledRecordSavesEveryTableCancelled() throws Exception {
        // Pass 0 runs the whole scenario with the cancel flag already set; pass 1 loads the
        // scenario and calls CalculateThreadTask itself for the three tables. Both must end with
        // three details at status 3 and a record of 0/0/3/2.
        for (int path = 0; path < 2; path++) {
            JSONObject scenario = scenario();
            cache(scenario).put("isCancel_3000000011", true);
            if (path == 0) {
                ScenarioRunner.run(scenario);
            } else {
                // cancelled after the batch started: the thread task stops before fetching data
                ScenarioRunner.load(scenario);
                CalParamVO param = new CalParamVO();
                param.setCalTaskId("3000000001");
                param.setRecordId("3000000011");
                param.setCalBatchId("3000000021");
                // call runs on the test thread, and awaitIdle then waits until the host has
                // nothing left to run, so the rows are saved before the asserts.
                new CalculateThreadTask(TABLES, null, new ConcurrentHashMap<>(), param, RequestContext.get(), null).call();
                Launcher.awaitIdle();
            }
            assertEquals(3, details().stream().filter(detail -> "3".equals(detail.get("FCALSTATUS"))).count());
            assertEquals("0/0/3/2", record());
        }
    }

    @Test
    void formulaThatDoesNotCompileFailsEveryTableInAnalysis() throws Exception {
        JSONObject scenario = scenario();
        // Formula 2's code lacks its closing parenthesis and semicolon, so it does not compile:
        // all three tables get fail type 1 (ANALYSIS_FAIL), the record reads 0/3/0/2, and an
        // operation of type 2 (ANALYSIS) names the structure base item.
        cache(scenario).getJSONObject("3000000001_3000000011").getJSONArray("formulaList").getJSONObject(2)
            .put("executeCode", "resultMap.put(\"C\", params.get(\"SD_BASE\")");
        ScenarioRunner.run(scenario);
        assertEquals(3, details().stream().filter(detail -> "1".equals(detail.get("FFAILTYPE"))).count());
        assertEquals("0/3/0/2", record());
        assertTrue(ScenarioRunner.rows("hsas_caloperation").stream().anyMatch(op -> "2".equals(op.get("FOPTYPE"))
            && String.valueOf(op.get("FDESCRIPTION")).contains("[structure base]")));
    }

    @Test
    void prorationSavesProportionsAndSectionValuesOfASplitTable() throws Exception {
        // Each section amount is the table's 6200 times its share: 6200 × 0.4839 = 3000.18 and
        // 6200 × 0.5161 = 3199.82. The split tables 3000000111 and 3000000112 hold the same
        // values, and the merged table is the one success.
        ScenarioRunner.run(ScenarioRunner.read("example/calculate-proration.json"));
        List<Map<String, Object>> sections = ScenarioRunner.rows("hsas_itemproratedetail");
        assertEquals("0.4839/0.5161", sections.get(0).get("FPRORATION") + "/" + sections.get(1).get("FPRORATION"));
        Map<Long, Object> section = new HashMap<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_itemproratedetail").query("calamountvalue", null)) {
            section.put(row.getLong("id"), row.getBigDecimal("calamountvalue").toPlainString());
        }
        assertEquals("3000.18/3199.82", section.get(3000000871L) + "/" + section.get(3000000872L));
        assertEquals("6200/3000.18/3199.82", values(3000000101L).get(3000000301L) + "/"
            + values(3000000111L).get(3000000301L) + "/" + values(3000000112L).get(3000000301L));
        assertEquals("1/0/0/2", record());
    }

    /** Items by unique code, of the given show types ("amount", "int", ...). */
    private static Map<String, SalaryItemVO> items(String... codeTypes) {
        Map<String, SalaryItemVO> items = new HashMap<>();
        // Each argument is code:showType with an optional proration summary type, "0" if absent;
        // ids run 100, 101, and so on in argument order, and data length 3 bounds text values.
        for (int i = 0; i < codeTypes.length; i++) {
            String[] codeType = codeTypes[i].split(":");
            SalaryItemVO item = new SalaryItemVO();
            item.setId(100L + i);
            item.setUniqueCode(codeType[0]);
            item.setName("item " + codeType[0]);
            item.setShowType(codeType[1]);
            item.setDataLength(3);
            item.setProratesummarytype(codeType.length > 2 ? codeType[2] : "0");
            items.put(codeType[0], item);
        }
        return items;
    }

    /** Calculates table 1 (with the given sub tables) by a formula that copies each table's params into its results. */
    private static Map<String, Object> calculate(Map<String, SalaryItemVO> items, Map<Long, Map<String, Object>> inputs,
        List<Long> subTables) {
        CalParamVO param = new CalParamVO();
        param.setCalBatchId("3000000021");
        param.setRecordId("3000000011");
        param.setCalParamMap(new HashMap<>());
        param.getCalParamMap().put("needsavesalaryItemList", new java.util.ArrayList<>(items.keySet()));
        param.setUniqueCodeMap(items);
        SalaryCalServiceHelper helper = new SalaryCalServiceHelper(param);
        helper.setBusinessItemMap(inputs);
        helper.setBusinessItemProrationMap(null);
        helper.setSalaryItemMap(null);
        helper.setSalaryItemProrateDetailMap(new HashMap<>());
        helper.setCalConvertSectionMap(new HashMap<>());
        helper.setItemSectionMap(new HashMap<>());
        // An empty relation map leaves table 1 on its own; with sub tables, table 1 becomes the
        // main table whose results are merged from them.
        helper.setCalTableIdRelationMap(new HashMap<>());
        if (subTables != null) {
            helper.setCalTableIdRelationMap(java.util.Collections.singletonMap(1L, subTables));
        }
        Map<Long, Map<String, Object>> result = new HashMap<>();
        // The stub copies every input param into resultMap, so each item's result is the input of
        // the same code, as converted and checked by the helper.
        FormulaParse formula = new FormulaParse() {
            @Override
            public void calculate() {
                resultMap.putAll(params);
            }
        };
        helper.salaryItemCal(null, formula, result, 1L);
        return result.get(1L);
    }

    private static Map<String, Object> byCode(Map<String, Object> tableResult, Map<String, SalaryItemVO> items) {
        Map<String, Object> values = new HashMap<>();
        // Matches each result to an item by salary item id; a result whose id has no item is
        // dropped.
        for (Object one : (Collection<?>) tableResult.get("calResult")) {
            CalResultVO value = (CalResultVO) one;
            items.values().stream().filter(item -> item.getId().equals(value.getSalaryItemId()))
                .forEach(item -> values.put(item.getUniqueCode(), value.getCalResultValue()));
        }
        return values;
    }

    @Test
    void resultsAreCheckedAndConvertedByTheItemsValueType() throws Exception {
        // Values at the edges: 2147483647 is Integer.MAX_VALUE and still fits an int, a
        // three-letter text fits length 3, true turns into 1, and the double 0.1 stays 0.1.
        Map<String, SalaryItemVO> items = items("I:int", "T:text", "L:bool", "M:amount");
        Map<String, Object> ok = new HashMap<>();
        ok.put("I", 2147483647L);
        ok.put("T", "abc");
        ok.put("L", true);
        ok.put("M", 0.1d);
        Map<String, Object> values = byCode(calculate(items, java.util.Collections.singletonMap(1L, ok), null), items);
        assertEquals("2147483647/abc/1/0.1", values.get("I") + "/" + values.get("T") + "/" + values.get("L") + "/"
            + values.get("M"));
        // One past each int bound, and a four-letter text, each fail the whole table: status 2,
        // fail type 3, a message with the item and its limit, and no results at all.
        Object[][] failures = {{"I", 2147483648L, "(2147483647)"}, {"I", -2147483649L, "(-2147483648)"},
            {"T", "abcd", "[3]"}};
        for (Object[] failure : failures) {
            Map<String, Object> table = calculate(items,
                java.util.Collections.singletonMap(1L, java.util.Collections.singletonMap((String) failure[0], failure[1])),
                null);
            CalRecordVO record = (CalRecordVO) table.get("calRecord");
            assertEquals("2/3", record.getCalStatus() + "/" + record.getFailType());
            assertTrue(record.getFailMsg().contains("[item " + failure[0] + "]")
                && record.getFailMsg().contains((String) failure[2]), record.getFailMsg());
            assertTrue(((Collection<?>) table.get("calResult")).isEmpty());
        }
    }

    @Test
    void subTablesOfAPeriodMergeIntoTheMainTableBySummaryType() throws Exception {
        // Summary type 0 adds 5 + 7 = 12, type 1 keeps sub table 11's 10, and type 2 keeps sub
        // table 12's 2. The text item, with default type 0, comes out as the last sub table's y,
        // and the main table succeeds with status 1.
        Map<String, SalaryItemVO> items = items("SUM:amount:0", "FIRST:amount:1", "LAST:num:2", "T:text");
        Map<Long, Map<String, Object>> params = new HashMap<>();
        params.put(11L, new HashMap<>(JSONObject.parseObject("{\"SUM\": 5, \"FIRST\": 10, \"LAST\": 1, \"T\": \"x\"}")));
        params.put(12L, new HashMap<>(JSONObject.parseObject("{\"SUM\": 7, \"FIRST\": 20, \"LAST\": 2, \"T\": \"y\"}")));
        Map<String, Object> main = calculate(items, params, Arrays.asList(11L, 12L));
        Map<String, Object> values = byCode(main, items);
        assertEquals("12/10/2/y", values.get("SUM") + "/" + values.get("FIRST") + "/" + values.get("LAST") + "/"
            + values.get("T"));
        assertEquals("1", ((CalRecordVO) main.get("calRecord")).getCalStatus());
    }
}
