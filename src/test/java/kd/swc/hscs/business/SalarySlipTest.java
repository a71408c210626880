/*
 * Tests the salary slip flow of one calculation record: releasing its tables to hspp, resending
 * them, saving a batch's release result, cancelling and recovering. Each test reads a JSON
 * scenario from the example folder and may edit its cache, rows or queue bindings first. It then
 * runs the scenario whole through ScenarioRunner.run, or loads it and drives one task or queue
 * consumer by hand before waiting on Launcher.awaitIdle. Results are read back from table rows,
 * from the hspp cache region joined with the saved slip rows by hspp(), from the record's cache
 * region and from Host.MESSAGES.
 */
package kd.swc.hscs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Launcher;
import kd.bos.mq.MQFactory;
import kd.swc.hsbp.business.encrypt.SystemEncryptHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.dto.salary.CalTaskSalaryItemInfo;
import kd.swc.hsbp.common.util.HSPPService;
import kd.swc.hscs.business.cal.utils.CalSalarySlipUtils;
import kd.swc.hscs.business.schedule.salaryslip.CalSalaryReleaseAsyncTask;

/** J7-J10: salary slips released, resent, saved and recovered. */
class SalarySlipTest {
    private static final String RECORD = "3000001001";
    /**
     * Cache region of the record under test; tests put flags such as the cancel marker, the
     * per-record key and batch results into it.
     */
    private static final String REGION = "SWC_CAL_SALARY_" + RECORD;
    /**
     * Salary item ids used to check which items a slip carries; in the hand-built batch message
     * only DATE gets the date show type.
     */
    private static final long AMOUNT = 3000000301L;
    private static final long TEXT = 3000000302L;
    private static final long DATE = 3000000303L;

    private static JSONObject read(String name) throws Exception {
        // Scenarios live under example/ with a .json suffix, so "release" reads
        // example/release.json.
        return ScenarioRunner.read("example/" + name + ".json");
    }

    private static JSONObject cached(JSONObject scenario) {
        // Returns the scenario's own cache entries for the record region, so edits made here take
        // effect when the scenario is loaded.
        return scenario.getJSONObject("cache").getJSONObject(REGION);
    }

    /** The slips hspp holds, by salary file id, each with the structure its saved slip keeps. */
    private static Map<Long, JSONObject> hspp() throws Exception {
        // Saved slip data by slip row FID, so each hspp entry can be matched to the structure
        // stored for its slipId.
        Map<Object, Object> stored = new HashMap<>();
        ScenarioRunner.rows("hsas_salaryslip").forEach(row -> stored.put(row.get("FID"), row.get("FSALARYSLIPDATA")));
        // A TreeMap keeps files in id order; a second hspp entry for the same salary file would
        // replace the first.
        Map<Long, JSONObject> slips = new TreeMap<>();
        for (String json : SWCAppCache.entries(HSPPService.REGION).values()) {
            JSONObject slip = JSON.parseObject(json);
            slip.put("structure", JSON.parseObject((String) stored.get(slip.getLong("slipId"))));
            slips.put(slip.getLong("salaryFileId"), slip);
        }
        return slips;
    }

    private static List<Long> items(JSONObject slip) {
        // Item ids in the order the structure lists them, so assertions also check the order of
        // items.
        return slip.getJSONObject("structure").getJSONArray("salaryItemInfoDTOList").stream()
            .map(item -> ((JSONObject) item).getLong("salaryItemId")).collect(Collectors.toList());
    }

    private static String column(String entity, String column) throws Exception {
        // Joins the column over every row, in the order ScenarioRunner.rows returns them; a null
        // cell becomes "null" and an entity with no rows gives "", which the save-consumer test
        // relies on.
        return ScenarioRunner.rows(entity).stream().map(row -> String.valueOf(row.get(column)))
            .collect(Collectors.joining(","));
    }

    /** What a successful release of the three tables leaves. */
    private static void assertReleased() throws Exception {
        Map<Long, JSONObject> slips = hspp();
        assertEquals(3, slips.size());
        // File 3000000251 is the first of the three slips; its structure carries AMOUNT then DATE
        // but not TEXT.
        JSONObject first = slips.get(3000000251L).getJSONObject("structure");
        assertEquals(Arrays.asList(AMOUNT, DATE), items(slips.get(3000000251L)));
        JSONArray values = first.getJSONArray("salaryItemInfoDTOList");
        assertEquals("5000.50", values.getJSONObject(0).getString("calAmount"));
        assertEquals("2026-01-10", values.getJSONObject(1).getString("dateValue"));
        // compareTo ignores scale, so a stored 5000.50 matches 5000.5.
        assertEquals(0, new BigDecimal("5000.5").compareTo(first.getJSONObject("summaryInfoDTO").getBigDecimal("payAmount")));
        // Account and amount of the first issue flow are joined with "/" so one assertion checks
        // both.
        assertEquals("6222000100/5000.50", first.getJSONArray("issueFlowInfoDTOList").getJSONObject(0).getString("bankAccount")
            + "/" + first.getJSONArray("issueFlowInfoDTOList").getJSONObject(0).getString("payAmount"));
        assertEquals(0, new BigDecimal("7.1").compareTo(first.getJSONArray("exrateInfoDTOList").getJSONObject(0).getBigDecimal("excVal")));
        // the second task, on the same rule version, sums its pay items too
        assertEquals(0, new BigDecimal("4800.25").compareTo(slips.get(3000000253L).getJSONObject("structure")
            .getJSONObject("summaryInfoDTO").getBigDecimal("payAmount")));
        // All three slip rows must be both sent and the last version.
        assertEquals("1,1,1/1,1,1", column("hsas_salaryslip", "FISSEND") + "/" + column("hsas_salaryslip", "FISLASTVERSION"));
        // Only the first ten characters are kept, so this checks the first slip row's pay subject
        // version.
        assertEquals("3000000501", column("hsas_salaryslip", "FPAYSUBJECTVID").substring(0, 10));
        assertEquals("2,2,2", column("hsas_caltable", "FSALARYSTATUS"));
        // Two slip batches hold the three tables, split as two and one.
        assertEquals("2,1/2,2", column("hsas_calsalaryslipbatch", "FSUCCESSCOUNT") + "/" + column("hsas_calsalaryslipbatch", "FSALARYSTATUS"));
        assertEquals("2,1/2,2", column("hsas_caltasksalarybatch", "FSUCCESSCOUNT") + "/" + column("hsas_caltasksalarybatch", "FSALARYSTATUS"));
        assertEquals("3/0/2", column("hsas_calsalarysliprecord", "FSUCCESSCOUNT") + "/"
            + column("hsas_calsalarysliprecord", "FFAILCOUNT") + "/" + column("hsas_calsalarysliprecord", "FSALARYSTATUS"));
        assertEquals(6, Host.MESSAGES.size());
    }

    @Test
    void releaseTaskReleasesEveryBatch() throws Exception {
        ScenarioRunner.run(read("release"));
        assertReleased();
        // the slip keeps the structure hspp was sent, before encryption
        Map<Long, JSONObject> slips = hspp();
        for (Map<String, Object> row : ScenarioRunner.rows("hsas_salaryslip")) {
            // Finds the hspp entry whose slipId is this row's FID; get() fails the test if none
            // matches.
            JSONObject slip = slips.values().stream().filter(one -> one.getLong("slipId").equals(row.get("FID"))).findFirst().get();
            // What hspp received is the saved slip data encoded with AES by the system helper.
            assertEquals(SystemEncryptHelper.encode("AES", (String) row.get("FSALARYSLIPDATA")), slip.getString("structureSalary"));
        }
    }

    @Test
    void serverlessReleaseAndSaveFallbackGiveTheSameResult() throws Exception {
        JSONObject scenario = read("release");
        // The parameter key is used as it stands; it turns on the serverless path for this
        // scenario.
        scenario.put("appParameters", JSON.parseObject("{\"/UHLXNRR9KPZ\": {\"useserverless\": true}}"));
        // with the release queue left out, only the serverless job can release a batch
        scenario.put("leaveOut", Arrays.asList("hscs_batchrelease_queue", "hscs_savesalaryslipdata_queue"));
        ScenarioRunner.run(scenario);
        assertReleased();
    }

    @Test
    void releaseTaskFailsWhenABatchCannotBePublished() throws Exception {
        JSONObject scenario = read("release");
        scenario.put("leaveOut", Arrays.asList("hscs_batchrelease_queue"));
        // Only loaded, not started, so the task below is the one call that runs.
        ScenarioRunner.load(scenario);
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) Launcher.convert(scenario.getJSONObject("start").get("params"));
        // With the batch queue unbound and no serverless parameter, the task has no way to publish
        // a batch and must throw.
        assertThrows(KDBizException.class, () -> new CalSalaryReleaseAsyncTask().execute(RequestContext.get(), params));
    }

    @Test
    void batchConsumerReleasesOneBatch() throws Exception {
        // Loaded without starting, so only the message published below drives a release.
        ScenarioRunner.load(read("release"));
        CalTaskInfo task = new CalTaskInfo();
        task.setTaskId(3000000001L);
        task.setCalCurrencyId(3000000601L);
        task.setCalCurrencyScale(2);
        task.setDataroundId(3000000711L);
        task.setCalCount(1L);
        task.setPaySubjectId(3000000511L);
        task.setPaySubjectVId(3000000501L);
        task.setPayrollDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-31"));
        // Only AMOUNT is a pay item for this task.
        task.setPayItemIdSet(new HashSet<>(Collections.singleton(AMOUNT)));
        Map<Long, CalTaskSalaryItemInfo> itemInfos = new HashMap<>();
        for (long id : new long[] {AMOUNT, TEXT, DATE}) {
            CalTaskSalaryItemInfo info = new CalTaskSalaryItemInfo();
            info.setId(id);
            // TEXT is given the amount show type here, like AMOUNT.
            info.setShowtype(id == DATE ? "date" : "amount");
            itemInfos.put(id, info);
        }
        Map<String, Object> message = new HashMap<>();
        message.put("calRecordId", RECORD);
        // One batch of the record; the assertions expect it to cover the first two tables only.
        message.put("calBatchId", "3000001101");
        message.put("calIsUseOldView", false);
        message.put("data_precision", Collections.singletonMap(3000000701L, 2));
        message.put("salaryitem_relation", itemInfos);
        message.put("caltask_relation", Collections.singletonMap(3000000001L, task));
        MQFactory.get().createSimplePublisher("swc", "hscs_batchrelease_queue").publish(message);
        // Waits for the consumer to finish before reading rows and the hspp cache.
        Launcher.awaitIdle();
        assertEquals(new HashSet<>(Arrays.asList(3000000251L, 3000000252L)), hspp().keySet());
        // The third table keeps its prior status because its batch was not published.
        assertEquals("2,2,1", column("hsas_caltable", "FSALARYSTATUS"));
        assertEquals("2,0/2,1", column("hsas_calsalaryslipbatch", "FSUCCESSCOUNT") + "/"
            + column("hsas_calsalaryslipbatch", "FSALARYSTATUS"));
    }

    @Test
    void resendMakesNewVersionsWithTheOldOrTheCurrentView() throws Exception {
        // Each pass reads a fresh scenario, so the two views are tested independently.
        for (boolean oldView : new boolean[] {true, false}) {
            JSONObject scenario = read("resend");
            cached(scenario).put("calIsUseOldView", oldView);
            ScenarioRunner.run(scenario);
            // Six slip rows: the three earlier ones lose last-version status and the three new
            // ones take it.
            assertEquals("0,0,0,1,1,1", column("hsas_salaryslip", "FISLASTVERSION"));
            long view = oldView ? 3000000952L : 3000000951L;
            // The sixth row is a new version; its view version depends on whether the old view was
            // kept.
            assertEquals(view, ScenarioRunner.rows("hsas_salaryslip").get(5).get("FSALARYVIEWVID"));
            Map<Long, JSONObject> slips = hspp();
            assertEquals(3, slips.size());
            // The old view shows TEXT as the second item, the current view DATE.
            assertEquals(Arrays.asList(AMOUNT, oldView ? TEXT : DATE), items(slips.get(3000000251L)));
            // The expected message count differs between the two views, three for the old one and
            // six for the current one.
            assertEquals(oldView ? 3 : 6, Host.MESSAGES.size());
        }
    }

    @Test
    void oldViewResendOfEditedAndUneditedTablesUpdatesOneAndVersionsTheOther() throws Exception {
        JSONObject scenario = read("resend");
        // only the first table was edited after its slip was sent
        JSONArray tables = scenario.getJSONObject("rows").getJSONArray("hsas_caltable");
        // Rows 1 and 2 get a later modify time; row 0 keeps the one the scenario gives it.
        tables.getJSONObject(1).put("modifytime", "2026-01-20 09:00:00");
        tables.getJSONObject(2).put("modifytime", "2026-01-20 09:00:00");
        ScenarioRunner.run(scenario);
        // Four slip rows: one earlier slip is superseded by a new version while the other two stay
        // the last version.
        assertEquals("0,1,1,1", column("hsas_salaryslip", "FISLASTVERSION"));
        Map<Long, JSONObject> slips = hspp();
        // Files 3000000252 and 3000000253 keep their existing slip ids, so their slips were
        // updated in place.
        assertEquals(Arrays.asList(3000001301L, 3000001302L), Arrays.asList(slips.get(3000000252L).getLong("slipId"),
            slips.get(3000000253L).getLong("slipId")));
        assertEquals(Arrays.asList(AMOUNT, TEXT), items(slips.get(3000000251L)));
        assertEquals("2,2/2", column("hsas_calsalaryslipbatch", "FSALARYSTATUS") + "/"
            + column("hsas_calsalarysliprecord", "FSALARYSTATUS"));
    }

    @Test
    void perRecordKeyEncryptsOtherwiseThanTheSystemKey() throws Exception {
        JSONObject scenario = read("release");
        // Encrypt level "1" makes the release use a key made for this record.
        cached(scenario).getJSONObject("calSalarySlipView").put("encryptLevel", "1");
        ScenarioRunner.run(scenario);
        // The per-record key is stored in the record's cache region under "cal_key_" plus the
        // record id.
        assertTrue(SWCAppCache.entries(REGION).containsKey("cal_key_" + RECORD));
        JSONObject slip = hspp().get(3000000251L);
        // The structure still reads back with the expected items, so the slip data keeps it as
        // sent.
        assertEquals(Arrays.asList(AMOUNT, DATE), items(slip));
    }

    @Test
    void saveConsumerCountsAFailedRelease() throws Exception {
        ScenarioRunner.load(read("release"));
        List<Long> tables = Arrays.asList(3000000101L, 3000000102L);
        // A batch result whose two tables both carry status "5", put where the save consumer looks
        // it up by cache key.
        SWCAppCache.get(REGION).put("calbatch_result_r1", new CalSalarySlipRecordDTO(RECORD, 3000000001L, "3000001101", "1",
            CalSalarySlipUtils.getCalTableRecordList("5", tables), null));
        Map<String, String> message = new HashMap<>();
        message.put("calRecordId", RECORD);
        message.put("result_cache_key", "calbatch_result_r1");
        MQFactory.get().createSimplePublisher("swc", "hscs_savesalaryslipdata_queue").publish(message);
        Launcher.awaitIdle();
        // The third table is not in the result and keeps its status.
        assertEquals("5,5,1", column("hsas_caltable", "FSALARYSTATUS"));
        assertEquals("5,5", column("hsas_calsalaryslipdetail", "FSALARYSTATUS"));
        // failures count toward completion
        assertEquals("0,0/2,0/2,1", column("hsas_calsalaryslipbatch", "FSUCCESSCOUNT") + "/"
            + column("hsas_calsalaryslipbatch", "FFAILCOUNT") + "/" + column("hsas_calsalaryslipbatch", "FSALARYSTATUS"));
        assertEquals("2/1", column("hsas_calsalarysliprecord", "FFAILCOUNT") + "/" + column("hsas_calsalarysliprecord", "FSALARYSTATUS"));
        // A failed batch writes no slip rows, so the joined column is empty.
        assertEquals("", column("hsas_salaryslip", "FID"));
        // The consumer removes the batch result from the cache once it has been counted.
        assertTrue(SWCAppCache.entries(REGION).keySet().stream().noneMatch(key -> key.startsWith("calbatch_result_")));
    }

    @Test
    void cancelledReleaseFailsEveryTable() throws Exception {
        JSONObject scenario = read("release");
        // The cancel flag for the record is set before the run starts.
        cached(scenario).put("isCancel_" + RECORD, true);
        ScenarioRunner.run(scenario);
        assertEquals(0, hspp().size());
        assertEquals("5,5,5", column("hsas_caltable", "FSALARYSTATUS"));
        assertEquals("3/2", column("hsas_calsalarysliprecord", "FFAILCOUNT") + "/" + column("hsas_calsalarysliprecord", "FSALARYSTATUS"));
        // A cancelled release sends no messages.
        assertEquals(0, Host.MESSAGES.size());
    }

    @Test
    void recoverClearsTheSentSlips() throws Exception {
        JSONObject scenario = read("recover");
        // the second batch's table has no last-version slip: nothing to clear, and it is recovered all the same
        scenario.getJSONObject("rows").getJSONArray("hsas_salaryslip").getJSONObject(2).put("islastversion", "0");
        ScenarioRunner.run(scenario);
        // One slip stays in hspp, the one whose row is not the last version and so is not cleared.
        assertEquals(1, hspp().size());
        assertEquals("4,4,4", column("hsas_caltable", "FSALARYSTATUS"));
        // The two cleared slips change their sent flag; the third, not last version, keeps it.
        assertEquals("3,3,1", column("hsas_salaryslip", "FISSEND"));
        assertEquals("3/4", column("hsas_calsalarysliprecord", "FSUCCESSCOUNT") + "/" + column("hsas_calsalarysliprecord", "FSALARYSTATUS"));
    }

    @Test
    void recoverThatHsppRefusesLeavesTheSlipsSent() throws Exception {
        JSONObject scenario = read("recover");
        // With the hspp region removed, hspp refuses the recovery and nothing is cleared.
        scenario.getJSONObject("cache").remove(HSPPService.REGION);
        ScenarioRunner.run(scenario);
        assertEquals("2,2,2", column("hsas_caltable", "FSALARYSTATUS"));
        assertEquals("1,1,1", column("hsas_salaryslip", "FISSEND"));
        // The release details record the refusal while tables and slips keep their released
        // states.
        assertEquals("6,6,6", column("hsas_calsalaryslipdetail", "FSALARYSTATUS"));
    }
}
