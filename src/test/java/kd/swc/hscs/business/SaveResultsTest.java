/*
 * Tests how one batch's calculation results, held in the record's cache region, are saved into
 * tables, details, the batch, the record and its task. The same expected end state, checked by
 * assertSaved, is reached through the save queue's consumer, through the fallback when that queue
 * is unbound, and while another holder keeps the record's count lock. Two more cases check a
 * cancelled record and a save that fails part way, where nothing of the chunk is kept. Each test
 * loads or runs the example/save-results.json scenario and reads rows back through ScenarioRunner
 * and SWCDataServiceHelper.
 */
package kd.swc.hscs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.host.Launcher;
import kd.swc.hscs.business.mq.DataSavePublisher;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** J3: a batch's results saved from the cache, as the save queue's consumer or its fallback task does. */
class SaveResultsTest {
    /**
     * Cache region of record 2000000011, the same id the count lock name ends with.
     */
    private static final String REGION = "SWC_CAL_2000000011";

    private static JSONObject scenario() throws Exception {
        return ScenarioRunner.read("example/save-results.json");
    }

    private static DynamicObject table(long id) {
        // Reads the table's state with the item id and the four value fields of each entry.
        return new SWCDataServiceHelper("hsas_caltable").queryOne(
            "calstate,hsas_caltableentry.salaryitem.id,hsas_caltableentry.calamountvalue,hsas_caltableentry.numvalue,"
                + "hsas_caltableentry.textvalue,hsas_caltableentry.datevalue", id);
    }

    private static String column(String entity, int row, String column) throws Exception {
        // String.valueOf turns a null cell into "null", so a missing value fails the comparison
        // instead of throwing.
        return String.valueOf(ScenarioRunner.rows(entity).get(row).get(column));
    }

    private static void assertSaved() throws Exception {
        DynamicObject good = table(2000000102L);
        assertEquals("2", good.getString("calstate"));
        List<DynamicObject> entries = good.getDynamicObjectCollection("hsas_caltableentry");
        // The entries are read by position, so their order has to match the scenario's item order:
        // amount, number, text and date.
        assertEquals(0, new BigDecimal("5100").compareTo(entries.get(0).getBigDecimal("calamountvalue")));
        assertEquals(0, new BigDecimal("21.5").compareTo(entries.get(1).getBigDecimal("numvalue")));
        assertEquals("grade 1", entries.get(2).getString("textvalue"));
        // Formatted in the default time zone, so the date comes out as stored only when that zone
        // matches the one used to save it.
        assertEquals("2026-01-11", new java.text.SimpleDateFormat("yyyy-MM-dd").format(entries.get(3).getDate("datevalue")));
        assertEquals("4", table(2000000103L).getString("calstate"));
        List<Map<String, Object>> details = ScenarioRunner.rows("hsas_caldetail");
        assertEquals(3, details.size());
        // Only the third detail carries a failure, with fail type "3".
        assertEquals("2", details.get(2).get("FCALSTATUS"));
        assertEquals("3", details.get(2).get("FFAILTYPE"));
        assertEquals("5", column("hsas_caloperation", 0, "FOPTYPE"));
        assertEquals("2", column("hsas_calbatch", 0, "FCALSTATUS"));
        Map<String, Object> record = ScenarioRunner.rows("hsas_calrecord").get(0);
        // Column names are used as they stand, including FSUCESSCOUNT.
        assertEquals("2/1/0/2", record.get("FSUCESSCOUNT") + "/" + record.get("FFAILCOUNT") + "/"
            + record.get("FCANCELCOUNT") + "/" + record.get("FCALSTATUS"));
        assertEquals("1", column("hsbp_taskrecord", 0, "FSTATUS"));
        // The batch result entry is removed from the cache after the save.
        assertNull(SWCAppCache.entries(REGION).get("calbatch_result_r1"));
    }

    @Test
    void savesTheBatchFromTheQueueMessage() throws Exception {
        ScenarioRunner.run(scenario());
        assertSaved();
    }

    @Test
    void fallsBackToTheScheduledTaskWhenTheQueueIsNotBound() throws Exception {
        JSONObject scenario = scenario();
        // With the save queue left out, publishing has to take the fallback path.
        scenario.put("leaveOut", new String[] {"hscs_savecaldata_queue"});
        ScenarioRunner.load(scenario);
        @SuppressWarnings("unchecked")
        Map<String, Object> message = (Map<String, Object>) Launcher.convert(scenario.getJSONObject("start").get("message"));
        // Called directly with the scenario's start message, as the calculation side would publish
        // it.
        DataSavePublisher.publishSaveCalResultMsg(message);
        Launcher.awaitIdle();
        assertSaved();
    }

    @Test
    void aSaveThatWaitsForTheRecordLockStillCountsItsTables() throws Exception {
        JSONObject scenario = scenario();
        ScenarioRunner.load(scenario);
        // another batch of the record holds the count lock for longer than two seconds
        DLock lock = DLock.create("_updateSaveProcess_2000000011");
        lock.lock();
        try {
            Launcher.start(scenario);
            // Sleeps 2500 ms, longer than two seconds, so the save waits on the lock before it can
            // count.
            Thread.sleep(2500);
        } finally {
            // Unlocked in finally so a failing start cannot leave the lock held for other tests.
            lock.unlock();
        }
        Launcher.awaitIdle();
        assertSaved();
    }

    @Test
    void cancelledRecordWritesNoValuesAndCountsEveryTableCancelled() throws Exception {
        JSONObject scenario = scenario();
        scenario.getJSONObject("cache").getJSONObject(REGION).put("isCancel_2000000011", true);
        ScenarioRunner.run(scenario);
        // Table 2000000101's third entry keeps an empty text value, so no results were written.
        assertEquals("", table(2000000101L).getDynamicObjectCollection("hsas_caltableentry").get(2).getString("textvalue"));
        for (Map<String, Object> detail : ScenarioRunner.rows("hsas_caldetail")) {
            assertEquals("3", detail.get("FCALSTATUS"));
        }
        Map<String, Object> record = ScenarioRunner.rows("hsas_calrecord").get(0);
        // Two tables are counted as cancelled.
        assertEquals("3/2", record.get("FCANCELCOUNT") + "/" + record.get("FCALSTATUS"));
    }

    @Test
    void failedSaveRollsBackTheChunkAndRecordsSaveFailOnEveryTable() throws Exception {
        JSONObject scenario = scenario();
        JSONObject result = scenario.getJSONObject("cache").getJSONObject(REGION).getJSONObject("calbatch_result_r1");
        JSONObject item = new JSONObject();
        item.put("dataShowType", "num");
        item.put("calResultValue", "not a number");
        // A number item whose value cannot be parsed, added to table 2000000102's results, makes
        // the save of its chunk fail.
        result.getJSONObject("calResultMap").getJSONObject("2000000102").getJSONArray("calItemProrateResult").add(item);
        ScenarioRunner.run(scenario);
        // Table 2000000101 is in the same chunk; its text stays empty and its state is "4", so its
        // write was rolled back too.
        assertEquals("", table(2000000101L).getDynamicObjectCollection("hsas_caltableentry").get(2).getString("textvalue"));
        assertEquals("4", table(2000000101L).getString("calstate"));
        for (Map<String, Object> detail : ScenarioRunner.rows("hsas_caldetail")) {
            assertEquals("2/4", detail.get("FCALSTATUS") + "/" + detail.get("FFAILTYPE"));
        }
        Map<String, Object> record = ScenarioRunner.rows("hsas_calrecord").get(0);
        // No table succeeds; three are counted as failed.
        assertEquals("0/3/2", record.get("FSUCESSCOUNT") + "/" + record.get("FFAILCOUNT") + "/" + record.get("FCALSTATUS"));
    }
}
