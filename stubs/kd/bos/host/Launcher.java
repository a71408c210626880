// Stand-in of the host platform: starts one entry of the plug-in from a scenario file, as the host would, waits until
// every pool and queue is idle, then prints the rows, cache entries and messages the scenario names.
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mq.MQFactory;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class Launcher {
    public static void main(String[] args) throws Exception {
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
            Feature.OrderedField);
        load(scenario);
        start(scenario);
        awaitIdle();
        System.out.print(print(scenario));
        System.exit(0);
    }

    /** Sets app parameters, left-out bindings, rows and cache entries of a scenario. */
    public static void load(JSONObject scenario) {
        long userId = scenario.getLongValue("userId");
        RequestContext.copyAndSet(RequestContext.create(userId == 0L ? 1000000000001L : userId));
        JSONObject parameters = scenario.getJSONObject("appParameters");
        if (parameters != null) {
            parameters.forEach((appId, values) -> Host.APP_PARAMETERS.put(appId, new HashMap<>((JSONObject) values)));
        }
        JSONArray leftOut = scenario.getJSONArray("leaveOut");
        if (leftOut != null) {
            leftOut.forEach(name -> Host.LEFT_OUT.add(name.toString()));
        }
        JSONObject rows = scenario.getJSONObject("rows");
        if (rows != null) {
            for (Map.Entry<String, Object> entity : rows.entrySet()) {
                DynamicObjectCollection saved = rows(EntityMetadataCache.getDataEntityType(entity.getKey()), (JSONArray) entity.getValue());
                ORM.save(saved.toArray(new DynamicObject[0]));
            }
        }
        JSONObject cache = scenario.getJSONObject("cache");
        if (cache != null) {
            for (Map.Entry<String, Object> region : cache.entrySet()) {
                ((JSONObject) region.getValue()).forEach((key, value) ->
                    SWCAppCache.entries(region.getKey()).put(key, JSON.toJSONString(value)));
            }
        }
    }

    private static DynamicObjectCollection rows(DynamicObjectType type, JSONArray values) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object value : values) {
            DynamicObject row = (DynamicObject) type.createInstance();
            for (Map.Entry<String, Object> property : ((JSONObject) value).entrySet()) {
                String name = property.getKey().toLowerCase();
                row.set(name, type.isEntry(name)
                    ? rows(type.getEntries().get(name), (JSONArray) property.getValue()) : property.getValue());
            }
            rows.add(row);
        }
        return rows;
    }

    /** Starts the scenario's entry: a task ("task", "params"), a message ("queue", "message") or a job ("job", "params"). */
    @SuppressWarnings("unchecked")
    public static void start(JSONObject scenario) throws Exception {
        JSONObject start = scenario.getJSONObject("start");
        if (start.containsKey("task")) {
            JobInfo job = new JobInfo();
            job.setName(start.getString("task"));
            job.setTaskClassname(start.getString("task"));
            job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            job.setParams((Map<String, Object>) convert(start.get("params")));
            JobClient.dispatch(job);
        } else if (start.containsKey("queue")) {
            MQFactory.get().createSimplePublisher("swc", start.getString("queue")).publish(convert(start.get("message")));
        } else {
            JobRequest request = new JobRequest(start.getString("job"), (HashMap<String, Object>) convert(start.get("params")));
            ServerlessFactory.createSubmitter().submit(request, 3600);
        }
    }

    /**
     * JSON as the host hands it in: whole numbers become Long, objects HashMap, arrays ArrayList; {"$set": [..]} gives a
     * Set and {"$rows": "entity" or "entity.entry", "values": [..]} a DynamicObjectCollection of that type.
     */
    public static Object convert(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.containsKey("$set")) {
                return new HashSet<>((List<?>) convert(object.get("$set")));
            }
            if (object.containsKey("$rows")) {
                String[] names = object.getString("$rows").split("\\.");
                MainEntityType main = EntityMetadataCache.getDataEntityType(names[0]);
                return rows(names.length > 1 ? main.getEntries().get(names[1]) : main, object.getJSONArray("values"));
            }
            Map<String, Object> map = new HashMap<>();
            object.forEach((key, one) -> map.put(key, convert(one)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(one -> list.add(convert(one)));
            return list;
        }
        if (value instanceof Integer || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /** Waits until every pool is idle for a while. */
    public static void awaitIdle() throws InterruptedException {
        int quiet = 0;
        while (quiet < 5) {
            Thread.sleep(100);
            quiet = ThreadPools.isIdle() ? quiet + 1 : 0;
        }
    }

    /** The rows of the entities, the cache entries and the messages the scenario's "print" names. */
    public static String print(JSONObject scenario) throws SQLException {
        StringBuilder out = new StringBuilder();
        JSONObject print = scenario.getJSONObject("print");
        JSONArray entities = print == null ? null : print.getJSONArray("entities");
        if (entities != null) {
            try (Connection connection = DB.newConnection(); Statement statement = connection.createStatement()) {
                for (Object name : entities) {
                    out.append("== ").append(name).append('\n');
                    for (Map<String, Object> row : table(statement, tableOf(name.toString()))) {
                        out.append(JSON.toJSONString(row, SerializerFeature.WriteMapNullValue,
                            SerializerFeature.WriteDateUseDateFormat)).append('\n');
                    }
                }
            }
        }
        JSONObject cache = print == null ? null : print.getJSONObject("cache");
        if (cache != null) {
            for (String region : cache.keySet()) {
                out.append("== cache ").append(region).append('\n');
                List<Object> keys = cache.getJSONArray(region);
                new java.util.TreeMap<>(SWCAppCache.entries(region)).forEach((key, json) -> {
                    if (keys.isEmpty() || keys.contains(key)) {
                        out.append(key).append(" = ").append(json).append('\n');
                    }
                });
            }
        }
        out.append("== messages\n");
        Host.MESSAGES.forEach(message -> out.append(message).append('\n'));
        return out.toString();
    }

    private static String tableOf(String name) {
        for (MainEntityType type : EntityMetadataCache.getAll().values()) {
            if (type.getAllEntities().containsKey(name)) {
                return type.getAllEntities().get(name).getTableName();
            }
        }
        throw new IllegalArgumentException("entity " + name + " is not in the entity model");
    }

    /** All rows of a table, by column name. */
    public static List<Map<String, Object>> table(Statement statement, String table) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (ResultSet result = statement.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = result.getObject(i);
                    row.put(meta.getColumnName(i), value instanceof BigDecimal
                        ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
