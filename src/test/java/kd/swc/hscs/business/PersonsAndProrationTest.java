/*
 * Runs the add-persons, rebuild-tables and proration example scenarios through ScenarioRunner,
 * each test editing the JSON it reads before the run. The tests check the resulting table, entry,
 * split, detail and relation rows, plus the progress kept in SWCAppCache. The helpers filter and
 * sort rows: newTables finds the merged tables a run created, splitRowsOf finds a main table's
 * sections, entriesOf finds a table's entries by item id, and column and dates flatten one column
 * for list comparisons.
 */
package kd.swc.hscs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** J4 (add persons), J5 (rebuild tables) and J6 (proration), and the rules they rest on. */
class PersonsAndProrationTest {
    /**
     * Payroll task id; the add-person progress and the proration process are cached under keys
     * that end in it.
     */
    private static final long TASK = 3000000001L;
    private static final long CUR = 3000000601L;
    /**
     * Salary item ids; entriesOf sorts entries by item id, so the expected lists follow I1 to I4.
     */
    private static final long I1 = 3000001001L, I2 = 3000001002L, I3 = 3000001003L, I4 = 3000001004L;

    @Test
    void addPersonsBuildsTablesForValidFilesAndReportsTheOthers() throws Exception {
        ScenarioRunner.run(ScenarioRunner.read("example/add-persons.json"));
        List<Map<String, Object>> tables = newTables();
        assertEquals(Arrays.asList(3000003001L, 3000003002L), column(tables, "FSALARYFILEID"));
        for (Map<String, Object> table : tables) {
            List<Map<String, Object>> entries = entriesOf(table.get("FID"));
            assertEquals(Arrays.asList(I1, I2, I3), column(entries, "FSALARYITEMID"));
            entries.forEach(entry -> {
                assertEquals("3", entry.get("FDATASOURCE"));
                assertEquals("1", entry.get("FISNULL"));
                assertEquals(CUR, entry.get("FORICURRENCYID"));
            });
            // The employee relation version follows the file: file 3000003001 gets 3000004101 and
            // file 3000003002 gets 3000004102.
            assertEquals(3000004101L + (Long) table.get("FSALARYFILEID") - 3000003001L, table.get("FEMPPOSORGRELENTRYV"));
        }
        assertEquals(2, ScenarioRunner.rows("hsas_calpayrolltask").get(0).get("FCALPERSONCOUNT"));
        CalPersonAddProgressInfo progress = progress();
        assertEquals(2, progress.getStatus());
        assertEquals(2, progress.getSuccess());
        List<String> fails = progress.getFailList();
        assertEquals(3, fails.size());
        assertTrue(fails.get(0).contains("F003") && fails.get(1).contains("Person 4(E004)") && fails.get(1).contains("(F004)")
            && fails.get(2).contains("F005"), fails.toString());
        // One completion message, whose content carries the success count of 2.
        assertEquals(1, Host.MESSAGES.size());
        assertTrue(Host.MESSAGES.get(0).getContent().contains("成功添加核算人员2个"), Host.MESSAGES.get(0).getContent());
    }

    @Test
    void addPersonsWithProrationSplitsTheTableAtTheTaskDate() throws Exception {
        JSONObject scenario = ScenarioRunner.read("example/add-persons.json");
        JSONObject rows = scenario.getJSONObject("rows");
        JSONObject task = rows.getJSONArray("hsas_calpayrolltask").getJSONObject(0);
        task.fluentPut("ishandleproration", true).put("isautoprorationtask", true);
        rows.put("hsas_prorationschemehis", JSONArray.parse("[{\"id\": 3000006101, \"prorationtype\": \"1\"}]"));
        rows.put("hsas_prorationtask", tasks(3000003001L, "2026-03-16", "2026-03-01"));
        ScenarioRunner.run(scenario);
        Map<String, Object> merged = newTables().get(0);
        assertEquals("1", merged.get("FISPRORATION"));
        List<Map<String, Object>> split = splitRowsOf(merged.get("FID"));
        assertEquals(Arrays.asList("2026-03-01", "2026-03-16"), dates(split, "FBELONGSTARTDATE"));
        assertEquals(Arrays.asList("2026-03-15", "2026-03-31"), dates(split, "FBELONGENDDATE"));
        assertEquals(Arrays.asList(0L, 3000006201L), column(split, "FPRORATIONTASKID"));
        split.forEach(row -> assertEquals(3, entriesOf(row.get("FID")).size()));
        Map<String, Object> rel = ScenarioRunner.rows("hsas_calprorationrel").get(0);
        assertEquals(merged.get("FID"), rel.get("FCALTABLEID"));
        assertEquals("2", rel.get("FHANDLESTATE"));
        assertEquals(3000006201L, ScenarioRunner.rows("hsas_prorationtaskentry").get(0).get("FID"));
        CalPersonAddProgressInfo progress = progress();
        assertEquals(1, progress.getProrationTotal());
        assertEquals(1, progress.getProrationSuccess());
        assertEquals(0, progress.getProrationRemain());
    }

    @Test
    void completionMessageGoesToTheTrackerAloneWhenOnlyItsFlagIsSet() throws Exception {
        JSONObject scenario = ScenarioRunner.read("example/add-persons.json");
        scenario.getJSONObject("rows").getJSONArray("hsas_caltasknewtplhis").getJSONObject(0)
            .put("notifyconfig", "{\"caltasktracker\":true}");
        ScenarioRunner.run(scenario);
        assertEquals(1, Host.MESSAGES.size());
        assertEquals(Arrays.asList(3000009002L), Host.MESSAGES.get(0).getUserIds());
    }

    @Test
    void holdsBlockOnlyWhenUnreleasedAndOverlappingThePeriod() throws Exception {
        JSONObject scenario = ScenarioRunner.read("example/add-persons.json");
        JSONArray holds = scenario.getJSONObject("rows").getJSONArray("hsas_onholdbill");
        holds.add(hold(3000006001L, 3000003001L, 2, "2026-02-01", "2026-02-28"));
        holds.add(hold(3000006002L, 3000003001L, 3, "2026-04-01", "2026-04-30"));
        holds.add(hold(3000006003L, 3000003002L, 5, "2026-03-05", "2026-03-20"));
        ScenarioRunner.run(scenario);
        assertEquals(2, newTables().size());
        assertEquals(3, progress().getFail());
    }

    @Test
    void filesArePagedByHundredAndPageCountsAddUp() throws Exception {
        JSONObject scenario = ScenarioRunner.read("example/add-persons.json");
        // without holds, unknown files fail (with one, checkOnHoldFile drops them from the failures)
        scenario.getJSONObject("rows").remove("hsas_onholdbill");
        List<Object> files = scenario.getJSONObject("start").getJSONObject("params").getJSONArray("fileIdList");
        // Pads the file list with ids from 3000003101 until it holds 250, which pages as 100, 100
        // and 50; finish counts all 250, and three files succeed.
        for (long id = 3000003101L; files.size() < 250; id++) {
            files.add(id);
        }
        ScenarioRunner.run(scenario);
        CalPersonAddProgressInfo progress = progress();
        assertEquals(250, progress.getFinish());
        assertEquals(3, progress.getSuccess());
        assertEquals(247, progress.getFail());
        assertEquals(2, progress.getStatus());
        assertEquals(3, ScenarioRunner.rows("hsas_calpayrolltask").get(0).get("FCALPERSONCOUNT"));
    }

    @Test
    void rebuildDeletesRemovedItemsClearsKeptOnesAndInsertsNewOnes() throws Exception {
        ScenarioRunner.run(ScenarioRunner.read("example/rebuild-tables.json"));
        for (long table : new long[] {3000005001L, 3000005002L}) {
            List<Map<String, Object>> entries = entriesOf(table);
            assertEquals(Arrays.asList(I1, I2, I4), column(entries, "FSALARYITEMID"));
            entries.forEach(entry -> {
                assertEquals("0", entry.get("FNUMVALUE"));
                assertEquals("1", entry.get("FISNULL"));
            });
            assertTrue((Long) entries.get(2).get("FENTRYID") > 1000000000000L);
        }
        assertEquals(Arrays.asList(I1), column(ScenarioRunner.rows("hsas_itemproratedetail"), "FSALARYITEMID"));
        List<Map<String, Object>> records = ScenarioRunner.rows("hsas_caltaskoprsrec");
        assertEquals(Arrays.asList(3000005001L, 3000005002L), column(records, "FCALTABLEID"));
        records.forEach(record -> assertEquals("1", record.get("FISSUCCESS")));
        Map<String, Object> rebuild = ScenarioRunner.rows("hsas_caltaskrebuildrec").get(0);
        assertTrue(rebuild.get("FSTARTTIME") != null && rebuild.get("FENDTIME") != null);
        assertEquals("1", ScenarioRunner.rows("hsas_calpayrolltask").get(0).get("FCALTABLESTATUS"));
    }

    @Test
    void rebuildRerunSkipsDoneTablesAndHandlesProrationAgain() throws Exception {
        JSONObject scenario = ScenarioRunner.read("example/rebuild-tables.json");
        scenario.getJSONObject("start").getJSONObject("params").fluentPut("isFirstRebuild", false)
            // the done tables include two removed since: more success ids than tables
            .put("calTableSuccessIds", JSONObject.parse("{\"$set\": [3000005001, 3000005008, 3000005009]}"));
        JSONObject rows = scenario.getJSONObject("rows");
        rows.put("hsas_prorationschemehis", JSONArray.parse("[{\"id\": 3000006101, \"prorationtype\": \"1\"}]"));
        rows.put("hsas_prorationtask", tasks(3000003002L, "2026-03-21", "2026-03-01"));
        rows.put("hsas_calprorationrel", JSONArray.parse("[{\"id\": 3000006301, \"prorationtask\": 3000006201,"
            + " \"handlestate\": \"2\", \"ishandle\": true, \"caltableid\": 3000005002}]"));
        ScenarioRunner.run(scenario);
        assertEquals(Arrays.asList(I1, I2, I3), column(entriesOf(3000005001L), "FSALARYITEMID"));
        assertEquals(Arrays.asList(I1, I2, I4), column(entriesOf(3000005002L), "FSALARYITEMID"));
        assertEquals(Arrays.asList(3000005002L), column(ScenarioRunner.rows("hsas_caltaskoprsrec"), "FCALTABLEID"));
        List<Map<String, Object>> split = splitRowsOf(3000005002L);
        assertEquals(Arrays.asList("2026-03-20", "2026-03-31"), dates(split, "FBELONGENDDATE"));
        split.forEach(row -> assertEquals(Arrays.asList(I1, I2, I4), column(entriesOf(row.get("FID")), "FSALARYITEMID")));
        assertEquals("2", ScenarioRunner.rows("hsas_calprorationrel").get(0).get("FHANDLESTATE"));
    }

    @Test
    void prorationCreatesItemDetailsOverTheSplitDates() throws Exception {
        // I1 and I2 each get two details split at the 11th, all on table 3000005001 with relation
        // version 3000004101, while I3 is not prorated (flag 0). The table is marked 2, and the
        // cached process reaches 100 with two successes.
        ScenarioRunner.run(ScenarioRunner.read("example/proration.json"));
        List<Map<String, Object>> details = ScenarioRunner.rows("hsas_itemproratedetail");
        assertEquals(Arrays.asList(I1, I1, I2, I2), column(details, "FSALARYITEMID"));
        assertEquals(Arrays.asList("2026-03-01", "2026-03-11", "2026-03-01", "2026-03-11"), dates(details, "FSTARTDATE"));
        assertEquals(Arrays.asList("2026-03-10", "2026-03-31", "2026-03-10", "2026-03-31"), dates(details, "FENDDATE"));
        details.forEach(detail -> {
            assertEquals(3000005001L, detail.get("FCALTABLEID"));
            assertEquals(3000004101L, detail.get("FEMPPOSORGRELENTRYV"));
        });
        assertEquals("2", ScenarioRunner.rows("hsas_caltable").get(0).get("FISPRORATION"));
        assertEquals(Arrays.asList("1", "1", "0"), column(entriesOf(3000005001L), "FISITEMPRORATION"));
        // the item proration task is linked to the payroll task on its first run
        Map<String, Object> link = ScenarioRunner.rows("hsas_prorationtaskentry").get(0);
        assertEquals(Arrays.asList(3000006201L, TASK), Arrays.asList(link.get("FID"), link.get("FCALTASKID")));
        Map<?, ?> process = SWCAppCache.get("SWC_CAL").get("handle_process_" + TASK, Map.class);
        assertEquals(100, process.get("process"));
        assertEquals(2, process.get("success"));
    }

    @Test
    void periodSplitFollowsTheProrationDatesAndTheLatestTaskOfADay() throws Exception {
        JSONObject scenario = ScenarioRunner.read("example/proration.json");
        JSONObject rows = scenario.getJSONObject("rows");
        rows.getJSONArray("hsas_prorationschemehis").getJSONObject(0).put("prorationtype", "1");
        // two tasks on the 20th: the one created later wins
        rows.put("hsas_prorationtask",
            tasks(3000003001L, "2026-03-20", "2026-03-02", "2026-03-10", "2026-03-01", "2026-03-20", "2026-03-01"));
        ScenarioRunner.run(scenario);
        List<Map<String, Object>> split = splitRowsOf(3000005001L);
        assertEquals(Arrays.asList("2026-03-01", "2026-03-10", "2026-03-20"), dates(split, "FBELONGSTARTDATE"));
        assertEquals(Arrays.asList("2026-03-09", "2026-03-19", "2026-03-31"), dates(split, "FBELONGENDDATE"));
        assertEquals(Arrays.asList(0L, 3000006202L, 3000006201L), column(split, "FPRORATIONTASKID"));
        Map<Object, Object> handled = ScenarioRunner.rows("hsas_calprorationrel").stream()
            .collect(Collectors.toMap(rel -> rel.get("FPRORATIONTASKID"), rel -> rel.get("FISHANDLE")));
        assertEquals("0", handled.get(3000006203L));
        assertEquals("1", handled.get(3000006201L));
    }

    /** Proration tasks 3000006201, 3000006202, .. of the file, from (proration date, creation date) pairs, scheme 3000006101. */
    private static JSONArray tasks(long file, String... dates) {
        JSONArray tasks = new JSONArray();
        // Reads the varargs two at a time, so an odd count throws ArrayIndexOutOfBoundsException;
        // every task is made at 09:00 on its creation day.
        for (int i = 0; i < dates.length; i += 2) {
            tasks.add(new JSONObject().fluentPut("id", 3000006201L + i / 2).fluentPut("salaryfile", file)
                .fluentPut("prorationschv", 3000006101L).fluentPut("prorationdate", dates[i]).fluentPut("createtime", dates[i + 1] + " 09:00:00"));
        }
        return tasks;
    }

    private static JSONObject hold(long id, long file, int status, String start, String end) {
        // The person id is the file id minus 1000; for example, file 3000003001 gives person
        // 3000002001.
        return new JSONObject().fluentPut("id", id).fluentPut("salaryfile", file).fluentPut("person", file - 1000)
            .fluentPut("status", status).fluentPut("startdate", start).fluentPut("enddate", end)
            .fluentPut("createtime", "2026-01-01 10:00:00");
    }

    private static CalPersonAddProgressInfo progress() {
        // Progress lives in the hsas region under cache_addperson_key_ plus the task id.
        return SWCAppCache.get("hsas").get("cache_addperson_key_" + TASK, CalPersonAddProgressInfo.class);
    }

    /** Tables the run created (ids from the host's generator), merged records only. */
    private static List<Map<String, Object>> newTables() throws Exception {
        // Generated ids exceed 10^12, while scenario ids are near 3×10^9; FCALMAINID 0 drops the
        // split rows, which carry their main table's id there.
        return ScenarioRunner.rows("hsas_caltable").stream()
            .filter(row -> (Long) row.get("FID") > 1000000000000L && (Long) row.get("FCALMAINID") == 0L)
            .collect(Collectors.toList());
    }

    private static List<Map<String, Object>> splitRowsOf(Object mainId) throws Exception {
        // Sorted by FINDEX, so the expected lists follow the sections' index; FINDEX is cast to
        // Integer.
        return ScenarioRunner.rows("hsas_caltable").stream().filter(row -> mainId.equals(row.get("FCALMAINID")))
            .sorted((a, b) -> (Integer) a.get("FINDEX") - (Integer) b.get("FINDEX")).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> entriesOf(Object tableId) {
        // Wraps the checked exception of rows, so the method can be called inside forEach lambdas.
        try {
            return ScenarioRunner.rows("hsas_caltableentry").stream().filter(row -> tableId.equals(row.get("FID")))
                .sorted((a, b) -> ((Long) a.get("FSALARYITEMID")).compareTo((Long) b.get("FSALARYITEMID")))
                .collect(Collectors.toList());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Object> column(List<Map<String, Object>> rows, String column) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.get(column)));
        return values;
    }

    private static List<String> dates(List<Map<String, Object>> rows, String column) {
        // Keeps the first ten characters, the yyyy-MM-dd part, so the comparison ignores the time
        // of day.
        return rows.stream().map(row -> row.get(column).toString().substring(0, 10)).collect(Collectors.toList());
    }
}
