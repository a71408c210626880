// Stand-in of the host platform: queue and serverless bindings (host-bindings.json of the main code), app parameters,
// sent messages, and delivery of messages, tasks and jobs on pool threads.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class Host {
    private static final Log LOG = LogFactory.getLog(Host.class);
    private static final JSONObject BINDINGS = readBindings();
    /** Queues and jobs whose binding the scenario leaves out. */
    public static final Set<String> LEFT_OUT = ConcurrentHashMap.newKeySet();
    /** App id -> parameter key -> value. */
    public static final Map<String, Map<String, Object>> APP_PARAMETERS = new ConcurrentHashMap<>();
    public static final List<MessageInfo> MESSAGES = new CopyOnWriteArrayList<>();
    private static final ExecutorService DELIVERY = ThreadPools.newExecutorService("host-delivery", 4);

    private static JSONObject readBindings() {
        try (InputStream in = Host.class.getResourceAsStream("/host-bindings.json")) {
            return JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("host-bindings.json cannot be read", e);
        }
    }

    /** The class bound to a queue ("queues") or a serverless job name ("jobs"); throws when there is none. */
    public static String binding(String kind, String name) {
        String className = BINDINGS.getJSONObject(kind).getString(name);
        if (className == null || LEFT_OUT.contains(name)) {
            throw new IllegalStateException("no " + kind + " binding for " + name);
        }
        return className;
    }

    /** Runs work on a pool thread of the host, with a copy of the given request context. */
    public static void run(RequestContext context, String what, Runnable work) {
        DELIVERY.submit(() -> {
            RequestContext.copyAndSet(context);
            try {
                work.run();
            } catch (RuntimeException e) {
                LOG.error(what + " failed", e);
            }
        });
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + " cannot be created", e);
        }
    }
}
