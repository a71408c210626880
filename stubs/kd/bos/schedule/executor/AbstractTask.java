// Stand-in of the host platform API: base class of the scheduled tasks the host runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Scheduled task. The host creates it with the no-arg constructor and calls {@link #execute} with
 * the job's params (a mutable map).
 */
public abstract class AbstractTask {

    public AbstractTask() {
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params)
            throws KDException;
}
