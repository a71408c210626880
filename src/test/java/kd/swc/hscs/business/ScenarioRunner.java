package kd.swc.hscs.business;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.host.Host;
import kd.bos.host.Launcher;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Runs a scenario the way the launcher does, on an emptied host, and reads what it left. */
public final class ScenarioRunner {
    private ScenarioRunner() {
    }

    public static JSONObject read(String path) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** Empties the host, loads the scenario, starts its entry and waits until the host is idle. */
    public static void run(JSONObject scenario) throws Exception {
        load(scenario);
        Launcher.start(scenario);
        Launcher.awaitIdle();
    }

    /** Empties the host and loads the scenario's rows, cache entries and settings. */
    public static void load(JSONObject scenario) throws Exception {
        reset();
        Launcher.load(scenario);
    }

    /** All rows of an entity's (or entry's) table by column name, ordered by id. */
    public static List<Map<String, Object>> rows(String entity) throws Exception {
        try (Connection connection = DB.newConnection(); Statement statement = connection.createStatement()) {
            for (MainEntityType type : EntityMetadataCache.getAll().values()) {
                EntityType found = type.getAllEntities().get(entity);
                if (found != null) {
                    return Launcher.table(statement, found.getTableName());
                }
            }
        }
        throw new IllegalArgumentException(entity);
    }

    private static void reset() throws Exception {
        DB.genLongId("");
        try (Connection connection = DB.newConnection(); Statement statement = connection.createStatement()) {
            for (MainEntityType type : EntityMetadataCache.getAll().values()) {
                if (!(type instanceof QueryEntityType)) {
                    for (EntityType one : type.getAllEntities().values()) {
                        statement.execute("TRUNCATE TABLE " + one.getTableName());
                    }
                }
            }
        }
        Field regions = SWCAppCache.class.getDeclaredField("REGIONS");
        regions.setAccessible(true);
        ((Map<?, ?>) regions.get(null)).clear();
        Host.LEFT_OUT.clear();
        Host.APP_PARAMETERS.clear();
        Host.MESSAGES.clear();
    }
}
